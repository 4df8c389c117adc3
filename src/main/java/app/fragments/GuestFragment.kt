/*
 * Shows a single guest transfer and lets the user pay for it, refresh it or cancel it. Opening the
 * view shows a payment dialog, and its listener asks TransactionViewModel for a transfer. Results
 * come back two ways: through the LiveData observer set up in onCreate and through EventBus
 * MessageEvents, which are only received between onCreateView and onDestroyView. Both paths write
 * the shared transaction field and redraw the views. The awaitingPayment flag decides whether a
 * later poll result opens a confirm or cancel dialog, and customerPhone is the key that the
 * refresh and cancel clicks send to the model.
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
import app.dialer.MessageEvent
import app.dialogs.CancelDialog
import app.dialogs.ConfirmDialog
import app.dialogs.GuestMomoDialog
import app.util.DatePickerHelper
import app.remote.TransactionViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.Status
import com.beldalio.camtelapimanager.model.Transaction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// region GuestFragment -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
class GuestFragment : Fragment() {

    // region fields ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private lateinit var toolbar : Toolbar

    /**
     * The refresh icon and pbUpdate take turns in the same spot, and updateButtons switches which
     * one is visible.
     */
    private lateinit var ivUpdate : ImageView
    private lateinit var ivCancel : ImageView
    private lateinit var tvAmount : TextView
    private lateinit var tvDate : TextView
    private lateinit var tvStatus : TextView
    private lateinit var pbUpdate : ProgressBar
    private lateinit var tvSource : TextView
    private lateinit var tvDestination : TextView
    private lateinit var tvOperatorId : TextView

    /**
     * Unlike the other views this one is public, but it is only assigned in onCreateView.
     */
    lateinit var btSubscribeBundle : Button

    /**
     * Created in onCreate, so it is ready before any click listener can call makeTransfer,
     * updateTransactionById or cancelTransaction.
     */
    private lateinit var transactionModel : TransactionViewModel

    /**
     * Holds the latest transaction, whichever path delivered it, and stays null until the first
     * result arrives; updateButtons and showTransaction treat null as "nothing to show".
     */
    private var transaction: Transaction? = null
    /**
     * Despite its name, this holds the "customer:<destination>" string built in showPaymentDialog,
     * not a bare phone number. While it is null, the refresh and cancel clicks send nothing to the
     * model.
     */
    private var customerPhone: String? = null
    /**
     * Set to true when a payment is submitted, and set back to false only when a POLL_COMPLETE
     * reports CONFIRM or CANCEL, so each payment opens at most one result dialog.
     */
    private var awaitingPayment = false
    // endregion fields ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // region Lifecycle ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load the ViewModels
        transactionModel = ViewModelProvider(this).get(TransactionViewModel::class.java)
        // Registered with the fragment as lifecycle owner. LiveData only delivers to a started
        // owner, which happens after onCreateView, so the lateinit views are set by the time
        // onChanged runs.
        transactionModel.transactionResult.observe(this, object : Observer<Any?> {
            override fun onChanged(result: Any?) {
                if (result is Transaction) {
                    transaction = result
                    showTransaction()
                }
                // Runs for every result, including ones that are not a Transaction, so the spinner
                // always stops once the model answers.
                updateButtons(false)
            }
        })
    }

    /**
     * MenuBuilder is restricted API in AppCompat, which is why lint is suppressed here.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.guest_menu, menu)
        // Lets the menu items show their icons in the overflow popup, which normally hides them.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // Inflated with no parent, so the root's layout params are ignored; the fragment container
        // attaches the view itself.
        val view = inflater.inflate(R.layout.fragment_guest, null)

        // Set up toolbar
        toolbar = view.findViewById(R.id.toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

        // Set the title in the toolbar
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        if (actionBar != null) {
            // If the fragment is detached, the title falls back to an empty string instead of
            // calling requireActivity, which would throw.
            val title = if (activity != null) requireActivity().getString(R.string.guest) else ""
            actionBar.title = title
        }
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon)

        // Enable the options menu
        setHasOptionsMenu(true)

        // Link the buttons in the layout to the appropriate properties
        ivUpdate = view.findViewById(R.id.ivUpdate)
        ivCancel = view.findViewById(R.id.ivCancel)
        pbUpdate = view.findViewById(R.id.pbUpdate)

        tvDestination = view.findViewById(R.id.tvDestination)
        tvAmount = view.findViewById(R.id.tvAmount)
        tvDate = view.findViewById(R.id.tvDate)
        tvStatus = view.findViewById(R.id.tvStatus)
        tvSource = view.findViewById(R.id.tvSource)
        tvOperatorId = view.findViewById(R.id.tvOperatorId)

        val llSource = view.findViewById<LinearLayout>(R.id.llSource)
        val llStatus = view.findViewById<LinearLayout>(R.id.llStatus)
        val llOperatorId = view.findViewById<LinearLayout>(R.id.llOperatorId)

        // Button to link to the bundles/offer page
        btSubscribeBundle = view.findViewById(R.id.btSubscribeBundle)
        // Every click handler is a GuestClickListener, and the number picks the action: 0 opens
        // bundles, 1 refreshes, 2 cancels, 3 reopens the payment dialog.
        btSubscribeBundle.setOnClickListener(GuestClickListener(0, this))

        ivUpdate.setOnClickListener(GuestClickListener(1, this))
        ivCancel.setOnClickListener(GuestClickListener(2, this))

        // FAB
        val fab = view.findViewById<Button>(R.id.fab)
        fab.setOnClickListener(GuestClickListener(3, this))

        // At this point the transaction is usually null, so the refresh icon shows and the cancel
        // icon stays hidden.
        updateButtons(false)

        // Register with the EventBus to receive API events
        EventBus.getDefault().register(this)

        // Runs every time the view is rebuilt. Coming back here from the About or Bundle screens
        // therefore opens the payment dialog again, unless one is still attached under the
        // "payment" tag.
        showPaymentDialog()

        return view
    }

    /**
     * The unregister matches the register in onCreateView, so each view lifetime has exactly one
     * EventBus subscription.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // EventBus Service
        EventBus.getDefault().unregister(this)
    }
    // endregion Lifecycle ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // region Actions -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns false for every item, the ones handled here included.
        return when (item.itemId) {
            R.id.action_about -> {
                val fragmentManager = parentFragmentManager
                // Added to the back stack, so Back, or the home case below, brings this screen
                // back.
                fragmentManager.beginTransaction().replace(R.id.main_container, AboutFragment()).addToBackStack(null).commit()
                false
            }
            R.id.action_login -> {
                val fragmentManager = parentFragmentManager
                // This replace is not added to the back stack, so Back cannot bring the guest
                // screen back from login through this transaction.
                fragmentManager.beginTransaction().replace(R.id.main_container, LoginFragment()).commit()
                false
            }
            // Fires from the toolbar navigation icon set in onCreateView.
            android.R.id.home -> {
                // Go back to the previous screen
                parentFragmentManager.popBackStack()
                false
            }
            else -> {
                false
            }
        }
    }
    // endregion Actions --------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // region Event Bus ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(event: MessageEvent) {
        // Receive an API answer
        when (event.code) {
            // Only stores the result; it is drawn by showTransaction at the end of the method.
            ApiFragment.TRANSFER_COMPLETE -> {
                // TRANSFER_COMPLETE and POLL_COMPLETE require event.value to be a Transaction;
                // anything else throws ClassCastException.
                transaction = event.value as Transaction
            }
            // Failure codes ERROR and BALANCE_LOW only reset the buttons and keep the last shown
            // transaction.
            ApiFragment.ERROR -> {
                // Only the spinner is reset; transaction and awaitingPayment stay as they were, so
                // a later poll can still open a dialog.
                val message = getString(R.string.user_transaction_failed)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                updateButtons(false)
                return
            }
            ApiFragment.BALANCE_LOW -> {
                val message = getString(R.string.user_insufficient_funds)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                updateButtons(false)
                return
            }
            // Poll results replace the stored transaction before the status checks, even results
            // that then return without redrawing.
            ApiFragment.POLL_COMPLETE -> {
                transaction = event.value as Transaction

                // Only a transaction dated within the last 240000 ms (four minutes) can open a
                // dialog. For example, date = now − 300000 fails the check and no dialog opens.
                // The comparison with System.currentTimeMillis reads date as epoch milliseconds.
                if (awaitingPayment && transaction!!.date > System.currentTimeMillis() - 240000) {
                    if (transaction!!.status === Status.CONFIRM) {
                        awaitingPayment = false
                        // The transaction's userId is what reaches ConfirmDialog under the "phone"
                        // key.
                        val phone = transaction!!.userId
                        val confirmDialog = ConfirmDialog()
                        val bundle = Bundle()
                        bundle.putString("phone", phone)
                        confirmDialog.arguments = bundle
                        // commitAllowingStateLoss because the event may arrive after the activity
                        // saved its state, when a plain commit would throw IllegalStateException.
                        parentFragmentManager.beginTransaction().add(confirmDialog, "confirm payment").commitAllowingStateLoss()
                    } else if (transaction!!.status === Status.CANCEL) {
                        awaitingPayment = false
                        // A null reason becomes an empty string, so CancelDialog always gets a
                        // "reason" argument.
                        val reason = if (transaction!!.reason !== null) transaction!!.reason else ""
                        val cancelDialog = CancelDialog()
                        val bundle = Bundle()
                        bundle.putString("reason", reason)
                        cancelDialog.arguments = bundle
                        parentFragmentManager.beginTransaction().add(cancelDialog, "payment cancelled").commitAllowingStateLoss()
                        // The transaction is cancelled and an error displayed
                        showTransaction()
                        // Hides the refresh icon, because CANCEL is a final status.
                        updateButtons(false)
                    }
                }
                // For POLL_COMPLETE, only a PENDING transaction falls through to showTransaction below.
                // CONFIRM and other statuses stop here, and CANCEL has already refreshed the views
                // above.
                if (transaction!!.status !== Status.PENDING) {
                    // A CONFIRM result is stored here but not drawn, so the views keep the earlier
                    // values until some other refresh.
                    return
                }
            }
            else -> return
        }
        // Reached only from TRANSFER_COMPLETE, or from a PENDING POLL_COMPLETE.
        showTransaction()
    }
    // endregion Event Bus ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // region Transaction utilities ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    private fun updateButtons(reloading: Boolean) {
        // While reloading, the cancel icon is left as it was; it is only recomputed when reloading
        // is false.
        if (reloading) {
            pbUpdate.visibility = View.VISIBLE
            ivUpdate.visibility = View.GONE
        } else {
            pbUpdate.visibility = View.GONE
            val transaction = transaction
            if (transaction == null) {
                ivUpdate.visibility = View.VISIBLE
            } else {
                // DONE, APPROVED and CANCEL count as final, so there is nothing left to refresh.
                // Any other status, or no transaction at all, keeps the refresh icon visible.
                if (transaction.status === Status.DONE || transaction.status === Status.APPROVED || transaction.status === Status.CANCEL) {
                    ivUpdate.visibility = View.GONE
                } else {
                    ivUpdate.visibility = View.VISIBLE
                }
            }
            // Cancel is offered only while the transaction is IDLE.
            if (transaction != null && transaction.status === Status.IDLE) {
                ivCancel.visibility = View.VISIBLE
            } else {
                ivCancel.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing when the fragment is detached (no context) or has no transaction, since
     * resources and requireContext below need an attached fragment.
     */
    private fun showTransaction() {
        val transaction = transaction
        val context = context
        if (context != null && transaction != null) {
            tvDestination.text = transaction.destination
            tvStatus.text = transaction.status.getLocaleValue(resources)
            tvSource.text = transaction.source.value
            tvOperatorId.text = transaction.operatorId
            // The %s format simply prints the amount's toString form.
            tvAmount.text = String.format("%s", transaction.amount)
            DatePickerHelper.displayDate(requireContext(), transaction.date, tvDate)
        }
    }

    /**
     * Called from onCreateView and from the FAB, and each call builds a new listener.
     */
    fun showPaymentDialog() {
        val paymentListener: GuestMomoDialog.PaymentListener = object : GuestMomoDialog.PaymentListener {
            override fun onPayment(momo: String, destination: String, amount: Int) {
                // Encode the destination in the form customer:destination
                val toUser = "customer:$destination"
                if (toUser.length > 0) {
                    // Request a new transfer
                    awaitingPayment = true
                    // Shows the spinner until the model's answer reaches the observer, which turns
                    // it off.
                    updateButtons(true)
                    transactionModel.makeTransfer(true, toUser, amount, momo, false)
                    // Stored after the request, and reused as the user id for later refresh and
                    // cancel requests.
                    customerPhone = toUser
                } else {
                    FirebaseCrashlytics.getInstance().log("Error while encoding customer:destination")
                }
            }
        }
        // A dialog restored with the activity gets this listener instead of a second dialog.
        val paymentDialog = parentFragmentManager.findFragmentByTag("payment") as? GuestMomoDialog ?: GuestMomoDialog()
        // The listener is assigned again every time, because a dialog restored by the
        // FragmentManager does not get its listener back by itself.
        paymentDialog.listener = paymentListener
        // Checking isAdded keeps a restored dialog from being shown a second time.
        if (!paymentDialog.isAdded) paymentDialog.show(parentFragmentManager, "payment")
    }
    // endregion Transaction utilities ------------------------------------------------------------------------------------------------------------------------------------------------------------

    // region Types -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    internal class GuestClickListener(private val code: Int, private val fragment: GuestFragment) : View.OnClickListener {
        /**
         * Holds the fragment and reads its private fields directly, which a nested class may do;
         * it needs the fragment's views to be set.
         */
        override fun onClick(view: View) {
            when (code) {
                // Show the bundles/offers screen
                0 -> {
                    val fm = fragment.parentFragmentManager
                    fm.beginTransaction().replace(R.id.main_container, BundleFragment()).addToBackStack(null).commit()
                }
                // Update the transaction
                1 -> {
                    // An id of 0L counts as "no transaction yet", and then the click does nothing.
                    val transactionId = if (fragment.transaction != null) fragment.transaction!!.id else 0L
                    if (transactionId != 0L) {
                        // These two lines show the spinner right away; if customerPhone is null,
                        // updateButtons(false) below turns it back off.
                        fragment.ivUpdate.visibility = View.GONE
                        fragment.pbUpdate.visibility = View.VISIBLE
                        val userId = fragment.customerPhone
                        if (userId != null) {
                            fragment.transactionModel.updateTransactionById(userId, transactionId)
                            // The spinner stays until the model answers through the observer
                            // registered in onCreate.
                            fragment.updateButtons(true)
                        } else fragment.updateButtons(false)
                    }
                }
                // Cancel the transaction
                2 -> {
                    // Same guard and spinner handling as the refresh action, but it calls
                    // cancelTransaction.
                    val transactionId = if (fragment.transaction != null) fragment.transaction!!.id else 0L
                    if (transactionId != 0L) {
                        fragment.ivUpdate.visibility = View.GONE
                        fragment.pbUpdate.visibility = View.VISIBLE
                        val userId = fragment.customerPhone
                        if (userId != null) {
                            fragment.transactionModel.cancelTransaction(userId, transactionId)
                            fragment.updateButtons(true)
                        } else fragment.updateButtons(false)
                    }
                }
                // The dialog lookup inside showPaymentDialog keeps this from stacking a second
                // dialog on one that is already shown.
                3 -> fragment.showPaymentDialog()
            }
        }

    }
    // endregion Types ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // region Companion ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    companion object {
        private const val defaultCode = 0
    }
    // endregion Companion ------------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
// endregion ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
