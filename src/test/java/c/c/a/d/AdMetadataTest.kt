/*
 * Checks that a Bundle from the remote reaches the listener when ad metadata changes, and that a
 * null remote or one that throws RemoteException gives an empty Bundle.
 */
package c.c.a.d

import android.os.Bundle
import android.os.RemoteException
import c.c.b.b.f.a.do2
import c.c.b.b.f.a.jm2
import c.c.b.b.f.a.zh
import com.google.ads.mediation.AbstractAdViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdMetadataTest {
    /**
     * Returns what the recording listener was handed, or null if it was never called.
     */
    private fun deliver(remote: jm2?): Bundle? {
        var received: Bundle? = null
        val source = do2().apply { e = remote }
        val listener = zh().apply { a = zh.Listener { received = it } }
        i_2(AbstractAdViewAdapter(source, listener)).onAdMetadataChanged()
        return received
    }

    @Test
    fun metadataReachesTheListenerOrIsEmpty() {
        assertEquals("v", deliver { Bundle().apply { putString("k", "v") } }!!.getString("k"))
        assertTrue(deliver(null)!!.isEmpty)
        assertTrue(deliver { throw RemoteException() }!!.isEmpty)
    }
}
