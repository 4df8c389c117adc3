/*
 * End-to-end Robolectric tests of the API home screen against the test backend. They cover sending
 * credit, amount-dialog validation, top-ups confirmed on the payer's phone, a dealer's cash
 * removal, cancelling or refetching the last transfer, and the toolbar menu. home signs in and
 * launches with a user JSON extra, send fills and submits a dialog and returns any toast, and
 * pollUntil moves the clock until the status text changes.
 */
package app.fragments

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.*
import app.dialer.AuthUtils
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApiFragmentTest {
    /**
     * The launched MainActivity, replaced by each call to home.
     */
    private lateinit var app: MainActivity

    @Before
    fun setUp() = TestBackend.reset()

    /**
     * The user extra is JSON built from the arguments; waiting for pbUpdate to hide means the last
     * transaction has been loaded.
     */
    private fun home(name: String, role: String, balance: Int = 50000, discount: Int = 3, password: String = "$name-pass") {
        signIn(name, password)
        app = launchApp("role" to "api", "user" to """{"id":"$name","role":"$role","balance":$balance,"discount":$discount}""")
        waitFor("last transaction") { !shown(R.id.pbUpdate) }
    }

    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = app.findViewById<View>(id).visibility == View.VISIBLE
    private fun menu(id: Int) = app.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * Returns a lambda so send and checks can reopen the same menu item for every case.
     */
    private fun pick(id: Int) = { app.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); Unit }
    private val fab = { app.tap(R.id.fab) }
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()
    /**
     * Each failed check advances the clock a second, so the 5 s status polls fire while waiting.
     */
    private fun pollUntil(status: String) = waitFor(status) { (text(R.id.tvStatus) == status).also { if (!it) advance(1) } }

    /** Opens the amount dialog, fills it, presses OK; returns the toast if any. */
    private fun send(open: () -> Unit, amount: String, phone: String): String? {
        open()
        waitFor("dialog") { true }
        // Cleared before submitting, so the returned toast belongs to this submit and null means
        // none was shown.
        ShadowToast.reset()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edAmount)!!.setText(amount)
        dialog.findViewById<EditText>(R.id.edPhone)!!.setText(phone)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitFor("submit") { true }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Each refused entry keeps its dialog open; it is closed before the next one. */
    private fun checks(open: () -> Unit, vararg cases: Pair<Pair<String, String>, Int>) = cases.forEach { (input, message) ->
        assertEquals("$input", app.getString(message), send(open, input.first, input.second))
        assertTrue("$input kept open", ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
    }

    /** An accepted transfer, seen as the last transaction on coming back from a list. */
    private fun idleTransferShown() {
        home("api1", "API")
        send(fab, "500", "620123456")
        // Idle is the status of a just accepted transfer; going to the history and back makes the
        // home screen show it with its cancel and update icons.
        waitFor("accepted") { text(R.id.tvStatus) == "Idle" }
        app.tap(R.id.btHistory)
        app.supportFragmentManager.popBackStack()
        waitFor("back home") { shown(R.id.ivCancel) && shown(R.id.ivUpdate) && text(R.id.tvDestination) == "620123456" }
    }

    @Test
    fun apiUserSendsCreditAndSeesItApproved() {
        home("api1", "API")
        // Balance and discount come from the extra, shown as 50000 and 3.0%; the rest is the last
        // transaction the reset backend reports.
        assertEquals(listOf("50000", "3.0%", "0.0", "242333444", "750", "Pending"), listOf(R.id.tvBalance, R.id.tvDiscount,
            R.id.tvCommission, R.id.tvDestination, R.id.tvAmount, R.id.tvStatus).map(::text))
        // No toast means the transfer was accepted.
        assertNull(send(fab, "500", "620123456"))
        waitFor("accepted") { text(R.id.tvDestination) == "620123456" && text(R.id.tvStatus) == "Idle" }
        pollUntil("Approved")
        assertEquals("500", text(R.id.tvAmount))
        // An approved transfer hides both action icons and the progress bar.
        assertFalse(shown(R.id.ivUpdate) || shown(R.id.ivCancel) || shown(R.id.pbUpdate))
        app.tap(R.id.ivRefresh)
        // Worked: 500 less the 3% discount is 485, and 50000 - 485 = 49515.
        waitFor("balance less 3%") { text(R.id.tvBalance) == "49515" }
    }

    @Test
    fun transferChecksAndRefusals() {
        // A customer with a balance of 150.
        home("client2", "CUSTOMER", 150)
        val events = Events().register()
        // Refused entries are an empty amount, a missing destination, amounts 75, 110 and
        // 99999999999, a short number and an eight-digit number starting 243. Each must show its
        // message and keep the dialog open.
        checks(fab, "" to "" to R.string.user_missing_amount, "50" to "" to R.string.user_missing_destination,
            "75" to "677123456" to R.string.user_bad_amount, "110" to "620123456" to R.string.user_bad_amount,
            "99999999999" to "620123456" to R.string.user_bad_amount,
            "500" to "67712" to R.string.user_bad_phone_start, "500" to "24311122" to R.string.user_bad_phone_lenght)
        events.unregister()
        // No refused entry may post a MessageEvent.
        assertEquals(emptyList<Int>(), events.codes)
        send(fab, "1000", "620123456")
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_insufficient_funds) }
        // After the funds refusal the progress bar is hidden again.
        assertFalse(shown(R.id.pbUpdate))
        // Relaunching with a wrong password makes the transfer fail with the generic failure
        // toast.
        home("api1", "API", password = "wrong")
        send(fab, "1000", "620123456")
        waitFor("failure") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_transaction_failed) }
    }

    @Test
    fun topUpIsConfirmedOnThePayersPhone() {
        home("api1", "API")
        // Cash removal is hidden for the API role.
        assertFalse(menu(R.id.action_user_remove_cash).isVisible)
        // The delimiter inserted by formatAmount is accepted; the amount is read as 100000, as the
        // later assertion shows.
        assertNull(send(pick(R.id.action_user_topup), "100,000", "677123456"))
        // The activity is paused, stopped and its state saved, as when the user leaves the app.
        val away = launched.pause().stop().saveInstanceState(Bundle())
        // The clock is advanced while stopped, and the confirm dialog fragment must still be added
        // under its tag.
        waitFor("asked while away") { advance(1); app.supportFragmentManager.findFragmentByTag("confirm payment") != null }
        // Only after the restart is the dialog's text expected on screen.
        away.restart().resume()
        waitFor("confirm dialog") { dialogText(R.id.tvConfirm) != null }
        assertEquals("Dial *126# to confirm the payment", dialogText(R.id.tvConfirm))
        pollUntil("Approved")
        assertEquals("100000", text(R.id.tvAmount))
    }

    @Test
    fun dealerRemovesCashUpToBalanceLessDiscount() {
        signIn("dealer1", "dealer1-pass")
        app = launchApp("role" to "api") // the user is fetched after the menu is built
        waitFor("the fetched dealer's cash removal") { menu(R.id.action_user_remove_cash).isVisible }
        val removal = pick(R.id.action_user_remove_cash)
        checks(removal, "" to "" to R.string.user_missing_amount, "50" to "" to R.string.user_missing_destination,
            "110" to "699123456" to R.string.user_bad_amount, "500" to "620123456" to R.string.user_bad_phone_start,
            "99999999999" to "699123456" to R.string.user_bad_amount)
        // With the 8% named below, the cap 92592 is what a 100000 balance allows (100000 / 1.08,
        // rounded down), so 92,600 is refused by toast.
        assertEquals("The amount cannot be more than 92592", send(removal, "92,600", "699123456"))
        assertNull(send(removal, "90,000", "699123456"))
        waitFor("accepted") { text(R.id.tvStatus) == "Idle" }
        pollUntil("Approved")
        app.tap(R.id.ivRefresh)
        // Worked: 90000 plus 8% is 97200, and 100000 - 97200 = 2800.
        waitFor("balance less amount and 8%") { text(R.id.tvBalance) == "2800" }
    }

    @Test
    fun cancelIconCancelsAnIdleTransfer() {
        idleTransferShown()
        app.tap(R.id.ivCancel)
        waitFor("cancelled") { text(R.id.tvStatus) == "Cancelled" }
        // Each failed check advances the clock a second; the let yields false so the loop goes on.
        waitFor("cancel dialog") { dialogText(R.id.tvCancelReason) != null || advance(1).let { false } }
        assertEquals(app.getString(R.string.user_transaction_failed_unknown), dialogText(R.id.tvCancelReason))
        // A cancelled transfer hides both action icons.
        assertFalse(shown(R.id.ivUpdate) || shown(R.id.ivCancel))
    }

    @Test
    fun updateIconFetchesTheTransferAgain() {
        idleTransferShown()
        app.tap(R.id.ivUpdate)
        // Refetching shows the transfer as Pending again, with the update icon but no cancel icon.
        waitFor("pending") { text(R.id.tvStatus) == "Pending" && shown(R.id.ivUpdate) && !shown(R.id.ivCancel) }
    }

    @Test
    fun menuOpensAboutSettingsAndLogsOut() {
        home("api1", "API")
        // Each screen is opened from the menu and popped back to the home screen before the next.
        for ((item, screen) in listOf(R.id.action_about to AboutFragment::class, R.id.action_settings to ProfileFragment::class)) {
            pick(item)()
            waitFor("$screen") { screen.isInstance(app.screen) }
            app.supportFragmentManager.popBackStack()
            waitFor("home") { app.screen is ApiFragment }
        }
        pick(R.id.action_logout)()
        waitFor("login") { app.screen is LoginFragment }
        // Logging out clears the stored authentication.
        assertNull(AuthUtils.getAuthentication(app))
    }
}
