/*
 * Each start-screen button is tapped in turn and must show its own screen as the only back-stack
 * entry. Going back before the next tap returns to the choice screen, so every pair starts from
 * the same state.
 */
package app.fragments

import app.launchApp
import app.screen
import app.tap
import app.waitFor
import com.beldalio.camtelapimanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChoiceFragmentTest {
    @Test
    fun eachButtonOpensItsScreenOnTheBackStack() {
        val activity = launchApp()
        val targets = listOf(R.id.btLogin to LoginFragment::class, R.id.btCreateAccount to AboutFragment::class, R.id.btGuest to GuestFragment::class)
        for ((button, target) in targets) {
            activity.tap(button)
            assertTrue(target.isInstance(activity.screen))
            assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
            activity.onBackPressedDispatcher.onBackPressed()
            // The next tap looks for its button on the choice screen, so the pop has to finish
            // first.
            waitFor("back") { activity.screen is ChoiceFragment }
        }
    }
}
