/*
 * Shows a dialog that asks for a destination phone number and an amount, checks both, and passes
 * the cleaned values to a listener. onCreateDialog inflates the layout, stores its views in the
 * lateinit fields, and attaches text watchers. The amount watcher reformats the amount and flags
 * values over the maximum. The phone watcher passes the text, layout and logo view to
 * DatePickerHelper.updatePhoneCarrier. Both the keyboard's done action and the OK button go
 * through validateAndSubmit, which calls onSubmit only when every check passes. The listener and
 * any maximum must be set on the instance before the user submits.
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
import java.util.regex.Pattern

class MomoAmountDialog : DialogFragment() {
    /**
     * Receives the digits-only phone number and the whole amount, and only after validateAndSubmit
     * accepts them.
     */
    interface OnAmountConfirmedListener {
        fun onSubmit(phone: String, amount: Int)
    }

    lateinit var phoneInput: EditText
    lateinit var amountInput: EditText
    lateinit var phoneLayout: TextInputLayout
    lateinit var amountLayout: TextInputLayout
    lateinit var logoImage: ImageView
    /**
     * While this is false, both the live amount check and validateAndSubmit ignore maxAmount.
     */
    var hasMaxAmount = false
    // Maximum amount allowed
    var maxAmount = 0
    /**
     * This must be assigned before submission; while it is null, validateAndSubmit returns false
     * and the dialog stays open with no message shown.
     */
    var listener: OnAmountConfirmedListener? = null
    /**
     * This is read from string resources in onCreateDialog and handed to
     * DatePickerHelper.formatAmount on every amount edit.
     */
    lateinit var delimiter: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        if (activity is AppCompatActivity) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.momo, null) as LinearLayout
            amountInput = dialogView.findViewById(R.id.edAmount)
            phoneInput = dialogView.findViewById(R.id.edPhone)
            phoneLayout = dialogView.findViewById(R.id.tiPhone)
            amountLayout = dialogView.findViewById(R.id.tiAmount)
            logoImage = dialogView.findViewById(R.id.ivMomo)
            delimiter = activity.getString(R.string.currency_delimiter)
            val amountWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // The watcher detaches itself while formatAmount edits s, because those edits
                    // would otherwise trigger afterTextChanged again; it reattaches at the end.
                    amountInput.removeTextChangedListener(this)
                    if (amountInput.text != null && amountInput.text.toString().length > 0) {
                        // The text is captured before formatting, so the maximum check below
                        // parses what the user typed rather than the reformatted text.
                        val typedText = amountInput.text.toString()
                        // Cleaning other special characters
                        DatePickerHelper.formatAmount(s, delimiter)
                        // Every non-digit is stripped, e.g. "1.500" becomes 1500.
                        val digits = Pattern.compile("\\D").matcher(typedText).replaceAll("")
                        // Input with no digits strips to an empty string, which falls back to 0.0.
                        val parsedAmount = digits.toDoubleOrNull() ?: 0.0
                        // Example: with maxAmount 50000, typing 60000 shows the higher-amount
                        // error and typing 40000 clears it.
                        if (hasMaxAmount && parsedAmount > maxAmount) {
                            amountLayout.error = resources.getString(R.string.user_higher_amount, maxAmount)
                        } else {
                            amountLayout.isErrorEnabled = false
                        }
                    } else {
                        // Clearing the field shows the enter-amount error instead.
                        amountLayout.error = resources.getString(R.string.user_enter_amount)
                    }
                    amountInput.addTextChangedListener(this)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            }
            // Add correct text watcher to the respective view
            amountInput.addTextChangedListener(amountWatcher)
            phoneInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    phoneInput.removeTextChangedListener(this)
                    if (phoneInput.text != null && phoneInput.text.toString().length > 0) {
                        // When the fragment has no context, the carrier update is skipped.
                        val context = this@MomoAmountDialog.context
                        context?.run({ DatePickerHelper.updatePhoneCarrier(context, s, phoneLayout, logoImage) })
                    }
                    phoneInput.addTextChangedListener(this)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            amountInput.setOnEditorActionListener(object  : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the done action submits; other editor actions pass through untouched.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validateAndSubmit(this@MomoAmountDialog)) {
                            dismiss()
                        }
                    }
                    // Returning false leaves the action unconsumed, so the default keyboard
                    // handling still runs.
                    return  false
                }
            })

            builder.setView(dialogView)
            // Once shown, the button closes the dialog only when validation passes (see below).
            builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                override public fun onClick(dialog: DialogInterface?, which: Int) {
                    validateAndSubmit(this@MomoAmountDialog)
                }
            })

            builder.setNegativeButton(resources.getString(R.string.app_cancel), NoOpClickListener)
            val dialog = builder.create()
            // Only the buttons or the back key can close the dialog, not taps outside it.
            dialog.setCanceledOnTouchOutside(false)
            // After the dialog is shown, the OK button gets a replacement click handler that
            // dismisses only on success, so a failed check keeps the user's input on screen.
            dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (validateAndSubmit(this)) dismiss() } }
            return dialog
        } else {
            return super.onCreateDialog(savedInstanceState)
        }
    }

    companion object {
        /**
         * Checks run in a fixed order and stop at the first failure, which is shown as a toast:
         * activity and listener present, amount non-empty, phone non-empty, amount rule, carrier,
         * phone length, then the maximum.
         */
        fun validateAndSubmit(dialog: MomoAmountDialog): Boolean {
            val activity = dialog.activity ?: return false
            val listener = dialog.listener?: return false
            var amount = 0
            // Non-digits are stripped before parsing, so "1.250" becomes 1250; a digit string that
            // overflows Int, or has no digits, gives 0 and then fails the minimum check.
            val sAmount = dialog.amountInput.text.toString()
            if (sAmount.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.user_missing_amount), Toast.LENGTH_SHORT).show()
                return false
                // Cleaning other special characters
            } else amount = Pattern.compile("\\D").matcher(sAmount).replaceAll("").toIntOrNull() ?: 0
            val sPhone = dialog.phoneInput.text.toString()
            if (sPhone.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.user_missing_destination), Toast.LENGTH_SHORT).show()
                return false
            } else {
                val phone = Pattern.compile("\\D").matcher(sPhone).replaceAll("")
                // Amounts must be at least 100 and a multiple of 25: 125 passes, while 110 and 75
                // fail.
                return if (amount < 100 || amount % 25 != 0) {
                    Toast.makeText(activity, activity.getString(R.string.user_bad_amount), Toast.LENGTH_SHORT).show()
                    false
                } else {
                    // Numbers detected as any carrier other than MTN or ORANGE get the bad-start
                    // message.
                    if (PhoneDialer.detectCarrier(phone) == Carrier.MTN || PhoneDialer.detectCarrier(phone) == Carrier.ORANGE) {
                        // Length is counted on the stripped digits, so "677 12 34 56" counts as 9.
                        if (phone.length != 9) {
                            Toast.makeText(activity, activity.getString(R.string.user_bad_phone_lenght), Toast.LENGTH_SHORT).show()
                            false
                        } else {
                            // This repeats the watcher's maximum check, because text can be
                            // submitted while its error is still showing.
                            if (dialog.hasMaxAmount && amount > dialog.maxAmount) {
                                Toast.makeText(activity, dialog.resources.getString(R.string.user_higher_amount, dialog.maxAmount), Toast.LENGTH_SHORT).show()
                                false
                            } else {
                                listener.onSubmit(phone, amount)
                                true
                            }
                        }
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.user_bad_phone_start), Toast.LENGTH_SHORT).show()
                        false
                    }
                }
            }
        }
    }
}
