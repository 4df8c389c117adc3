/*
 * Opens the owner's gateway list and reads each RecyclerView row back as one string: the texts,
 * the elapsed-time label and the drawable resources picked for battery and signal. A test can set
 * the view model's user list directly to feed rows chosen ages and signal values. Each row's popup
 * must open a transaction list for that gateway on a picked day, and a wrong password shows the
 * empty panel.
 */
package app.fragments

import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.*
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import com.beldalio.camtelapimanager.model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class GatewayListFragmentTest {
    @Before
    fun setUp() = TestBackend.reset()

    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.rvGatewayList).run { (0 until childCount).map { getChildAt(it) } }

    /** Each row as it reads: id, phone, balance | last payment | battery and signal icons and texts. */
    private fun MainActivity.texts() = rows().map { row ->
        fun text(id: Int) = row.findViewById<TextView>(id).text
        // Names the drawable by the resource id that Robolectric's shadow recorded, so rows can be
        // compared by names such as network_3.
        fun icon(id: Int) = resources.getResourceEntryName(shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId)
        "${text(R.id.tvTitle)} ${text(R.id.tvPhone)} ${text(R.id.tvBalance)} | ${text(R.id.tvLastSync)} | " +
            "${icon(R.id.ivBattery)} ${text(R.id.tvBattery)} ${icon(R.id.ivNetwork)} ${text(R.id.tvNetwork)}"
    }

    /**
     * A wrong password gives an empty list, hence rows = 0 for the empty-panel test. The wait also
     * needs the spinner stopped, so the rows are final.
     */
    private fun open(password: String = "owner-pass", rows: Int = 2) = launchApp("role" to "owner").apply {
        signIn("owner", password)
        tap(R.id.btGateways)
        waitFor("gateways") { rows().size == rows && !findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing }
    }

    /**
     * The click happens inside the block, so opens gets no button; the popup item is picked and
     * then the date dialog is answered.
     */
    private fun MainActivity.rowOpens(row: Int, item: String, expected: String) =
        opens(0, expected) { rows()[row].findViewById<View>(R.id.ivMore).performClick(); pickPopup(item); pickDate() }

    @Test
    fun ownerSeesTheGatewaysAndTheirHistory() {
        val app = open()
        assertEquals(listOf(
            "gw1 620100001 250000.0 | 2 min ago | battery_chargin 85% network_3 70%",
            "gw2 620100002 12000.0 | Offline | battery 15% network_1 20%"), app.texts())
        app.rowOpens(1, "Payments", "TransactionsFragment [gateways, payments] gw2 2024-05-01")
    }

    @Test
    fun rowsTellTheTimeSinceTheLastPaymentAndTheIcons() {
        val app = open()
        val now = System.currentTimeMillis()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // If 5_430_000 ms (1 h 30 min 30 s) before now fell on the previous day, the label reads
        // Yesterday instead of the hour count.
        val sameDay = Calendar.getInstance().apply { timeInMillis = now - 5_430_000 }.get(Calendar.DAY_OF_MONTH) == today
        // Only the age, rssi, charging flag and role vary between rows; every other field is
        // fixed, so each row isolates one label and icon choice.
        fun gw(id: String, ago: Long, rssi: Int, charging: Boolean = false, role: Role = Role.GATEWAY) =
            User(id, "", role, 0.0, 10.0, 0.0, "620", null, now - ago, 50, charging, rssi)
        (app.screen as GatewayListFragment).viewModel.users.value = arrayListOf(gw("a", 0, 0, true), gw("b", 30_000, 101),
            gw("c", 330_000, 20), gw("d", 5_430_000, 40), gw("e", 302_400_000, 70), gw("f", 3_456_000_000, 90, role = Role.AGENT))
        waitFor("rows") { app.rows().size == 6 }
        // Signal icons step with rssi: 0 gives network_0, 20 gives 1, 40 gives 2, 70 gives 3 and
        // 90 gives 4, while 101 reads network_0. Only the charging gateway gets the charging
        // battery icon.
        assertEquals(listOf(
            "a 620 10.0 | Just now | battery_chargin 50% network_0 0%",
            "b 620 10.0 | 30 sec ago | battery 50% network_0 101%",
            "c 620 10.0 | 5 min ago | battery 50% network_1 20%",
            "d 620 10.0 | ${if (sameDay) "1 h 30 min ago" else "Yesterday"} | battery 50% network_2 40%",
            "e 620 10.0 | 3 days ago | battery 50% network_3 70%",
            "f 620 10.0 | Offline | battery 50% network_4 90%"), app.texts().map { it.replace(Regex("3\\d sec"), "30 sec") })
        app.rowOpens(0, "Transfers", "TransactionsFragment [gateways] a 2024-05-01")
        app.rowOpens(5, "Cash deposits", "TransactionsFragment [gateways, payments] f 2024-05-01")
        app.rowOpens(5, "Cash removals", "TransactionsFragment [gateways] f 2024-05-01")
    }

    @Test
    fun emptyPanelRefreshAndSwipe() = open("stale", rows = 0).run { emptyPanelRefreshAndSwipe(R.id.llNoGateway) { rows().size } }
}
