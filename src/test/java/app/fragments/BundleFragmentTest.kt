/*
 * Robolectric tests of the bundle list a guest reaches. Rows show amount, info and an expandable
 * description, and the launch icon dials a bundle code once CALL_PHONE is held. An empty list
 * shows a panel that the refresh button or a swipe reloads. rows forces a layout so the
 * RecyclerView creates its children.
 */
package app.fragments

import android.Manifest.permission.CALL_PHONE
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.answerPermissions
import app.TestBackend
import app.launchApp
import app.screen
import app.tap
import app.waitFor
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BundleFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestBackend.reset()

    /** The guest closes the payment dialog and taps Subscribe bundle. */
    private fun openBundles() = launchApp().apply {
        // A guest is shown a payment dialog first; its negative button closes it before the
        // bundles can be opened.
        tap(R.id.btGuest)
        ((supportFragmentManager.findFragmentByTag("payment") as DialogFragment).dialog as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        tap(R.id.btSubscribeBundle)
        // Three rows is the count the reset backend serves.
        waitFor("bundles") { rows().size == 3 }
    }

    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.rvBundleList).run {
        // Measuring and laying out at 480 by 4000 pixels makes the RecyclerView create and bind
        // its rows, and 4000 leaves room for all of them.
        measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY))
        layout(0, 0, 480, 4000)
        (0 until childCount).map { getChildAt(it) }
    }

    /**
     * A hidden text reads as null, so a missing info line or a collapsed description shows as
     * null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else null }

    /**
     * The dialled tel: URI of the next call, consuming any other intents started before it; null
     * if none.
     */
    private fun call() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CALL }?.data?.toString()

    /** Answers the CALL_PHONE request as the system does, once the screen waits for it. */
    private fun MainActivity.answer(result: Int) {
        // requestingPermission is set while the fragment waits for the answer; answering earlier
        // would reach no waiter.
        waitFor("waiting for the answer") { (screen as BundleFragment).requestingPermission.get() }
        answerPermissions(result)
    }

    @Test
    fun guestReadsTheBundlesAndDialsOne() {
        shadowOf(app).grantPermissions(CALL_PHONE)
        val activity = openBundles()
        val rows = activity.rows()
        // Only the first bundle has no info line.
        assertEquals(listOf("FCFA 100, 12 hours, 500 MB", "FCFA 250, 1 days, 1 GB", "FCFA 500, 7 days, 2 GB"), rows.map { it.text(R.id.tvAmount) })
        assertEquals(listOf(null, "Calls = 10 Minutes, SMS = 20", "Calls = 30 Minutes, SMS = 50"), rows.map { it.text(R.id.tvInfo) })
        // A click on a row toggles its description: the first click shows it, the second hides it
        // again.
        rows[2].performClick()
        assertEquals("2 GB, 30 minutes of calls and 50 SMS for seven days", rows[2].text(R.id.tvDescription))
        rows[2].performClick()
        assertEquals(null, rows[2].text(R.id.tvDescription))
        // The launch icon of the second row dials its code straight away, since CALL_PHONE is
        // granted.
        rows[1].findViewById<View>(R.id.ivLaunch).performClick()
        assertEquals("tel:*825*2%23", call())
    }

    @Test
    fun emptyListShowsThePanelAndRefreshOrSwipeReloads() {
        val activity = openBundles()
        val fragment = activity.screen as BundleFragment
        val panel = activity.findViewById<View>(R.id.llNoBundle)
        // Setting the LiveData to an empty list must show the no-bundle panel.
        fragment.viewModel.bundles.value = arrayListOf()
        waitFor("empty") { activity.rows().isEmpty() && panel.visibility == View.VISIBLE }
        activity.tap(R.id.btRefresh)
        waitFor("reloaded") { activity.rows().size == 3 && panel.visibility == View.GONE }
        fragment.viewModel.bundles.value = arrayListOf()
        // Rather than a touch gesture, the layout's private mListener is read by reflection and
        // called as a swipe would.
        val swipe = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (swipe.get(fragment.refreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The reload must also end the refreshing spinner.
        waitFor("reloaded by a swipe") { activity.rows().size == 3 && !fragment.refreshLayout.isRefreshing }
    }

    @Test
    fun launchWaitsForTheCallPermission() {
        val activity = openBundles()
        activity.rows()[0].findViewById<View>(R.id.ivLaunch).performClick()
        // Without CALL_PHONE the click asks for it and places no call yet.
        assertEquals(listOf(CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CALL_PHONE)
        activity.answer(PERMISSION_GRANTED)
        var dialled: String? = null
        waitFor("dialled") { dialled = call(); dialled != null }
        // The first row's code is dialled once the grant arrives.
        assertEquals("tel:*825%23", dialled)
        shadowOf(app).denyPermissions(CALL_PHONE)
        activity.rows()[0].findViewById<View>(R.id.ivLaunch).performClick()
        // A refusal shows a toast and no call is placed.
        activity.answer(PERMISSION_DENIED)
        waitFor("refusal told") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_call_permission) }
        assertEquals(null, call())
    }
}
