/*
 * Sends a user's new discount to the backend as a JSON POST and, when the server answers HTTP 200,
 * applies it to the given User and returns that User; otherwise it returns null. The class is a
 * coroutine body: create and invoke each build a fresh instance with the same token, user and
 * discount, and invokeSuspend runs the blocking request straight through with no suspension point.
 * The outcome is also posted on the default EventBus as a MessageEvent, code 7 on success and 8
 * otherwise, so listeners learn the result apart from the return value.
 */
package app.remote;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import app.dialer.MessageEvent;
import app.dialer.AppLog;

import com.beldalio.camtelapimanager.model.User;

import java.util.HashMap;

@DebugMetadata(
   c = "com.example.portal.viewmodel.UserListViewModel$updateDiscountAsync$1",
   f = "UserListViewModel.kt",
   l = {},
   m = "invokeSuspend"
)
public final class DiscountUpdateCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super User>, Object> {
   // Captured arguments, passed unchanged into every new instance that create and invoke make.
   public final String authToken;
   public final User user;
   public final double discount;

   public DiscountUpdateCoroutine(String authToken, User user, double discount, Continuation completion) {
      super(2, completion);
      this.authToken = authToken;
      this.user = user;
      this.discount = discount;
   }

   @Override
   public final Continuation<Unit> create(Object value, Continuation<?> completion) {
      return (Continuation<Unit>) (Continuation) new DiscountUpdateCoroutine(this.authToken, this.user, this.discount, completion);
   }

   @Override
   public final Object invoke(CoroutineScope scope, Continuation<? super User> completion) {
      // Runs a fresh copy bound to the caller's continuation to completion at once, since
      // invokeSuspend never suspends; the value returned is the updated User or null.
      return new DiscountUpdateCoroutine(this.authToken, this.user, this.discount, completion).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // A new client is made per call, and execute below blocks the current thread until the reply
      // arrives.
      OkHttpClient client = new OkHttpClient();
      // Line breaks are stripped from the token before it goes into the header
      String token = this.authToken.replace("\n", "").replace("\r", "");
      // Stays null unless the success branch runs, so every failure path returns null.
      User updatedUser = null;
      Response response = null;

      try {
         // The JSON body is an object with the keys id and discount, built from the user's id and
         // the requested discount.
         HashMap params = new HashMap<>();
         params.put("id", this.user.getId());
         params.put("discount", this.discount);
         RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(params));
         Request.Builder builder = new Request.Builder();
         builder.url("https://backend.example/user/discount/");
         // The cleaned token is placed after the Basic scheme word as given, with no further
         // encoding.
         builder.addHeader("Authorization", "Basic " + token);
         builder.method("POST", requestBody);
         response = client.newCall(builder.build()).execute();
         ResponseBody body = response.body();
         // Success needs both a non-null body and status 200; a 200 with no body goes to the
         // failure branch.
         if (body != null && response.code() == 200) {
            AppLog.logDebug("app", "success " + body.string());
            EventBus.getDefault().post(new MessageEvent(7, null));
            // The local User changes only after the server accepted the update, so a failed call
            // leaves its discount untouched.
            this.user.setDiscount(this.discount);
            updatedUser = this.user;
         } else {
            EventBus bus;
            MessageEvent event;
            // A 403 and every other non-success status both post event code 8.
            if (response.code() == 403) {
               bus = EventBus.getDefault();
               event = new MessageEvent(8, null);
            } else {
               bus = EventBus.getDefault();
               event = new MessageEvent(8, null);
            }
            bus.post(event);
         }
      } catch (Exception exception) {
         // Network and serialization errors are logged and recorded in Crashlytics, not rethrown;
         // the caller only sees null.
         AppLog.logError("app", "failed to updte discount", exception);
         FirebaseCrashlytics.getInstance().recordException(new Throwable("updating discount exception", exception));
      }

      // Closing after the try releases the connection on both success and failure; response is
      // still null when execute threw.
      if (response != null) {
         response.close();
      }

      return updatedUser;
   }
}
