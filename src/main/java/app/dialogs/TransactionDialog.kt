/*
 * Shows a transfer form with an amount field and a phone field, reformats each as the user types,
 * and passes a validated destination and amount to a TransferConfirmListener. onCreateDialog
 * inflates the layout and fills the lateinit view fields and the delimiter that submit later
 * reads, so submit works only after the dialog is built. The keyboard's Done action and the OK
 * button both go through submit, and the dialog is dismissed only when it returns true.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.util.DatePickerHelper
import com.google.android.material.textfield.TextInputLayout
import com.beldalio.camtelapimanager.R

class TransactionDialog : DialogFragment() {

	companion object {
		/**
		 * Checks run in order and the first failure picks the toast text. Both fields are reduced
		 * to digits first, so "1,250" gives 1250, which passes (at least 100, and 1250 % 25 == 0),
		 * while 110 fails the multiple-of-25 rule. Returns false with no toast when there is no
		 * activity or no listener.
		 */
		fun submit(dialog: TransactionDialog): Boolean {
			if (dialog.getActivity() != null && dialog.confirmListener != null) {
				var errorMessage: String = ""
				if (dialog.amountInput.getText() != null && dialog.amountInput.getText().toString().length > 0) {
					// A digit run too long for Int gives null, so amount becomes 0 and is rejected
					// as a bad amount.
					val amount = dialog.amountInput.getText().toString().replace("\\D".toRegex(), "").toIntOrNull() ?: 0
					if (dialog.destinationInput.getText() != null && dialog.destinationInput.getText().toString().length > 0) {
						val destination = dialog.destinationInput.getText().toString().replace("\\D".toRegex(), "")
						if (amount >= 100) {
							if (amount % 25 == 0) {
								if (destination.startsWith("243") ||
									destination.startsWith("242") ||
									destination.startsWith("620")
								) {

									// The destination must be exactly nine digits after stripping,
									// with the prefix counted.
									if (destination.length == 9) {
										dialog.confirmListener!!.onTransferConfirmed(destination, amount)
										return true
									}
									errorMessage = dialog.activity!!.getString(R.string.user_bad_phone_lenght)
								}
								else
									errorMessage = dialog.activity!!.getString(R.string.user_bad_phone_start)
							}else
								errorMessage = dialog.activity!!.getString(R.string.user_bad_amount)
						}else
							errorMessage = dialog.activity!!.getString(R.string.user_bad_amount)
					}else
						errorMessage = dialog.activity!!.getString(R.string.user_missing_destination)
				}else
					errorMessage = dialog.activity!!.getString(R.string.user_missing_amount)

				Toast.makeText(dialog.activity, errorMessage, Toast.LENGTH_SHORT).show()
			}
			return false
		}
	}

	interface TransferConfirmListener {
		fun onTransferConfirmed(phone: String, amount: Int)
	}

	lateinit var amountInput: EditText
	lateinit var destinationInput: EditText
	lateinit var phoneLayout: TextInputLayout

	var confirmListener: TransferConfirmListener? = null

	lateinit var delimiter: String

	object CancelClickListener : DialogInterface.OnClickListener
	{
		override fun onClick(di: DialogInterface, which: Int)
		{
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Without an AppCompatActivity, the plain base dialog is returned and the view fields stay
		// unset.
		if (activity !is AppCompatActivity)
			return super.onCreateDialog(savedInstanceState)

		var builder: AlertDialog.Builder = AlertDialog.Builder(activity as AppCompatActivity)
		var inflater: LayoutInflater = (activity as AppCompatActivity).layoutInflater
		var dialogView = inflater.inflate(R.layout.transaction, null) as LinearLayout
		amountInput = dialogView.findViewById(R.id.edAmount)
		destinationInput = dialogView.findViewById(R.id.edPhone)
		phoneLayout = dialogView.findViewById(R.id.tiPhone)
		var camtelLogo = dialogView.findViewById<ImageView>(R.id.ivCamtel)

		delimiter = (activity as AppCompatActivity).getString(R.string.currency_delimiter)

		amountInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}

			override fun afterTextChanged(s: Editable) {
				// The watcher detaches during formatting so that any edit the helper makes to s
				// does not call this callback again, then reattaches.
				amountInput.removeTextChangedListener(this)

				if (amountInput.getText() != null && amountInput.getText().toString().length > 0){
					DatePickerHelper.formatAmount(s, delimiter)
				}

				amountInput.addTextChangedListener(this)
			}
		})

		destinationInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}

			override fun afterTextChanged(s: Editable) {
				// This uses the same detach and reattach guard as the amount watcher. The helper
				// also gets phoneLayout and a non-null context.
				destinationInput.removeTextChangedListener(this)

				if (destinationInput.getText() != null && destinationInput.getText().toString().length > 0){
					context?.let { DatePickerHelper.formatPhone(it, s, phoneLayout) }
				}

				destinationInput.addTextChangedListener(this)
			}
		})

		amountInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (submit(this@TransactionDialog))
						dismiss()
				}
				// Returning false lets the keyboard's default Done handling go ahead, even after a
				// successful submit.
				return false
			}
		})

		/* custom layout for the dialog */
		builder.setView(dialogView)

		val positive = object : DialogInterface.OnClickListener {
			override fun onClick(di: DialogInterface, which: Int) {
				// Once shown, the button closes the dialog only when submit passes (see below).
				submit(this@TransactionDialog)
			}
		}

		builder.setPositiveButton("OK", positive)

		// AlertDialog closes itself after the negative button, so this listener needs no body.
		builder.setNegativeButton(getString(R.string.app_cancel), CancelClickListener)
		val alert = builder.create()
		// Only the buttons or the back key close the dialog.
		alert.setCanceledOnTouchOutside(false)
		// The builder's positive handler would dismiss on any click. Replacing the button's
		// listener once the dialog is shown keeps it open when validation fails.
		alert.setOnShowListener { alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (submit(this)) dismiss() } }

		return alert
	}

}
