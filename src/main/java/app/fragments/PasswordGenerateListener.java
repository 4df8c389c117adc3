/*
 * Fills the profile password field with a new 16-character password, each character picked with
 * PasswordAlphabet's SecureRandom from its charset.
 */
package app.fragments;

import android.view.View;

import app.dialer.PasswordAlphabet;

import java.security.SecureRandom;

public final class PasswordGenerateListener implements View.OnClickListener {

	public final ProfileFragment profileFragment;

	public PasswordGenerateListener(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public final void onClick(View view) {
		// 16 characters drawn at random from the password alphabet
		StringBuilder builder = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			SecureRandom random = PasswordAlphabet.random;
			String characters = PasswordAlphabet.charset;
			// nextInt(length) yields an index from 0 to length minus 1, so every position of the
			// charset can be picked with equal chance.
			builder.append(characters.charAt(random.nextInt(characters.length())));
		}
		String password = builder.toString();
		profileFragment.passwordInput.setText(password);
	}
}
