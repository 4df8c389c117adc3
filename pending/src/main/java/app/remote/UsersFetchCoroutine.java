package app.remote;

import app.dialer.AppLog;

import c.c.e.i_2;
import c.c.e.k_2;
import c.c.e.n;
import c.c.e.q;

import com.beldalio.camtelapimanager.model.User;

import d.a.z;

import i.b0;
import i.d0;
import i.u;
import i.w;
import i.x;

import java.util.ArrayList;

@h.g.j.a.e_2(
   c = "com.example.portal.viewmodel.UserListViewModel$getUsersAsync$1",
   f = "UserListViewModel.kt",
   l = {},
   m = "invokeSuspend"
)
public final class UsersFetchCoroutine extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super ArrayList<User>>, Object> {
   public final String $url;
   public final String $authToken;

   public UsersFetchCoroutine(String url, String authToken, h.g.d_2 completion) {
      super(2, completion);
      this.$url = url;
      this.$authToken = authToken;
   }

   @Override
   public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
      return (h.g.d_2<h.e_2>) (h.g.d_2) new UsersFetchCoroutine(this.$url, this.$authToken, completion);
   }

   @Override
   public final Object d(Object scope, Object completion) {
      // Each invocation runs on a fresh instance that carries the same url and token.
      return new UsersFetchCoroutine(this.$url, this.$authToken, (h.g.d_2) completion).g(h.e_2.a);
   }

   @Override
   public final Object g(Object result) {
      AppLog.i("app", this.$url);
      // Returned as is on every path, so callers get an empty list, never null, when the request
      // fails, the status is not 200 or nothing is parsed.
      ArrayList users = new ArrayList<>();
      u client = new u();
      // Line breaks are stripped from the token before it goes into the header
      String token = this.$authToken.replace("\n", "").replace("\r", "");
      // Declared outside the try so it can be closed after the catch. It stays null if the call
      // throws before a response exists.
      b0 response = null;

      try {
         x.a builder = new x.a();
         builder.e(this.$url);
         builder.a("Authorization", "Basic " + token);
         response = ((w) client.a(builder.b())).a();
         d0 body = response.k;
         // Any status but 200 falls through silently, with no log and no report, and yields the
         // empty list.
         if (body != null && response.g == 200) {
            String json = body.n();
            AppLog.i("app", "success" + json);
            // If the "users" lookup gives null, the loop is skipped and the list stays empty.
            k_2 userArray = new i_2().d(json, q.class).l("users");
            if (userArray != null) {
               for (n element : userArray) {
                  users.add(new i_2().b(element, User.class));
               }
            }
         }
      } catch (Exception exception) {
         AppLog.e("app", "failed to get users list", exception);
         c.c.d.m.d_2.a().b(new Throwable("getting users list exception", exception));
      }

      if (response != null) {
         response.close();
      }

      return users;
   }
}
