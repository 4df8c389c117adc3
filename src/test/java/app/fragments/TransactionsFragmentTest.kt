/*
 * Opens transaction lists from a role's home and reads back what they show: the header's total and
 * success rate, an income line when there is one, and every row's visible texts. It also checks
 * the CSV download with storage permission refused or granted, gateway lists opened directly by
 * fragment transaction, and reloads of an empty list. Each home() call replaces the shared app
 * field, so the helpers always act on the latest activity.
 */
package app.fragments

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.view.*
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.*
import app.remote.MakeTransferAsync
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class TransactionsFragmentTest {
    private lateinit var app: MainActivity

    @Before
    fun setUp() = TestBackend.reset()

    private fun home(name: String, role: String, userRole: String = role.uppercase()) {
        signIn(name, "$name-pass")
        // userRole lets an account whose stored role differs from the home's, such as a customer
        // on the api home, be launched.
        app = launchApp("role" to role, "user" to """{"id":"$name","role":"$userRole","discount":8}""")
    }

    /** Opens a list from the home screen (on a day of May 2024 if given) and waits for it. */
    private fun open(button: Int, day: Int = 0, show: () -> Unit = { app.tap(button) }) {
        // A list already shown is popped first, so the next button is found on the home screen.
        if (app.screen is TransactionsFragment) app.supportFragmentManager.popBackStack().also { waitFor("home") { true } }
        show()
        // Day 0 means the button opens the list directly; a day above 0 answers the date dialog
        // the button opened.
        if (day > 0) (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(2024, 4, day)
            getButton(BUTTON_POSITIVE).performClick()
        }
        waitFor("list") { app.screen is TransactionsFragment && !app.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing }
    }

    private fun View.texts(): List<String> = when {
        // Hidden views and the date text are skipped, so rows read the same whatever the clock or
        // time zone.
        visibility != View.VISIBLE || id == R.id.tvDate -> emptyList()
        this is TextView -> listOf(text.toString())
        else -> (this as ViewGroup).children.flatMap { it.texts() }.toList()
    }

    /** Total, success rate, income if shown, then each row's visible texts but its date. */
    private fun shown(): List<Any> {
        val list = app.findViewById<RecyclerView>(R.id.rvTransactionList)
        @Suppress("UNCHECKED_CAST") val rows = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The header is every visible text beside tvTotal in its parent, as flat strings: total,
        // ratio and income. Each row is then bound into a fresh view holder of view type 0, so
        // rows not laid out on screen are read too, each as its own list.
        return (app.findViewById<View>(R.id.tvTotal).parent as View).texts() + (0 until rows.itemCount).map { i ->
            rows.createViewHolder(list, 0).also { rows.bindViewHolder(it, i) }.itemView.texts() }
    }

    private fun empty() = app.findViewById<View>(R.id.llNoTransaction).isShown

    private fun download(answer: Int) {
        app.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_download_history, 0)
        waitFor("asking") { (app.screen as TransactionsFragment).downloading.get() }
        val asked = shadowOf(app).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        if (answer == PERMISSION_GRANTED) shadowOf(app.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // On a grant, the shadow's permission is set as well, so a later permission check agrees
        // with the result delivered here.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
    }

    @Test
    fun apiHistoryListsAndDownloadsTheRecharges() {
        home("api1", "api")
        open(R.id.btHistory)
        // The total counts only approved amounts, and the ratio is approved rows over all rows. Of
        // 750, 500 and 1000, only 1000 is approved, and 1 of 3 shows as 33%.
        assertEquals(listOf("1000", "1/3 (33%)", listOf("750", "Pending", "242333444"),
            listOf("500", "Cancelled", "243111222", "timeout"), listOf("1000", "Approved", "620123456", "OP1")), shown())
        val saved = File(Environment.getExternalStorageDirectory(), "CamtelApiManager/excel")
        download(PERMISSION_DENIED)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_storage_permission) }
        // A refusal writes no file.
        assertNull(saved.listFiles()?.firstOrNull())
        home("api1", "api") // a new screen: Robolectric ends no permission request
        open(R.id.btHistory)
        download(PERMISSION_GRANTED)
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.csv_transactions_created) }
        // lines - lines[1] drops the pending row, whose time is not fixed, and only its start is
        // checked. The other times are formatted in the default zone, as the file is expected to
        // show them.
        val lines = saved.listFiles()!!.single().readLines()
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        assertEquals(listOf(app.getString(R.string.csv_transactionfields),
            "2,243111222,500,main,cancel,${date.format(1714568400000)},,,0,api1,,false,timeout",
            "1,620123456,1000,main,approved,${date.format(1714564800000)},OP1,gw1,240000,api1,,false,"), lines - lines[1])
        assertTrue(lines[1].startsWith("8,242333444,750,main,pending,"))
    }

    @Test
    fun downloadBeforeTheListLoadsSavesTheHeaderAlone() {
        app = launchApp("role" to "api", "user" to """{"id":"api1","role":"API","discount":8}""") // no login stored: nothing loads
        open(R.id.btHistory)
        shadowOf(app.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        app.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_download_history, 0)
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.csv_transactions_created) }
        val saved = File(Environment.getExternalStorageDirectory(), "CamtelApiManager/excel").listFiles()!!.single()
        // With no rows loaded, only the header line is written.
        assertEquals(listOf(app.getString(R.string.csv_transactionfields)), saved.readLines())
    }

    @Test
    fun apiPaymentsAndPickedDays() {
        home("api1", "api")
        open(R.id.btPayments)
        assertEquals(listOf("5000", "1/1 (100%)", listOf("5000", "Approved", "momo", "677123456")), shown())
        open(R.id.btTimeHistory, day = 1)
        // Rows are reduced to their amounts; on the picked day 1 of 2 approved gives 50%.
        assertEquals(listOf("1000", "1/2 (50%)", "500", "1000"), shown().map { if (it is List<*>) it[0] else it })
        open(R.id.btTimePaymentsHistory, day = 1)
        // With no rows, the ratio reads 0/0 and is shown as 0%.
        assertEquals(listOf("0", "0/0 (0%)"), shown())
        assertTrue(empty())
    }

    @Test
    fun dealerIncomeIsTheDiscountGapOnItsUsersTopUps() {
        home("dealer1", "dealer")
        open(R.id.btHistory)
        // The income line reads 0 until the users' discounts arrive, so the test waits for it to
        // change.
        waitFor("users' discounts") { shown().getOrNull(2).let { it != null && it != "0" } }
        // The 10000 top-up earns the dealer +300, shown both as the income line and in the row.
        assertEquals(listOf("10000", "1/1 (100%)", "300", listOf("10000", "Approved", "shop1", "cash", "Admin", "+300")), shown())
        open(R.id.btCashHistory)
        assertEquals(listOf("3000", "1/1 (100%)", listOf("3000", "Approved", "dealer1")), shown())
    }

    @Test
    fun ownerSeesAGatewaysTransfersAndPayments() {
        home("owner", "owner")
        // Gateway lists have no home button, so the fragment is placed in the main container and
        // on the back stack directly, and open gets button 0.
        fun gateway(payments: Boolean) = open(0) { app.supportFragmentManager.beginTransaction().replace(R.id.main_container,
            TransactionsFragment.newGatewayInstance(payments, "gw1", -1)).addToBackStack(null).commit() }
        gateway(false)
        // Both transfers are approved: 2000 + 1000 gives 3000 and 2/2.
        assertEquals(listOf("3000", "2/2 (100%)", listOf("2000", "Approved", "620555666", "shop1", "OP3"),
            listOf("1000", "Approved", "620123456", "api1", "OP1")), shown())
        gateway(true)
        assertEquals(listOf("300", "1/1 (100%)", listOf("300", "Approved", "620987654", "699765432")), shown())
    }

    @Test
    fun emptyListReloadsOnRefreshAndSwipe() {
        home("client2", "api", "CUSTOMER")
        open(R.id.btHistory)
        assertTrue(empty())
        // Makes a transfer by running the async task's body directly, outside the screen, so only
        // a reload can show it.
        val transferElsewhere = { MakeTransferAsync(TestBackend.auth("client2", "client2-pass"), 100, "620123456",
            false, "https://transfer-api.example/transaction/", null).invokeSuspend(Unit) }
        transferElsewhere()
        app.tap(R.id.btRefresh)
        // The header gives two texts, so a size of 3 means one row.
        waitFor("one row") { shown().size == 3 }
        // The new transfer is idle, not approved, so the total stays 0 and the ratio reads 0/1.
        assertEquals(listOf("0", "0/1 (0%)", listOf("100", "Idle")), shown())
        transferElsewhere()
        // The pull calls the listener by reflection, as swipe() does; a size of 4 then means two
        // rows.
        val swipe = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (swipe.get(app.findViewById(R.id.swiperefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("two rows") { shown().size == 4 }
    }
}
