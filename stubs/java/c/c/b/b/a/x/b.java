package c.c.b.b.a.x;

/**
 * Stand-in for the ads SDK's initialization status, which cannot be had here. It tells nothing.
 */
public interface b {
}
