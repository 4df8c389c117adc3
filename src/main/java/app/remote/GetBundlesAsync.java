/*
 * Fetches the list of internet bundles as a coroutine body with a blocking, unauthenticated OkHttp
 * GET. create and invoke each make a fresh instance, and invoke runs invokeSuspend at once; the
 * lambda holds no state of its own. The reply's bundles array is mapped element by element to
 * InternetBundle with Gson, and the list is returned whether or not the request succeeds.
 */
package app.remote;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.dialer.AppLog;

import com.beldalio.camtelapimanager.model.InternetBundle;

import java.util.ArrayList;
import java.util.Iterator;

@DebugMetadata(c = "com.beldalio.camtelapimanager.viewmodel.BundleViewModel$getBundlesAsync$1", f = "BundleViewModel.kt", l = {}, m = "invokeSuspend")
public final class GetBundlesAsync extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<InternetBundle>>, Object> {

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new GetBundlesAsync(completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<InternetBundle>> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return new GetBundlesAsync(completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Response openResponse = null;
        // Created before the try so it is returned even on failure; if an element fails to parse
        // mid-loop, the elements added before it are kept.
        ArrayList<InternetBundle> result = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://backend.example/bundle/list");
            // No Authorization header is sent for this list.
            Response responseGetBundles = client.newCall(requestBuilder.build()).execute();
            // The inner try catches failures once a response exists and marks it for closing; the
            // outer one catches failures of building the request or of execute() itself.
            try {
                String tag = "api";
                ResponseBody body = responseGetBundles.body();
                // Set only after body(); the inner catch sets it again so the response is closed
                // however the inner block ends.
                openResponse = responseGetBundles;
                if (body != null && responseGetBundles.code() == 200) {
                    String json = body.string();
                    AppLog.logDebug(tag, "success: " + json);
                    // A missing bundles key gives null here and so an empty list; a body that is
                    // not a JSON object throws into the inner catch.
                    JsonArray bundles = new Gson().fromJson(json, JsonObject.class).getAsJsonArray("bundles");
                    if (bundles != null) {
                        Iterator<JsonElement> iterator = bundles.iterator();
                        while (iterator.hasNext()) {
                            JsonElement element = iterator.next();
                            result.add(new Gson().fromJson(element, InternetBundle.class));
                        }
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("response code: ");
                    sb.append(responseGetBundles.code());
                    sb.append(", body: ");
                    // The error body is consumed here only to log it next to the code.
                    sb.append(body != null ? body.string() : null);
                    AppLog.logDebug(tag, sb.toString());
                }
            } catch (Exception exception) {
                openResponse = responseGetBundles;
                AppLog.logError("api", "failed to get bundle list", exception);
                FirebaseCrashlytics.getInstance().recordException(new Throwable("getting bundle list exception", exception));
            }
        } catch (Exception exception) {
            AppLog.logError("api", "failed to get bundle list", exception);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("getting bundle list exception", exception));
        }
        // Closing after both catches releases the response on every path where execute() returned.
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public GetBundlesAsync(Continuation completion) {
        super(2, completion);
    }
}
