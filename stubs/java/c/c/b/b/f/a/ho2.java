package c.c.b.b.f.a;

import c.c.b.b.a.x.b;

/**
 * Stand-in for the ads SDK's status when its initialization functionality is unavailable, which
 * cannot be had here.
 */
public final class ho2 implements b {
    public ho2(go2 manager) {
    }
}
