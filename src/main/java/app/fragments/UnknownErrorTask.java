/*
 * Runs on the UI thread when the update request throws: shows the generic error toast, hides the
 * spinner and re-enables the button for a retry.
 */
package app.fragments;

import android.view.View;

import com.beldalio.camtelapimanager.R;

public final class UnknownErrorTask implements Runnable {
	public final ProfileFragment profileFragment;

	public UnknownErrorTask(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void run() {
		profileFragment.showToast(profileFragment.getContext().getString(R.string.user_unknown_error));
		profileFragment.progressBar.setVisibility(View.GONE);
		profileFragment.updateButton.setEnabled(true);
	}
}
