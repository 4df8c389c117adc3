package app.remote;

import app.dialer.ApiFragment;
import app.dialer.AppLog;
import c.c.e.n;
import c.c.e.q;

import com.beldalio.camtelapimanager.model.Service;
import com.beldalio.camtelapimanager.model.Source;
import com.beldalio.camtelapimanager.model.Status;
import com.beldalio.camtelapimanager.model.Transaction;

import d.a.z;

import i.a0;
import i.b0;
import i.d0;
import i.s;
import i.u;
import i.w;
import i.x;

import java.util.Date;
import java.util.HashMap;

/**
 * Posts a transfer. It returns a locally built Transaction on 201 and null otherwise, posting an
 * ApiFragment event for every failure.
 */
@h.g.j.a.e_2(c = "com.beldalio.camtelapimanager.viewmodel.TransactionViewModel$makeTransferAsync$1", f = "TransactionViewModel.kt", l = {}, m = "invokeSuspend")
public final class MakeTransferAsync extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super Transaction>, Object> {
    public final int amount;
    public final boolean cashRemoval;
    public final String credentials;
    public final String destination;
    public final String url;

    @Override
    public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
        h.i.b.d_2.e(completion, "completion");
        return (h.g.d_2<h.e_2>) (h.g.d_2) new MakeTransferAsync(credentials, amount, destination, cashRemoval, url, completion);
    }

    @Override
    public final Object d(z scope, h.g.d_2<? super Transaction> completion) {
        h.i.b.d_2.e(completion, "completion");
        return new MakeTransferAsync(credentials, amount, destination, cashRemoval, url, completion).g(h.e_2.a);
    }

    @Override
    public final Object g(Object obj) {
        c.c.b.c.a.E0(obj);
        String tag = "api";
        u client = new u();
        String cleanCredentials = c.c.b.c.a.n0(c.c.b.c.a.n0(this.credentials, "\n", "", false, 4), "\r", "", false, 4);
        Transaction value = null;
        b0 openResponse = null;
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            // The body holds amount, destination and cashRemoval. For example, 500, "X" and false
            // give amount 500, destination "X", cashRemoval false; key order follows HashMap
            // iteration and is not fixed.
            hashMap.put("amount", new Integer(this.amount));
            hashMap.put("destination", this.destination);
            hashMap.put("cashRemoval", new Boolean(this.cashRemoval));
            // The map is serialised twice, once for the log and once for the request; both come
            // from the same map.
            AppLog.debug(tag, "json body: " + new c.c.e.i_2().h(hashMap));
            a0 body = a0.c(s.b("application/json"), new c.c.e.i_2().h(hashMap));
            x.a requestBuilder = new x.a();
            requestBuilder.e(this.url);
            requestBuilder.a("Authorization", "Basic " + cleanCredentials);
            requestBuilder.d("POST", body);
            b0 responseGetTransaction = ((w) client.a(requestBuilder.b())).a();
            openResponse = responseGetTransaction;
            d0 body2 = responseGetTransaction.k;
            // Only 201 counts as success; a 200 reply falls into the generic failure branch below.
            if (body2 != null && responseGetTransaction.g == 201) {
                String json = body2.n();
                AppLog.debug(tag, "success " + json);
                q mainObject = new c.c.e.i_2().d(json, q.class);
                c.c.e.a0.s.e_2 idNode = mainObject.a.c("id");
                n idElement = (n) (idNode != null ? idNode.k : null);
                // Falls back to 1 when the response carries no id
                Long l = idElement != null ? idElement.i() : null;
                if (l == null) {
                    l = new Long(1);
                }
                // Apart from the id, every field comes from the request values or defaults, not
                // from the reply. The timestamp is the current time in milliseconds.
                value = new Transaction(l.longValue(), "", this.destination, Status.IDLE, Source.MAIN, "", new Date().getTime(), this.amount, "", "", "", 0L, false, Service.CREDIT);
            } else if (responseGetTransaction.g == 422) {
                k.a.a.c_2.b().f(new ApiFragment(4, null));
            } else {
                k.a.a.c_2.b().f(new ApiFragment(5, null));
            }
        } catch (Exception error) {
            AppLog.error(tag, "failed to make payment", error);
            c.c.d.m.d_2.a().b(new Throwable("payment exception", error));
            // Exceptions post the same event as a non-422 failure, and the method returns null.
            k.a.a.c_2.b().f(new ApiFragment(5, null));
        }
        if (openResponse != null) {
            openResponse.close();
        }
        return value;
    }

    public MakeTransferAsync(String credentials, int amount, String destination, boolean cashRemoval, String url, h.g.d_2 completion) {
        super(2, completion);
        this.credentials = credentials;
        this.amount = amount;
        this.destination = destination;
        this.cashRemoval = cashRemoval;
        this.url = url;
    }
}
