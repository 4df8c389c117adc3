package app.fragments;

import android.view.View;
import android.widget.ProgressBar;

import com.beldalio.camtelapimanager.R;

/**
 * Runs on the UI thread after an exception. It shows the same message as ErrorDisplayTask and
 * restores the progress bar and button.
 */
public final class UnknownErrorTask implements Runnable {
	public final ProfileFragment profileFragment;

	public UnknownErrorTask(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void run() {
		ProfileFragment pf = profileFragment;
		pf.showToast(pf.getContext().getString(R.string.user_unknown_error));
		ProgressBar progressBar = pf.progressBar;
		progressBar.setVisibility(View.GONE);
		pf.updateButton.setEnabled(true);
	}
}
