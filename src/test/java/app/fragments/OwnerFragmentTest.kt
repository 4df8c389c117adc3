/*
 * Checks that each owner-home button and popup item opens the expected screen with the expected
 * arguments, and that Up returns to the start screen. The top-level helpers are shared with the
 * other screen tests. opens taps a button, compares the new screen through shown, goes back and
 * waits. pickDate and pickPopup answer the date dialog and the popup menu, while swipe and
 * emptyPanelRefreshAndSwipe drive a list's pull and empty panel.
 */
package app.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.*
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.*
import app.dialer.AuthUtils
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class OwnerFragmentTest {
    @Test
    fun ownerHomeOpensEachScreen() {
        signIn("owner", "owner-pass")
        val app = launchApp("role" to "owner")
        app.opens(R.id.btUsers, "UserListFragment [all, isOwner]")
        // Each popup title maps to the flag the user list receives beside isOwner.
        for ((item, flag) in listOf("API users" to "apis", "Customers" to "customers", "Dealers" to "dealers"))
            app.opens(R.id.btUsersMenu, "UserListFragment [$flag, isOwner]") { pickPopup(item) }
        app.opens(R.id.btGateways, "GatewayListFragment []")
        app.opens(R.id.btHistory, "TransactionsFragment [payments]")
        app.opens(R.id.btTimedHistory, "TransactionsFragment [payments] 2024-05-01", ::pickDate)
        app.opens(R.id.btCashHistory, "TransactionsFragment [cashRemoval]")
        app.opens(R.id.btCashTimedHistory, "TransactionsFragment [cashRemoval] 2024-05-01", ::pickDate)
        app.menuWorks()
    }

    @Test
    fun upOnTheOwnerHomeGoesBack() {
        TestBackend.reset()
        val app = launchApp()
        app.tap(R.id.btLogin)
        app.type(R.id.edName, "owner")
        app.type(R.id.edPassword, "owner-pass")
        app.tap(R.id.btLogin)
        waitFor("owner home") { app.screen is OwnerFragment }
        // Up is sent to the activity as the toolbar's home item, not to the fragment.
        app.onMenuItemSelected(0, RoboMenuItem(android.R.id.home))
        waitFor("start screen") { app.screen is ChoiceFragment }
    }
}

/** Taps the button (0: none), does the rest, checks the screen opened (see shown) and goes back. */
internal fun MainActivity.opens(button: Int, expected: String, then: () -> Unit = {}) {
    // Remembers the home's class, so the wait for its return works whatever home the test started
    // from.
    val home = screen!!.javaClass
    if (button != 0) tap(button)
    then()
    waitFor("screen") { true }
    assertEquals(expected, shown())
    // Going back pops the opened screen, and the wait makes sure the next call starts on the home.
    onBackPressedDispatcher.onBackPressed()
    waitFor("home") { home.isInstance(screen) }
}

internal fun MainActivity.menuWorks() {
    opens(0, "AboutFragment []") { onMenuItemSelected(0, RoboMenuItem(R.id.action_about)) }
    opens(0, "ProfileFragment []") { onMenuItemSelected(0, RoboMenuItem(R.id.action_settings)) }
    // Logout has to come last: it leaves the home and must clear the stored login.
    onMenuItemSelected(0, RoboMenuItem(R.id.action_logout))
    waitFor("login") { screen is LoginFragment }
    assertNull(AuthUtils.getAuthentication(this))
}

/** The screen shown: class, true flags, user and day, e.g. "TransactionsFragment [gateways] gw1 2024-05-01". */
internal fun MainActivity.shown(): String {
    val args = screen!!.arguments ?: Bundle()
    // The difference is zero only when the date argument is the local midnight of the day pickDate
    // sets. clear() drops the current time so only the set fields count, and Calendar months start
    // at 0. A missing date gives -1 minus that time, never zero, so no day is printed.
    val date = args.getLong("date", -1) - Calendar.getInstance().run { clear(); set(2024, 4, 1); timeInMillis }
    val day = if (date == 0L) "2024-05-01" else null
    // Only arguments that are Boolean true count as flags, sorted so the text does not depend on
    // Bundle order. listOfNotNull drops a missing user or day.
    return listOfNotNull(screen!!.javaClass.simpleName, args.keySet().filter { args.get(it) == true }.sorted(), args.getString("user"), day).joinToString(" ")
}

internal fun pickDate() {
    (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        updateDate(2024, 4, 1)
        getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
    }
    waitFor("date") { true }
}

/** Taps the item with this title in the popup menu shown last. */
internal fun pickPopup(title: String) {
    // A depth-first search for the first ListView inside a view.
    fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
    // Windows are searched newest first, so the popup opened last is the one used. firstNotNullOf
    // throws if no window holds a list, and first throws if no item has the title.
    val menu = Shadow.extract<ShadowWindowManagerImpl>(wm).views.reversed().firstNotNullOf { list(it) }
    menu.performItemClick(null, (0 until menu.count).first { (menu.adapter.getItem(it) as MenuItem).title == title }, 0)
    waitFor("menu item") { true }
}

/** A pull on a list: the layout calls its listener once its spinner animation is drawn, which Robolectric does not draw. */
internal fun swipe(layout: SwipeRefreshLayout) =
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/** Stale credentials show the empty panel; once signed in, the refresh button shows the rows; a pull reloads. */
internal fun MainActivity.emptyPanelRefreshAndSwipe(panel: Int, rows: () -> Int) {
    val empty = findViewById<View>(panel)
    assertEquals(View.VISIBLE, empty.visibility)
    signIn("owner", "owner-pass")
    tap(R.id.btRefresh)
    waitFor("rows") { empty.visibility == View.GONE && rows() > 0 }
    // A wrong password again, so the reload the pull starts finds nothing and the panel returns.
    signIn("owner", "stale")
    swipe(findViewById(R.id.swiperefresh))
    waitFor("empty again") { empty.visibility == View.VISIBLE && rows() == 0 }
}
