package c.c.b.b.f.a;

import android.content.Context;

import c.c.b.b.a.x.b;
import c.c.b.b.a.x.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ads SDK's settings manager (one per process), which cannot be had here. Its
 * service does nothing, and its flag l0.a3 says the initialization functionality is unavailable,
 * so MainActivity's set-up ends by posting the status h to its listener (io2).
 */
public final class go2 {
    private static final go2 INSTANCE = new go2();

    /** The lock around set-up. */
    public final Object b = new Object();
    /** Set-up has started. */
    public boolean d;
    /** Initialization has completed. */
    public boolean e;
    /** The listeners waiting for initialization. */
    public final List<c_2> a_4 = new ArrayList<>();
    /** The ads service, made by d(context). */
    public zm2 c_4;
    /** The initialization status. */
    public b h;

    public static go2 e() {
        return INSTANCE;
    }

    /** The initialization status. */
    public b a() {
        return h;
    }

    /** The SDK's version string. */
    public String b() {
        return "stand-in";
    }

    /** Makes the ads service. */
    public void d(Context context) {
        if (c_4 == null) {
            c_4 = new zm2();
        }
    }

    /** Stand-in for the initialization listener given to the service, which never calls it. */
    public final class a {
        public a(Object unused) {
        }
    }
}
