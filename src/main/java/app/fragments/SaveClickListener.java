/*
 * Validates the profile form when save is tapped and, if it passes, starts a background
 * UserUpdateTask. Checks stop at the first failure, in order: empty name, empty password, missing
 * confirmation, then mismatch.
 */
package app.fragments;

import android.view.View;

import com.beldalio.camtelapimanager.R;

public final class SaveClickListener implements View.OnClickListener {

	public final ProfileFragment profileFragment;

	public SaveClickListener(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void onClick(View view) {
		// Without a context no error strings can be loaded, so the tap is ignored.
		if (profileFragment.getContext() == null) {
			return;
		}
		String name = profileFragment.nameInput.getText().toString();
		String password = profileFragment.passwordInput.getText().toString();
		// Earlier errors are cleared first so only the current failure stays shown.
		profileFragment.nameLayout.setError(null);
		profileFragment.passwordLayout.setError(null);
		if (name.isEmpty()) {
			profileFragment.nameLayout.setError(profileFragment.getContext().getString(R.string.name_error));
		} else if (password.isEmpty()) {
			profileFragment.passwordLayout.setError(profileFragment.getContext().getString(R.string.password_error));
		} else {
			if (profileFragment.confirmPasswordInput.getText() == null || profileFragment.confirmPasswordInput.getText().toString().isEmpty()) {
				profileFragment.showToast(profileFragment.getActivity().getString(R.string.user_confirm_password));
			} else if (!password.equals(profileFragment.confirmPasswordInput.getText().toString())) {
				profileFragment.showToast(profileFragment.getActivity().getString(R.string.user_password_different));
			} else {
				String phone = profileFragment.phoneInput.getText().toString();
				String email = profileFragment.mailInput.getText().toString();
				// Spinner on and button off block a second submit; ErrorDisplayTask and
				// UnknownErrorTask undo this, while UpdateSuccessTask leaves the screen instead.
				profileFragment.progressBar.setVisibility(View.VISIBLE);
				profileFragment.updateButton.setEnabled(false);
				(new Thread(new UserUpdateTask(profileFragment, name, password, phone, email))).start();
			}
		}
	}
}
