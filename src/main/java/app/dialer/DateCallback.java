/*
 * Callback that receives a picked date as epoch milliseconds from a date picker.
 */
package app.dialer;

public interface DateCallback {
    /**
     * DateSetListener passes the chosen date's midnight as epoch milliseconds.
     */
    void onTimeSelected(long time);
}
