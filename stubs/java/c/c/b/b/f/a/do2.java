package c.c.b.b.f.a;

/**
 * Stand-in for the ads SDK's ad source, which cannot be had here; e is its remote end (may be
 * null).
 */
public final class do2 {
    public jm2 e;
}
