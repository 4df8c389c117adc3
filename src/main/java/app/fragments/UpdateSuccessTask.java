/*
 * Runs on the UI thread after a successful update: it confirms with a toast and pops the back
 * stack to leave the profile screen; a null fragment manager skips the pop.
 */
package app.fragments;

import com.beldalio.camtelapimanager.R;
import androidx.fragment.app.FragmentManager;

public final class UpdateSuccessTask implements Runnable {
	public final ProfileFragment profileFragment;

	public UpdateSuccessTask(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void run() {
		profileFragment.showToast(profileFragment.getActivity().getString(R.string.user_profile_updated));
		FragmentManager fragmentManager = profileFragment.getFragmentManager();
		if (fragmentManager != null) {
			fragmentManager.popBackStack();
		}
	}
}
