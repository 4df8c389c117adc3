package c.c.b.d.a.h;

/**
 * Stand-in for the in-app-update library's OnSuccessListener, which cannot be had here.
 */
public interface b {
    void b(Object result);
}
