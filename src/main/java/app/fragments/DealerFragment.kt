/*
 * Shows a dealer dashboard with the logged-in user's balance and discount, plus buttons that swap
 * other fragments into main_container. onCreate subscribes to the activity-scoped UserViewModel's
 * user LiveData. onCreateView binds the views, wires the listeners and asks the model for a user
 * update when an authentication name is stored. Each user the model delivers fills the toolbar
 * title and the balance and discount texts, then hides the progress bar. Most buttons go through
 * DealerClickListener, which picks its action from a companion index; the two timed buttons open a
 * date picker first, and the options menu handles about, settings, home and logout.
 */
package app.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.dialer.DateCallback
import app.dialer.AuthUtils
import app.remote.UserViewModel
import app.util.DatePickerHelper
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.User

class DealerFragment : Fragment() {

    /**
     * These lateinit views are assigned only in onCreateView, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var historyButton: Button
    private lateinit var timedHistoryButton: Button
    private lateinit var cashHistoryButton: Button
    private lateinit var cashTimedHistoryButton: Button
    private lateinit var usersButton: Button
    private lateinit var usersMenuButton: Button
    private lateinit var apiButton: Button
    private lateinit var refreshIcon: ImageView
    private lateinit var updateProgress: ProgressBar
    private lateinit var balanceText: TextView
    private lateinit var discountText: TextView

    private lateinit var userModel: UserViewModel

    /**
     * Holds the last non-null user from the observer; a null delivery leaves it unchanged.
     */
    private var currentUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this is the same UserViewModel instance that logout clears
        // and that other fragments of this activity share.
        userModel = ViewModelProvider(activity as AppCompatActivity).get(UserViewModel::class.java)
        // Registered before the views exist, which works because LiveData only delivers to an
        // owner that is at least STARTED, and that state comes after onCreateView has assigned the
        // views.
        userModel.user.observe(this, object : Observer<User?> {
            override fun onChanged(user: User?) {
                if (user != null) {
                    currentUser = user
                    context?.let {
                        toolbar.title = AuthUtils.getUsername(it)

                        if (user is User) {
                            // The doubled percent sign prints a literal percent, so a discount of
                            // 10 shows as "10%". For the balance, 1100 with a discount of 10 gives
                            // 1100 / 1.1 = 1000, so the text reads "1100" then "(cash: 1000)";
                            // toInt drops any fraction.
                            discountText.text = String.format("%s%%", user.discount)
                            // Second value is the balance with the discount taken out
                            balanceText.text = String.format(
                                "%s \n(cash: %s)",
                                user.balance.toInt(),
                                (user.balance / (user.discount / 100.0 + 1)).toInt()
                            )
                        }
                    }
                }
                // Runs for null deliveries too, so a REFRESH spinner is always swapped back for
                // the icon once the model answers.
                updateProgress.visibility = View.GONE
                refreshIcon.visibility = View.VISIBLE
            }
        })
    }

    /**
     * MenuBuilder belongs to AppCompat's restricted API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.dealer_menu, menu)
        // Casting to MenuBuilder is what lets overflow items show their icons.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dealer, null)

        toolbar = view.findViewById(R.id.toolbar)
        (activity as AppCompatActivity?)?.delegate?.setSupportActionBar(toolbar)
        (activity as AppCompatActivity?)?.supportActionBar?.title = activity?.getString(R.string.owner) ?: ""
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon)
        // Without this, the options-menu callbacks below would never be called.
        setHasOptionsMenu(true)

        refreshIcon = view.findViewById(R.id.ivRefresh)
        updateProgress = view.findViewById(R.id.pbUpdateUser)
        historyButton = view.findViewById(R.id.btHistory)
        timedHistoryButton = view.findViewById(R.id.btTimedHistory)
        cashHistoryButton = view.findViewById(R.id.btCashHistory)
        cashTimedHistoryButton = view.findViewById(R.id.btCashTimedHistory)
        usersButton = view.findViewById(R.id.btUsers)
        apiButton = view.findViewById(R.id.btAsApi)
        balanceText = view.findViewById(R.id.tvBalance)
        discountText = view.findViewById(R.id.tvDiscount)

        val paymentsStatsButton = view.findViewById<Button>(R.id.btPaymentsStats)
        usersMenuButton = view.findViewById<Button>(R.id.btUsersMenu)

        // Listeners without a date step share DealerClickListener, told apart only by the index
        // passed in.
        refreshIcon.setOnClickListener(DealerClickListener(REFRESH, this))
        usersMenuButton.setOnClickListener(DealerClickListener(USERS_MENU, this))
        apiButton.setOnClickListener(DealerClickListener(API, this))
        usersButton.setOnClickListener(DealerClickListener(USERS, this))
        historyButton.setOnClickListener(DealerClickListener(HISTORY, this))
        timedHistoryButton.setOnClickListener {
            activity?.let { activity ->
                DatePickerHelper.showDatePicker(activity, object: DateCallback {
                    override fun onTimeSelected(date: Long) {
                        // Opens the same list as HISTORY, but with the picked day in place of -1.
                        parentFragmentManager
                            .beginTransaction()
                            .replace(R.id.main_container, TransactionsFragment.newIncomeInstance(false, true, date))
                            .addToBackStack(null)
                            .commit()
                    }
                })
            }
        }
        cashHistoryButton.setOnClickListener(DealerClickListener(CASH_HISTORY, this))
        cashTimedHistoryButton.setOnClickListener {
            activity?.let {
                // Same flow as the timed history button, but with the flags swapped to match
                // CASH_HISTORY.
                DatePickerHelper.showDatePicker(it, object : DateCallback {
                    override fun onTimeSelected(date: Long) {
                        parentFragmentManager
                            .beginTransaction()
                            .replace(R.id.main_container, TransactionsFragment.newIncomeInstance(true, false, date))
                            .addToBackStack(null)
                            .commit()
                    }
                })
            }
        }

        // Loads the user when the view is built; nothing is requested if no name is stored. This
        // call passes false, while REFRESH passes true.
        context?.let {
            val name = AuthUtils.getAuthentication(it) ?: ""
            if (name.isNotEmpty()) {
                userModel.updateUser(name, false)
            }
        }


        return view
    }

    /**
     * index must be one of the companion constants. Any other index throws NullPointerException.
     * As a nested class it reaches the fragment's private views through owner.
     */
    class DealerClickListener(val index: Int, val owner: DealerFragment): View.OnClickListener {
        /**
         * Each companion constant has a distinct value, so exactly one branch runs per click.
         */
        override fun onClick(view: View?) {
            when (index) {
                REFRESH -> {
                    owner.context?.let {
                        val name = AuthUtils.getAuthentication(it) ?: ""
                        // With no stored name a tap does nothing, leaving the icon visible and the
                        // spinner hidden.
                        if (name.isNotEmpty()) {
                            owner.userModel.updateUser(name, true)
                            // The icon is swapped for the spinner until the observer in onCreate
                            // swaps them back.
                            owner.updateProgress.visibility = View.VISIBLE
                            owner.refreshIcon.visibility = View.GONE
                        }
                    }
                }
                USERS -> {
                    val userFragArgs = Bundle()
                    // The fragment reads this argument under the key "isOwner", so the key must
                    // match.
                    userFragArgs.putBoolean("isOwner", false)
                    val userFragment = UserListFragment()
                    userFragment.arguments = userFragArgs
                    owner.parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_container, userFragment)
                        .addToBackStack(null)
                        .commit()
                }
                API -> {
                    owner.parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_container, ApiFragment())
                        .addToBackStack(null)
                        .commit()
                }
                // Builds the popup by hand from the dealer_users_menu resource, anchored to
                // usersMenuButton. The popup shows item icons.
                USERS_MENU -> {
                    owner.activity?.let {
                        val menuBuilder = MenuBuilder(it)
                        MenuInflater(it).inflate(R.menu.dealer_users_menu, menuBuilder)
                        val popup = MenuPopupHelper(it, menuBuilder, owner.usersMenuButton)
                        popup.setForceShowIcon(true)
                        popup.gravity = Gravity.NO_GRAVITY
                        // The callback must be set before show so that item selections have a
                        // receiver.
                        menuBuilder.setCallback(NoOpMenuListener())
                        popup.show()
                    }
                }
                // -1 here takes the place of the picked date used by the timed history button.
                HISTORY -> {
                    owner.parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_container, TransactionsFragment.newIncomeInstance(false, true, -1))
                        .addToBackStack(null)
                        .commit()
                }
                CASH_HISTORY -> {
                    owner.parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_container, TransactionsFragment.newIncomeInstance(true, false, -1))
                        .addToBackStack(null)
                        .commit()
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Returns false for every item, including the ones handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home, the toolbar navigation icon, pops the back stack rather than replacing
            // anything.
            android.R.id.home -> {
                parentFragmentManager.popBackStack()
            }
            R.id.action_about -> {
                parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_container, AboutFragment())
                    .addToBackStack(null)
                    .commit()
            }
            R.id.action_settings -> {
                parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_container, ProfileFragment())
                    .addToBackStack(null)
                    .commit()
            }
            // Clears the stored authentication first, so a new onCreateView finds no name and
            // skips the update. Setting the shared user to null reaches the observer, which skips
            // the texts but still hides the spinner.
            R.id.action_logout -> {
                activity?.let {
                    AuthUtils.setAuthentication(it, null)
                    val userModel = ViewModelProvider(it).get(UserViewModel::class.java)
                    userModel.user.value = null

                    // No addToBackStack here, so Back cannot undo the switch to LoginFragment.
                    parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_container, LoginFragment())
                        .commit()
                }
            }
        }
        return false
    }

    /**
     * These private codes are visible to the nested DealerClickListener. Each must stay unique,
     * because the when in onClick matches on them.
     */
    companion object {
        private const val HISTORY = 4
        private const val CASH_HISTORY = 5
        private const val API = 2
        private const val USERS = 3
        private const val REFRESH = 0
        private const val USERS_MENU = 1
    }
}
