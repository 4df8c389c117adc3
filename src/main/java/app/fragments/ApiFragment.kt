/*
 * A screen that shows the signed-in user's balance, discount and commission alongside their most
 * recent transaction, and lets them start transfers, top-ups and cash removals, refresh data, or
 * cancel a transaction. Data reaches it by two paths: LiveData from the transaction and user view
 * models, and EventBus MessageEvents. Both paths store the result in the user or transaction field
 * and then call updateViews. setLoading works out the update, cancel and progress visibility from
 * the stored transaction's status. The awaitingPayment flag links startTransaction to the later
 * POLL_COMPLETE event so that a confirm or cancel dialog appears only for a transaction begun
 * here.
 */
package app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.Role
import com.beldalio.camtelapimanager.model.Status
import com.beldalio.camtelapimanager.model.Transaction
import com.beldalio.camtelapimanager.model.User

import app.dialer.DateCallback
import app.dialer.AuthUtils
import app.dialer.MessageEvent
import app.dialogs.CancelDialog
import app.dialogs.ConfirmDialog
import app.dialogs.MomoAmountDialog
import app.dialogs.TransactionDialog
import app.remote.TransactionViewModel
import app.remote.UserViewModel
import app.util.DatePickerHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ApiFragment : Fragment() {
    /**
     * Coroutines launched in uiScope run on the main thread and end when this job is cancelled in
     * onDestroy.
     */
    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    private lateinit var dateView: TextView
    private lateinit var destinationView: TextView
    private lateinit var amountView: TextView
    private lateinit var statusView: TextView
    private lateinit var sourceView: TextView
    private lateinit var operatorIdView: TextView
    private lateinit var discountView: TextView
    private lateinit var balanceView: TextView
    private lateinit var commissionView: TextView

    private lateinit var historyButton: Button
    private lateinit var timeHistoryButton: Button
    private lateinit var paymentsButton: Button
    private lateinit var timePaymentsHistoryButton: Button

    private lateinit var refreshIcon: ImageView
    private lateinit var updateIcon: ImageView
    private lateinit var cancelIcon: ImageView
    private lateinit var updateUserProgress: ProgressBar
    private lateinit var updateProgress: ProgressBar

    private lateinit var toolbar: Toolbar

    /**
     * The latest user and transaction received from the view models or from events. Both are null
     * until the first result arrives, and updateViews, setLoading and ButtonClickListener all read
     * them.
     */
    private var user: User? = null
    private var transaction: Transaction? = null

    private lateinit var userModel: UserViewModel
    private lateinit var transactionModel: TransactionViewModel

    //When a transaction is created, the status is set to awaiting payment.
    //A confirm or cancel dialog will only be shown when this is true
    private var awaitingPayment: Boolean = false


    //Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Create the view model
        transactionModel = ViewModelProvider(this).get(TransactionViewModel::class.java)
        // Observers bound to this fragment only receive values while it is started, which is after
        // onCreateView has assigned the lateinit views they touch. A null result keeps the
        // previous transaction, but loading is still cleared so the progress bar does not stay up.
        transactionModel.transactionResult.observe(this, Observer<Transaction?> { result ->
            result?.let {
                transaction = it
                updateViews()
            }

            setLoading(false)
        })

        // Scoped to the activity, so other fragments that ask the activity's provider get the same
        // UserViewModel. Logout sets its value to null, and this observer then only resets the
        // progress views and keeps the old user field.
        userModel = ViewModelProvider(activity as AppCompatActivity).get(UserViewModel::class.java)
        userModel.user.observe(this, Observer<User?> { result ->
            result?.let {
                user = it
                updateViews()
                // Recreating the menu runs onCreateOptionsMenu again, so the remove-cash item
                // follows the role of the user just loaded.
                activity?.invalidateOptionsMenu()
            }

            updateUserProgress.visibility = View.GONE
            refreshIcon.visibility = View.VISIBLE
        })
    }

    /**
     * setOptionalIconsVisible belongs to the restricted MenuBuilder API, hence the lint
     * suppression; it makes icons appear in the overflow menu.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.api_menu, menu)

        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        val removeUserCash = menu.findItem(R.id.action_user_remove_cash)
        // Only a DEALER role turns the item on. For any other role, or before a user has loaded,
        // the item keeps the visibility set in the menu resource.
        if (user?.role == Role.DEALER) removeUserCash.isVisible = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the view comes back unattached and the fragment manager
        // attaches it.
        val root = inflater.inflate(R.layout.fragment_api, null)

        toolbar = root.findViewById(R.id.toolbar)

        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.let {
            it.setSupportActionBar(toolbar)
        }

        val actionBar = appCompatActivity?.supportActionBar
        actionBar?.let {
            // This title is replaced by the stored username as soon as updateViews runs.
            it.title = activity?.getString(R.string.owner) ?: ""
        }

        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon)


        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true)

        //Set view globals
        historyButton = root.findViewById(R.id.btHistory)
        timeHistoryButton = root.findViewById(R.id.btTimeHistory)
        paymentsButton = root.findViewById(R.id.btPayments)
        timePaymentsHistoryButton = root.findViewById(R.id.btTimePaymentsHistory)
        balanceView = root.findViewById(R.id.tvBalance)
        commissionView = root.findViewById(R.id.tvCommission)
        discountView = root.findViewById(R.id.tvDiscount)
        refreshIcon = root.findViewById(R.id.ivRefresh)
        updateIcon = root.findViewById(R.id.ivUpdate)
        updateUserProgress = root.findViewById(R.id.pbUpdateUser)
        cancelIcon = root.findViewById(R.id.ivCancel)
        updateProgress = root.findViewById(R.id.pbUpdate)
        destinationView = root.findViewById(R.id.tvDestination)
        amountView = root.findViewById(R.id.tvAmount)
        dateView = root.findViewById(R.id.tvDate)
        statusView = root.findViewById(R.id.tvStatus)
        sourceView = root.findViewById(R.id.tvSource)
        operatorIdView = root.findViewById(R.id.tvOperatorId)

        val sourceLayout = root.findViewById<LinearLayout>(R.id.llSource)
        val statusLayout = root.findViewById<LinearLayout>(R.id.llStatus)
        val operatorIdLayout = root.findViewById<LinearLayout>(R.id.llOperatorId)

        // Most icon and button clicks share ButtonClickListener, chosen by action code. The two
        // dated-history buttons use inline listeners because they must first ask for a date.
        refreshIcon.setOnClickListener(ButtonClickListener(ACTION_REFRESH, this))
        updateIcon.setOnClickListener(ButtonClickListener(ACTION_UPDATE, this))
        cancelIcon.setOnClickListener(ButtonClickListener(ACTION_CANCEL, this))
        paymentsButton.setOnClickListener(ButtonClickListener(ACTION_PAYMENT_HISTORY, this))
        // The picked date goes to newPaymentsInstance. true here matches the plain payments
        // button, just as false below matches the history button, which passes -1 when no date is
        // chosen.
        timePaymentsHistoryButton.setOnClickListener(View.OnClickListener {
            activity?.let {
                DatePickerHelper.showDatePicker(it, object : DateCallback {
                    override fun onTimeSelected(date: Long) {
                        val transactionsFragment = TransactionsFragment.newPaymentsInstance(true, date)

                        parentFragmentManager.beginTransaction().replace(R.id.main_container,
                                transactionsFragment).addToBackStack(null)
                                .commit()
                    }
                })
            }
        })
        historyButton.setOnClickListener(ButtonClickListener(ACTION_HISTORY, this))
        timeHistoryButton.setOnClickListener(View.OnClickListener {
            activity?.let {
                DatePickerHelper.showDatePicker(it, object : DateCallback {
                    override fun onTimeSelected(date: Long) {
                        val transactionsFragment = TransactionsFragment.newPaymentsInstance(false, date)

                        parentFragmentManager.beginTransaction().replace(R.id.main_container,
                                transactionsFragment).addToBackStack(null)
                                .commit()
                    }
                })
            }
        })

        //Set the on click listener for the floating action button
        val floatingActionButton: FloatingActionButton = root.findViewById(R.id.fab)
        // A confirmed destination and amount from the dialog start an ordinary transfer, so the
        // cash-removal flag is false.
        floatingActionButton.setOnClickListener(View.OnClickListener {
            val confirmListener = object : TransactionDialog.TransferConfirmListener {
                override fun onTransferConfirmed(destination: String, amount: Int) {
                    startTransaction(amount, destination, false)
                }
            }

            // Create an instance of the dialog fragment and show it
            val dialog = TransactionDialog()
            dialog.confirmListener = confirmListener
            dialog.show(parentFragmentManager, "transaction")
        })

        // The user is only requested when authentication is stored; a signed-out session skips the
        // request.
        context?.let {
            val authentication = AuthUtils.getAuthentication(it)?: ""
            if (authentication.isNotEmpty())
                userModel.updateUser(authentication, false)
        }

        //Get the most recent transaction
        refreshLastTransaction()

        //The view can be created again while the fragment is still registered
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        return root
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleanup happens in onDestroy rather than onDestroyView, which is why onCreateView checks
        // isRegistered before registering again.
        job.cancel()
        EventBus.getDefault().unregister(this)
    }


    //Menu option methods
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every navigation item replaces main_container and is added to the back stack, except
        // logout. Logout commits without the back stack, so Back cannot return to this screen. The
        // method returns false for every item, so normal menu processing continues elsewhere.
        when(item.itemId) {
            R.id.action_about -> {
                parentFragmentManager.beginTransaction().replace(R.id.main_container,
                        AboutFragment()).addToBackStack(null).commit()
            }
            R.id.action_settings -> {
                parentFragmentManager.beginTransaction().replace(R.id.main_container,
                        ProfileFragment()).addToBackStack(null).commit()
            }
            R.id.action_logout -> {
                context?.let {
                    // Clearing the stored authentication and the shared user value tells every
                    // observer of the activity-scoped model that the user has signed out.
                    AuthUtils.setAuthentication(it, null)
                    userModel.user.value = null

                    parentFragmentManager.beginTransaction().replace(R.id.main_container,
                            LoginFragment()).commit()
                }
            }
            R.id.action_user_remove_cash -> {
                user?.let {
                    // Largest amount that can be removed once the discount is added back. For
                    // example, balance 1100 with discount 10 gives 110000 / 110 = 1000. Multiplying
                    // by 100 first keeps whole results exact, and toInt() truncates toward
                    // zero.
                    val maxAmount = (it.balance * 100 / (100 + it.discount)).toInt()

                    val confirmListener = object : MomoAmountDialog.OnAmountConfirmedListener {
                        override fun onSubmit(destination: String, amount: Int) {
                            startTransaction(amount, destination, true)
                        }
                    }

                    val dialog = MomoAmountDialog()
                    dialog.listener = confirmListener
                    // A cash removal is capped at maxAmount, computed from the balance and
                    // discount. A top-up below passes no cap and 0.
                    dialog.hasMaxAmount = true
                    dialog.maxAmount = maxAmount
                    dialog.show(parentFragmentManager, "payment")
                }
            }
            R.id.action_user_topup -> {
                val confirmListener = object : MomoAmountDialog.OnAmountConfirmedListener {
                    override fun onSubmit(destination: String, amount: Int) {
                        startTransaction(amount, destination, false)
                    }
                }

                val dialog = MomoAmountDialog()
                dialog.listener = confirmListener
                dialog.hasMaxAmount = false
                dialog.maxAmount = 0
                dialog.show(parentFragmentManager, "payment")
            }
            android.R.id.home -> {
                parentFragmentManager.popBackStack()
            }
        }

        return false
    }

    //Event listener methods
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(messageEvent: MessageEvent) {
        when(messageEvent.code) {
            TRANSFER_COMPLETE -> {
                // For TRANSFER_COMPLETE and POLL_COMPLETE the event value must be a Transaction,
                // or the cast throws ClassCastException.
                this.transaction = messageEvent.value as Transaction
                updateViews()
            }
            ERROR -> {
                 //Make appropriate toast
                val body = getString(R.string.user_transaction_failed)

                Toast.makeText(activity, body, Toast.LENGTH_SHORT).show()

                setLoading(false)
            }
            BALANCE_LOW -> {
                 //Make appropriate toast
                val body = getString(R.string.user_insufficient_funds)

                Toast.makeText(activity, body, Toast.LENGTH_SHORT).show()

                 //Reset the ui
                setLoading(false)
            }
            POLL_COMPLETE -> {
                val transaction = messageEvent.value as Transaction
                this.transaction = transaction

                // Dialogs need both a transaction started from this screen and a transaction dated
                // within the last 240000 ms. For example, at now = 1,000,000 a date of 800,000
                // passes, since it exceeds 760,000, while a date of 700,000 does not. Resetting
                // awaitingPayment in each branch means the dialog appears once per started
                // transaction, even though polls keep arriving.
                if (awaitingPayment && transaction.date > System.currentTimeMillis() - 240000 /*4 minutes*/) {
                    if (transaction.status == Status.CONFIRM) {
                        awaitingPayment = false
                        val from = transaction.userId

                        val confirmDialog = ConfirmDialog()
                        val arguments = Bundle()
                        arguments.putString("phone", from)
                        confirmDialog.arguments = arguments
                        // commitAllowingStateLoss is used because the event may arrive after the
                        // state has been saved, when a plain commit would throw
                        // IllegalStateException.
                        parentFragmentManager.beginTransaction().add(confirmDialog, "confirm payment").commitAllowingStateLoss()
                    }
                    else if (transaction.status == Status.CANCEL) {
                        awaitingPayment = false
                        val reason = transaction.reason?: ""

                        val cancelDialog = CancelDialog()
                        val arguments = Bundle()
                        arguments.putString("reason", reason)
                        cancelDialog.arguments = arguments
                        parentFragmentManager.beginTransaction().add(cancelDialog, "payment cancelled").commitAllowingStateLoss()
                        updateViews()
                        setLoading(false)
                    }
                }

                // After any dialog handling, the views are redrawn only while the status is
                // PENDING. The CANCEL branch above has already redrawn on its own.
                if (transaction.status != Status.PENDING) return
                updateViews()
            }
        }
    }

    companion object {
        /**
         * These are the MessageEvent codes posters must use. They share a number space with
         * nothing else; the private ACTION values are click-listener codes only, so
         * ACTION_PAYMENT_HISTORY and TRANSFER_COMPLETE both being 3 does not clash.
         */
        const val TRANSFER_COMPLETE = 3
        const val ERROR = 5
        const val BALANCE_LOW = 4
        const val POLL_COMPLETE = 6

        private const val ACTION_REFRESH = 0
        private const val ACTION_UPDATE = 1
        private const val ACTION_CANCEL = 2
        private const val ACTION_PAYMENT_HISTORY = 3
        private const val ACTION_HISTORY = 4
    }

    //Private utility methods
    private fun startTransaction(amount: Int, destination: String, isCashRemoval: Boolean) {
        context?.let {
            val authentication = AuthUtils.getAuthentication(it) ?: ""
            if (authentication.isNotEmpty()) {
                //Allows the confirm or cancel dialog to be shown for this transaction
                awaitingPayment = true

                setLoading(true)

                transactionModel.makeTransfer(false, authentication, amount, destination, isCashRemoval)
            }
        }
    }

    /**
     * Loading is switched on only when a request is actually made. The result comes back through
     * the transactionResult observer, which switches it off again.
     */
    private fun refreshLastTransaction() {
        context?.let {
            val auth = AuthUtils.getAuthentication(it) ?: ""
            if (auth.isNotEmpty()) {
                transactionModel.updateTransaction(auth, "https://backend.example/transaction/history/?last=true")
                setLoading(true)
            }
        }
    }

    //Many of the views fluctuate depending on whether a transaction is currently processing
    private fun setLoading(isLoading: Boolean) {
        val transaction = this.transaction

        if (isLoading) {
            updateProgress.visibility = View.VISIBLE
            updateIcon.visibility = View.GONE
        }
        else {
            updateProgress.visibility = View.GONE
            if (transaction == null) updateIcon.visibility = View.VISIBLE
            else when (transaction.status) {
                Status.DONE -> updateIcon.visibility = View.GONE
                Status.APPROVED -> updateIcon.visibility = View.GONE
                Status.CANCEL -> updateIcon.visibility = View.GONE
                else -> updateIcon.visibility = View.VISIBLE
            }

            if (transaction?.status == Status.IDLE) cancelIcon.visibility = View.VISIBLE
            else cancelIcon.visibility = View.GONE
        }
    }

    /**
     * The fields are copied into locals so Kotlin can smart-cast them after the null checks.
     * Nothing is drawn while the fragment has no context.
     */
    private fun updateViews() {
        val user = this.user
        val transaction = this.transaction

        context?.let {
            toolbar.title = AuthUtils.getUsername(it)

            if (user != null) {
                // The doubled percent sign prints a literal %, so a discount of 10 shows as "10%".
                discountView.text = String.format("%s%%", user.discount)

                // toInt() drops any fractional part, so balances and amounts display as whole
                // numbers.
                balanceView.text = String.format("%s", user.balance.toInt())

                commissionView.text = String.format("%s", user.commission)
            }

            if (transaction != null) {
                destinationView.text = transaction.destination
                statusView.text = transaction.status.getLocaleValue(resources)
                sourceView.text = transaction.source.value
                operatorIdView.text = transaction.operatorId
                amountView.text = String.format("%s", transaction.amount.toInt())
                // DatePickerHelper formats the transaction's date value into dateView using the
                // given context.
                DatePickerHelper.displayDate(it, transaction.date, dateView)
            }
        }
    }


    /**
     * The listener is nested in ApiFragment, so it can reach the fragment's private fields and
     * methods through the fragment reference. The action code picks the behaviour.
     */
    private class ButtonClickListener(val action: Int, val fragment: ApiFragment): View.OnClickListener {
        override fun onClick(v: View?) {
            when (action) {
                ACTION_PAYMENT_HISTORY -> {
                    // -1 is passed as the date when the list opens without a chosen date.
                    val transactionsFragment = TransactionsFragment.newPaymentsInstance(true, -1)

                    fragment.parentFragmentManager.beginTransaction().replace(R.id.main_container,
                            transactionsFragment).addToBackStack(null).commit()
                }
                ACTION_HISTORY -> {
                    val transactionsFragment = TransactionsFragment.newPaymentsInstance(false, -1)

                    fragment.parentFragmentManager.beginTransaction().replace(R.id.main_container,
                            transactionsFragment).addToBackStack(null).commit()
                }
                ACTION_REFRESH -> {
                    fragment.context?.let {
                        val authentication = AuthUtils.getAuthentication(it)?: ""
                        if (authentication.isNotEmpty()) {
                            // The refresh icon is swapped for a progress bar here; the userModel
                            // observer in onCreate swaps them back when any value arrives.
                            fragment.userModel.updateUser(authentication, true)
                            //Show the progress bar
                            fragment.updateUserProgress.visibility = View.VISIBLE
                            fragment.refreshIcon.visibility = View.GONE
                        }
                    }
                }
                ACTION_UPDATE -> {
                    //Get the transaction id sent
                    val transaction = fragment.transaction
                    // An id of 0 means there is no transaction yet, so the else branch asks for
                    // the most recent one instead.
                    val transactionId = transaction?.id?: 0

                    if (transactionId != 0L) {
                        //Show that the update button has been pressed
                        fragment.updateIcon.visibility = View.GONE
                        fragment.updateProgress.visibility = View.VISIBLE

                        fragment.context?.let {
                            val authentication = AuthUtils.getAuthentication(it) ?: ""
                            if (authentication.isNotEmpty()) {
                                //Refresh the transaction
                                fragment.transactionModel.updateTransactionById(authentication, transactionId)

                                fragment.setLoading(true)

                                // The user is refreshed along with the transaction, since a change
                                // in transaction status can change the balance shown.
                                fragment.userModel.updateUser(authentication, true)
                            }
                        }
                    }
                    //Get the most recent transaction
                    else fragment.refreshLastTransaction()
                }
                // Cancelling needs a known transaction id; with no transaction, the click does
                // nothing.
                ACTION_CANCEL -> {
                    //Get the transaction id
                    val transactionValue = fragment.transaction
                    val transactionId = transactionValue?.id?: 0

                    if (transactionId != 0L) {
                        //Show that the update button has been pressed
                        fragment.updateIcon.visibility = View.GONE
                        fragment.updateProgress.visibility = View.VISIBLE

                        fragment.context?.let {
                            val authentication = AuthUtils.getAuthentication(it)?: ""
                            if (authentication.isNotEmpty()) {
                                //Request the cancel
                                fragment.transactionModel.cancelTransaction(authentication, transactionId)
                                fragment.setLoading(true)
                            }
                        }
                    }
                }
            }
        }
    }
}
