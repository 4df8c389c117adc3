package app.remote;

import app.dialer.AppLog;
import c.c.e.a0.s;
import c.c.e.q;

import com.beldalio.camtelapimanager.model.Transaction;

import d.a.z;

import i.b0;
import i.d0;
import i.u;
import i.w;
import i.x;

/**
 * Reloads one transaction from url. It starts from viewModel.currentTransaction, so any failure
 * returns that previous value.
 */
@h.g.j.a.e_2(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$getTransactionAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class GetTransactionAsync extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super Transaction>, Object> {
    public final String credentials;
    public final String url;
    public final TransactionViewModel viewModel;

    @Override
    public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
        h.i.b.d_2.e(completion, "completion");
        return (h.g.d_2<h.e_2>) (h.g.d_2) new GetTransactionAsync(viewModel, credentials, url, completion);
    }

    @Override
    public final Object d(z scope, h.g.d_2<? super Transaction> completion) {
        h.i.b.d_2.e(completion, "completion");
        return new GetTransactionAsync(viewModel, credentials, url, completion).g(h.e_2.a);
    }

    @Override
    public final Object g(Object obj) {
        c.c.b.c.a.E0(obj);
        Transaction result = viewModel.currentTransaction;
        u client = new u();
        // CR and LF are removed because they are not allowed inside the Authorization header
        // value.
        String cleanCredentials = c.c.b.c.a.n0(c.c.b.c.a.n0(this.credentials, "\n", "", false, 4), "\r", "", false, 4);
        String authHeader = "Authorization";
        b0 openResponse = null;
        try {
            x.a requestBuilder = new x.a();
            requestBuilder.e(this.url);
            requestBuilder.a(authHeader, "Basic " + cleanCredentials);
            b0 responseGetTransaction = ((w) client.a(requestBuilder.b())).a();
            openResponse = responseGetTransaction;
            d0 body = responseGetTransaction.k;
            if (body != null && responseGetTransaction.g == 200) {
                String json = body.n();
                AppLog.debug("api", "success");
                q mainObject = new c.c.e.i_2().d(json, q.class);
                c.c.e.i_2 gson = new c.c.e.i_2();
                // Without a "transaction" key, transactionJson stays null and the cast below
                // throws. The catch then leaves result at currentTransaction.
                s.e_2 node = mainObject.a.c("transaction");
                Object transactionJson = null;
                if (node != null) {
                    transactionJson = node.k;
                }
                // The nested object is serialised back to text and parsed again. result is
                // replaced only when this succeeds.
                result = gson.d(((q) transactionJson).toString(), Transaction.class);
            }
        } catch (Exception error) {
            AppLog.error("api", "failed to get transaction", error);
            c.c.d.m.d_2.a().b(new Throwable("getting transaction exception", error));
        }
        // Closed once here, whether the body was parsed or an exception was caught.
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public GetTransactionAsync(TransactionViewModel viewModel, String credentials, String url, h.g.d_2 completion) {
        super(2, completion);
        this.viewModel = viewModel;
        this.credentials = credentials;
        this.url = url;
    }
}
