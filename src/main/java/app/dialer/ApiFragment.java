package app.dialer;

/**
 * Pairs a numeric code with an untyped value; both are fixed at construction.
 */
public final class ApiFragment {
    public final int code;

    public final Object value;

    public ApiFragment(int i, Object obj) {
        this.code = i;
        this.value = obj;
    }
}
