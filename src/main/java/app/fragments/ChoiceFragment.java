/*
 * Entry screen offering three choices. Its toolbar becomes the host activity's action bar, and
 * each button swaps the content of R.id.main_container for another fragment. btGuest opens
 * GuestFragment, btLogin opens LoginFragment and btCreateAccount opens AboutFragment. Every swap
 * is added to the back stack, so Back pops it and restores this screen.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beldalio.camtelapimanager.R;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import kotlin.jvm.internal.Intrinsics;

public final class ChoiceFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String title;
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Inflated without a parent; the fragment framework attaches the returned view.
        View v = layoutInflater.inflate(R.layout.fragment_choice, null);
        View findViewById = v.findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.toolbar)");
        Toolbar toolbar = (Toolbar) findViewById;
        // With no host activity the action bar is left alone. The title falls back to an empty
        // string when no context is available.
        AppCompatActivity hostActivity = (AppCompatActivity) getActivity();
        if (hostActivity != null) {
            hostActivity.getDelegate().setSupportActionBar(toolbar);
        }
        AppCompatActivity hostActivity2 = (AppCompatActivity) getActivity();
        ActionBar actionBar = hostActivity2 != null ? hostActivity2.getSupportActionBar() : null;
        if (actionBar != null) {
            Context context = getContext();
            if (context == null || (title = context.getString(R.string.title)) == null) {
                title = "";
            }
            actionBar.setTitle(title);
        }
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
        v.findViewById(R.id.btGuest).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The parent fragment manager is the one holding this fragment, so replace takes
                // this screen out of main_container and puts the new fragment there. commit
                // schedules the change rather than running it at once.
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_container, new GuestFragment(), null);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        v.findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_container, new LoginFragment(), null);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        v.findViewById(R.id.btCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_container, new AboutFragment(), null);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return v;
    }
}
