/*
 * Static helpers, callable from Java through @JvmStatic, that rewrite an Editable in place as the
 * user types. Amounts are regrouped with a delimiter, and phone fields keep digits only.
 * PhoneDialer's carrier lookup decides the error text and the payment logo. The date picker starts
 * on today and reports through DateSetListener, and displayDate renders epoch milliseconds with
 * the pattern from resources.
 */
package app.util

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.dialer.DateCallback
import app.dialer.Carrier
import app.dialer.DateSetListener
import app.dialer.PhoneDialer
import com.beldalio.camtelapimanager.R
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Input formatting for the amount and phone fields, the date picker and the date display.
 */
object DatePickerHelper {
    /** Regroups the amount's digits by thousands with the currency delimiter: "15000" becomes "15,000". */
    @JvmStatic
    fun formatAmount(s: Editable, delimiter: String) {
        // Stripping every non-digit also removes the delimiters inserted by the previous call, so
        // regrouping always starts from bare digits; empty input stays empty.
        val digits = s.toString().replace("\\D".toRegex(), "")
        // Worked: "1234567" reversed is "7654321". That chunks to "765", "432", "1", each chunk
        // reversed gives "567", "234", "1", and the list reversed and joined gives "1,234,567".
        s.replace(0, s.length, digits.reversed().chunked(3).map { it.reversed() }.reversed().joinToString(delimiter))
    }

    /** Keeps the digits of a Camtel number; a whole number of another carrier shows the field's error. */
    @JvmStatic
    fun formatPhone(context: Context, s: Editable, layout: TextInputLayout) {
        val digits = s.toString().replace("\\D".toRegex(), "")
        s.replace(0, s.length, digits)
        // The error is judged only at exactly nine digits, so shorter input while typing, and any
        // longer input, clears it.
        layout.error = if (digits.length == 9 && PhoneDialer.detectCarrier(digits) != Carrier.CAMTEL)
            context.getString(R.string.user_bad_camtel_start) else null
    }

    /** Keeps the digits of a payer's number and shows its mobile-money logo, MTN or Orange. */
    @JvmStatic
    fun updatePhoneCarrier(context: Context, s: Editable, layout: TextInputLayout, logo: ImageView) {
        val digits = s.toString().replace("\\D".toRegex(), "")
        s.replace(0, s.length, digits)
        val carrier = PhoneDialer.detectCarrier(digits)
        // Every carrier other than ORANGE picks the momo image, but the next line hides the logo
        // unless the carrier is MTN or ORANGE.
        logo.setImageResource(if (carrier == Carrier.ORANGE) R.drawable.om_icon else R.drawable.momo_icon)
        logo.visibility = if (carrier == Carrier.MTN || carrier == Carrier.ORANGE) View.VISIBLE else View.INVISIBLE
        // The error reads the visibility just set, so it shows for nine digits of any carrier that
        // has no logo.
        layout.error = if (digits.length == 9 && logo.visibility != View.VISIBLE)
            context.getString(R.string.user_bad_phone_start) else null
    }

    /** Opens a date picker on today; the chosen day reaches the callback through DateSetListener. */
    @JvmStatic
    fun showDatePicker(activity: Activity, callback: DateCallback) {
        val today = Calendar.getInstance()
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the fields pass straight
        // through.
        DatePickerDialog(activity, DateSetListener(callback), today.get(Calendar.YEAR),
            today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The date is epoch milliseconds, formatted with the resource pattern in the default locale.
     */
    @JvmStatic
    fun displayDate(context: Context, date: Long, view: TextView) {
        view.text = SimpleDateFormat(context.getString(R.string.date_dateformat), Locale.getDefault()).format(Date(date))
    }
}
