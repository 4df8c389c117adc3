package c.c.b.b.a.c0;

/**
 * Stand-in for the ads SDK's rewarded-ad listener type, which cannot be had here. It has no
 * members.
 */
public interface b {
}
