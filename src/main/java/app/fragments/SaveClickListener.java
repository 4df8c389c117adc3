package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.beldalio.camtelapimanager.R;

/**
 * Validates the profile form, then starts UserUpdateTask on a new thread.
 */
public final class SaveClickListener implements View.OnClickListener {

	public final ProfileFragment profileFragment;

	public SaveClickListener(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void onClick(View view) {
		ProfileFragment pf = profileFragment;
		if (pf.getContext() == null) {
			return;
		}
		String name = pf.nameInput.getText().toString();
		String password = pf.passwordInput.getText().toString();
		// Checks stop at the first failure, in this order: empty name, empty password, missing
		// confirmation, differing confirmation.
		pf.nameLayout.setError(null);
		pf.passwordLayout.setError(null);
		if (name.isEmpty()) {
			TextInputLayout nameLayout = pf.nameLayout;
			Context ctx = pf.getContext();
			String string = ctx.getString(R.string.name_error);
			nameLayout.setError(string);
		} else if (password.isEmpty()) {
			TextInputLayout passwordLayout = pf.passwordLayout;
			Context ctx = pf.getContext();
			String string = ctx.getString(R.string.password_error);
			passwordLayout.setError(string);
		} else {
			Activity activity;
			if (pf.confirmPasswordInput.getText() == null || pf.confirmPasswordInput.getText().toString().isEmpty()) {
				activity = pf.getActivity();
				String confirmPw = activity.getString(R.string.user_confirm_password);
				pf.showToast(confirmPw);
			} else if (!password.equals(pf.confirmPasswordInput.getText().toString())) {
				activity = pf.getActivity();
				String pwDiff = activity.getString(R.string.user_password_different);
				pf.showToast(pwDiff);
			} else {
				String phone = pf.phoneInput.getText().toString();
				String email = pf.mailInput.getText().toString();
				// Progress is shown and the button disabled before the thread starts, so a second
				// tap cannot start a parallel update. The result tasks restore both.
				pf.progressBar.setVisibility(View.VISIBLE);
				pf.updateButton.setEnabled(false);
				(new Thread(new UserUpdateTask(pf, name, password, phone, email))).start();
			}
		}
	}
}
