/*
 * Collects an amount, a payer phone number and a CAMTEL number in an alert dialog, checks them,
 * and passes the digits-only values to the host's PaymentListener. Text watchers on the three
 * fields reformat the input through DatePickerHelper as it is typed, and the phone watcher also
 * hands phoneLayout and momoLogo to it. submitPayment is the one validation path, reached from the
 * IME done action and from the positive button. onCreateDialog must run first, because it sets the
 * lateinit views and delimiter that submitPayment and the watchers read.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.dialer.Carrier
import app.dialer.PhoneDialer
import app.util.DatePickerHelper
import com.google.android.material.textfield.TextInputLayout
import com.beldalio.camtelapimanager.R

class GuestMomoDialog : DialogFragment() {
    interface PaymentListener {
        fun onPayment(phone: String, camtel: String, amount: Int)
    }

    private lateinit var amountField: EditText
    private lateinit var phoneField: EditText
    private lateinit var camtelField: EditText

    private lateinit var phoneLayout: TextInputLayout
    private lateinit var camtelLayout: TextInputLayout

    private lateinit var momoLogo: ImageView

    /**
     * Currency separator read from resources in onCreateDialog and handed to formatAmount on every
     * amount edit.
     */
    private lateinit var delimiter: String

    /**
     * If this is null, submitPayment returns false without showing a toast, so the dialog cannot
     * be submitted.
     */
    var listener: PaymentListener? = null

    /**
     * Returns true only after onPayment has been called. On any failed check it shows one toast
     * and returns false. With no activity or no listener, it returns false silently.
     */
    private fun submitPayment() : Boolean {
        val act = activity ?: return false
        val paymentListener = listener ?: return false
        val s = amountField.text?.toString() ?: ""
        val message = when {
            s.isEmpty() -> act.getString(R.string.user_missing_amount)
            else -> {
                // Separators are stripped first, so a grouped "1 500" parses as 1500. A digit
                // string too long for an Int becomes 0, which then fails the amount rule.
                val amount = s.replace("\\D".toRegex(), "").toIntOrNull() ?: 0
                val camtel = (camtelField.text?.toString() ?: "").replace("\\D".toRegex(), "")
                val phone = (phoneField.text?.toString() ?: "").replace("\\D".toRegex(), "")
                when {
                    // Checks the raw text, so a field holding only non-digits passes here and
                    // fails later on the carrier or length check.
                    camtelField.text?.toString().isNullOrEmpty() -> act.getString(R.string.user_missing_destination)
                    phoneField.text?.toString().isNullOrEmpty() -> act.getString(R.string.user_missing_destination)
                    // The amount must be at least 100 and a multiple of 25. For example, 150
                    // passes, 110 fails because 110 % 25 = 10, and 75 fails the minimum.
                    amount < 100 || amount % 25 != 0 -> act.getString(R.string.user_bad_amount)
                    // Checks run in order and the first one that fails picks the message, so a
                    // wrong prefix is reported before a wrong length.
                    PhoneDialer.detectCarrier(phone) != Carrier.MTN && PhoneDialer.detectCarrier(phone) != Carrier.ORANGE -> act.getString(R.string.user_bad_phone_start)
                    PhoneDialer.detectCarrier(camtel) != Carrier.CAMTEL -> act.getString(R.string.user_bad_camtel_start)
                    // After stripping, both numbers must be exactly 9 digits.
                    camtel.length != 9 || phone.length != 9  -> act.getString(R.string.user_bad_phone_lenght)
                    else -> {
                        paymentListener.onPayment(phone, camtel, amount)
                        return true
                    }
                }

            }
        }
        Toast.makeText(act, message, Toast.LENGTH_SHORT).show()

        return false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = activity
        // Outside an AppCompatActivity the default dialog is returned and the fields stay
        // uninitialized, so submitPayment must not be reached.
        if (act !is AppCompatActivity) return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater

        val dialogView = inflater.inflate(R.layout.guest_momo, null) as LinearLayout
        amountField = dialogView.findViewById(R.id.edAmount)
        phoneField = dialogView.findViewById(R.id.edPhone)
        camtelField = dialogView.findViewById(R.id.edCamtel)

        phoneLayout = dialogView.findViewById(R.id.tiPhone)
        camtelLayout = dialogView.findViewById(R.id.tiCamtel)

        momoLogo = dialogView.findViewById(R.id.ivMomo)
        delimiter = act.getString(R.string.currency_delimiter)

        // Each watcher detaches itself while reformatting, so the edits it makes to s do not
        // re-enter afterTextChanged.
        amountField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                amountField.removeTextChangedListener(this)
                // Skipping empty text lets the user clear the field completely.
                if (amountField.text != null && amountField.text.toString().isNotEmpty()) DatePickerHelper.formatAmount(s, delimiter)
                amountField.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        phoneField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                phoneField.removeTextChangedListener(this)
                // context is null once the fragment is detached, in which case the phone is left
                // unformatted.
                if (phoneField.text != null && phoneField.text.toString().isNotEmpty()) context?.let { DatePickerHelper.updatePhoneCarrier(it, s, phoneLayout, momoLogo) }
                phoneField.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        camtelField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                camtelField.removeTextChangedListener(this)
                if (camtelField.text != null && camtelField.text.toString().isNotEmpty()) context?.let { DatePickerHelper.formatPhone(it, s, camtelLayout) }
                camtelField.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Done on the amount field submits and closes the dialog only on success. Returning false
        // leaves the IME's default handling in place.
        amountField.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (submitPayment()) dismiss()
            }
            false
        }

        builder.setView(dialogView)

        // Once shown, the positive button closes the dialog only when submitPayment passes, so a
        // failed check leaves its toast over the entered data.
        val okListener = DialogInterface.OnClickListener { _, _ ->
            submitPayment()
        }
        builder.setPositiveButton("OK", okListener)

        builder.setNegativeButton(getString(R.string.app_cancel), CancelListener)

        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        // The button exists only once the dialog is shown, so its listener is replaced in onShow.
        // This bypasses the builder's auto-dismiss.
        alertDialog.setOnShowListener { alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (submitPayment()) dismiss() } }
        return alertDialog
    }

    /**
     * A stateless singleton shared as the negative button's handler.
     */
    object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Nothing to do; the dialog dismisses itself.
        }
    }
}
