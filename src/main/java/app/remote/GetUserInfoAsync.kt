/*
 * Fetches the signed-in user's details from the remote service with a Basic authorization header
 * and turns the JSON reply into a User, or null on any failure. Failures are logged, and
 * exceptions are also reported to Crashlytics. The call always lasts at least four seconds:
 * whatever time the request does not use is spent in a coroutine delay.
 */
package app.remote

import app.dialer.AppLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Loads user's infos given its password to validate it
 * @param auth
 * @return User if user exists, null otherwise
 */
suspend fun getUserInfoAsync(auth: String): User? {
    // OkHttp rejects header values that contain line breaks, so they are removed before the value
    // goes into the Authorization header.
    val newAuth = auth.replace("\n", "").replace("\r", "")
    val start = System.currentTimeMillis()
    val client = OkHttpClient()
    var user: User? = null
    var url = "https://service.example/user/get/"
    AppLog.logDebug("app", "url: $url")
    var response: Response? = null
    try {
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Basic $newAuth")
            .build()
        response = client.newCall(request).execute()
        val body = response.body
        // Only a 200 reply is parsed. Any other status, including other 2xx codes, is logged as a
        // failure, and user stays null.
        if (body != null && response.code == 200) {
            val jsonData = body.string()
            AppLog.logDebug("app", "success: $jsonData")
            val jobject = Gson().fromJson(jsonData, JsonObject::class.java)
            // The reply must hold a top-level "user" object. If it is missing, getAsJsonObject
            // gives null, the toString call throws, and the catch block leaves user as null.
            user = Gson().fromJson(jobject.getAsJsonObject("user").toString(), User::class.java)
        } else AppLog.logDebug("app", "failure: " + if (body != null) body.string() else "")
    } catch (e: Exception) {
        AppLog.logError("app", "failed to get user's infos", e)
        FirebaseCrashlytics.getInstance().recordException(
            Throwable("getting user's infos exception", e)
        )
    }
    // Closing here covers both the success and the failure path. When execute threw, response is
    // still null and nothing is closed.
    response?.close()
    val elapsedTime = System.currentTimeMillis() - start
    // This sets a minimum duration: a request taking 1500 ms leads to a 2500 ms delay, and one
    // taking 4500 ms gives a negative value, so there is no delay.
    val time = 4000 - elapsedTime
    if (time > 0) delay(time)
    return user
}
