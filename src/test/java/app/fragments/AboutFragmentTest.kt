/*
 * Checks that the two link texts on AboutFragment are clickable and each opens its own address in
 * a view intent.
 */
package app.fragments

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import app.launchApp
import app.screen
import app.tap
import com.beldalio.camtelapimanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    @Test
    fun privacyAndContactLinksOpenTheirAddresses() {
        // btCreateAccount on the start screen leads to AboutFragment.
        val activity = launchApp().apply { tap(R.id.btCreateAccount) }
        assertTrue(activity.screen is AboutFragment)
        for (id in listOf(R.id.tvPrivacy, R.id.tvContact)) {
            val text = activity.findViewById<TextView>(id)
            // Without LinkMovementMethod a tap would never reach the URLSpan.
            assertTrue(text.movementMethod is LinkMovementMethod)
            val links = (text.text as Spanned).getSpans(0, text.text.length, URLSpan::class.java)
            assertEquals(1, links.size)
            // Clicking the single span must start ACTION_VIEW whose data is exactly the span's
            // url.
            links[0].onClick(text)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(links[0].url, opened.dataString)
        }
    }
}
