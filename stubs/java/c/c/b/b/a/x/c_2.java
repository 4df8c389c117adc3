package c.c.b.b.a.x;

/**
 * Stand-in for the ads SDK's initialization-complete listener, which cannot be had here.
 */
public interface c_2 {
    void a(b initializationStatus);
}
