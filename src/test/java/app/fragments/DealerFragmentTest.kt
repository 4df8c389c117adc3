/*
 * Signs a dealer in and launches the app on the dealer home with a stored user, then checks the
 * title, discount and balance texts. It then checks that refresh reloads the user from the
 * backend, and that each button, the users popup and the menu open the expected screens and come
 * back.
 */
package app.fragments

import android.widget.TextView
import app.*
import com.beldalio.camtelapimanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DealerFragmentTest {
    @Test
    fun dealerHomeShowsTheBalanceAndOpensEachScreen() {
        TestBackend.reset()
        signIn("dealer1", "dealer1-pass")
        val app = launchApp("role" to "dealer", "user" to """{"id":"dealer1","role":"DEALER","discount":8.0,"balance":1000.0}""")
        fun text(id: Int) = app.findViewById<TextView>(id).text.toString()
        assertEquals("dealer1", app.supportActionBar!!.title)
        assertEquals("8.0%", text(R.id.tvDiscount))
        // The cash figure matches the balance divided by 1.08 for the 8% discount, rounded down:
        // 1000 gives 925, and after the reload 100000 gives 92592.
        assertEquals("1000 \n(cash: 925)", text(R.id.tvBalance))
        app.tap(R.id.ivRefresh)
        waitFor("reloaded user") { text(R.id.tvBalance) == "100000 \n(cash: 92592)" }
        app.opens(R.id.btUsers, "UserListFragment []")
        app.opens(R.id.btAsApi, "ApiFragment []")
        app.opens(R.id.btHistory, "TransactionsFragment [income]")
        app.opens(R.id.btTimedHistory, "TransactionsFragment [income] 2024-05-01", ::pickDate)
        app.opens(R.id.btCashHistory, "TransactionsFragment [cashRemoval]")
        app.opens(R.id.btCashTimedHistory, "TransactionsFragment [cashRemoval] 2024-05-01", ::pickDate)
        app.tap(R.id.btUsersMenu)
        pickPopup("Customers")
        app.menuWorks()
    }
}
