package app.dialer;

/**
 * Declaration order, not the constructor number, fixes ordinal(); MTN is ordinal 0.
 */
public enum Carrier {
    MTN(1),
    ORANGE(0),
    NEXTTEL(2),
    YOOMEE(3),
    CAMTEL(4),
    UNKNOWN(5);

    // The numeric value is accepted but not stored
    Carrier(int value) {}
}
