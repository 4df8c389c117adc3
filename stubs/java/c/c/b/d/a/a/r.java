package c.c.b.d.a.a;

/**
 * Stand-in for the in-app-update library's component, which cannot be had here; f gives its
 * update manager.
 */
public final class r {
    public final Provider f;

    public r(g_2 module) {
        b manager = new b();
        this.f = () -> manager;
    }

    /** Gives the update manager. */
    public interface Provider {
        b a();
    }
}
