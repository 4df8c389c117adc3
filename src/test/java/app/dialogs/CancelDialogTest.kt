/*
 * Checks that CancelDialog turns its reason argument into the matching message text.
 */
package app.dialogs

import android.os.Bundle
import android.widget.TextView
import app.launchApp
import app.waitFor
import com.beldalio.camtelapimanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CancelDialogTest {
    @Test
    fun reasonPicksTheMessage() {
        val activity = launchApp()
        // Matching is exact: "Timeout" with a capital and the empty reason both fall back to the
        // unknown-failure message.
        mapOf(
            "timeout" to R.string.user_transaction_failed_timeout,
            "insufficient funds" to R.string.user_insufficient_funds1,
            "user does not exist" to R.string.user_user_does_not_exist,
            "Timeout" to R.string.user_transaction_failed_unknown,
            "" to R.string.user_transaction_failed_unknown
        ).forEach { (reason, message) ->
            val dialog = CancelDialog().apply { arguments = Bundle().apply { putString("reason", reason) } }
            dialog.show(activity.supportFragmentManager, "payment cancelled")
            waitFor("dialog") { true }
            assertEquals(reason, activity.getString(message), dialog.dialog!!.findViewById<TextView>(R.id.tvCancelReason).text.toString())
            // Each dialog is dismissed before the next is shown, so findViewById reads only the
            // current one.
            dialog.dismiss()
        }
    }
}
