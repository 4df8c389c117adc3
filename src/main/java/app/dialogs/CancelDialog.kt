/*
 * Builds the alert dialog shown after a failed transaction, with a localized message that explains
 * why it was cancelled. The reason arrives as the "reason" fragment argument and is matched
 * exactly against three known strings. Anything else, including a missing argument, selects the
 * unknown-failure text. The OK button reuses ConfirmDialog's shared no-op listener, and
 * AlertDialog closes itself after the click.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.dialogs.ConfirmDialog.DismissClickListener
import com.beldalio.camtelapimanager.R

/*
    This dialog is shown when the transaction has failed. Here the user is informed the transaction
    is cancelled and why.
 */
class CancelDialog : DialogFragment() {

    private lateinit var cancelReasonView: TextView
    /**
     * Stays empty when no arguments are set, which falls through to the unknown-failure message
     * below.
     */
    private var reason = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an AppCompatActivity host, the base dialog is returned with no custom view or
        // button.
        val activity: AppCompatActivity = activity as? AppCompatActivity ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.cancel, null) as LinearLayout

        arguments?.let {
            reason = it.getString("reason", "")
        }
        cancelReasonView = dialogView.findViewById(R.id.tvCancelReason)
        // Matching is exact and case-sensitive: "timeout" selects the timeout text, but "Timeout"
        // or "time out" shows the unknown-failure text.
        cancelReasonView.text = resources.getString(
            when (reason) {
                "timeout" -> R.string.user_transaction_failed_timeout
                "insufficient funds" -> R.string.user_insufficient_funds1
                "user does not exist" -> R.string.user_user_does_not_exist
                else -> R.string.user_transaction_failed_unknown
            }
        )
        builder.setView(dialogView)
        builder.setPositiveButton("OK", DismissClickListener.instance)

        val dialog = builder.create()
        // Only the OK button or back navigation can close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
