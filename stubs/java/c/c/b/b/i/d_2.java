package c.c.b.b.i;

/**
 * Stand-in for the task library's OnCompleteListener, which cannot be had here.
 */
public interface d_2<T> {
    void a(i_2<T> task);
}
