package c.c.b.b.a.c0;

/**
 * Stand-in for the ads SDK's ad-metadata listener, which cannot be had here: z() is called when
 * the ad's metadata changes.
 */
public abstract class a {
    public abstract void z();
}
