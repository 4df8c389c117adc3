package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beldalio.camtelapimanager.R;

import h.i.b.d_2;

/**
 * Start screen with three buttons; each replaces the contents of main_container with another
 * fragment.
 */
public final class ChoiceFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String str;
        d_2.e(layoutInflater, "inflater");
        // Inflated without a parent, so root layout parameters from the XML are not applied.
        View inflate = layoutInflater.inflate(R.layout.fragment_choice, (ViewGroup) null);
        View findViewById = inflate.findViewById(R.id.toolbar);
        d_2.d(findViewById, "v.findViewById(R.id.toolbar)");
        Toolbar toolbar = (Toolbar) findViewById;
        // A null host skips toolbar setup rather than failing.
        f.b.c.h_2 hostActivity = (f.b.c.h_2) j();
        if (hostActivity != null) {
            hostActivity.r().x(toolbar);
        }
        f.b.c.h_2 hostActivity2 = (f.b.c.h_2) j();
        f.b.c.a actionBar = hostActivity2 != null ? hostActivity2.s() : null;
        if (actionBar != null) {
            Context context = getContext();
            // Falls back to an empty title when the fragment has no context.
            if (context == null || (str = context.getString(R.string.title)) == null) {
                str = "";
            }
            actionBar.n(str);
        }
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
        ((Button) inflate.findViewById(R.id.btGuest)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                f.l.b.r fragmentManager = t();
                f.l.b.a transaction = new f.l.b.a(fragmentManager);
                transaction.f(R.id.main_container, new GuestFragment(), null);
                transaction.c(null);
                transaction.d();
            }
        });
        ((Button) inflate.findViewById(R.id.btLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                f.l.b.r fragmentManager = t();
                f.l.b.a transaction = new f.l.b.a(fragmentManager);
                transaction.f(R.id.main_container, new LoginFragment(), null);
                transaction.c(null);
                transaction.d();
            }
        });
        ((Button) inflate.findViewById(R.id.btCreateAccount)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                f.l.b.r fragmentManager = t();
                f.l.b.a transaction = new f.l.b.a(fragmentManager);
                // The create-account button opens AboutFragment.
                transaction.f(R.id.main_container, new AboutFragment(), null);
                transaction.c(null);
                transaction.d();
            }
        });
        return inflate;
    }
}
