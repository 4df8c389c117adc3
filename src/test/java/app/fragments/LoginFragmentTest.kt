/*
 * Goes through the choice screen to the login form, types a name and password and taps login. It
 * then checks the home opened for each role and the credentials AuthUtils keeps. Field errors, a
 * refused password and a user with no home here must all leave the login screen in place with its
 * button usable again.
 */
package app.fragments

import android.view.View
import android.widget.Button
import app.TestBackend
import app.dialer.AuthUtils
import app.launchApp
import app.screen
import app.tap
import app.type
import app.waitFor
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestBackend.reset()

    private fun login(name: String, password: String): MainActivity = launchApp().apply {
        // The first tap is the choice screen's login button; the second is the form's own button,
        // which has the same id.
        tap(R.id.btLogin)
        type(R.id.edName, name)
        type(R.id.edPassword, password)
        tap(R.id.btLogin)
    }

    @Test
    fun loginStoresTheCredentialsAndOpensTheHomeOfTheRole() {
        for ((name, home) in listOf("api1" to ApiFragment::class, "owner" to OwnerFragment::class, "dealer1" to DealerFragment::class)) {
            val activity = login(name, "$name-pass")
            waitFor("$name home") { home.isInstance(activity.screen) }
            // The stored value is the backend's auth string for the same name and password,
            // followed by a newline.
            assertEquals(TestBackend.auth(name, "$name-pass") + "\n", AuthUtils.getAuthentication(app))
            assertEquals(name, AuthUtils.getUsername(app))
        }
    }

    @Test
    fun emptyFieldsAndWrongCredentialsKeepTheLoginScreen() {
        // The two taps open the form and submit it empty.
        val activity = launchApp().apply { tap(R.id.btLogin); tap(R.id.btLogin) }
        val name = activity.findViewById<TextInputLayout>(R.id.tiName)
        val password = activity.findViewById<TextInputLayout>(R.id.tiPassword)
        assertEquals(app.getString(R.string.name_error), name.error)
        // The name is checked first, so an empty password gets no error while the name is missing.
        assertNull(password.error)
        activity.type(R.id.edName, "api1")
        activity.tap(R.id.btLogin)
        assertEquals(app.getString(R.string.password_error), password.error)
        // No credentials are stored while a field is empty.
        assertNull(AuthUtils.getAuthentication(app))
        activity.type(R.id.edPassword, "wrong")
        activity.tap(R.id.btLogin)
        val button = activity.findViewById<Button>(R.id.btLogin)
        // The button is disabled while the request runs and enabled again once the login is
        // refused; by then the progress bar is hidden.
        assertFalse(button.isEnabled)
        waitFor("refusal") { button.isEnabled }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbConnect).visibility)
        assertTrue(activity.screen is LoginFragment)
        activity.type(R.id.edName, "client1")
        activity.type(R.id.edPassword, "client1-pass")
        activity.tap(R.id.btLogin)
        waitFor("a customer, who has no home here, can try again") { button.isEnabled }
        assertTrue(activity.screen is LoginFragment)
    }

    @Test
    fun guestButtonOpensTheGuestScreen() {
        val activity = launchApp().apply { tap(R.id.btLogin); tap(R.id.btGuest) }
        assertTrue(activity.screen is GuestFragment)
        // Two entries: the login form and the guest screen on top of it.
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
    }
}
