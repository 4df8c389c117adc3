package app.remote;

import app.dialer.AppLog;
import c.c.e.n;
import c.c.e.q;

import com.beldalio.camtelapimanager.model.InternetBundle;

import d.a.z;

import i.b0;
import i.d0;
import i.u;
import i.w;
import i.x;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fetches the bundle list. Failures never reach the caller: the result is empty, or holds the
 * entries parsed before an element failed.
 */
@h.g.j.a.e_2(c = "com.beldalio.camtelapimanager.viewmodel.BundleViewModel$getBundlesAsync$1", f = "BundleViewModel.kt", l = {}, m = "invokeSuspend")
public final class GetBundlesAsync extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super ArrayList<InternetBundle>>, Object> {

    @Override
    public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
        h.i.b.d_2.e(completion, "completion");
        // Each call builds a fresh instance, so no state carries over between runs.
        return (h.g.d_2<h.e_2>) (h.g.d_2) new GetBundlesAsync(completion);
    }

    @Override
    public final Object d(z scope, h.g.d_2<? super ArrayList<InternetBundle>> completion) {
        h.i.b.d_2.e(completion, "completion");
        // Runs the body at once on a fresh instance with the completion passed in.
        return new GetBundlesAsync(completion).g(h.e_2.a);
    }

    @Override
    public final Object g(Object obj) {
        c.c.b.c.a.E0(obj);
        // Keeps the response so it is closed exactly once, after both try levels, whether parsing
        // worked or not.
        b0 openResponse = null;
        ArrayList<InternetBundle> result = new ArrayList<>();
        u client = new u();
        try {
            x.a requestBuilder = new x.a();
            requestBuilder.e("https://backend.example/bundle/list");
            b0 responseGetBundles = ((w) client.a(requestBuilder.b())).a();
            try {
                String tag = "api";
                d0 body = responseGetBundles.k;
                // Set before the body is read, so the close below still runs if reading or parsing
                // throws.
                openResponse = responseGetBundles;
                if (body != null && responseGetBundles.g == 200) {
                    String json = body.n();
                    AppLog.debug(tag, "success: " + json);
                    c.c.e.k_2 bundles = new c.c.e.i_2().d(json, q.class).l("bundles");
                    // A reply without a "bundles" key leaves the list empty.
                    if (bundles != null) {
                        Iterator<n> iterator = bundles.iterator();
                        while (iterator.hasNext()) {
                            n nb = iterator.next();
                            result.add(new c.c.e.i_2().b(nb, InternetBundle.class));
                        }
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("response code: ");
                    sb.append(responseGetBundles.g);
                    sb.append(", body: ");
                    sb.append(body != null ? body.n() : null);
                    AppLog.debug(tag, sb.toString());
                }
            } catch (Exception exception) {
                openResponse = responseGetBundles;
                AppLog.error("api", "failed to get bundle list", exception);
                c.c.d.m.d_2.a().b(new Throwable("getting bundle list exception", exception));
            }
        } catch (Exception exception) {
            AppLog.error("api", "failed to get bundle list", exception);
            c.c.d.m.d_2.a().b(new Throwable("getting bundle list exception", exception));
        }
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public GetBundlesAsync(h.g.d_2 completion) {
        super(2, completion);
    }
}
