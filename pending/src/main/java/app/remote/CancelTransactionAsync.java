package app.remote;

import app.dialer.AppLog;
import com.beldalio.camtelapimanager.model.Status;
import com.beldalio.camtelapimanager.model.Transaction;

import d.a.z;

import i.b0;
import i.d0;
import i.u;
import i.w;
import i.x;

/**
 * Asks the server to cancel transaction id. On success it only marks the view model's current
 * value as CANCEL locally; nothing is read back from the reply.
 */
@h.g.j.a.e_2(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$cancelTransactionAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class CancelTransactionAsync extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super Transaction>, Object> {
    public final String credentials;
    public final long id;
    public final TransactionViewModel viewModel;

    @Override
    public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
        h.i.b.d_2.e(completion, "completion");
        return (h.g.d_2<h.e_2>) (h.g.d_2) new CancelTransactionAsync(viewModel, id, credentials, completion);
    }

    @Override
    public final Object d(z scope, h.g.d_2<? super Transaction> completion) {
        h.i.b.d_2.e(completion, "completion");
        return new CancelTransactionAsync(viewModel, id, credentials, completion).g(h.e_2.a);
    }

    @Override
    public final Object g(Object obj) {
        c.c.b.c.a.E0(obj);
        StringBuilder sb = new StringBuilder();
        // The id is appended to the base path, e.g. id 42 gives a URL ending in
        // "/transaction/42?cancel=true".
        String baseUrl = "https://backend.example/transaction/";
        sb.append(baseUrl);
        sb.append(id);
        sb.append("?cancel=true");
        String url = sb.toString();
        u client = new u();
        String tag = "api";
        // Remove line breaks from the credentials before using them in the header
        String cleanCredentials = c.c.b.c.a.n0(c.c.b.c.a.n0(this.credentials, "\n", "", false, 4), "\r", "", false, 4);
        b0 openResponse = null;
        try {
            x.a requestBuilder = new x.a();
            requestBuilder.e(url);
            // Header values may not contain CR or LF, hence the stripping above. The credentials
            // are sent as given, with no further encoding here.
            requestBuilder.a("Authorization", "Basic " + cleanCredentials);
            b0 responseGetTransaction = ((w) client.a(requestBuilder.b())).a();
            openResponse = responseGetTransaction;
            d0 body = responseGetTransaction.k;
            // Only a 200 with a body changes the status. Any other code leaves the transaction
            // unchanged and is not logged.
            if (body != null && responseGetTransaction.g == 200) {
                AppLog.debug(tag, "success " + body.n());
                Transaction value = this.viewModel.transactionResult.d();
                if (value != null) {
                    value.setStatus(Status.CANCEL);
                }
            }
        } catch (Exception error) {
            AppLog.error(tag, "failed to get transaction", error);
            c.c.d.m.d_2.a().b(new Throwable("cancelling transaction exception", error));
        }
        if (openResponse != null) {
            openResponse.close();
        }
        // Returns the view model's current value in every case, so a failed cancel gives back the
        // unchanged transaction, or null when none is set.
        return this.viewModel.transactionResult.d();
    }

    public CancelTransactionAsync(TransactionViewModel viewModel, long id, String credentials, h.g.d_2 completion) {
        super(2, completion);
        this.viewModel = viewModel;
        this.id = id;
        this.credentials = credentials;
    }
}
