package c.c.b.b.f.a;

import c.c.b.b.a.x.c_2;

/**
 * Stand-in for the ads SDK's task that tells a listener the manager's initialization status,
 * which cannot be had here.
 */
public final class io2 implements Runnable {
    private final go2 manager;
    private final c_2 listener;

    public io2(go2 manager, c_2 listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(manager.h);
    }
}
