package c.c.b.b.f.a;

/**
 * Stand-in for one of the ads SDK's feature flags, which cannot be had here: it holds its value.
 */
public final class b0<T> {
    final T value;

    b0(T value) {
        this.value = value;
    }
}
