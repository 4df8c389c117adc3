/*
 * Lets the user start a USSD dial on a chosen SIM slot, using a code and icon picked from the
 * carrier that PhoneDialer detects in the "phone" argument. onCreateDialog calls
 * checkCarrierPermission, which requests any missing permissions and then runs updateSimButtons.
 * That method labels the buttons per slot and may dial right away; otherwise a button click goes
 * through dialUssd. When a permission request is outstanding, a coroutine on scope waits in
 * requestPermission, polling permissionPending until onRequestPermissionsResult clears it, then
 * reads callPermissionGranted. Both flags are shared by every request path, and onDestroy cancels
 * any wait still running.
 */
package app.dialogs

import android.Manifest
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.dialer.AppLog
import app.dialer.Carrier
import app.dialer.PhoneDialer
import com.beldalio.camtelapimanager.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

/*
    This dialog asks the user to choose between sim card to make USSD call with.
 */
class ConfirmDialog : DialogFragment() {

    private lateinit var titleText: TextView
    private lateinit var simButton1: Button
    private lateinit var simButton2: Button
    private lateinit var momoIcon: ImageView

    /**
     * Stays UNKNOWN when no arguments are supplied, so SimButtonClickListener then ignores clicks.
     */
    private var carrier = Carrier.UNKNOWN
    /**
     * Holds the USSD code for the detected carrier, which the SIM buttons dial later.
     */
    private var phoneCode = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity: AppCompatActivity = activity as? AppCompatActivity ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.confirm, null) as LinearLayout

        titleText = dialogView.findViewById(R.id.tvConfirm)
        simButton1 = dialogView.findViewById(R.id.btCallSim1)
        simButton2 = dialogView.findViewById(R.id.btCallSim2)
        momoIcon = dialogView.findViewById(R.id.ivMomo)

        // Without arguments, no title, icon or permission request is set up, and the buttons do
        // nothing.
        arguments?.let {
            val phone = it.getString("phone", "")
            carrier = PhoneDialer.detectCarrier(phone)
            when (carrier) {
                Carrier.MTN -> {
                    phoneCode = "*126#"
                    titleText.text = resources.getString(R.string.user_confirm, phoneCode)
                    momoIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.momo_icon, null))
                    checkCarrierPermission(phoneCode, carrier)
                }
                Carrier.ORANGE -> {
                    phoneCode = "#150#"
                    titleText.text = resources.getString(R.string.user_confirm, phoneCode)
                    momoIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.om_icon, null))
                    checkCarrierPermission(phoneCode, carrier)
                }
                else -> {
                    // An unknown carrier shows a toast and dismisses the dialog, so no permissions
                    // are requested.
                    Toast.makeText(activity, resources.getString(R.string.user_invalid_phone), Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
        }

        // Each listener flips its index, so simButton1 (index 1) dials slot 0 and simButton2
        // (index 0) dials slot 1. This matches the labels set in updateSimButtons.
        simButton2.setOnClickListener(SimButtonClickListener(0, this))
        simButton1.setOnClickListener(SimButtonClickListener(1, this))

        builder.setView(dialogView)
        // The OK button only closes the dialog; dialing happens through the SIM buttons.
        builder.setPositiveButton("OK", DismissClickListener.instance)

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * @param ussd the ussd code
     * @param carrier the mobile network operator
     *
     * read the sim card slot assigned to each mobile network operator the app is interested in and
     * label the sim buttons. For Orange a call is made right away when the Orange and MTN slots differ.
     */
    private fun updateSimButtons(ussd: String, carrier: Carrier) {
        // Returns without labeling or dialing once the fragment is detached.
        val ctx = context ?: return
        // Without READ_PHONE_STATE, or below API 22, subs is null, so both slots stay 0, the
        // buttons keep their layout text and no automatic dial happens.
        val subs: List<SubscriptionInfo>? = if (ContextCompat.checkSelfPermission(ctx, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager.from(ctx).activeSubscriptionInfoList
        } else null

        // sim with mtn assigned to this slot
        var sim_mtn = 0

        // sim with orange assigned to this slot
        var sim_orange = 0

        // Carrier names are matched as lowercase substrings; if several subscriptions match the
        // same name, the last one's slot wins.
        subs?.forEach {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (it.carrierName.toString().lowercase().contains("mtn")) {
                    sim_mtn = it.simSlotIndex
                }
                if (it.carrierName.toString().lowercase().contains("orange")) {
                    sim_orange = it.simSlotIndex
                }
                if (it.simSlotIndex == 0) simButton1.text = resources.getString(R.string.user_sim1, it.carrierName)
                if (it.simSlotIndex == 1) simButton2.text = resources.getString(R.string.user_sim2, it.carrierName)
            }
        }

        // Example: the Orange-named SIM is in slot 1 and the MTN-named SIM is in slot 0, so 0 != 1
        // and the code dials slot 1 at once. With one matching SIM, or none, both may remain 0,
        // and the user must press a button.
        if (sim_mtn != sim_orange && carrier == Carrier.ORANGE) {
            dialUssd(ussd, sim_orange)
        }
    }

    companion object {
        /**
         * These codes let onRequestPermissionsResult tell the combined phone-state request apart
         * from the call-only request.
         */
        private val callPermissionRequestCode = 12
        private val readPhoneStateRequestCode = 13
    }

    /**
     * The index is the button's position, not the slot dialed; onClick maps 0 to slot 1 and 1 to
     * slot 0.
     */
    class SimButtonClickListener(private val index: Int, private val dialog: ConfirmDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            if (dialog.carrier != Carrier.UNKNOWN) {
                dialog.dialUssd(dialog.phoneCode, if (index == 0) 1 else 0)
            }
        }
    }

    /**
     * With a SupervisorJob, a failing wait does not cancel the other coroutines, and cancelling
     * the job ends them all.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // A wait for a permission answer ends with the dialog, so it never touches a detached fragment.
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * @param ussd the ussd code
     * @param carrier the mobile network operator
     *
     * request phone state and call permissions and update the sim card slot assignments
     */
    private fun checkCarrierPermission(ussd: String, carrier: Carrier) {
        val ctx = context ?: return

        // Starts optimistic and is cleared only when a request is actually sent, so granted or
        // pre-API-23 cases skip the wait.
        callPermissionGranted.set(true)

        // ask for whichever of the two permissions is still missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Example: when both permissions are missing, idx advances to 1 and the array becomes
            // [READ_PHONE_STATE, CALL_PHONE]. filterNotNull drops an unused slot.
            val permissions = arrayOfNulls<String>(2)
            var idx = 0
            var readPermission = false
            if (ContextCompat.checkSelfPermission(ctx, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions[idx++] = READ_PHONE_STATE
            } else {
                readPermission = true
            }
            if (ContextCompat.checkSelfPermission(ctx, CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                permissions[idx] = CALL_PHONE
            }
            // The request is sent only while READ_PHONE_STATE is missing; if only CALL_PHONE is
            // missing, the buttons update now and dialUssd asks for the call permission later.
            if (!readPermission) {
                requestPermissions(permissions.filterNotNull().toTypedArray(), readPhoneStateRequestCode)
                callPermissionGranted.set(false)
            }
        }

        if (callPermissionGranted.get()) {
            updateSimButtons(ussd, carrier)

        } else {
            // Waits off the main thread, then updates the buttons or shows the denial toast on the
            // main thread.
            scope.launch(Dispatchers.Main) {
                // user has not granted permissions yet
                requestPermission()
                if (callPermissionGranted.get()) {
                    updateSimButtons(ussd, carrier)

                } else Toast.makeText(activity, getString(R.string.user_call_permission), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * @param ussd the ussd code
     * @param sim index of the sim card slot assigned to the mobile network operator to call with
     *
     * use the assigned sim (possibly after permission is granted) to make the call
     */
    private fun dialUssd(ussd: String, sim: Int) {
        val ctx = context ?: return

        // Follows the same pattern as checkCarrierPermission, but asks only for CALL_PHONE under
        // its own request code.
        callPermissionGranted.set(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ctx, CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(CALL_PHONE), callPermissionRequestCode)
            callPermissionGranted.set(false)
        }

        if (callPermissionGranted.get()) {
            // ctx was captured before the wait; the dial uses the requested slot index unchanged.
            PhoneDialer.callOnSim(ctx, ussd, sim)
        } else {
            scope.launch(Dispatchers.Main) {
                requestPermission()
                if (callPermissionGranted.get()) {
                    PhoneDialer.callOnSim(ctx, ussd, sim)
                } else Toast.makeText(activity, getString(R.string.user_call_permission), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Set by requestPermission when waiting begins and cleared by onRequestPermissionsResult to
     * end the poll.
     */
    private val permissionPending = AtomicBoolean()

    // waits until the permission result arrives, polling once a second for at most 100 rounds
    private suspend fun requestPermission() {
        // Polls on the IO dispatcher; the caller resumes on Main afterwards.
        withContext(Dispatchers.IO) {
            permissionPending.set(true)
            // Trace: each round checks timeout++ against 100, so after 100 one-second delays the
            // next check sees 100, increments to 101 and breaks. A timeout therefore logs 101, and
            // a result after n delays logs n.
            val deadline = 100
            var timeout = 0
            while (permissionPending.get()) {
                if (timeout++ < deadline) delay(1000)
                else break
                // Cancelling job in onDestroy makes isActive false, and delay also throws
                // CancellationException, so the wait stops with the fragment.
                if (!isActive) break
            }
            AppLog.logDebug("dialer", "request permission timeout: $timeout")
        }
    }

    /**
     * Written both by the request paths and by onRequestPermissionsResult; waiting callers read it
     * after requestPermission returns.
     */
    private val callPermissionGranted = AtomicBoolean()
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == callPermissionRequestCode) {
            AppLog.logDebug("dialer", "request permission result")
            // Counts as granted only when the first entry is CALL_PHONE and it was granted; an
            // empty result array leaves the flag false.
            if (permissions.getOrNull(0) == Manifest.permission.CALL_PHONE && grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED)
                callPermissionGranted.set(true)
            permissionPending.set(false)
        }
        if (requestCode == readPhoneStateRequestCode) {
            AppLog.logDebug("dialer", "request permission result")
            // indexOf returns -1 when READ_PHONE_STATE is absent, so getOrNull yields null and the
            // flag stays false. Only READ_PHONE_STATE's result is checked here, not CALL_PHONE's.
            if (grantResults.getOrNull(permissions.indexOf(READ_PHONE_STATE)) == PackageManager.PERMISSION_GRANTED)
                callPermissionGranted.set(true)
            permissionPending.set(false)
        }
    }

    /**
     * onClick does nothing because AlertDialog dismisses itself after a button press. The private
     * constructor keeps all dialogs on the one shared instance.
     */
    class DismissClickListener private constructor() : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, id: Int) {
        }
        companion object {
            val instance = DismissClickListener()
        }
    }
}
