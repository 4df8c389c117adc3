/*
 * Fetches a list of transactions as a coroutine body: a blocking OkHttp GET on the given URL with
 * a Basic Authorization header built from the credentials. create and invoke each rebuild the
 * lambda from the same credentials and URL, and invoke runs it at once; execute() blocks, so it
 * belongs off the main thread. The reply's transactions array is mapped element by element to
 * Transaction with Gson into a list that is returned whether or not the request succeeds. Two
 * nested try blocks split failures of the call from failures while reading the response.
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

import com.beldalio.camtelapimanager.model.Transaction;

import java.util.ArrayList;
import java.util.Iterator;

@DebugMetadata(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$getTransactionsAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class GetTransactionsAsync extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super ArrayList<Transaction>>, Object> {
    public final String credentials;
    public final String url;

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new GetTransactionsAsync(credentials, url, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super ArrayList<Transaction>> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return new GetTransactionsAsync(credentials, url, completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Response openResponse = null;
        // Filled in place; an element that fails to parse stops the loop but keeps those added
        // before it, so a bad third element leaves two.
        ArrayList<Transaction> result = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        // Stripped of line breaks because OkHttp rejects header values that contain them.
        String cleanCredentials = this.credentials.replace("\n", "").replace("\r", "");
        String tag = "api";
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.url);
            requestBuilder.addHeader("Authorization", "Basic " + cleanCredentials);
            Response responseGetTransactions = client.newCall(requestBuilder.build()).execute();
            try {
                ResponseBody body = responseGetTransactions.body();
                // Recorded before any reading, and again in the inner catch, so the response is
                // closed wherever the inner block stops.
                openResponse = responseGetTransactions;
                if (body != null && responseGetTransactions.code() == 200) {
                    String json = body.string();
                    AppLog.logDebug(tag, "success: " + json);
                    // A missing transactions key gives null here and so an empty list; a body that
                    // is not a JSON object throws into the inner catch.
                    JsonArray transactions = new Gson().fromJson(json, JsonObject.class).getAsJsonArray("transactions");
                    if (transactions != null) {
                        Iterator<JsonElement> iterator = transactions.iterator();
                        while (iterator.hasNext()) {
                            JsonElement element = iterator.next();
                            result.add(new Gson().fromJson(element, Transaction.class));
                        }
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("response code: ");
                    sb.append(responseGetTransactions.code());
                    sb.append(", body: ");
                    // The error body is consumed here only to log it next to the code.
                    sb.append(body != null ? body.string() : null);
                    AppLog.logDebug(tag, sb.toString());
                }
            } catch (Exception exception) {
                openResponse = responseGetTransactions;
                AppLog.logError("api", "failed to get transaction list", exception);
                FirebaseCrashlytics.getInstance().recordException(new Throwable("getting transaction list exception", exception));
            }
        } catch (Exception exception) {
            AppLog.logError("api", "failed to get transaction list", exception);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("getting transaction list exception", exception));
        }
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public GetTransactionsAsync(String credentials, String url, Continuation completion) {
        super(2, completion);
        this.credentials = credentials;
        this.url = url;
    }
}
