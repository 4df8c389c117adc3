package app.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.beldalio.camtelapimanager.R;

/**
 * Runs on the UI thread after a non-200 reply. It hides the progress bar and re-enables the button
 * that SaveClickListener disabled.
 */
public final class ErrorDisplayTask implements Runnable {

	public final ProfileFragment profileFragment;

	public ErrorDisplayTask(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void run() {
		ProfileFragment pf = profileFragment;
		Context ctx = pf.getContext();
		pf.showToast(ctx.getString(R.string.user_unknown_error));
		ProgressBar progressBar = pf.progressBar;
		progressBar.setVisibility(View.GONE);
		pf.updateButton.setEnabled(true);
	}
}
