/*
 * Immutable message carried on the EventBus; the tests collect its code to see which events the
 * app posted.
 */
package app.dialer;

/**
 * Pairs a numeric code with an untyped value; both are fixed at construction.
 */
public final class MessageEvent {
    public final int code;

    public final Object value;

    public MessageEvent(int code, Object value) {
        this.code = code;
        this.value = value;
    }
}
