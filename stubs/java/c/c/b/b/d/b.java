package c.c.b.b.d;

/**
 * Stand-in for the ads SDK's object wrapper, which cannot be had here. Nothing in the stand-in
 * unwraps it, so it keeps nothing.
 */
public final class b<T> implements a {
    public b(T object) {
    }
}
