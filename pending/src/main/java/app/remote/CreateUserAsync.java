package app.remote;

import app.dialer.ApiFragment;
import app.dialer.AppLog;
import com.beldalio.camtelapimanager.model.User;

import d.a.z;

import i.a0;
import i.b0;
import i.d0;
import i.s;
import i.u;
import i.w;
import i.x;

import java.util.HashMap;

/**
 * Posts a new user. It returns the passed user on 200 and null otherwise, posting an ApiFragment
 * event that depends on the status code.
 */
@h.g.j.a.e_2(c = "com.beldalio.camtelapimanager.viewmodel.UserListViewModel$createUserAsync$1", f = "UserListViewModel.kt", l = {}, m = "invokeSuspend")
public final class CreateUserAsync extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super User>, Object> {
    public final String credentials;
    public final String password;
    public final User user;

    @Override
    public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
        h.i.b.d_2.e(completion, "completion");
        return (h.g.d_2<h.e_2>) (h.g.d_2) new CreateUserAsync(credentials, user, password, completion);
    }

    @Override
    public final Object d(z scope, h.g.d_2<? super User> completion) {
        h.i.b.d_2.e(completion, "completion");
        return new CreateUserAsync(credentials, user, password, completion).g(h.e_2.a);
    }

    @Override
    public final Object g(Object obj) {
        c.c.b.c.a.E0(obj);
        String tag = "api";
        u client = new u();
        String cleanCredentials = c.c.b.c.a.n0(c.c.b.c.a.n0(this.credentials, "\n", "", false, 4), "\r", "", false, 4);

        User result = null;
        b0 openResponse = null;
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("id", user.getId());
            hashMap.put("name", user.getId());
            hashMap.put("role", user.getRole().getValue());
            // The password comes from the constructor argument, not from the User object.
            hashMap.put("password", password);
            hashMap.put("phone", user.getPhone());
            hashMap.put("email", user.getEmail());
            double discount = user.getDiscount();
            // discount is boxed as a Double, so it is serialised as a number.
            hashMap.put("discount", new Double(discount));
            a0 body = a0.c(s.b("application/json"), new c.c.e.i_2().h(hashMap));
            x.a requestBuilder = new x.a();
            requestBuilder.e("https://backend.example/user/add/");
            requestBuilder.a("Authorization", "Basic " + cleanCredentials);
            requestBuilder.d("POST", body);
            b0 responseGetUsers = ((w) client.a(requestBuilder.b())).a();
            openResponse = responseGetUsers;
            d0 body2 = responseGetUsers.k;
            // Success needs both a 200 code and a body. 403 gets its own event, and every other
            // code shares one.
            if (body2 != null && responseGetUsers.g == 200) {
                String json = body2.n();
                AppLog.debug(tag, "success " + json);
                k.a.a.c_2.b().f(new ApiFragment(2, null));
                // The caller gets back the same User instance it passed in; nothing from the reply
                // is merged into it.
                result = user;
            } else if (responseGetUsers.g == 403) {
                k.a.a.c_2.b().f(new ApiFragment(0, null));
            } else {
                k.a.a.c_2.b().f(new ApiFragment(1, null));
            }
        } catch (Exception error) {
            AppLog.error(tag, "failed to get users list", error);
            c.c.d.m.d_2.a().b(new Throwable("getting users list exception", error));
        }
        if (openResponse != null) {
            openResponse.close();
        }
        return result;
    }

    public CreateUserAsync(String credentials, User user, String password, h.g.d_2 completion) {
        super(2, completion);
        this.credentials = credentials;
        this.user = user;
        this.password = password;
    }
}
