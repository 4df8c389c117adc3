package app.dialer;

public interface AmountCallback {
    /**
     * DateSetListener passes the chosen date's midnight as epoch milliseconds.
     */
    void onTimeSelected(long j);
}
