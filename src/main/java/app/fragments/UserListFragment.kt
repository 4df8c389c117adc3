package app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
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
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.dialer.MessageEvent
import app.dialer.AppLog
import app.dialer.AuthUtils
import app.dialogs.DiscountDialog
import app.dialogs.NewUserDialog
import app.dialogs.PaymentDialog
import app.remote.TransactionViewModel
import app.remote.UserListViewModel
import app.remote.createUser
import app.remote.updateDiscount
import app.remote.UserViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.Role
import com.beldalio.camtelapimanager.model.Transaction
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the users held by userListModel in a RecyclerView, creates users through the floating
 * button and opens top-up or discount dialogs from each row's menu. Results come back through the
 * transactionResult LiveData and through EventBus MessageEvent codes, which rebind the row whose
 * index was saved in position.
 */
class UserListFragment : Fragment() {

    companion object {
        /**
         * Fixed value given to dealerId when a user is created from the floating button.
         */
        private const val DEFAULT_ID = 0
    }
    /**
     * Scoped to this fragment, so it outlives view recreation; it carries the user list, the
     * filter, the isOwner flag and the loading guard shared by user creation and discount updates.
     */
    lateinit var userListModel: UserListViewModel
    /**
     * Fragment-scoped; its transactionResult is what adds a top-up amount to pendingUser's
     * balance.
     */
    private lateinit var transactionModel: TransactionViewModel

    /**
     * Replaced on every users emission and null until the first one, so every use goes through a
     * safe call.
     */
    private var adapter: UserAdapter? = null

    /**
     * Taken from the activity's scope, so it is shared with other fragments of the same activity;
     * it is only initialized when isOwner is false, and reading it otherwise would throw.
     */
    private lateinit var sharedUserModel: UserViewModel
    /**
     * Stays null for owners and until the shared user LiveData emits a User; the create dialog
     * then falls back to a discount cap of 25.
     */
    private var loggedInUser: User? = null

    /**
     * These views are assigned in onCreateView; the users observer touches them, which works
     * because observers bound to the fragment's lifecycle only receive values once it is started,
     * after onCreateView.
     */
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var rvUserList:   RecyclerView
    private lateinit var llNoUser:     LinearLayout
    private lateinit var btRefresh:    Button

    // user whose row is being updated and its adapter position
    private var pendingUser: User? = null
    /**
     * Holds the adapter position captured when a top-up or discount is requested; event handling
     * rebinds this row.
     */
    private var position: Int = 0

