package c.c.b.b.f.a;

import android.content.Context;

/**
 * Stand-in for the ads SDK's initialization task handed to the service, which cannot be had
 * here. The stand-in service never runs it.
 */
public final class fo2 {
    public fo2(go2 manager, Context context) {
    }
}
