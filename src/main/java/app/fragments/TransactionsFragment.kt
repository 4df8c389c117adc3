/*
 * Shows a list of transactions fetched from the backend, with totals, a success rate and, for
 * income lists, a commission total, and can export the shown list to a CSV file. Factory methods
 * put mode flags, an optional user id and a date into the arguments, and onCreate reads them back.
 * onCreateView finds the views and starts the first load, and fetchTransactions builds the request
 * URL and starts it through TransactionViewModel. LiveData observers call updateViews, which
 * filters the list, computes totals and installs a new TransactionAdapter. The download menu item
 * checks storage permission and then calls exportCsv, which writes the rows that adapter currently
 * holds.
 */
package app.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.dialer.AppLog
import app.dialer.AuthUtils
import app.dialer.FileComparator
import app.remote.TransactionViewModel
import app.remote.UserListViewModel
import app.remote.UserViewModel
import app.remote.updateTransactions
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.Role
import com.beldalio.camtelapimanager.model.Source
import com.beldalio.camtelapimanager.model.Status
import com.beldalio.camtelapimanager.model.Transaction
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The mode flags (income, cashRemoval, payments, gateways) decide both the request query and which
 * rows and columns the adapter shows; they come only from the fragment arguments.
 */
class TransactionsFragment : Fragment() {

    private lateinit var model: TransactionViewModel
    /**
     * Taken from the activity's ViewModelProvider, so the current user is shared with the activity
     * instead of being loaded here.
     */
    private var userModel : UserViewModel? = null
    /**
     * Created only when the income flag is set; otherwise it stays null and updateViews gets a
     * null user list.
     */
    private var userListModel : UserListViewModel? = null

    private lateinit var transactionList: RecyclerView
    private lateinit var adapter: TransactionAdapter
    private lateinit var refreshButton : Button
    private lateinit var refreshLayout : SwipeRefreshLayout
    private lateinit var noTransactionLayout : LinearLayout
    private lateinit var totalText : TextView
    private lateinit var successRateText : TextView
    private lateinit var totalIncomeText : TextView
    private lateinit var totalIncomeLayout : LinearLayout

    private var income = false
    private var cashRemoval = false
    private var gateways = false
    private var payments = false
    /**
     * -1 means no date filter: fetchTransactions adds the date parameter only for other values.
     */
    private var date : Long = -1
    private var userId : String? = null
    /**
     * Filled by the userModel observer and read by updateViews and onBindViewHolder; while it is
     * null, no role branch runs and only the default columns show.
     */
    private var currentUser : User? = null

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so other
     * permission results are ignored.
     */
    private val requestCode = 10

