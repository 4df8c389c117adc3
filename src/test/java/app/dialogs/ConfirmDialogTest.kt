/*
 * Robolectric tests of ConfirmDialog, which asks the payer to dial a confirmation code. The
 * payer's carrier picks the code and logo, each SIM button dials on its own slot, and the phone
 * permissions are asked before the SIMs are read. Answers are given only once the dialog's private
 * permissionPending flag shows it is waiting. A dismissed dialog must cancel the children of its
 * private job.
 */
package app.dialogs

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.widget.ImageView
import android.widget.TextView
import app.answerPermissions
import app.launchApp
import app.waitFor
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Shows the dialog under the tag "confirm payment" and idles once so it is created before the
     * test reads it.
     */
    private fun MainActivity.confirm(phone: String) = ConfirmDialog().also {
        it.arguments = Bundle().apply { putString("phone", phone) }
        it.show(supportFragmentManager, "confirm payment")
        waitFor("dialog") { true }
    }

    private fun ConfirmDialog.text(id: Int) = dialog!!.findViewById<TextView>(id).text.toString()

    private fun ConfirmDialog.tap(id: Int) = dialog!!.findViewById<TextView>(id).performClick()

    /** The code and SIM slot of the next call placed. */
    private fun call() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CALL }
        ?.let { "${it.data} ${it.getIntExtra("com.android.phone.extra.slot", -1)}" }

    /** MTN in slot 0 and Orange in slot 1, as the subscription list reports them. */
    private fun MainActivity.mtnAndOrangeSims() = shadowOf(getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
        SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("MTN CM").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Orange CM").buildSubscriptionInfo()))

    /**
     * The permissions of the last request, in the order they were asked.
     */
    private fun MainActivity.asked() = shadowOf(this).lastRequestedPermission.requestedPermissions.toList()

    /** Answers the permission request as the system does, once the dialog waits for it. */
    private fun MainActivity.answer(dialog: ConfirmDialog, result: Int) {
        // Answering before the flag is set would reach a dialog that is not waiting yet, so the
        // reflected AtomicBoolean is polled first.
        val pending = ConfirmDialog::class.java.getDeclaredField("permissionPending").apply { isAccessible = true }
        waitFor("waiting for the answer") { (pending.get(dialog) as AtomicBoolean).get() }
        answerPermissions(result)
    }

    @Test
    fun carrierPicksTheCodeAndSimButtonsDialIt() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, CALL_PHONE)
        val activity = launchApp()
        // Each number's carrier selects both the dial code and the logo.
        listOf("677123456" to "*126#", "699123456" to "#150#").forEach { (phone, code) ->
            val dialog = activity.confirm(phone)
            assertEquals("Dial $code to confirm the payment", dialog.text(R.id.tvConfirm))
            assertEquals(if (code == "*126#") R.drawable.momo_icon else R.drawable.om_icon,
                shadowOf(dialog.dialog!!.findViewById<ImageView>(R.id.ivMomo).drawable).createdFromResId)
            val tel = "tel:" + code.replace("#", "%23")
            // call() consumes the intent it returns, so the second tap is read fresh; the first
            // button dials slot 0, the second slot 1.
            dialog.tap(R.id.btCallSim1)
            assertEquals("$tel 0", call())
            dialog.tap(R.id.btCallSim2)
            assertEquals("$tel 1", call())
        }
        // A number of neither payment carrier shows the invalid-phone toast, and the dialog is
        // never added.
        val other = activity.confirm("243123456")
        assertEquals(app.getString(R.string.user_invalid_phone), ShadowToast.getTextOfLatestToast())
        assertFalse(other.isAdded)
    }

    @Test
    fun phonePermissionsAreAskedBeforeTheSimsAreRead() {
        val activity = launchApp()
        activity.mtnAndOrangeSims()
        val orange = activity.confirm("699123456")
        // With nothing granted, both permissions are asked in one request, READ_PHONE_STATE first.
        assertEquals(listOf(READ_PHONE_STATE, CALL_PHONE), activity.asked())
        // The shadow grant is made before the answer, so any later permission check sees the
        // granted state.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, CALL_PHONE)
        activity.answer(orange, PERMISSION_GRANTED)
        var dialled: String? = null
        // Once granted, the dialog dials on its own, on slot 1, the SIM whose reported carrier
        // matches the number.
        waitFor("orange sim dialled") { dialled = call(); dialled != null }
        assertEquals("tel:%23150%23 1", dialled)
        // Button labels are "SIM", the slot index plus one, and the carrier name in brackets.
        assertEquals(listOf("SIM 1 (MTN CM)", "SIM 2 (Orange CM)"), listOf(orange.text(R.id.btCallSim1), orange.text(R.id.btCallSim2)))
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        val mtn = activity.confirm("677123456")
        // Only the missing permission is asked.
        assertEquals(listOf(READ_PHONE_STATE), activity.asked())
        activity.answer(mtn, PERMISSION_DENIED)
        // A refusal is told by toast, so waitFor polls the latest toast.
        waitFor("refusal told") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_call_permission) }
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        shadowOf(app).denyPermissions(CALL_PHONE)
        // READ_PHONE_STATE is now granted but CALL_PHONE is not, so the tap asks only for
        // CALL_PHONE and dials slot 0 once granted.
        mtn.tap(R.id.btCallSim1)
        assertEquals(listOf(CALL_PHONE), activity.asked())
        shadowOf(app).grantPermissions(CALL_PHONE)
        activity.answer(mtn, PERMISSION_GRANTED)
        waitFor("mtn sim 1 dialled") { dialled = call(); dialled == "tel:*126%23 0" }
    }

    @Test
    fun orangeSimWaitsForTheCallPermissionAndAClosedDialogStopsWaiting() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        shadowOf(app).denyPermissions(CALL_PHONE)
        val activity = launchApp()
        activity.mtnAndOrangeSims()
        val orange = activity.confirm("699123456")
        assertEquals(listOf(CALL_PHONE), activity.asked())
        assertEquals(null, call())
        // An empty answer, as an interrupted request delivers, must be treated as a refusal.
        orange.onRequestPermissionsResult(12, emptyArray(), IntArray(0))
        waitFor("an interrupted request told as refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_call_permission) }
        // The dialog's private job; each wait for a permission answer runs as its child.
        val waits = ConfirmDialog::class.java.getDeclaredField("job").apply { isAccessible = true }.get(orange) as Job
        orange.tap(R.id.btCallSim2)
        // Tapping the second SIM button with CALL_PHONE still missing starts a new child wait;
        // dismissing must cancel it, leaving no children.
        waitFor("waiting for the answer") { waits.children.any() }
        orange.dismiss()
        waitFor("the closed dialog's wait to end") { waits.children.none() }
    }
}