    /**
     * Observers are bound to the fragment itself, not to its view lifecycle, so they survive view
     * recreation and are not registered twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transactionModel = ViewModelProvider(this).get(TransactionViewModel::class.java)
        // Only a Transaction value acts; anything else, such as null, is ignored.
        transactionModel.transactionResult.observe(this, Observer {
            if (it is Transaction) {
                pendingUser?.let { pu ->
                    val balance = pu.balance?.toLong() ?: 0
                    pendingUser?.balance = (balance + it.amount).toDouble()
                }

                AppLog.logDebug("nnb", StringBuilder("user balance: ").append(pendingUser?.balance).toString())
                // Cleared so that a later result with no new menu action changes no balance.
                pendingUser = null
                // Rebinds every row, which also hides the row's progress bar again.
                adapter?.notifyDataSetChanged()
            }
        })

        userListModel = ViewModelProvider(this).get(UserListViewModel::class.java)
        // Each emission builds a new adapter rather than updating the old one, and the refresh
        // spinner is stopped whether the list is empty or not.
        userListModel.users.observe(this, Observer { 
            refreshLayout.isRefreshing = false
            if (it.isNotEmpty()) {
                AppLog.logDebug("nnb", StringBuilder("users: ").append(it.size).toString())

                // Only customers, API users and dealers are listed
                val toBeRemoved = ArrayList<User>()
                for (user in it) {
                    if (user.role != Role.CUSTOMER &&
                        user.role != Role.API      &&
                        user.role != Role.DEALER) {
                        toBeRemoved.add(user)
                    }
                }
                // remove users that match the filter
                it.removeAll(toBeRemoved)

                adapter = UserAdapter(it)
                rvUserList.adapter = adapter

                llNoUser.visibility = View.GONE
            } else {
                // A fresh empty adapter makes any old rows disappear.
                adapter = UserAdapter(ArrayList())
                rvUserList.adapter = adapter

                llNoUser.visibility = View.VISIBLE
            }
        })

        // The owner flag is stored in isOwner and defaults to false when the argument is
        // absent.
        userListModel.isOwner = arguments?.getBoolean("isOwner") ?: false

        // Only non-owners follow the activity-wide signed-in user, whose discount later caps the
        // discount of new users.
        if (!userListModel.isOwner) {
            (activity as AppCompatActivity).let {
                sharedUserModel = ViewModelProvider(it).get(UserViewModel::class.java)
                sharedUserModel.user.observe(this, Observer {
                    if (it is User) {
                        loggedInUser = it
                    }
                })
            }
        }
    }

    /**
     * Wires the toolbar, both refresh controls, the list filter, the initial load and the create
     * button, then registers with EventBus.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root's layout parameters are not taken from the
        // container.
        val view = inflater.inflate(R.layout.fragment_users, null)

        val tlToolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.setSupportActionBar(tlToolbar)
        appCompatActivity?.supportActionBar?.title = activity?.getString(R.string.user_list) ?: ""
        tlToolbar.setNavigationIcon(R.drawable.appbar_branded_icon)

        rvUserList = view.findViewById(R.id.rvUserList)

        rvUserList.layoutManager = LinearLayoutManager(this.context)

        refreshLayout = view.findViewById(R.id.swiperefresh)
        llNoUser      = view.findViewById(R.id.llNoUser)
        btRefresh     = view.findViewById(R.id.btRefresh)

        // The button and the swipe gesture both reload with the current token. With no token the
        // spinner is stopped at once and nothing loads; otherwise the users observer stops it when
        // data arrives.
        btRefresh.setOnClickListener {
            refreshLayout.isRefreshing = true
            llNoUser.visibility = View.GONE
            if (getAuthToken().isNotEmpty()) {
                userListModel.loadUsers(getAuthToken())
            } else refreshLayout.isRefreshing = false
        }

        refreshLayout.setOnRefreshListener {
            llNoUser.visibility = View.GONE
            if (getAuthToken().isNotEmpty()) {
                userListModel.loadUsers(getAuthToken())
            } else refreshLayout.isRefreshing = false
        }

        // Only the first matching filter argument is applied.
        arguments?.let {
            val dealer    = it.getString("dealer")
            val dealers   = it.getBoolean("dealers", false)
            val customers = it.getBoolean("customers", false)
            val apis      = it.getBoolean("apis", false)
            val all       = it.getBoolean("all", false)

            when {
                dealer != null -> userListModel.setFilter("dealer", dealer)
                dealers        -> userListModel.setFilter("dealers", "")
                customers      -> userListModel.setFilter("customers", "")
                apis           -> userListModel.setFilter("apis", "")
                all            -> userListModel.setFilter("all", "")
            }
        }

        // On first open the users are fetched. If the view model already holds users, for example
        // after the view was recreated, the value is assigned to itself so the observer builds an
        // adapter for the new RecyclerView without another request.
        if (getAuthToken().isNotEmpty()) {
            val authToken = getAuthToken()
            if (userListModel.users.value.isNullOrEmpty()) {
                userListModel.loadUsers(authToken)
            } else {
                userListModel.users.value = userListModel.users.value
            }
        }

        // The spinner is shown whenever a token exists, including the re-post case; the users
        // observer clears it.
        if (getAuthToken().isNotEmpty()) refreshLayout.isRefreshing = true

        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {

            // The logged-in user's discount, truncated to an Int (12.9 gives 12), or 25 when there
            // is no user or discount.
            var maxDiscount = loggedInUser?.discount?.toInt() ?: 25

            // The owner flag, not a Role; the dialog gets it as roleVisible.
            val isOwner = userListModel.isOwner

            val userCreateListener = object: NewUserDialog.UserCreateListener {
                override fun onUserCreate(role: Role, name: String, password: String, discount: Int) {
                    // Base64.DEFAULT wraps its output every 76 characters and ends it with a
                    // newline, so both kinds of line break are stripped to keep the encoded
                    // name:password on one line.
                    var credentials = "$name:$password"
                    var encodedCredentials = Base64.encodeToString(credentials.toByteArray(), Base64.DEFAULT)

                    encodedCredentials = encodedCredentials.replace("\n", "")
                    encodedCredentials = encodedCredentials.replace("\r", "")
                    // Name, encoded credentials, role and discount come from the dialog; the
                    // remaining positional arguments are zeros, empty strings and false.
                    val newUser =
                        User(
                            name,
                            encodedCredentials,
                            role,
                            discount.toDouble(),
                            0.0,
                            0.0,
                            "", "",
                            0,
                            0,
                            false,
                            0
                        )

                    val dealerId = DEFAULT_ID

                    if (getAuthToken().isNotEmpty()) {
                        val authToken = getAuthToken()

                        // A request made while loading is true is dropped without a message; the
                        // same flag also blocks discount updates.
                        if (!userListModel.loading) {
                            userListModel.loading = true
                            // Launched in the view model's scope on the main dispatcher, so the
                            // call is not tied to this fragment's view.
                            userListModel.viewModelScope.launch(Dispatchers.Main) {
                                userListModel.createUser(authToken, password, newUser)
                            }
                        }
                    } else {
                        showToast(resources.getString(R.string.user_not_authenticated))
                    }
                }
            }

            // The first apply configures the dialog and the second shows it; the owner flag
            // decides roleVisible.
            NewUserDialog().apply {
                listener     = userCreateListener
                roleVisible  = isOwner
                this.maxDiscount = maxDiscount
            }.apply {
                show(this@UserListFragment.parentFragmentManager, "new user")
            }
        }

        // Paired with onStart and onStop so events arrive only while the fragment is started.
        EventBus.getDefault().register(this)

        return view
    }

    override fun onStart() {
        super.onStart()
        // The check avoids registering twice on the first start, which EventBus rejects with an
        // exception; after a stop, this registers again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Events posted while stopped are not delivered to this fragment.
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
     * the handler runs after the poster's current work finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Codes TRANSFER_COMPLETE, BALANCE_LOW, ERROR, 7 and 8 refresh the row saved in position;
        // codes not listed are ignored.
        when (messageEvent.code) {
            // Codes 0, 1 and 2 only show a toast; the list is not reloaded here.
            0 -> {
                showToast(activity?.getString(R.string.user_already_exist) ?: "")
            }
            1 -> {
                showToast(activity?.getString(R.string.error_try_again) ?: "")
            }
            2 -> {
                showToast(activity?.getString(R.string.user_created) ?: "")
            }
            ApiFragment.TRANSFER_COMPLETE -> {
                showToast(activity?.getString(R.string.user_transaction_success) ?: "")
                // Rebinding the saved row hides its progress bar and shows any balance changed by
                // the transaction observer.
                adapter?.notifyItemChanged(position)
            }
            ApiFragment.BALANCE_LOW -> {
                showToast(activity?.getString(R.string.user_insufficient_funds) ?: "")
                adapter?.notifyItemChanged(position)
            }
            ApiFragment.ERROR -> {
                showToast(activity?.getString(R.string.user_payment_failed) ?: "")
                adapter?.notifyItemChanged(position)
            }
            7 -> {
                showToast(activity?.getString(R.string.update_discount_success) ?: "")
                adapter?.notifyItemChanged(position)

                AppLog.logDebug("nnb", StringBuilder("position: ").append(position).toString())
            }
            8 -> {
                showToast(activity?.getString(R.string.update_discount_unauthorized) ?: "")
                adapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * Reads the token again on each call and returns an empty string when the fragment has no
     * context or getAuthentication gives null; callers treat empty as not signed in.
     */
    fun getAuthToken(): String {
        return context?.let {
            AuthUtils.getAuthentication(it)
        } ?: run { "" }
    }

