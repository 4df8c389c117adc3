package app.fragments;

import android.util.Base64;

import app.dialer.AppLog;
import app.dialer.AuthUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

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
		OkHttpClient okHttpClient = new OkHttpClient();
		// Line breaks are stripped so the stored value fits on a single header line.
		String authentication = AuthUtils.getAuthentication(profileFragment.getContext()).replace("\n", "").replace("\r", "");
		Response response = null;
		try {
			HashMap<String, String> mapOf = new HashMap<>();
			mapOf.put("name", username);
			mapOf.put("password", password);
			mapOf.put("phone", phone);
			mapOf.put("email", email);

			RequestBody body1 = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(mapOf));
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url("https://service.example/user/update/");
			requestBuilder.addHeader("Authorization", "Basic " + authentication);
			requestBuilder.method("POST", body1);
			response = okHttpClient.newCall(requestBuilder.build()).execute();
			ResponseBody body3 = response.body();
			// Only a 200 reply with a body counts as success. Any other status shows the error
			// toast.
			if (body3 != null && response.code() == 200) {
				String string = body3.string();
				AppLog.logDebug("app", "success: " + string);
				// store the new credentials for later requests
				String encodeToString = Base64.encodeToString((username + ":" + password).getBytes(), 0).replace("\n", "").replace("\r", "");
				// Credentials are replaced only after success, so a failed update keeps the old
				// login.
				AuthUtils.setAuthentication(profileFragment.getContext(), encodeToString);
				AuthUtils.setUsername(profileFragment.getContext(), username);
				profileFragment.getActivity().runOnUiThread(new UpdateSuccessTask(profileFragment));
			} else {
				profileFragment.getActivity().runOnUiThread(new ErrorDisplayTask(profileFragment));
			}
		} catch (Exception e) {
			AppLog.logError("app", "failed to update user", e);
			FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
			firebaseCrashlytics.recordException(new Throwable("user update exception", e));
			profileFragment.getActivity().runOnUiThread(new UnknownErrorTask(profileFragment));
		}
		// Closed outside the try so the response is released on both the success path and the
		// exception path.
		if (response != null) {
			response.close();
		}
	}
}
