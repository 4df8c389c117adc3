/*
 * Sends a new user to the server as a coroutine body: the user's fields and the given password go
 * as a JSON POST with a Basic Authorization header. create and invoke each rebuild the lambda from
 * the same credentials, user and password, and invoke runs it at once; execute() blocks, so it
 * belongs off the main thread. The outcome travels two ways, as the return value and as an
 * EventBus MessageEvent for any subscriber.
 */
package app.remote;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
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

/**
 * Posts a new user. It returns the passed user on 200 and null otherwise, posting a MessageEvent
 * event that depends on the status code.
 */
@DebugMetadata(c = "com.beldalio.camtelapimanager.viewmodel.UserListViewModel$createUserAsync$1", f = "UserListViewModel.kt", l = {}, m = "invokeSuspend")
public final class CreateUserAsync extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super User>, Object> {
    public final String credentials;
    public final String password;
    public final User user;

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new CreateUserAsync(credentials, user, password, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super User> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return new CreateUserAsync(credentials, user, password, completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String tag = "api";
        OkHttpClient client = new OkHttpClient();
        // Line breaks are removed because OkHttp rejects header values that contain them.
        String cleanCredentials = this.credentials.replace("\n", "").replace("\r", "");

        User result = null;
        Response openResponse = null;
        try {
            // Gson writes this map as one flat JSON object; role is sent through getValue() rather
            // than as the object getRole() returns.
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", user.getId());
            params.put("name", user.getId());
            params.put("role", user.getRole().getValue());
            params.put("password", password);
            params.put("phone", user.getPhone());
            params.put("email", user.getEmail());
            params.put("discount", user.getDiscount());
            // The password comes from the constructor argument, not from user.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(params));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://backend.example/user/add/");
            requestBuilder.addHeader("Authorization", "Basic " + cleanCredentials);
            requestBuilder.method("POST", requestBody);
            Response response = client.newCall(requestBuilder.build()).execute();
            openResponse = response;
            ResponseBody body = response.body();
            if (body != null && response.code() == 200) {
                String json = body.string();
                AppLog.logDebug(tag, "success " + json);
                // The event codes are 2 on 200, 0 on 403 and 1 for any other code, including a 200
                // that has no body.
                EventBus.getDefault().post(new MessageEvent(2, null));
                // The same user object passed in is returned; the response JSON is only logged,
                // never parsed.
                result = user;
            } else if (response.code() == 403) {
                EventBus.getDefault().post(new MessageEvent(0, null));
            } else {
                EventBus.getDefault().post(new MessageEvent(1, null));
            }
        } catch (Exception error) {
            // A thrown exception, from building the body or from the call, posts no event and
            // leaves result null.
            AppLog.logError(tag, "failed to get users list", error);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("getting users list exception", error));
        }
        // Closed after the catch so the response is released on every path where execute()
        // returned.
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public CreateUserAsync(String credentials, User user, String password, Continuation completion) {
        super(2, completion);
        this.credentials = credentials;
        this.user = user;
        this.password = password;
    }
}
