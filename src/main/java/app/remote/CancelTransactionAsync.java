/*
 * Cancels one remote transaction as a coroutine body: a blocking OkHttp GET on the transaction's
 * path with cancel=true and a Basic Authorization header built from the stored credentials. create
 * and invoke each build a new instance carrying the same view model, id and credentials, and
 * invoke then runs invokeSuspend at once, which has no suspension point and completes in one call.
 * Because execute() blocks the thread, the coroutine must be dispatched off the main thread. On
 * success the view model's current transaction is marked cancelled in place.
 */
package app.remote;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
import com.beldalio.camtelapimanager.model.Status;
import com.beldalio.camtelapimanager.model.Transaction;

@DebugMetadata(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$cancelTransactionAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class CancelTransactionAsync extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Transaction>, Object> {
    public final String credentials;
    public final long id;
    public final TransactionViewModel viewModel;

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new CancelTransactionAsync(viewModel, id, credentials, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Transaction> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return new CancelTransactionAsync(viewModel, id, credentials, completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // With id 42 the path ends in transaction/42 and the query is cancel=true.
        StringBuilder sb = new StringBuilder();
        sb.append("https://backend.example/transaction/");
        sb.append(id);
        sb.append("?cancel=true");
        String url = sb.toString();
        OkHttpClient client = new OkHttpClient();
        String tag = "api";
        // Remove line breaks from the credentials before using them in the header
        String cleanCredentials = this.credentials.replace("\n", "").replace("\r", "");
        Response openResponse = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // OkHttp rejects header values that contain line breaks, which is why they were
            // stripped from the credentials above.
            requestBuilder.addHeader("Authorization", "Basic " + cleanCredentials);
            Response response = client.newCall(requestBuilder.build()).execute();
            openResponse = response;
            ResponseBody body = response.body();
            // Any other code, or a missing body, leaves the transaction untouched and is not
            // logged.
            if (body != null && response.code() == 200) {
                // body.string() reads and consumes the whole body, so it can be read only once.
                AppLog.logDebug(tag, "success " + body.string());
                Transaction value = this.viewModel.getTransactionResult().getValue();
                if (value != null) {
                    // The object held by getTransactionResult() is changed in place; no new value
                    // is set on it.
                    value.setStatus(Status.CANCEL);
                }
            }
        } catch (Exception error) {
            AppLog.logError(tag, "failed to get transaction", error);
            FirebaseCrashlytics.getInstance().recordException(new Throwable("cancelling transaction exception", error));
        }
        // Closing after the catch releases the response even when reading or logging it threw;
        // when execute() itself failed there is nothing to close.
        if (openResponse != null) {
            openResponse.close();
        }
        // Returned whatever the outcome, so the caller gets the same transaction object, cancelled
        // or not, or null when none is held.
        return this.viewModel.getTransactionResult().getValue();
    }

    public CancelTransactionAsync(TransactionViewModel viewModel, long id, String credentials, Continuation completion) {
        super(2, completion);
        this.viewModel = viewModel;
        this.id = id;
        this.credentials = credentials;
    }
}
