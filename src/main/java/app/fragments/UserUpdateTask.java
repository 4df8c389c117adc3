/*
 * Sends the edited profile to the server off the UI thread and reports the outcome back through
 * runOnUiThread. The request carries the stored Basic credentials. On a 200 with a body the new
 * name and password replace those credentials and UpdateSuccessTask runs. Any other reply posts
 * ErrorDisplayTask, and an exception posts UnknownErrorTask.
 */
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
			HashMap<String, String> fields = new HashMap<>();
			fields.put("name", username);
			fields.put("password", password);
			fields.put("phone", phone);
			fields.put("email", email);

			// Gson turns the map into a flat JSON object holding the four form fields.
			RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(fields));
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url("https://service.example/user/update/");
			requestBuilder.addHeader("Authorization", "Basic " + authentication);
			requestBuilder.method("POST", requestBody);
			response = okHttpClient.newCall(requestBuilder.build()).execute();
			ResponseBody responseBody = response.body();
			if (responseBody != null && response.code() == 200) {
				String reply = responseBody.string();
				AppLog.logDebug("app", "success: " + reply);
				// store the new credentials for later requests
				String newAuthentication = Base64.encodeToString((username + ":" + password).getBytes(), Base64.DEFAULT).replace("\n", "").replace("\r", "");
				AuthUtils.setAuthentication(profileFragment.getContext(), newAuthentication);
				AuthUtils.setUsername(profileFragment.getContext(), username);
				profileFragment.getActivity().runOnUiThread(new UpdateSuccessTask(profileFragment));
			} else {
				profileFragment.getActivity().runOnUiThread(new ErrorDisplayTask(profileFragment));
			}
		} catch (Exception e) {
			AppLog.logError("app", "failed to update user", e);
			FirebaseCrashlytics.getInstance().recordException(new Throwable("user update exception", e));
			profileFragment.getActivity().runOnUiThread(new UnknownErrorTask(profileFragment));
		}
		// The response is closed after either branch so its connection is released; when execute
		// throws, response stays null and nothing is closed.
		if (response != null) {
			response.close();
		}
	}
}
