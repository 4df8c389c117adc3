/*
 * Launches MainActivity under Robolectric to check what launch extras, remote flags and stored
 * update preferences lead to. prefs is the default SharedPreferences, so values set before
 * launchApp are what the activity finds, and they persist across launches within one test.
 */
package com.beldalio.camtelapimanager.activities

import android.app.Activity
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import app.fragments.ApiFragment
import app.fragments.ChoiceFragment
import app.fragments.DealerFragment
import app.fragments.OwnerFragment
import app.launchApp
import app.launched
import app.remote.UserViewModel
import app.screen
import com.beldalio.camtelapimanager.R
import com.google.android.gms.ads.AdView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun roleExtraPicksTheFirstScreen() {
        // The role extra is matched regardless of case; no role, or gateway, shows the choice
        // screen.
        assertTrue(launchApp().screen is ChoiceFragment)
        assertTrue(launchApp("role" to "OWNER").screen is OwnerFragment)
        assertTrue(launchApp("role" to "api").screen is ApiFragment)
        assertTrue(launchApp("role" to "dealer").screen is DealerFragment)
        assertTrue(launchApp("role" to "gateway").screen is ChoiceFragment)
        val activity = launchApp("role" to "api", "user" to """{"id":"api1","role":"API","balance":500.0}""")
        val user = ViewModelProvider(activity).get(UserViewModel::class.java).user.value!!
        assertEquals("api1", user.id)
        assertEquals(500.0, user.balance, 0.0)
    }

    @Test
    fun remoteFlagsShowTheAdsAndStoreThePaymentFlags() {
        // The flags come from the file named by the remoteconfig.file property; clearing it in
        // finally keeps later tests on the failed-fetch path.
        val source = File.createTempFile("remote", ".properties").apply { writeText("ads=true\norange_money=true\nmtn_money=true\n") }
        System.setProperty("remoteconfig.file", source.path)
        try {
            val ad = launchApp().findViewById<AdView>(R.id.adView)
            assertEquals(View.VISIBLE, ad.visibility)
            assertNotNull(ad.lastRequest)
            // orange_money and mtn_money are stored as the orange and mtn preferences.
            assertTrue(prefs.getBoolean("orange", false) && prefs.getBoolean("mtn", false))
            val recreated = launched.recreate().get().findViewById<AdView>(R.id.adView)
            assertEquals(View.VISIBLE, recreated.visibility)
            assertNotNull(recreated.lastRequest)
        } finally {
            System.clearProperty("remoteconfig.file")
        }
    }

    @Test
    fun aFailedFetchChangesNothing() {
        // Without the property, the fetch fails: the ad stays hidden and unrequested, a stored
        // orange flag is kept, and mtn is never written.
        prefs.edit().putBoolean("orange", true).commit()
        val ad = launchApp().findViewById<AdView>(R.id.adView)
        assertEquals(View.GONE, ad.visibility)
        assertNull(ad.lastRequest)
        assertTrue(prefs.getBoolean("orange", false))
        assertFalse(prefs.contains("mtn"))
    }

    @Test
    fun updatePromptFollowsItsRules() {
        val now = System.currentTimeMillis()
        // Asking later suppresses the update check for a day; moving the time back two days (2 ×
        // 86400000 ms) ends that, unless never-show is set.
        prefs.edit().putBoolean("update_ask_later", true).putLong("update_time", now).commit()
        launchApp()
        assertTrue("asked within a day: no check", prefs.getBoolean("update_ask_later", false))
        prefs.edit().putLong("update_time", now - 2 * 86400000L).commit()
        prefs.edit().putBoolean("update_never_show", true).commit()
        launchApp()
        assertTrue("never show: no check", prefs.getBoolean("update_ask_later", false))
        prefs.edit().putBoolean("update_never_show", false).commit()
        val activity = launchApp()
        assertFalse("a day later the check runs again", prefs.getBoolean("update_ask_later", true))
        // A RESULT_CANCELED for updateRequestCode sets update_ask_later again after the check
        // cleared it.
        activity.onActivityResult(activity.updateRequestCode, Activity.RESULT_CANCELED, null)
        assertTrue("a cancelled update flow asks later", prefs.getBoolean("update_ask_later", false))
    }
}
