/*
 * Maps a nine-digit national number to a carrier by its prefix, and starts a direct call meant to
 * go through a chosen SIM slot. callOnSim builds a tel URI. On Lollipop and later it requires
 * READ_PHONE_STATE, puts the slot index under many vendor extra keys, on Marshmallow and later
 * adds the matching phone account handle, and starts the call activity. Older releases just start
 * a plain call intent.
 */
package app.dialer

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import java.util.regex.Pattern

/** Appel via SIM choisi (0 = SIM1, 1 = SIM2). */
object PhoneDialer {

    /**
     * Each pattern must match the whole string, so a leading 0 or a country code gives UNKNOWN.
     * The first matching branch wins: "650123456" fails 69 and 65[568] and lands on MTN, while
     * "685123456" skips 68[0123] and gives NEXTTEL.
     */
    fun detectCarrier(phone: String): Carrier {
        fun m(re: String) = Pattern.compile(re).matcher(phone).matches()
        return when {
            m("(69)\\d{7}")       -> Carrier.ORANGE
            m("(65)[568]\\d{6}")  -> Carrier.ORANGE
            m("(67)\\d{7}")       -> Carrier.MTN
            m("(65)[01234]\\d{6}") -> Carrier.MTN
            m("(68)[0123]\\d{6}") -> Carrier.MTN
            m("(66)\\d{7}")       -> Carrier.NEXTTEL
            m("(685)\\d{6}")      -> Carrier.NEXTTEL
            m("(243)\\d{6}")      -> Carrier.CAMTEL
            m("(242)\\d{6}")      -> Carrier.CAMTEL
            m("(620)\\d{6}")      -> Carrier.CAMTEL
            else                  -> Carrier.UNKNOWN
        }
    }

    @SuppressLint("MissingPermission", "QueryPermissionsNeeded")
    fun callOnSim(ctx: Context, phone: String, slot: Int) {
        // Le signe # doit rester litteral dans la requete ACTION_CALL.
        val uri = Uri.parse(
            "tel:" + phone.replace("#", Uri.encode("#"))
        )
        val base = Intent(Intent.ACTION_CALL, uri).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent(Intent.ACTION_CALL, uri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("com.android.phone.force.slot", true)
                putExtra("Cdma_Supp", true)
            }
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

            // Without this permission the method returns before any call is started.
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED) return

            val extras = listOf(
                "extra_asus_dial_use_dualsim", "com.android.phone.extra.slot",
                "slot", "simslot", "sim_slot", "subscription", "Subscription",
                "phone", "com.android.phone.DialingMode", "simSlot",
                "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx"
            )
            // A slot other than 0 or 1 adds no slot extras, yet the intent is still started below.
            when (slot) {
                0 -> {
                    extras.forEach { intent.putExtra(it, 0) }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tm.callCapablePhoneAccounts?.takeIf { it.isNotEmpty() }
                            ?.let { intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it[0]) }
                    }
                }
                1 -> {
                    extras.forEach { intent.putExtra(it, 1) }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The second account is used only when at least two call-capable accounts
                        // exist; otherwise only the vendor extras carry the slot.
                        tm.callCapablePhoneAccounts?.takeIf { it.size > 1 }
                            ?.let { intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it[1]) }
                    }
                }
            }
            ctx.startActivity(intent)
        } else {
            // Before Lollipop the base intent is started without slot extras, and a
            // SecurityException is dropped, so the caller sees neither a call nor an error.
            try { ctx.startActivity(base) } catch (_: SecurityException) {}
        }
    }
}
