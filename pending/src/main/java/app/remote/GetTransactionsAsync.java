package app.remote;

import app.dialer.AppLog;
import c.c.e.n;
import c.c.e.q;

import com.beldalio.camtelapimanager.model.Transaction;

import d.a.z;

import i.b0;
import i.d0;
import i.u;
import i.w;
import i.x;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads the transaction list from url with Basic credentials. The result is empty on any failure
 * or non-200 code. It is partial when an element fails to parse mid-loop.
 */
@h.g.j.a.e_2(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$getTransactionsAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class GetTransactionsAsync extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super ArrayList<Transaction>>, Object> {
    public final String credentials;
    public final String url;

    @Override
    public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
        h.i.b.d_2.e(completion, "completion");
        return (h.g.d_2<h.e_2>) (h.g.d_2) new GetTransactionsAsync(credentials, url, completion);
    }

    @Override
    public final Object d(z scope, h.g.d_2<? super ArrayList<Transaction>> completion) {
        h.i.b.d_2.e(completion, "completion");
        return new GetTransactionsAsync(credentials, url, completion).g(h.e_2.a);
    }

    @Override
    public final Object g(Object obj) {
        c.c.b.c.a.E0(obj);
        b0 openResponse = null;
        ArrayList<Transaction> result = new ArrayList<>();
        u client = new u();
        // Line breaks are stripped so the value can go into a single header line.
        String cleanCredentials = c.c.b.c.a.n0(c.c.b.c.a.n0(this.credentials, "\n", "", false, 4), "\r", "", false, 4);
        String tag = "api";
        try {
            x.a requestBuilder = new x.a();
            requestBuilder.e(this.url);
            requestBuilder.a("Authorization", "Basic " + cleanCredentials);
            b0 responseGetTransactions = ((w) client.a(requestBuilder.b())).a();
            try {
                d0 body = responseGetTransactions.k;
                // Set before the body is read, so the close at the end runs even if parsing
                // throws.
                openResponse = responseGetTransactions;
                if (body != null && responseGetTransactions.g == 200) {
                    String json = body.n();
                    AppLog.debug(tag, "success: " + json);
                    c.c.e.k_2 transactions = new c.c.e.i_2().d(json, q.class).l("transactions");
                    // A reply without a "transactions" key yields an empty list, with no error
                    // logged.
                    if (transactions != null) {
                        Iterator<n> iterator = transactions.iterator();
                        while (iterator.hasNext()) {
                            n nb = iterator.next();
                            result.add(new c.c.e.i_2().b(nb, Transaction.class));
                        }
                    }
                } else {
                    // Non-200 replies log the code and the body text. The response is still closed
                    // below.
                    StringBuilder sb = new StringBuilder();
                    sb.append("response code: ");
                    sb.append(responseGetTransactions.g);
                    sb.append(", body: ");
                    sb.append(body != null ? body.n() : null);
                    AppLog.debug(tag, sb.toString());
                }
            } catch (Exception exception) {
                openResponse = responseGetTransactions;
                AppLog.error("api", "failed to get transaction list", exception);
                c.c.d.m.d_2.a().b(new Throwable("getting transaction list exception", exception));
            }
        } catch (Exception exception) {
            AppLog.error("api", "failed to get transaction list", exception);
            c.c.d.m.d_2.a().b(new Throwable("getting transaction list exception", exception));
        }
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public GetTransactionsAsync(String credentials, String url, h.g.d_2 completion) {
        super(2, completion);
        this.credentials = credentials;
        this.url = url;
    }
}
