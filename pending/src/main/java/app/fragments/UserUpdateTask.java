package app.fragments;

import android.util.Base64;

import app.dialer.AppLog;
import app.dialer.AuthUtils;

import i.a0;
import i.b0;
import i.d0;
import i.w;
import i.x;

import java.util.HashMap;

/**
 * Runs on a background thread started by SaveClickListener, so every UI change is posted back
 * through runOnUiThread.
 */
public final class UserUpdateTask implements Runnable {

	public final ProfileFragment profileFragment;
	public final String username;
	public final String password;
	public final String phone;
	public final String email;

	public UserUpdateTask(ProfileFragment profileFragment, String username, String password, String phone, String email) {
		this.profileFragment = profileFragment;
		this.username = username;
		this.password = password;
		this.phone = phone;
		this.email = email;
	}

	@Override
	public final void run() {
		i.u okHttpClient = new i.u();
		// Line breaks are stripped so the stored value fits on a single header line.
		String authentication = AuthUtils.getAuthentication(profileFragment.m()).replace("\n", "").replace("\r", "");
		b0 response = null;
		try {
			HashMap<String, String> mapOf = new HashMap<>();
			mapOf.put("name", username);
			mapOf.put("password", password);
			mapOf.put("phone", phone);
			mapOf.put("email", email);

			a0 body1 = a0.c(i.s.b("application/json"), new c.c.e.i_2().h(mapOf));
			x.a requestBuilder = new x.a();
			requestBuilder.e("https://service.example/user/update/");
			requestBuilder.a("Authorization", "Basic " + authentication);
			requestBuilder.d("POST", body1);
			response = ((w) okHttpClient.a(requestBuilder.b())).a();
			d0 body3 = response.k;
			// Only a 200 reply with a body counts as success. Any other status shows the error
			// toast.
			if (body3 != null && response.g == 200) {
				String string = body3.n();
				AppLog.logDebug("app", "success: " + string);
				// store the new credentials for later requests
				String encodeToString = Base64.encodeToString((username + ":" + password).getBytes(), 0).replace("\n", "").replace("\r", "");
				// Credentials are replaced only after success, so a failed update keeps the old
				// login.
				AuthUtils.setAuthentication(profileFragment.m(), encodeToString);
				AuthUtils.setUsername(profileFragment.m(), username);
				profileFragment.j().runOnUiThread(new UpdateSuccessTask(profileFragment));
			} else {
				profileFragment.j().runOnUiThread(new ErrorDisplayTask(profileFragment));
			}
		} catch (Exception e) {
			AppLog.logError("app", "failed to update user", e);
			c.c.d.m.d_2 firebaseCrashlytics = c.c.d.m.d_2.a();
			firebaseCrashlytics.b(new Throwable("user update exception", e));
			profileFragment.j().runOnUiThread(new UnknownErrorTask(profileFragment));
		}
		// Closed outside the try so the response is released on both the success path and the
		// exception path.
		if (response != null) {
			response.close();
		}
	}
}