    private val job = Job()
    /**
     * Runs the coroutines of the CSV permission flow; onDestroy cancels job, which stops them with
     * the fragment.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main)
    val downloading = AtomicBoolean()
    /**
     * Set by downloadHistory and by onRequestPermissionsResult, and read again after the
     * background wait, so it is atomic.
     */
    private val hasStoragePermission = AtomicBoolean()



    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.transactions_menu, menu)

        // Only MenuBuilder exposes optional icon visibility, so the menu icons stay hidden for
        // other Menu types.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{

        // Inflated with no parent, so layout params from a container are not applied to the root
        // view.
        val view = inflater.inflate(R.layout.fragment_transactions, null)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.title =
            activity?.getString(R.string.transactions_list) ?: ""
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon)
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)

        transactionList = view.findViewById(R.id.rvTransactionList)
        transactionList.layoutManager = LinearLayoutManager(context)

        refreshLayout = view.findViewById(R.id.swiperefresh)
        noTransactionLayout = view.findViewById(R.id.llNoTransaction)
        refreshButton = view.findViewById(R.id.btRefresh)
        totalText = view.findViewById(R.id.tvTotal)
        successRateText = view.findViewById(R.id.tvSuccessRate)
        totalIncomeText = view.findViewById(R.id.tvTotalIncome)
        totalIncomeLayout = view.findViewById(R.id.llTotalIncome)

        // The button sits in the empty-state layout; it hides that layout and shows the spinner
        // before reloading.
        refreshButton.setOnClickListener {
            refreshLayout.isRefreshing = true
            noTransactionLayout.visibility = View.GONE

            loadTransactions()
        }

        // The swipe gesture turns on the spinner by itself, so only the empty-state layout is
        // hidden here.
        refreshLayout.setOnRefreshListener {
            noTransactionLayout.visibility = View.GONE

            loadTransactions()
        }

        val token = getAuthToken()
        // With no token no request is made, and the spinner is not started, so it cannot stay
        // spinning with no result to stop it.
        if (token.isNotEmpty()) {
            loadTransactions()

            refreshLayout.isRefreshing = true
        }

        return view
    }

    /**
     * Uses the flags, user id and date read from the arguments, so each refresh repeats the same
     * query.
     */
    fun loadTransactions() {
        fetchTransactions(getAuthToken(), income, cashRemoval, payments, userId, date)
    }

    private fun fetchTransactions(authToken: String?, fetchIncome: Boolean, cashRemoval: Boolean,
                                  payments: Boolean, userId: String?, date: Long = -1) {
        // A missing or empty token returns quietly, so the list keeps whatever it showed before.
        if (authToken == null || authToken.isEmpty()) {
            return
        }

        // For income lists the user list is needed to compute commissions; if its first entry is
        // not a User, typically because it is null or empty, the users are requested again.
        if (fetchIncome) {
            val users = userListModel?.users?.value
            if (users?.getOrNull(0) !is User) {
                userListModel?.fetchUsers("https://backend.example/user/api_list/", authToken)
            }
        }

        // Construct the URL based on parameters
        val mode = when {
            // Only one mode is sent, in this order: income before cashRemoval before payments. For
            // example payments=true and userId "u1" with date -1 gives the query
            // "payments=true&user=u1". The gateways flag never reaches the URL.
            fetchIncome -> "income=true"
            cashRemoval -> "cashRemoval=true"
            payments -> "payments=true"
            else -> "dummy=true"
        }

        val query = mode.let {
            if (userId != null) {
                "$it&user=$userId"
            } else it
        }

        val url = "https://backend.example/transaction/history/?$query".let {
            if (date != -1L) "$it&date=$date" else it
        }

        // only one request at a time
        if (!model.isTransferring) {
            // This method sets the flag but never clears it; while it stays true, every later
            // call, including refreshes, is dropped rather than queued.
            model.isTransferring = true
            AppLog.logDebug("nnb", "url: $url")
            model.viewModelScope.launch(Dispatchers.Main) {
                // Runs in the view model's scope, so the request is not tied to this fragment's
                // job and keeps going after onDestroy; results arrive through the transactions
                // LiveData.
                model.updateTransactions(url, authToken)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observer is tied to the fragment's lifecycle, and LiveData only delivers while the
        // fragment is started, which is after onCreateView has initialized the views updateViews
        // uses.
        model = ViewModelProvider(this).get(TransactionViewModel::class.java).apply {
            transactions.observe(this@TransactionsFragment) { transactions ->
                updateViews(userListModel?.users?.value, transactions)
            }
        }

        // The cast needs the fragment to be attached to an AppCompatActivity when onCreate runs.
        userModel = ViewModelProvider(activity as AppCompatActivity).
                        get(UserViewModel::class.java).also { viewModel ->
            viewModel.user.observe(this) {
                currentUser = it
            }
        }

        income = arguments?.getBoolean("income") ?: false
        cashRemoval = arguments?.getBoolean("cashRemoval") ?: false
        gateways = arguments?.getBoolean("gateways") ?: false
        payments = arguments?.getBoolean("payments") ?: false
        // The default -1 keeps "no date filter" when the argument is missing.
        date = arguments?.getLong("date", -1) ?: -1
        userId = arguments?.getString("user")

        if (income) {
            // Scoped to this fragment; both observers call updateViews with the latest value of
            // the other LiveData, so the screen is redrawn when either the users or the
            // transactions change.
            userListModel = ViewModelProvider(this).get(UserListViewModel::class.java).apply {
                users.observe(this@TransactionsFragment) { users ->
                    updateViews(users, model.transactions.value)
                }

                if (getAuthToken().isNotEmpty()) {
                    val authToken = getAuthToken()
                    // reuse the users already loaded, else fetch them
                    if (!users.value.isNullOrEmpty()) {
                        // Setting the same list again makes the users observer fire, so a cached
                        // list still goes through updateViews.
                        users.value = users.value
                    } else {
                        fetchUsers("https://backend.example/user/api_list/", authToken)
                    }
                }
            }
        }
    }

    /**
     * Called from both observers, so either argument may still be null; every call stops the
     * spinner and replaces the adapter.
     */
    private fun updateViews(users: ArrayList<User>?, transactions: ArrayList<Transaction>?) {
        refreshLayout.isRefreshing = false

        // A null or empty list takes the else branch, which resets the counters and shows the
        // empty-state layout.
        if (transactions?.isNotEmpty() == true) {

            val dealer = currentUser
            // True for any logged-in user, not only dealers; it is what allows the income total to
            // be computed.
            val isDealerUser = dealer != null
            val isDealer = dealer?.role == Role.DEALER

            // filtered is the same list object as the LiveData value, not a copy, so removeAll
            // below changes the list the view model holds.
            val filtered = transactions
            if (isDealer) {
                if (income) {
                    filtered.filter { it.userId == dealer?.id }
                }
                // In the plain recharge mode a dealer only sees transactions whose source is MAIN.
                if (!income && !payments && !cashRemoval) {
                    // Only show MAIN transactions
                    filtered.removeAll {
                        it.source != Source.MAIN
                    }
                }
            }

            AppLog.logDebug("nnb", "transactions: ${filtered.size}")
            AppLog.logDebug("nnb", "users..: ${users?.size}")
            var total = 0;
            var success = 0;
            var totalIncome = 0;
            filtered.forEach {
                // Only DONE and APPROVED count as successful; every other status adds to the row
                // count but not to total or success.
                if (it.status == Status.DONE || it.status == Status.APPROVED) {

                    total += it.amount.toInt()
                    success++

                    if (income && isDealerUser) {
                        // The destination must match a loaded user, and transactions made by the
                        // dealer's own id are left out of the commission.
                        val user = users?.find { user -> user.id == it.destination && it.userId != dealer?.id }
                        if (user != null) {
                            val amount = it.amount.toDouble()
                            // The commission is the gap between the two discounts, taken as a
                            // percentage of the amount: dealer discount 5, user discount 3 and
                            // amount 1000 give (1000 * 2) / 100 = 20. The !! cannot fail here
                            // because isDealerUser was checked.
                            val commission = dealer!!.discount - user.discount
                            val commissionAmount = ((amount * commission) / 100).toInt()

                            totalIncome += commissionAmount
                        }
                    }
                }
            }

            if (income) {
                totalIncomeLayout.visibility = View.VISIBLE
                totalIncomeText.text = totalIncome.toString()
            } else {
                totalIncomeLayout.visibility = View.GONE
            }

            totalText.text = String.format(Locale.ENGLISH, "%d", total)
            // The percentage is truncated: 2 successes out of 3 rows give 66. If removeAll emptied
            // the list, 0f / 0 is NaN, and NaN.toInt() gives 0, so it shows 0/0 (0%).
            val percent: Int = (success.toFloat() / filtered.size * 100).toInt()
            successRateText.text = String.format(Locale.ENGLISH, "%d/%d (%d%%)", success, filtered.size, percent)
            // A new adapter is built on every update instead of notifying the old one, and
            // buildCsv later reads its list.
            adapter = TransactionAdapter(users, filtered)
            transactionList.adapter = adapter
            noTransactionLayout.visibility = View.GONE
        } else {
            totalText.text = String.format(Locale.ENGLISH, "%d", 0)
            // An empty adapter is still installed, so buildCsv has an adapter to read and exports
            // only the header.
            adapter = TransactionAdapter(null, ArrayList())
            successRateText.text = String.format(Locale.ENGLISH, "%d/%d (%d%%)", 0, 0, 0)
            transactionList.adapter = adapter
            noTransactionLayout.visibility = View.VISIBLE
        }
    }


    /**
     * Binds one transaction per row; which rows appear depends on the current user's role and the
     * fragment's mode flags. It is an inner class, so it reads those flags and currentUser
     * directly.
     */
    inner class TransactionAdapter(val users: List<User>?, val transactions: List<Transaction>) : RecyclerView.Adapter<TransactionViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.list_transaction, parent, false)
            return TransactionViewHolder(view)
        }

        override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
            val transaction = transactions[position]
            // Looks up the user whose id is the destination; it is used only for the per-row
            // commission in income mode.
            val user = users?.firstOrNull { it.id == transaction.destination }

            holder.destinationText.text = transaction.destination
            holder.statusText.text = transaction.status.getLocaleValue(resources)
            // Only APPROVED is green; DONE, CANCEL and every other status are red.
            holder.statusText.setTextColor(if (transaction.status != Status.APPROVED) {
                resources.getColor(R.color.red)
            } else resources.getColor(R.color.green))
            holder.sourceText.text = transaction.source.value
            holder.userText.text = transaction.userId
            holder.phoneText.text = transaction.userId
            holder.operatorIdText.text = transaction.operatorId

            // Holders are reused, so every optional part is hidden first and then shown again only
            // by the branches below; without this a row could keep columns from an earlier
            // transaction.
            holder.updateIcon.visibility = View.GONE
            holder.destinationText.visibility = View.GONE
            holder.sourceLayout.visibility = View.GONE
            holder.userLayout.visibility = View.GONE
            holder.phoneLayout.visibility = View.GONE
            holder.operatorIdLayout.visibility = View.GONE
            holder.incomeText.visibility = View.GONE
            // The reason row is shown only for cancelled transactions.
            holder.reasonLayout.visibility = if (transaction.status == Status.CANCEL) View.VISIBLE else View.GONE
            transaction.reason?.let {
                holder.reasonText.text = it
            }

            currentUser?.let { dealer ->

                if (dealer.role == Role.DEALER) { // Dealer

                    if (income) { // Income

                        holder.sourceLayout.visibility = View.VISIBLE
                        holder.destinationText.visibility = View.VISIBLE

                        if (transaction.source == Source.MOMO) {
                            holder.phoneLayout.visibility = View.VISIBLE
                        } else {
                            holder.userLayout.visibility = View.VISIBLE

                            // Transactions not made by the dealer's own id show the admin label
                            // instead of the user id.
                            if (transaction.userId != dealer.id) {
                                holder.userText.text = getString(R.string.transaction_admin)
                            }
                        }

                        // Uses the same formula and the same filters as the income total in
                        // updateViews, so the row amounts and the header total agree.
                        if (user != null && transaction.userId != dealer.id && (transaction.status == Status.APPROVED || transaction.status == Status.DONE)) {
                            val amount = transaction.amount.toDouble()
                            val commission = dealer.discount - user.discount

                            val commissionAmount = ((amount * commission) / 100).toInt()

                            holder.incomeText.text = String.format("+%s", commissionAmount)
                            holder.incomeText.visibility = View.VISIBLE
                        }
                    } else if (cashRemoval) { // Cash removal
                        holder.phoneLayout.visibility = View.VISIBLE
                    } else if (payments) { // Payments to Gateways
                        holder.sourceLayout.visibility = View.VISIBLE

                        if (transaction.source == Source.MOMO) {
                            holder.phoneLayout.visibility = View.VISIBLE
                        } else {
                            holder.userText.text = getString(R.string.transaction_admin)
                            holder.userLayout.visibility = View.VISIBLE
                        }
                    } else { // Recharges
                        holder.destinationText.visibility = View.VISIBLE
                    }

                } else if (dealer?.role == Role.API) { // API
                    if (payments) {
                        holder.sourceLayout.visibility = View.VISIBLE

                        if (transaction.source == Source.MOMO) {
                            holder.phoneLayout.visibility = View.VISIBLE
                        } else {
                            holder.userText.text = getString(R.string.transaction_admin)
                            holder.userLayout.visibility = View.VISIBLE
                        }
                    } else {
                        holder.operatorIdLayout.visibility = View.VISIBLE
                        holder.destinationText.visibility = View.VISIBLE
                    }
                } else if (dealer?.role == Role.OWNER) { // Admin
                    // Gateway lists show the user and operator id unless the payments flag is also
                    // set, in which case they show the phone.
                    if (gateways) { // Payment from gateways
                        holder.destinationText.visibility = View.VISIBLE

                        if (!payments) {
                            holder.userLayout.visibility = View.VISIBLE
                            holder.operatorIdLayout.visibility = View.VISIBLE
                        } else {
                            holder.phoneLayout.visibility = View.VISIBLE
                        }
                    } else if (cashRemoval) { // Cash removal
                        holder.phoneLayout.visibility = View.VISIBLE
                    } else if (payments) { // Payments
                        holder.destinationText.visibility = View.VISIBLE
                        holder.sourceLayout.visibility = View.VISIBLE

                        if (transaction.source != Source.MOMO) {
                            holder.userText.text = getString(R.string.transaction_admin)
                            holder.userLayout.visibility = View.VISIBLE
                        } else {
                            holder.phoneLayout.visibility = View.VISIBLE
                        }
                    } else { // User transactions

                        holder.userLayout.visibility = View.VISIBLE
                    }
                }

            } // dealer

            // Runs after the role branches, so an empty or missing operator id hides that row even
            // where a branch showed it.
            if (transaction.operatorId == null || transaction.operatorId!!.isEmpty()) {
                holder.operatorIdLayout.visibility = View.GONE
            }

            if (transaction.status === Status.DONE || transaction.status === Status.APPROVED || transaction.status === Status.CANCEL) {
                holder.updateIcon.visibility = View.GONE
            }

            holder.amountText.text = String.format("%s", transaction.amount)
            // The date pattern comes from a string resource; the fallback is used only when the
            // fragment has no context.
            val format: String = context?.getString(R.string.date_dateformat)
                    ?: SimpleDateFormat.getDateTimeInstance().toString()
            holder.dateText.text = SimpleDateFormat(format, Locale.getDefault()).format(transaction.date)
        }

        override fun getItemCount(): Int {
            return transactions.size
        }
    }

    /**
     * Looks up each child view once per inflated row, so onBindViewHolder can set them without
     * searching again.
     */
    inner class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val updateIcon: ImageView = view.findViewById(R.id.ivUpdate)
        val destinationText: TextView = view.findViewById(R.id.tvDestination)
        val amountText: TextView = view.findViewById(R.id.tvAmount)
        val statusText: TextView = view.findViewById(R.id.tvStatus)
        val dateText: TextView = view.findViewById(R.id.tvDate)
        val sourceText: TextView = view.findViewById(R.id.tvSource)
        val operatorIdText: TextView = view.findViewById(R.id.tvOperatorId)
        val sourceLayout: LinearLayout = view.findViewById(R.id.llSource)
        val statusLayout: LinearLayout = view.findViewById(R.id.llStatus)
        val userLayout: LinearLayout = view.findViewById(R.id.llUser)
        val phoneLayout: LinearLayout = view.findViewById(R.id.llPhone)
        val operatorIdLayout: LinearLayout = view.findViewById(R.id.llOperatorId)
        val incomeText: TextView = view.findViewById(R.id.tvIncome)
        val userText: TextView = view.findViewById(R.id.tvUser)
        val phoneText: TextView = view.findViewById(R.id.tvPhone)
        val reasonLayout: LinearLayout = view.findViewById(R.id.llReason)
        val reasonText: TextView = view.findViewById(R.id.tvReason)

        init {
            updateIcon.setOnClickListener { v -> }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels only coroutines started in scope; work in the view model's scope is not
        // affected.
        job.cancel()
    }

    /**
     * Returns an empty string when the fragment is not attached, which every caller treats as "not
     * logged in".
     */
    fun getAuthToken(): String = context?.let { ctx ->
        AuthUtils.getAuthentication(ctx)
    } ?: ""

    companion object {

        /**
         * Stores each flag under the key that onCreate reads back; the user key is written only
         * when userId is not null, so getString returns null for it.
         */
        @JvmStatic
        fun newInstance(cashRemoval: Boolean, gateways: Boolean, income: Boolean,
                        payments: Boolean, userId: String?, date: Long): TransactionsFragment {
            val fragment = TransactionsFragment()
            val args = Bundle().apply {
                putBoolean("cashRemoval", cashRemoval)
                putBoolean("gateways", gateways)
                putBoolean("income", income)
                putBoolean("payments", payments)
                userId?.let { putString("user", it) }
                putLong("date", date)
            }
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newIncomeInstance(cashRemoval: Boolean, income: Boolean, date: Long): TransactionsFragment {
            return newInstance(cashRemoval, false, income, false, null, date)
        }

        @JvmStatic
        fun newCashRemovalInstance(cashRemoval: Boolean, payments: Boolean, date: Long): TransactionsFragment {
            return newInstance(cashRemoval, false, false, payments, null, date)
        }

        @JvmStatic
        fun newGatewayInstance(payments: Boolean, userId: String, date: Long): TransactionsFragment {
            return newInstance(false, true, false, payments, userId, date)
        }

        @JvmStatic
        fun newPaymentsInstance(payments: Boolean, date: Long): TransactionsFragment {
            return newInstance(false, false, false, payments, null, date)
        }
    }

    /**
     * Returns false in every case, including after handling an item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> parentFragmentManager.popBackStack()
            // Both menu items start the same CSV export.
            R.id.action_download_history, R.id.action_organize -> downloadHistory()
        }

        return false
    }

    /**
     * Assumes permission is granted, and clears the flag only when the runtime check on Android M
     * and later fails and the dialog is shown.
     */
    fun downloadHistory() {
        val context = context ?: return
        hasStoragePermission.set(true)

        // check for storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestPermissions(PERMISSIONS, requestCode)
                hasStoragePermission.set(false)
            }
        }

        // When permission is already held, the export runs at once on the calling thread.
        if (hasStoragePermission.get()) {
            exportCsv()
        } else {
            // Otherwise it waits off the main thread, then checks the flag again, which
            // onRequestPermissionsResult may have set in the meantime, and either exports or shows
            // a toast.
            scope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    // Check permission again
                    requestTransactionsPermissionTimeout(this)
                }
                if (hasStoragePermission.get()) {
                    exportCsv()
                } else {
                    Toast.makeText(activity, getString(R.string.user_storage_permission), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun exportCsv() {
        val ctx = context ?: return

        val fileName = ctx.getString(R.string.csv_transactions)

        // The folder is a string-resource subfolder with "excel" added, under the root of external
        // storage.
        val exportDir = File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.file_parent)+"/excel")
        var file: File? = null
        // If the folder cannot be created, file stays null and the write below is skipped with no
        // message to the user.
        if (!exportDir.exists() && !exportDir.mkdirs()) {
            Log.d("nnb1", "failed to create directory")
        } else {

            val formatString = ctx.getString(R.string.timestamp_format)
            val timestamp = SimpleDateFormat(formatString, Locale.getDefault()).format(Date())
            // The name carries a timestamp formatted with a resource pattern, so each export
            // normally creates a new file.
            file = File(exportDir.path + File.separator + fileName  + "_" + timestamp + ".csv")

            // Listed before the new file is written, so the new export is never among the files
            // that may be deleted.
            val files = exportDir.listFiles()
            if (files != null && files.isNotEmpty()) {
                Arrays.sort(files, FileComparator.INSTANCE)
            }

            // Free space in units of 1,000,000 bytes, or 0 when EXTERNAL_STORAGE is not set, which
            // always passes the low-space test below.
            var mb = if (System.getenv("EXTERNAL_STORAGE") != null) File(System.getenv("EXTERNAL_STORAGE")).freeSpace / 1000000 else 0L
            Log.i("nnb1", mb.toString())

            mb = if (System.getenv("EXTERNAL_STORAGE") != null) File(System.getenv("EXTERNAL_STORAGE")).freeSpace / 1000000 else 0L

            // remove the first file when space is low or there are too many files
            if (mb < 10 || files != null && files.size > 250) {
                files?.let {
                    if (it.isNotEmpty()) {
                        val deleted = File(exportDir.path + File.separator + it[0].name).delete()
                        Log.i("nnb1", if (deleted) "file successful deleted" else "file was not deleted")
                    }
                }
            }
        }

        // Stays null when no file path was built; use on a null stream writes nothing and skips
        // the toast.
        var out: FileOutputStream? = null
        if (file != null) {
            out = FileOutputStream(file)
        }

        out.use {stream ->
            val csv = buildCsv(ctx)
            stream?.write(csv.toByteArray())

            if (stream != null) Toast.makeText(ctx, getString(R.string.csv_transactions_created), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Exports whatever the current adapter holds, so the rows are the filtered list on screen, not
     * the raw response.
     */
    fun buildCsv(ctx: Context) : String {
        val sb = StringBuilder()

        // Add the column headers
        sb.append(ctx.getString(R.string.csv_transactionfields))
        sb.append("\n")

        val dateFormat = SimpleDateFormat(ctx.getString(R.string.csv_dateformat), Locale.getDefault())

        // Add each transaction as a row
        if (!::adapter.isInitialized) return sb.toString()
        for (transaction in adapter.transactions) {
            // Fields are joined with commas as they are; a null field shows up as the text "null"
            // because of the string template.
            sb.append("${transaction.id},${transaction.destination},${transaction.amount},${transaction.source.value}," +
                    "${transaction.status.value},${dateFormat.format(transaction.date)},${transaction.operatorId}," +
                    "${transaction.gatewayId},${transaction.gatewayBalance},${transaction.userId}," +
                    "${transaction.dealerId},${transaction.cashRemoval},${transaction.reason}\n")
        }

        return sb.toString()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are ignored.
        if (requestCode == this.requestCode) {
            AppLog.logDebug("nnb", "request permission result")
            // Only the first permission and result are checked, matching the single permission
            // requested by downloadHistory; a denial leaves the flag false.
            if (permissions.getOrNull(0) == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                hasStoragePermission.set(true)
            }

            // Cleared for any result with this request code, whether the permission was granted or
            // denied.
            downloading.set(false)
        }
    }
}
