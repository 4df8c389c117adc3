package c.c.d.w;

/**
 * Stand-in for the app's Firebase handle, which cannot be had here. It carries nothing.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
