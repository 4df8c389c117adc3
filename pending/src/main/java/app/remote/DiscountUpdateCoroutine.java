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

@h.g.j.a.e_2(
   c = "com.example.portal.viewmodel.UserListViewModel$updateDiscountAsync$1",
   f = "UserListViewModel.kt",
   l = {},
   m = "invokeSuspend"
)
public final class DiscountUpdateCoroutine extends h.g.j.a.h_2 implements h.i.a.c_2<z, h.g.d_2<? super User>, Object> {
   public final String $authToken;
   public final User $user;
   public final double $discount;

   public DiscountUpdateCoroutine(String authToken, User user, double discount, h.g.d_2 completion) {
      super(2, completion);
      this.$authToken = authToken;
      this.$user = user;
      this.$discount = discount;
   }

   @Override
   public final h.g.d_2<h.e_2> e(Object value, h.g.d_2<?> completion) {
      return (h.g.d_2<h.e_2>) (h.g.d_2) new DiscountUpdateCoroutine(this.$authToken, this.$user, this.$discount, completion);
   }

   @Override
   public final Object d(Object scope, Object completion) {
      return new DiscountUpdateCoroutine(this.$authToken, this.$user, this.$discount, (h.g.d_2) completion).g(h.e_2.a);
   }

   @Override
   public final Object g(Object result) {
      u client = new u();
      // Line breaks are stripped from the token before it goes into the header
      String token = this.$authToken.replace("\n", "").replace("\r", "");
      // Stays null unless the server answers 200 with a body, so null covers both an error status
      // and an exception.
      User updatedUser = null;
      b0 response = null;

      try {
         HashMap params = new HashMap<>();
         params.put("id", this.$user.getId());
         // Boxed so the value can go into the map beside the id.
         Double discount = this.$discount;
         params.put("discount", discount);
         a0 requestBody = a0.c(s.b("application/json"), new c.c.e.i_2().h(params));
         x.a builder = new x.a();
         builder.e("https://backend.example/user/discount/");
         builder.a("Authorization", "Basic " + token);
         builder.d("POST", requestBody);
         response = ((w) client.a(builder.b())).a();
         d0 body = response.k;
         if (body != null && response.g == 200) {
            AppLog.i("app", "success " + body.n());
            k.a.a.c_2.b().f(new ApiFragment(7, null));
            // The discount is set on the caller's User only after the server confirms. The same
            // instance is returned, not a copy.
            this.$user.setDiscount(this.$discount);
            updatedUser = this.$user;
         } else {
            k.a.a.c_2 bus;
            ApiFragment event;
            // A 403 and every other non-200 status post the same event. An exception posts no
            // event at all and only logs and reports.
            if (response.g == 403) {
               bus = k.a.a.c_2.b();
               event = new ApiFragment(8, null);
            } else {
               bus = k.a.a.c_2.b();
               event = new ApiFragment(8, null);
            }
            bus.f(event);
         }
      } catch (Exception exception) {
         AppLog.e("app", "failed to updte discount", exception);
         c.c.d.m.d_2.a().b(new Throwable("updating discount exception", exception));
      }

      // Closed on all paths that got a response, including after a failure in parsing or in
      // posting an event.
      if (response != null) {
         response.close();
      }

      return updatedUser;
   }
}
