package c.c.b.b.f.a;

/**
 * Stand-in for the ads SDK's mediation adapter creator, which cannot be had here. It has no
 * members.
 */
public final class cb {
}
