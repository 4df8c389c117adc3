/*
 * Inflates the about layout and returns it as the fragment's view; the screen keeps no state and
 * reads no arguments.
 */
package app.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldalio.camtelapimanager.R;

public final class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root view's layout parameters from the XML are
		// not applied against the container.
		View v = inflater.inflate(R.layout.fragment_about, null);
		TextView privacyText = v.findViewById(R.id.tvPrivacy);
		TextView contactText = v.findViewById(R.id.tvContact);
		// make the links in both texts clickable
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		contactText.setMovementMethod(LinkMovementMethod.getInstance());
		return v;
	}
}
