/*
 * Drives the user list screen through Robolectric, with TestBackend reset before each test. Each
 * test starts from open, which launches MainActivity with a role extra, signs in, opens the list
 * and waits for the expected rows. The row helpers read the RecyclerView's current children, and
 * the dialog helpers act on the AlertDialog shown last. Results are read from the latest toast, so
 * each step has to settle before the next one reads it.
 */
package app.fragments

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.*
import app.remote.UsersFetchCoroutine
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import com.beldalio.camtelapimanager.model.*
import com.google.android.material.textfield.TextInputLayout
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

/**
 * The 1200dp screen height gives the list room to lay out every row, which rows() relies on
 * because it reads only laid-out children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class UserListFragmentTest {
    @Before
    fun setUp() = TestBackend.reset()

    /**
     * The owner gets only a role extra; any other name is launched as the dealer dealer1, whose
     * discount of 8.0 becomes the cap tested below. open("owner") signs in with "owner-pass", and
     * rows is the count the last wait needs: five for the owner, two for dealer1.
     */
    private fun open(name: String, password: String = "$name-pass", rows: Int = 5) = launchApp(*if (name == "owner") arrayOf("role" to "owner")
        else arrayOf("role" to "dealer", "user" to """{"id":"dealer1","role":"DEALER","discount":8.0}""")).apply {
            signIn(name, password)
            tap(R.id.btUsers)
            waitFor("users") { rows().size == rows && !findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing }
        }

    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.rvUserList).run { (0 until childCount).map { getChildAt(it) } }
    private fun MainActivity.titles() = rows().map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
    /**
     * The space after the id stops shop1 from matching a title such as "shop10 (5%)"; first throws
     * when no row matches.
     */
    private fun MainActivity.row(id: String) = rows().first { it.findViewById<TextView>(R.id.tvTitle).text.startsWith("$id ") }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Fills the dialog shown last, taps OK and gives the last toast. */
    private fun submit(vararg fields: Pair<Int, String>): String? {
        fields.forEach { (id, text) -> dialog().findViewById<EditText>(id)!!.setText(text) }
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor("dialog") { true }
        // The latest toast can be one left by an earlier step, so tests that expect a server
        // answer ignore this value and wait for the toast text instead.
        return toast()
    }

    private fun MainActivity.newUser(name: String, password: String, confirm: String, discount: String, dealer: Boolean = false): String? {
        tap(R.id.fab)
        if (dealer) dialog().findViewById<View>(R.id.swRole)!!.performClick()
        return submit(R.id.edName to name, R.id.edPassword to password, R.id.edPassword1 to confirm, R.id.edDiscount to discount)
    }

    private fun MainActivity.rowMenu(id: String, item: String, value: String): String? {
        row(id).findViewById<View>(R.id.ivMore).performClick()
        pickPopup(item)
        return submit((if (item == "Top up") R.id.edAmount else R.id.edDiscount) to value)
    }

    @Test
    fun ownerListsAllUsersAndCreatesADealer() {
        val app = open("owner")
        assertEquals(listOf("api1 (3%)", "dealer1 (8%)", "shop1 (5%)", "client1 (2%)", "client2 (0%)"), app.titles())
        // The owner may give a dealer at most 25%, so 26 is refused, and shop9 does not exist
        // until the next call.
        assertEquals("The discount cannot be more than 25%", app.newUser("shop9", "pw", "pw", "26", dealer = true))
        app.newUser("shop9", "pw", "pw", "10", dealer = true)
        waitFor("new row") { toast() == "User created" && "shop9 (10%)" in app.titles() }
        // The dealers-only list, fetched directly by calling invokeSuspend, shows that shop9 was
        // stored with the dealer role and was not only drawn as a row.
        val dealers = UsersFetchCoroutine("https://service.example/user/api_list/?dealers=true", TestBackend.auth("owner", "owner-pass"), null)
        assertEquals(listOf("dealer1", "shop9"), (dealers.invokeSuspend(Unit) as List<User>).map { it.id })
        app.newUser("shop9", "pw", "pw", "1")
        waitFor("exists") { toast() == "This user already exists" }
        app.newUser("a:b", "pw", "pw", "1")
        waitFor("error") { toast() == "Something went wrong, please try again" }
    }

    @Test
    fun dealerDialogsCheckTheirFieldsAndRights() {
        val app = open("dealer1", rows = 2)
        app.tap(R.id.fab)
        assertEquals("no role switch", View.GONE, dialog().findViewById<View>(R.id.llRole)!!.visibility)
        assertEquals("Please enter a name", submit())
        assertEquals("Please enter a password", app.newUser("shop9", "", "", ""))
        assertEquals("Please confirm the password", app.newUser("shop9", "pw", "", ""))
        assertEquals("The two passwords are different", app.newUser("shop9", "pw", "pq", "5"))
        assertEquals("Please enter a discount", app.newUser("shop9", "pw", "pw", ""))
        // The cap is dealer1's own 8%: 9 is refused here, while 8 is accepted at the end of the
        // test.
        assertEquals("The discount cannot be more than 8%", app.newUser("shop9", "pw", "pw", "9"))
        fun error(id: Int) = dialog().findViewById<TextInputLayout>(id)!!.error
        assertEquals(listOf(true, null), listOf(dialog().isShowing, error(R.id.tiPassword1)))
        dialog().findViewById<EditText>(R.id.edDiscount)!!.setText("5")
        assertEquals(null, error(R.id.tiDiscount))
        app.rowMenu("shop1", "Change discount", "4.5")
        // The 4.5 change must not start a request, so the row's progress bar stays hidden.
        assertEquals("not sent", View.GONE, app.row("shop1").findViewById<View>(R.id.pbPayment).visibility)
        // 20 is beyond dealer1's rights; the refusal arrives later as a toast, and the progress
        // bar is hidden again afterwards.
        app.rowMenu("shop1", "Change discount", "20")
        waitFor("refusal") { toast() == "You are not allowed to change this discount" }
        assertEquals("row settled", View.GONE, app.row("shop1").findViewById<View>(R.id.pbPayment).visibility)
        app.rowMenu("shop1", "Change discount", "6")
        waitFor("update") { toast() == "Discount updated" && app.titles() == listOf("shop1 (6%)", "client1 (2%)") }
        app.newUser("shop9", "pw", "pw", "8")
        waitFor("created") { toast() == "User created" && "shop9 (8%)" in app.titles() }
    }

    @Test
    fun topUpChecksTheAmountAndCreditsTheRow() {
        val app = open("owner")
        assertEquals("Please enter an amount", app.rowMenu("client1", "Top up", ""))
        // 75 is below 100 and 1010 is 40.4 times 25, so both are refused in the dialog.
        assertEquals("The amount must be at least 100 and a multiple of 25", app.rowMenu("client1", "Top up", "75"))
        assertEquals("The amount must be at least 100 and a multiple of 25", app.rowMenu("client1", "Top up", "1010"))
        // The activity goes through a stop and restart first, so the row menu must still work
        // afterwards.
        launched.pause().stop().restart().resume()
        app.rowMenu("client1", "Top up", "1250")
        // Each pass advances by 5; 6250 means 1250 was credited to a balance of 5000.
        waitFor("credit") { advance(5); app.row("client1").findViewById<TextView>(R.id.tvBalance).text == "6250" }
        assertEquals("Transaction successful", toast())
    }

    @Test
    fun emptyPanelRefreshAndSwipe() {
        val app = open("owner", "stale", rows = 0)
        app.emptyPanelRefreshAndSwipe(R.id.llNoUser) { app.rows().size }
        fun user(id: String, role: Role) = User(id, "", role, 0.0, 0.0, 0.0, null, null, 0, 0, false, 0)
        (app.screen as UserListFragment).userListModel.users.value = arrayListOf(user("g", Role.GATEWAY), user("o", Role.OWNER), user("c", Role.CUSTOMER))
        // Writing the view model's LiveData directly skips the server; of a gateway, an owner and
        // a customer, only the customer gets a row.
        waitFor("only customers, API users and dealers") { app.titles() == listOf("c (0%)") }
    }
}
