/*
 * Fetches a single transaction as a coroutine body: a blocking OkHttp GET on the given URL with a
 * Basic Authorization header. create and invoke each rebuild the lambda from the same view model,
 * credentials and URL, and invoke runs it at once; execute() blocks, so it belongs off the main
 * thread. The view model's currentTransaction is the fallback, so on a non-200 reply, a missing
 * body or an exception the caller gets that object back unchanged.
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.dialer.AppLog;

import com.beldalio.camtelapimanager.model.Transaction;

@DebugMetadata(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$getTransactionAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class GetTransactionAsync extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Transaction>, Object> {
    public final String credentials;
    public final String url;
    public final TransactionViewModel viewModel;

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new GetTransactionAsync(viewModel, credentials, url, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Transaction> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return new GetTransactionAsync(viewModel, credentials, url, completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Read once at the start, so the fallback is the object held at that moment.
        Transaction result = viewModel.currentTransaction;
        OkHttpClient client = new OkHttpClient();
        // OkHttp rejects header values containing line breaks, so they are stripped first.
        String cleanCredentials = this.credentials.replace("\n", "").replace("\r", "");
        Response openResponse = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.url);
            requestBuilder.addHeader("Authorization", "Basic " + cleanCredentials);
            Response responseGetTransaction = client.newCall(requestBuilder.build()).execute();
            openResponse = responseGetTransaction;
            ResponseBody body = responseGetTransaction.body();
            if (body != null && responseGetTransaction.code() == 200) {
                String json = body.string();
                // Only the word success is logged, not the body.
                AppLog.logDebug("api", "success");
                JsonObject mainObject = new Gson().fromJson(json, JsonObject.class);
                Gson gson = new Gson();
                // Without a "transaction" key, transactionJson stays null and the toString
                // call below throws. The catch then leaves result at currentTransaction.
                JsonElement transactionJson = mainObject.get("transaction");
                // The object under the transaction key is turned back into text and parsed as a
                // Transaction, so other top-level keys of the reply are ignored.
                result = gson.fromJson(((JsonObject) transactionJson).toString(), Transaction.class);
            }
        } catch (Exception error) {
            // Failures are logged and sent to Crashlytics, but no event is posted and the fallback
            // is returned.
            AppLog.logError("api", "failed to get transaction", error);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("getting transaction exception", error));
        }
        // Closed after the catch so the response is released even when parsing threw.
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public GetTransactionAsync(TransactionViewModel viewModel, String credentials, String url, Continuation completion) {
        super(2, completion);
        this.viewModel = viewModel;
        this.credentials = credentials;
        this.url = url;
    }
}
