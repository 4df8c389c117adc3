/*
 * Drives the guest screen. A payment dialog is filled and sent, the input checks must fail in a
 * fixed order with a toast, and accepted transfers are followed through the event codes that the
 * Events helper collects. The status line, the update and cancel icons and the follow-up dialogs
 * are read from the activity, or from dialog fragments found by tag. Phone permissions are granted
 * and the listener registered before each test, and removed after it, so codes from one test never
 * reach another.
 */
package app.fragments

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.Events
import app.TestBackend
import app.advance
import app.launchApp
import app.launched
import app.screen
import app.tap
import app.waitFor
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import app.dialer.MessageEvent
import com.beldalio.camtelapimanager.model.Service
import com.beldalio.camtelapimanager.model.Source
import com.beldalio.camtelapimanager.model.Status
import com.beldalio.camtelapimanager.model.Transaction
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuestFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = Events()

    @Before
    fun setUp() {
        TestBackend.reset()
        shadowOf(app).grantPermissions(READ_PHONE_STATE, CALL_PHONE)
        events.register()
    }

    @After
    fun tearDown() = events.unregister()

    private fun openGuest() = launchApp().apply { tap(R.id.btGuest) }

    /**
     * Null when no dialog fragment has that tag or its dialog is not built yet; the tests use this
     * to see the payment dialog closed.
     */
    private fun MainActivity.dialog(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog

    /**
     * With a tag, the view is looked up inside that dialog, which lives in its own window rather
     * than in the activity's views.
     */
    private fun MainActivity.text(id: Int, tag: String? = null) =
        (if (tag == null) findViewById(id) else dialog(tag)!!.findViewById<TextView>(id)).text.toString()

    /** Fills the payment dialog and sends it by OK, or by Done that keeps it open after a failed check; gives the toast. */
    private fun MainActivity.pay(amount: String, phone: String, camtel: String, ok: Boolean = false): String? {
        val d = dialog("payment")!!
        // Clearing the toast record first means a null result can only mean this payment raised no
        // toast, that is, it passed every check.
        ShadowToast.reset()
        mapOf(R.id.edPhone to phone, R.id.edCamtel to camtel, R.id.edAmount to amount).forEach { (id, s) -> d.findViewById<EditText>(id).setText(s) }
        if (ok) (d as AlertDialog).getButton(BUTTON_POSITIVE).performClick() else d.findViewById<EditText>(R.id.edAmount).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("payment") { true }
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    /**
     * Compares with the status's localized text, so the check holds for whatever locale the
     * resources resolve.
     */
    private fun MainActivity.shows(status: Status) = text(R.id.tvStatus) == status.getLocaleValue(resources)

    @Test
    fun guestPaymentIsPolledAndAskedToBeConfirmed() {
        val activity = openGuest()
        assertEquals(null, activity.pay("1500", "677 123 456", "243123456", ok = true))
        waitFor("transfer accepted") { 3 in events.codes }
        // The destination shows the phone number without the spaces typed into the field.
        assertEquals(listOf("1500", "677123456"), listOf(activity.text(R.id.tvAmount), activity.text(R.id.tvDestination)))
        // Each round advances and checks again until the polled status reads approved. By then
        // exactly codes 3 and 6 must have arrived, in that order.
        waitFor("approved") { advance(1); activity.shows(Status.APPROVED) }
        assertEquals(listOf(3, 6), events.codes)
        assertEquals("Dial *126# to confirm the payment", activity.text(R.id.tvConfirm, "confirm payment"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivUpdate).visibility)
    }

    @Test
    fun paymentChecksRunInOrder() {
        val activity = openGuest()
        // Each case shows an earlier check winning over later ones. An empty amount is reported
        // first. An empty phone or second number comes next, even with the bad amount 75. Then 75,
        // 110 and 99999999999 are refused while 125 passes on to the phone prefix check (666
        // refused) and the second number's prefix check (677 refused).
        listOf(
            listOf("", "", "") to R.string.user_missing_amount,
            listOf("75", "677123456", "") to R.string.user_missing_destination,
            listOf("75", "", "1") to R.string.user_missing_destination,
            listOf("75", "1", "1") to R.string.user_bad_amount,
            listOf("110", "1", "1") to R.string.user_bad_amount,
            listOf("99999999999", "1", "1") to R.string.user_bad_amount,
            listOf("125", "666123456", "1") to R.string.user_bad_phone_start,
            listOf("125", "699123456", "677123456") to R.string.user_bad_camtel_start
        ).forEach { (f, message) -> assertEquals(f.toString(), app.getString(message), activity.pay(f[0], f[1], f[2])) }
        // OK runs the same checks as Done, and a refusal must not dismiss the dialog.
        assertEquals(app.getString(R.string.user_bad_amount), activity.pay("110", "1", "1", ok = true))
        assertEquals("kept open by a refused OK", true, activity.dialog("payment")?.isShowing)
        // With prefixes 699 and 620 every check passes, so no toast shows and the dialog closes.
        assertEquals(null, activity.pay("125", "699123456", "620123456"))
        assertEquals(null, activity.dialog("payment"))
        waitFor("transfer accepted") { 3 in events.codes }
        // Once the first dialog has closed, the floating button brings up a new one.
        activity.tap(R.id.fab)
        assertEquals(true, activity.dialog("payment")?.isShowing)
    }

    @Test
    fun updateAndCancelIconsReloadAndCancelTheTransfer() {
        val activity = openGuest()
        activity.pay("500", "699123456", "243123456")
        waitFor("transfer accepted") { 3 in events.codes }
        activity.tap(R.id.ivUpdate)
        // The reload must bring the status line to CONFIRM before cancel is tried.
        waitFor("reloaded") { activity.shows(Status.CONFIRM) }
        activity.tap(R.id.ivCancel)
        waitFor("cancelled") { activity.shows(Status.CANCEL) }
        // After cancelling, update is hidden. A further advance then shows the cancelled dialog
        // with the generic unknown-failure reason.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivUpdate).visibility)
        waitFor("cancel dialog") { advance(1); activity.dialog("payment cancelled") != null }
        assertEquals(app.getString(R.string.user_transaction_failed_unknown), activity.text(R.id.tvCancelReason, "payment cancelled"))
    }

    @Test
    fun recreatedScreenKeepsOnePaymentDialogAndItsIconsWork() {
        openGuest()
        // Recreating the activity rebuilds its fragments, and the payment dialog must come back
        // once, not be added a second time.
        val activity = launched.recreate().get()
        waitFor("recreated") { activity.screen is GuestFragment }
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "payment" })
        assertEquals(null, activity.pay("500", "699123456", "243123456"))
        waitFor("transfer accepted") { 3 in events.codes }
        // A transfer made before the screen was built again reaches it; its icons still settle.
        val earlier = Transaction(9, "699123456", "243123456", Status.IDLE, Source.MAIN, "", System.currentTimeMillis(), 500, "", "", null, 0, false, Service.CREDIT)
        val recreated = launched.recreate().get()
        EventBus.getDefault().post(MessageEvent(3, earlier))
        waitFor("shown") { recreated.screen is GuestFragment && recreated.shows(Status.IDLE) }
        // Dismissing the dialogs lets the taps reach the icons on the screen beneath.
        recreated.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        for (icon in listOf(R.id.ivUpdate, R.id.ivCancel)) {
            recreated.tap(icon)
            // After each tap the spinner is hidden and update shows again, so neither icon leaves
            // the row in a loading state.
            assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.pbUpdate, R.id.ivUpdate).map { recreated.findViewById<View>(it).visibility })
        }
    }

    @Test
    fun menuOpensAboutAndLogin() {
        val activity = openGuest()
        (activity.screen as GuestFragment).onOptionsItemSelected(RoboMenuItem(R.id.action_about))
        waitFor("about") { activity.screen is AboutFragment }
        activity.onBackPressed()
        // Back from About must restore the guest screen together with its payment dialog.
        waitFor("back") { activity.screen is GuestFragment && activity.dialog("payment") != null }
        (activity.screen as GuestFragment).onOptionsItemSelected(RoboMenuItem(R.id.action_login))
        waitFor("login") { activity.screen is LoginFragment }
    }
}
