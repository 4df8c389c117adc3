/*
 * Submits a money transfer as a coroutine body: amount, destination and cashRemoval go as a JSON
 * POST to the given URL with a Basic Authorization header. create and invoke each rebuild the
 * lambda from the same five values, and invoke runs it at once; execute() blocks, so it belongs
 * off the main thread. Success is read only from a 201 with a body, and the Transaction handed
 * back is built on the device from the request's own values plus the id the server returns.
 * Failures reach the UI as EventBus events carrying codes defined on ApiFragment.
 */
package app.remote;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import app.dialer.MessageEvent;
import app.dialer.AppLog;
import app.fragments.ApiFragment;

import com.beldalio.camtelapimanager.model.Service;
import com.beldalio.camtelapimanager.model.Source;
import com.beldalio.camtelapimanager.model.Status;
import com.beldalio.camtelapimanager.model.Transaction;

import java.util.Date;
import java.util.HashMap;

/**
 * Posts a transfer. It returns a locally built Transaction on 201 and null otherwise, posting a
 * MessageEvent event for every failure.
 */
@DebugMetadata(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$makeTransferAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class MakeTransferAsync extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Transaction>, Object> {
    public final int amount;
    public final boolean cashRemoval;
    public final String credentials;
    public final String destination;
    public final String url;

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new MakeTransferAsync(credentials, amount, destination, cashRemoval, url, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Transaction> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return new MakeTransferAsync(credentials, amount, destination, cashRemoval, url, completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String tag = "api";
        OkHttpClient client = new OkHttpClient();
        // Line breaks are removed because OkHttp rejects header values that contain them.
        String cleanCredentials = this.credentials.replace("\n", "").replace("\r", "");
        Transaction transaction = null;
        Response openResponse = null;
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("amount", this.amount);
            params.put("destination", this.destination);
            params.put("cashRemoval", this.cashRemoval);
            // The map is serialised twice, once for this log and once for the body; both give the
            // same JSON text.
            AppLog.logDebug(tag, "json body: " + new Gson().toJson(params));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(params));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.url);
            requestBuilder.addHeader("Authorization", "Basic " + cleanCredentials);
            requestBuilder.method("POST", requestBody);
            Response response = client.newCall(requestBuilder.build()).execute();
            openResponse = response;
            ResponseBody body = response.body();
            // Only 201 counts; a 200, or a 201 with no body, falls through to the ERROR event.
            if (body != null && response.code() == 201) {
                String json = body.string();
                AppLog.logDebug(tag, "success " + json);
                JsonObject mainObject = new Gson().fromJson(json, JsonObject.class);
                JsonElement idElement = mainObject.get("id");
                // Falls back to 1 when the response carries no id
                Long id = idElement != null ? idElement.getAsLong() : null;
                if (id == null) {
                    id = 1L;
                }
                // Built locally: besides the id only destination and amount come from this
                // request, the timestamp is the device's current time in milliseconds, status is
                // IDLE with source MAIN and service CREDIT, and the rest are empty strings, 0 and
                // false.
                transaction = new Transaction(id, "", this.destination, Status.IDLE, Source.MAIN, "", new Date().getTime(), this.amount, "", "", "", 0L, false, Service.CREDIT);
            } else if (response.code() == 422) {
                // 422 is the only code mapped to BALANCE_LOW; any other code gets ERROR.
                EventBus.getDefault().post(new MessageEvent(ApiFragment.BALANCE_LOW, null));
            } else {
                EventBus.getDefault().post(new MessageEvent(ApiFragment.ERROR, null));
            }
        } catch (Exception error) {
            AppLog.logError(tag, "failed to make payment", error);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("payment exception", error));
            // An exception, including one from parsing a 201 body, also posts ERROR and leaves
            // transaction null.
            EventBus.getDefault().post(new MessageEvent(ApiFragment.ERROR, null));
        }
        // Closed after the catch so the response is released on every path where execute()
        // returned.
        if (openResponse != null) {
            openResponse.close();
        }
        return transaction;
    }

    public MakeTransferAsync(String credentials, int amount, String destination, boolean cashRemoval, String url, Continuation completion) {
        super(2, completion);
        this.credentials = credentials;
        this.amount = amount;
        this.destination = destination;
        this.cashRemoval = cashRemoval;
        this.url = url;
    }
}
