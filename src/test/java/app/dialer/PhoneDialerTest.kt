/*
 * Robolectric tests of PhoneDialer: carrier detection from a number's prefix and length, and
 * callOnSim, which needs READ_PHONE_STATE and starts an ACTION_CALL intent for a SIM slot.
 */
package app.dialer

import android.Manifest
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneDialerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun detectCarrierGoesByPrefixAndLength() {
        // Only plain nine-digit numbers match. Eight or ten digits, a leading +237 and an unlisted
        // prefix all give UNKNOWN, and neighbouring prefixes such as 655 and 650 fall to different
        // carriers. The number is the assertion message, so a failure names it.
        mapOf(
            "699123456" to Carrier.ORANGE, "655123456" to Carrier.ORANGE, "658123456" to Carrier.ORANGE,
            "677123456" to Carrier.MTN, "650123456" to Carrier.MTN, "654123456" to Carrier.MTN,
            "680123456" to Carrier.MTN, "683123456" to Carrier.MTN,
            "666123456" to Carrier.NEXTTEL, "685123456" to Carrier.NEXTTEL,
            "243123456" to Carrier.CAMTEL, "242123456" to Carrier.CAMTEL, "620123456" to Carrier.CAMTEL,
            "69912345" to Carrier.UNKNOWN, "6991234567" to Carrier.UNKNOWN,
            "+237699123456" to Carrier.UNKNOWN, "611123456" to Carrier.UNKNOWN
        ).forEach { (phone, carrier) -> assertEquals(phone, carrier, PhoneDialer.detectCarrier(phone)) }
    }

    @Test
    fun callOnSimDialsTheEncodedCodeOnTheSlot() {
        // Only READ_PHONE_STATE is granted, and the call intent still starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        PhoneDialer.callOnSim(app, "*126#", 1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, intent.action)
        // The # is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*126%23", intent.data.toString())
        assertEquals(1, intent.getIntExtra("com.android.phone.extra.slot", -1))
        assertTrue(intent.getBooleanExtra("com.android.phone.force.slot", false))
    }

    @Test
    fun callOnSimWithoutPhoneStatePermissionPlacesNoCall() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        PhoneDialer.callOnSim(app, "#150#", 0)
        // With the permission denied no intent is started at all, so the queue is empty.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
