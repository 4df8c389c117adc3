/*
 * Fetches a list of users with an authenticated GET to a caller-given URL and returns them as an
 * ArrayList of User, parsed from the users array of the JSON reply. Like the discount update, it
 * is a coroutine body whose create and invoke copy the URL and token into a new instance, and
 * invokeSuspend runs the blocking request straight through. A failure, a non-200 status or a
 * missing users array gives back an empty list rather than null.
 */
package app.remote;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.dialer.AppLog;

import com.beldalio.camtelapimanager.model.User;

import java.util.ArrayList;

@DebugMetadata(
   c = "com.example.portal.viewmodel.UserListViewModel$getUsersAsync$1",
   f = "UserListViewModel.kt",
   l = {},
   m = "invokeSuspend"
)
public final class UsersFetchCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<User>>, Object> {
   public final String url;
   public final String authToken;

   public UsersFetchCoroutine(String url, String authToken, Continuation completion) {
      super(2, completion);
      this.url = url;
      this.authToken = authToken;
   }

   @Override
   public final Continuation<Unit> create(Object value, Continuation<?> completion) {
      return (Continuation<Unit>) (Continuation) new UsersFetchCoroutine(this.url, this.authToken, completion);
   }

   @Override
   public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<User>> completion) {
      return new UsersFetchCoroutine(this.url, this.authToken, completion).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      AppLog.logDebug("app", this.url);
      // Created before the request so every path returns a list, empty when nothing was parsed.
      ArrayList users = new ArrayList<>();
      OkHttpClient client = new OkHttpClient();
      // Line breaks are stripped from the token before it goes into the header
      String token = this.authToken.replace("\n", "").replace("\r", "");
      Response response = null;

      try {
         Request.Builder builder = new Request.Builder();
         builder.url(this.url);
         builder.addHeader("Authorization", "Basic " + token);
         // Blocks until the reply arrives; network errors throw here and are caught below.
         response = client.newCall(builder.build()).execute();
         ResponseBody body = response.body();
         if (body != null && response.code() == 200) {
            String json = body.string();
            AppLog.logDebug("app", "success" + json);
            // The reply must be a JSON object; getAsJsonArray gives null when the users key is
            // absent, and throws when users is not an array, which the catch turns into an empty
            // result.
            JsonArray userArray = new Gson().fromJson(json, JsonObject.class).getAsJsonArray("users");
            if (userArray != null) {
               for (JsonElement element : userArray) {
                  // Each element is mapped to User by Gson; if one element fails, the loop stops
                  // but users already added are still returned.
                  users.add(new Gson().fromJson(element, User.class));
               }
            }
         }
      } catch (Exception exception) {
         // Errors are logged and recorded in Crashlytics instead of being rethrown, so the caller
         // cannot tell a failure from an empty list.
         AppLog.logError("app", "failed to get users list", exception);
         FirebaseCrashlytics.getInstance().recordException(new Throwable("getting users list exception", exception));
      }

      // Closing here releases the connection whether or not parsing succeeded.
      if (response != null) {
         response.close();
      }

      return users;
   }
}
