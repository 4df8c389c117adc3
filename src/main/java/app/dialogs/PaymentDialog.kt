/*
 * Asks for a payment amount in an alert dialog and passes it to an AmountListener once it is at
 * least 100 and a multiple of 25. A text watcher passes the field's text and the currency
 * delimiter to DatePickerHelper.formatAmount on every edit, and trySubmit strips everything but
 * digits before checking. Submission runs from the IME Done action and from the positive button,
 * which closes the dialog only on success.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout
import com.beldalio.camtelapimanager.R
import app.util.DatePickerHelper

import java.util.regex.Pattern

class PaymentDialog: DialogFragment() {

    /**
     * Receives the whole number formed by the digits in the field.
     */
    interface AmountListener {
        fun onAmountEntered(amount: Int)
    }

    /**
     * Loaded from resources in onCreateDialog before the watcher is attached, so it is set
     * whenever the watcher runs.
     */
    lateinit var delimiter: String
    private lateinit var amountEdit: EditText
    /**
     * Without a listener, trySubmit returns false silently and the dialog stays open.
     */
    var listener: AmountListener? = null

    /**
     * Returns true only after handing a valid amount to the listener; any other outcome shows a
     * toast, except a missing activity or listener, which just returns false.
     */
    private fun trySubmit(): Boolean {
        activity?.let { activity ->
            listener?.let { listener ->
                showError(activity.getString(
                    when {
                        amountEdit.text?.toString()?.isEmpty() != false -> {
                            R.string.user_missing_amount
                        }
                        else -> {
                            // Drops every non-digit character, so a grouped entry such as '1,250'
                            // becomes '1250'.
                            val cleanString = Pattern
                                .compile("\\D")
                                .matcher(amountEdit.text.toString())
                                .replaceAll("")
                            // Digit strings too long for an Int parse to null and fall back to 0,
                            // which the check below rejects.
                            val amount = cleanString.toIntOrNull() ?: 0
                            // 1250 passes because 1250 % 25 is 0; 130 fails with remainder 5, and
                            // 75 fails for being under 100.
                            if (amount < 100 || amount % 25 != 0) {
                                R.string.user_bad_amount
                            } else {
                                listener.onAmountEntered(amount)
                                return true
                            }
                        }
                    }
                ))
            }
        }
        return false
    }

    /**
     * Only an AppCompatActivity host gets the custom view; otherwise super supplies a plain
     * dialog, and amountEdit and delimiter stay unset.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return this.activity.let {
            if (it is AppCompatActivity) {
                AlertDialog.Builder(it).run {
                    val layout = it.layoutInflater
                        .inflate(R.layout.payment, null) as LinearLayout
                    amountEdit = layout.findViewById(R.id.edAmount)
                    val amountLayout = layout.findViewById<TextInputLayout>(
                        R.id.tiAmount
                    )
                    delimiter = getString(R.string.currency_delimiter)
                    amountEdit.addTextChangedListener(object :
                        TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int, before: Int, count: Int
                        ) {
                        }

                        override fun afterTextChanged(s: Editable) {
                            // Detach while reformatting so the edit does not retrigger this watcher
                            amountEdit.removeTextChangedListener(this)

                            // Empty text is left alone, so clearing the field does not call the
                            // formatter.
                            if (amountEdit.text != null && amountEdit.text.toString().isNotEmpty()) {
                                DatePickerHelper.formatAmount(s, delimiter)
                            }

                            // Reattached so that the next user edit is handled again.
                            amountEdit.addTextChangedListener(this)
                        }
                    })
                    amountEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                        override fun onEditorAction(
                            view: TextView?,
                            actionId: Int,
                            event: KeyEvent?
                        ): Boolean {
                            // Returning false lets the keyboard's default Done behaviour run as
                            // well.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (trySubmit())
                                    dismiss()
                            }
                            return false
                        }
                    })
                    setView(layout)
                    // Once shown, the button closes the dialog only when trySubmit accepts the amount.
                    setPositiveButton("OK") { dialog, id ->
                        trySubmit()
                    }
                    // The empty handler leaves this button's dismissal to the AlertDialog's
                    // default.
                    setNegativeButton(getString(R.string.app_cancel)) { dialog, id ->
                    }
                    create().apply {
                        setCanceledOnTouchOutside(false)
                        // Set only after show because getButton returns the button only then; this
                        // listener replaces the default one, which would dismiss on every click.
                        setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (trySubmit()) dismiss() } }
                    }
                }
            } else {
                super.onCreateDialog(savedInstanceState)
            }
        }
    }

    /**
     * Short toast that uses the host activity as context.
     */
    private fun showError(message: String) {
        Toast.makeText(
            activity,
            message,
            Toast.LENGTH_SHORT
        ).show()
    }
}
