/*
 * Runs on the UI thread when the update request gets a reply that is not a 200 with a body: it
 * shows the generic error toast, hides the spinner and re-enables the update button.
 */
package app.fragments;

import android.view.View;

import com.beldalio.camtelapimanager.R;

public final class ErrorDisplayTask implements Runnable {

	public final ProfileFragment profileFragment;

	public ErrorDisplayTask(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void run() {
		profileFragment.showToast(profileFragment.getContext().getString(R.string.user_unknown_error));
		profileFragment.progressBar.setVisibility(View.GONE);
		profileFragment.updateButton.setEnabled(true);
	}
}