    fun showToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * An inner class, so binding can reach the fragment's activity.
     */
    inner class UserAdapter constructor(users: ArrayList<User>): RecyclerView.Adapter<UserViewHolder>() {

        /**
         * The same list object the LiveData holds, already filtered before construction.
         */
        private val users: List<User> = users

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = users[position]
            holder.user = user

            // For example, id ana with discount 12.5 shows "ana (12%)"; the double percent sign
            // prints a literal percent.
            holder.tvTitle.text = "%s (%s%%)".format(user.id, user.discount.toInt())
            // Truncated, so 1700.9 shows 1700.
            holder.tvBalance.text = "%s".format(user.balance.toInt())
            holder.tvCommission.text = "%s".format(user.commission.toInt())

            // Every bind hides the progress bar, so notifyItemChanged or notifyDataSetChanged is
            // how a finished request clears it.
            holder.pbPayment.visibility = View.GONE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            // Inflated with the parent but not attached, as RecyclerView requires.
            val view = LayoutInflater.from(activity).inflate(R.layout.list_user, parent, false)
            return UserViewHolder(view)
        }

        override fun getItemCount(): Int {
            return users.size
        }

    }

    /**
     * The lint suppression covers MenuBuilder and MenuPopupHelper, which are restricted appcompat
     * APIs.
     */
    @SuppressLint("RestrictedApi")
    inner class UserViewHolder constructor(view: View): RecyclerView.ViewHolder(view) {

        /**
         * Set on every bind before the row's menu can be used.
         */
        lateinit var user: User

        val ivMore:       ImageView   = view.findViewById(R.id.ivMore)
        val tvTitle:      TextView    = view.findViewById(R.id.tvTitle)
        val tvBalance:    TextView    = view.findViewById(R.id.tvBalance)
        val tvCommission: TextView    = view.findViewById(R.id.tvCommission)
        val pbPayment:    ProgressBar = view.findViewById(R.id.pbPayment)

        init {
            // A new popup built from user_menu is created on each tap, with icons forced visible.
            ivMore.setOnClickListener {
                val activity = this@UserListFragment.activity
                if (activity == null) {
                    return@setOnClickListener
                }

                val menu = MenuBuilder(activity)
                MenuInflater(activity).inflate(R.menu.user_menu, menu)

                val menuHelper = MenuPopupHelper(activity, menu, ivMore)
                menuHelper.setForceShowIcon(true)
                menuHelper.gravity = Gravity.NO_GRAVITY
                menu.setCallback(object : MenuBuilder.Callback {
                    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                        // Each branch pairs a dialog with its tag; an unknown item gives a null
                        // dialog, and nothing is shown.
                        var (dialog, dialogTag) = when(item.itemId) {
                            R.id.action_user_topup -> {
                                PaymentDialog().apply {
                                    listener = object: PaymentDialog.AmountListener {
                                        override fun onAmountEntered(amount: Int) {
                                            pbPayment.visibility = View.VISIBLE

                                            // Saved before the request so the transaction observer
                                            // knows whose balance to raise; the position is
                                            // captured now because the holder can be rebound
                                            // later.
                                            pendingUser = user
                                            this@UserListFragment.position = adapterPosition
                                            this@UserListFragment.context?.let {
                                                val authToken = AuthUtils.getAuthentication(it) ?: ""
                                                if (authToken.isNotEmpty()) {
                                                    // The request is sent only when a token exists.
                                                    transactionModel.makeTransfer(false, authToken, amount, user.id, false)
                                                }
                                            }
                                        }
                                    }
                                } to "payment"
                            }
                            R.id.action_user_update_discount -> {
                                DiscountDialog().apply {
                                    listener = object : DiscountDialog.DiscountListener {
                                        override fun onDiscount(discount: Double) {
                                            pbPayment.visibility = View.VISIBLE

                                            pendingUser = user
                                            this@UserListFragment.position = adapterPosition
                                            this@UserListFragment.context?.let {
                                                val authToken = AuthUtils.getAuthentication(it) ?: ""
                                                if (authToken.isNotEmpty()) {
                                                    // Shares the loading guard with user creation, so a
                                                    // discount update is dropped while either one is
                                                    // running.
                                                    if (!userListModel.loading) {
                                                        userListModel.loading = true
                                                        userListModel.viewModelScope.launch(Dispatchers.Main) {
                                                            userListModel.updateDiscount(authToken, discount, user)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } to "discount"
                            }
                            else ->
                                null to ""
                        }

                        dialog?.run {
                            show(this@UserListFragment.parentFragmentManager, dialogTag)
                            return false
                        }

                        return false
                    }

                    override fun onMenuModeChange(menu: MenuBuilder) {

                    }
                })
                // Shows the popup anchored to ivMore with no gravity applied.
                menuHelper.show()
            }

        }

    }


}
