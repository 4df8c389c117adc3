/*
 * Shows a modal alert dialog that asks for a whole-number discount and passes it, as a Double, to
 * the listener the host sets. onCreateDialog inflates the discount layout, wires the OK and cancel
 * buttons and stops a tap outside from closing it. When OK is pressed, the field is parsed and
 * onDiscount is called only if the text parses as an Int.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.beldalio.camtelapimanager.R

@Suppress("EmptyMethod")
class DiscountDialog : DialogFragment() {
    private lateinit var discountField: EditText

    /**
     * Must be set by the host before OK is pressed. If it is null, a parsed discount is dropped
     * without any notice.
     */
    var listener: DiscountListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = activity
        // Outside an AppCompatActivity, the plain DialogFragment dialog is returned without this
        // layout or buttons, and discountField stays uninitialized.
        if (act !is AppCompatActivity) return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater

        val dialogView = inflater.inflate(R.layout.discount, null) as LinearLayout
        discountField = dialogView.findViewById(R.id.edDiscount)
        val discountLayout: TextInputLayout = dialogView.findViewById(R.id.tiDiscount)

        discountField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                discountField.removeTextChangedListener(this)
                discountField.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        builder.setView(dialogView)

        val okListener = DialogInterface.OnClickListener { _, _ ->
            val s = discountField.text?.toString() ?: ""

            // Input that is not a number counts as no discount.
            val discount = s.toIntOrNull() ?: -1
            // For example, "15" reaches the listener as 15.0, while "" or "abc" become -1 and no
            // call is made.
            if (discount != -1) listener?.onDiscount(discount.toDouble())
        }
        builder.setPositiveButton("OK", okListener)

        builder.setNegativeButton(getString(R.string.app_cancel), CancelListener)

        val alertDialog = builder.create()
        // A tap outside the window is ignored, so only the buttons or the back key close it.
        alertDialog.setCanceledOnTouchOutside(false)
        return alertDialog
    }

    /**
     * Implemented by the host to receive the accepted discount.
     */
    interface DiscountListener {
        fun onDiscount(discount: Double)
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
