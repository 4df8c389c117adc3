package app.fragments;

import android.app.Activity;

import com.beldalio.camtelapimanager.R;
import androidx.fragment.app.FragmentManager;

/**
 * Runs on the UI thread after a successful update. Unlike the error tasks, it leaves the progress
 * bar and button as they are.
 */
public final class UpdateSuccessTask implements Runnable {
	public final ProfileFragment profileFragment;

	public UpdateSuccessTask(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void run() {
		ProfileFragment pf = profileFragment;
		Activity activity = pf.getActivity();
		String string = activity.getString(R.string.user_profile_updated);
		pf.showToast(string);
		FragmentManager fragmentManager = pf.getFragmentManager();
		if (fragmentManager != null) {
			fragmentManager.popBackStack();
		}
	}
}
