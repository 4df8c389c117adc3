/*
 * Exercises the app.remote view models and checks both the LiveData they publish and the codes
 * that events records between register in setUp and unregister in tearDown. Asynchronous loads are
 * awaited with waitFor on a value or a counter. Calls made inside runBlocking are checked as soon
 * as they return.
 */
package app.remote

import app.Events
import app.TestBackend
import app.TestBackend.auth
import app.advance
import app.waitFor
import com.beldalio.camtelapimanager.model.Role
import com.beldalio.camtelapimanager.model.Source
import com.beldalio.camtelapimanager.model.Status
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val events = Events()
    private val owner = auth("owner", "owner-pass")
    private val api = auth("api1", "api1-pass")

    @Before
    fun setUp() {
        TestBackend.reset()
        events.register()
    }

    @After
    fun tearDown() = events.unregister()

    @Test
    fun userLoadsWithItsCredentialsOnly() {
        val model = UserViewModel()
        var answers = 0
        // observeForever counts every value, null included, so answers tells when each load has
        // finished, whether or not it found a user.
        model.user.observeForever { answers++ }
        model.loadUser(auth("api1", "wrong"))
        waitFor("refusal") { answers == 1 }
        assertNull(model.user.value)
        // A trailing newline on the credentials is still expected to load api1.
        model.loadUser(api + "\n")
        waitFor("user") { answers == 2 }
        assertEquals("api1", model.user.value!!.id)
        assertEquals(Role.API, model.user.value!!.role)
    }

    @Test
    fun userFiltersPickTheirLists() {
        val model = UserListViewModel()
        fun load(kind: String, dealer: String = "", auth: String = owner): List<User> {
            // Clearing the value first makes the wait see only the answer to this load, not the
            // previous list.
            model.users.value = null
            model.setFilter(kind, dealer)
            model.loadUsers(auth)
            waitFor(kind) { model.users.value != null }
            return model.users.value!!
        }
        assertTrue(load("apis").all { it.role == Role.API })
        assertEquals(setOf(Role.DEALER), load("dealers").map { it.role }.toSet())
        // The "dealer" filter with a dealer id gives only that dealer's users.
        assertEquals(setOf("shop1", "client1"), load("dealer", "dealer1").map { it.id }.toSet())
        assertTrue(load("customers").all { it.role == Role.CUSTOMER })
        assertTrue(load("all").size > load("apis").size)
        model.users.value = null
        model.loadGatewayUsers(owner)
        waitFor("gateways") { model.users.value != null }
        assertEquals(setOf("gw1", "gw2"), model.users.value!!.map { it.id }.toSet())
    }

    @Test
    fun creatingAUserTellsWhetherItExisted() = runBlocking {
        val model = UserListViewModel()
        model.users.value = arrayListOf()
        // Creating api1, which already exists, records code 0 and leaves the list empty; the new
        // shop9 records 2 and is appended to the list.
        model.createUser(owner, "pw", User("api1", "", Role.API, 1.0, 0.0, 0.0, "677111111", null, 0, 0, false, 0))
        assertEquals(listOf(0), events.codes)
        model.createUser(owner, "pw", User("shop9", "", Role.API, 1.0, 0.0, 0.0, "677111111", null, 0, 0, false, 0))
        assertEquals(listOf(0, 2), events.codes)
        assertEquals(listOf("shop9"), model.users.value!!.map { it.id })
    }

    @Test
    fun discountChangesOnlyWhenAllowed() = runBlocking {
        val model = UserListViewModel()
        val client = User("client1", "", Role.CUSTOMER, 2.0, 5000.0, 0.0, null, null, 0, 0, false, 0)
        // dealer1 may not set 20, which gives code 8 and leaves the client unchanged; the owner's
        // change to 4 gives code 7 and is written into the same User object.
        model.updateDiscount(auth("dealer1", "dealer1-pass"), 20.0, client)
        assertEquals(listOf(8), events.codes)
        assertEquals(2.0, client.discount, 0.0)
        model.updateDiscount(owner, 4.0, client)
        assertEquals(listOf(8, 7), events.codes)
        assertEquals(4.0, client.discount, 0.0)
    }

    @Test
    fun transferBeyondTheBalanceIsRefused() {
        val model = TransactionViewModel()
        // client2 cannot send 1000, so only code 4 is recorded and no transaction result is
        // published.
        model.makeTransfer(false, auth("client2", "client2-pass"), 1000, "620123456", false)
        waitFor("refusal") { !model.isTransferring }
        assertEquals(listOf(4), events.codes)
        assertNull(model.transactionResult.value)
    }

    @Test
    fun acceptedTransferIsPolledToApproved() {
        val model = TransactionViewModel()
        model.makeTransfer(false, api, 500, "620123456", false)
        waitFor("acceptance") { events.codes.contains(3) }
        // Each pass advances by 5, lets waitFor run once and sleeps 100 ms, until the model stops
        // transferring.
        while (model.isTransferring) {
            advance(5)
            waitFor("poll") { true }
            Thread.sleep(100)
        }
        assertEquals(Status.APPROVED, model.transactionResult.value!!.status)
        // Code 3 is recorded on acceptance and 6 once polling ends, with nothing in between.
        assertEquals(listOf(3, 6), events.codes)
    }

    @Test
    fun cancelMarksTheHeldTransaction() {
        val model = TransactionViewModel()
        model.updateTransactionById(api, 8)
        waitFor("transaction") { model.transactionResult.value != null }
        model.cancelTransaction(api, 8)
        waitFor("cancel") { model.transactionResult.value!!.status == Status.CANCEL }
    }

    @Test
    fun historyFiltersReachTheServer() = runBlocking {
        val model = TransactionViewModel()
        val url = "https://backend.example/transaction/history/?"
        model.updateTransactions(url + "user=api1", owner)
        val mine = model.transactions.value!!
        // A user filter keeps transactions in which api1 is the sender, the destination or the
        // gateway.
        assertTrue(mine.isNotEmpty() && mine.all { "api1" in listOf(it.userId, it.destination, it.gatewayId) })
        model.updateTransactions(url + "cashRemoval=true", owner)
        assertTrue(model.transactions.value!!.all { it.cashRemoval })
        model.updateTransactions(url + "income=true", owner)
        assertTrue(model.transactions.value!!.all { it.source != Source.MAIN })
        // With api1's own credentials, the date filter is expected to give exactly transactions 1
        // and 2.
        model.updateTransactions(url + "date=1714521600000", api)
        assertEquals(setOf(1L, 2L), model.transactions.value!!.map { it.id }.toSet())
        model.updateTransactions(url + "dummy=true", auth("api1", "bad"))
        assertFalse(model.isTransferring)
        assertTrue(model.transactions.value!!.isEmpty())
    }
}
