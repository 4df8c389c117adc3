package c.c.b.b.a;

/**
 * Stand-in for the ads SDK's ad request, which cannot be had here: it carries nothing.
 */
public final class e_2 {
    public e_2(a builder) {
    }

    /** Stand-in for the ad request's builder. */
    public static final class a {
    }
}
