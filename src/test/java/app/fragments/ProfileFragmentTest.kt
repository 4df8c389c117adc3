/*
 * Opens the profile form from the owner's Settings item and checks what it does. A valid update
 * stores the new name and password on the device and on the backend, then returns home. The
 * password fields give match hints and can generate a password, while form errors or a refused
 * name keep the screen and the old login. stored() asks the backend directly with given
 * credentials, so a test can tell which login the backend accepts.
 */
package app.fragments

import android.view.View
import android.widget.EditText
import app.TestBackend
import app.dialer.AuthUtils
import app.dialer.PasswordAlphabet
import app.launchApp
import app.screen
import app.signIn
import app.tap
import app.type
import app.waitFor
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import com.google.android.material.textfield.TextInputLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built from the owner's starting credentials, to check whether the old login stops or keeps
     * working.
     */
    private val ownerAuth = TestBackend.auth("owner", "owner-pass")

    @Before
    fun setUp() = TestBackend.reset()

    /** Opens the profile from the owner's Settings menu item. */
    private fun openProfile(): MainActivity {
        signIn("owner", "owner-pass")
        val activity = launchApp("role" to "owner")
        activity.screen!!.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        waitFor("profile") { activity.screen is ProfileFragment }
        return activity
    }

    private fun MainActivity.fill(name: String, password: String, confirmation: String) {
        type(R.id.edName, name)
        type(R.id.edPassword, password)
        type(R.id.edPassword1, confirmation)
    }

    private fun stored(auth: String): String? {
        val request = Request.Builder().url("https://service.example/user/get/").header("Authorization", "Basic $auth").build()
        // Any status other than 200 gives null, so null means the backend refused these
        // credentials. The body is only read on success, and use closes the response.
        return OkHttpClient().newCall(request).execute().use { if (it.code == 200) it.body!!.string() else null }
    }

    @Test
    fun updateStoresTheNewLoginAndGoesBack() {
        val activity = openProfile()
        activity.fill("boss", "boss-pass", "boss-pass")
        activity.tap(R.id.btUpdate)
        waitFor("back home") { activity.screen is OwnerFragment }
        assertEquals(app.getString(R.string.user_profile_updated), ShadowToast.getTextOfLatestToast())
        val auth = TestBackend.auth("boss", "boss-pass")
        assertEquals(auth, AuthUtils.getAuthentication(app))
        assertEquals("boss", AuthUtils.getUsername(app))
        // The backend now returns a user with the new name and refuses the old owner credentials.
        assertTrue(stored(auth)!!.contains("\"boss\""))
        assertNull(stored(ownerAuth))
    }

    @Test
    fun passwordHintsAndGeneratedPassword() {
        val activity = openProfile()
        val confirmation = activity.findViewById<TextInputLayout>(R.id.tiPassword1)
        activity.fill("owner", "abc", "abd")
        // A mismatch is flagged while typing, before any tap.
        assertEquals(app.getString(R.string.user_different_passwords), confirmation.error)
        activity.type(R.id.edPassword1, "abc")
        assertNull(confirmation.error)
        assertEquals(app.getString(R.string.user_passwords_match), confirmation.helperText)
        activity.tap(R.id.btGeneratePassword)
        val generated = activity.findViewById<EditText>(R.id.edPassword).text.toString()
        assertEquals(16, generated.length)
        assertTrue(generated.all { it in PasswordAlphabet.charset })
        // The generated password is 16 characters long and uses only PasswordAlphabet.charset. The
        // confirmation still holds "abc", so the mismatch error comes back.
        assertEquals(app.getString(R.string.user_different_passwords), confirmation.error)
        activity.type(R.id.edPassword, "")
        // Clearing the password disables the confirmation field.
        assertFalse(activity.findViewById<View>(R.id.edPassword1).isEnabled)
    }

    @Test
    fun formErrorsStopTheUpdate() {
        val activity = openProfile()
        // The checks run in order: name, password, confirmation present, confirmation equal. Each
        // step fixes one field to reach the next. The first two show as field errors and the last
        // two as toasts.
        activity.fill("", "", "")
        activity.tap(R.id.btUpdate)
        assertEquals(app.getString(R.string.name_error), activity.findViewById<TextInputLayout>(R.id.tiName).error)
        assertNull(activity.findViewById<TextInputLayout>(R.id.tiPassword).error)
        activity.type(R.id.edName, "boss")
        activity.tap(R.id.btUpdate)
        assertEquals(app.getString(R.string.password_error), activity.findViewById<TextInputLayout>(R.id.tiPassword).error)
        activity.type(R.id.edPassword, "boss-pass")
        activity.tap(R.id.btUpdate)
        assertEquals(app.getString(R.string.user_confirm_password), ShadowToast.getTextOfLatestToast())
        activity.type(R.id.edPassword1, "boss-pas")
        activity.tap(R.id.btUpdate)
        assertEquals(app.getString(R.string.user_password_different), ShadowToast.getTextOfLatestToast())
        // Nothing was sent: the button stays enabled and the old credentials still work.
        assertTrue(activity.findViewById<View>(R.id.btUpdate).isEnabled)
        assertTrue(activity.screen is ProfileFragment)
        assertTrue(stored(ownerAuth) != null)
    }

    @Test
    fun refusedUpdateKeepsTheLoginAndReenablesTheButton() {
        val activity = openProfile()
        // dealer1 is a name the backend already uses, and the update is refused with the generic
        // unknown-error toast.
        activity.fill("dealer1", "x-pass", "x-pass")
        activity.tap(R.id.btUpdate)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_unknown_error) }
        assertTrue(activity.findViewById<View>(R.id.btUpdate).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbUpdate).visibility)
        // The stored login stays the owner's.
        assertEquals(ownerAuth, AuthUtils.getAuthentication(app))
        assertTrue(activity.screen is ProfileFragment)
    }
}
