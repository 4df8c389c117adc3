/*
 * Runs the login screen: it checks that a name and password were typed, saves their Base64 form
 * and the username through AuthUtils, and asks the activity-scoped UserViewModel to load the user.
 * The observer registered in onCreate reacts to that load. It opens the owner, dealer or API
 * screen by role, or re-enables the form when no screen applies. The view fields are lateinit and
 * assigned only in onCreateView, which the observer and attemptLogin both rely on. A guest button
 * opens GuestFragment instead.
 */
package app.fragments

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.dialer.AppLog
import app.dialer.AuthUtils
import app.remote.UserViewModel
import com.google.android.material.textfield.TextInputLayout
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.Role
import com.beldalio.camtelapimanager.model.User

class LoginFragment : Fragment() {

    private lateinit var userViewModel: UserViewModel
    private lateinit var nameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var nameLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var loginButton: Button
    private lateinit var connectProgress: ProgressBar

    /**
     * Reads the fields through the passed fragment, which every call site sets to this. The name
     * is checked first, so an empty name shows only the name error even when the password is also
     * empty.
     */
    private fun attemptLogin(fragment: LoginFragment) {
        val userName = fragment.nameEditText.text.toString()
        val userPassword = fragment.passwordEditText.text.toString()
        when {
            userName.isEmpty() -> {
                fragment.nameLayout.error = fragment.context?.getString(R.string.name_error)
            }

            userPassword.isEmpty() -> {
                fragment.passwordLayout.error = fragment.context?.getString(R.string.password_error)
            }

            else -> {
                // The progress bar stays visible and the button disabled until the observer gets a
                // result. It resets them on a null user or an unmatched role.
                connectProgress.visibility = View.VISIBLE
                loginButton.isEnabled = false
                // For example, "ann:pw" encodes to "YW5uOnB3" followed by a newline, because
                // Base64.DEFAULT ends its output with a line break.
                val authorizationString = "$userName:$userPassword"
                // Encoding to Base64 using Android's built-in Base64 class
                val base64Encoded = Base64.encodeToString(authorizationString.toByteArray(), Base64.DEFAULT)
                // With no context, nothing is stored and no load starts, so the progress bar stays
                // visible and the button stays disabled.
                fragment.context?.let {
                    AuthUtils.setAuthentication(it, base64Encoded)
                    AuthUtils.setUsername(it, userName)
                    // The same encoded string that was just stored is passed to loadUser.
                    fragment.userViewModel.loadUser(base64Encoded)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get a reference to the ViewModel.
        // This creates a ViewModel scoped to the Activity, so it can be shared.
        userViewModel =
            ViewModelProvider(activity as AppCompatActivity).get(UserViewModel::class.java)
        // Observe the LiveData in the ViewModel.
        // The observer will be called when the user data is loaded or changed.
        userViewModel.user.observe(this, Observer { user: User? ->
            if (user != null) {
                // The role alone decides the next screen. Roles other than these three return from
                // the observer without navigating.
                val fragment = when (user.role) {
                    Role.OWNER -> {
                        AppLog.logDebug("acme", "Logged as OWNER")
                        OwnerFragment()
                    }

                    Role.DEALER -> {
                        AppLog.logDebug("acme", "Logged as DEALER")
                        DealerFragment()
                    }

                    Role.API -> {
                        AppLog.logDebug("acme", "Logged as API")
                        ApiFragment()
                    }

                    else -> {
                        // Other roles have no screen to open
                        connectProgress.visibility = View.GONE
                        loginButton.isEnabled = true
                        return@Observer
                    }
                }
                // Replaces the login screen without adding it to the back stack, unlike the guest
                // path.
                parentFragmentManager.beginTransaction().apply {
                    replace(R.id.main_container, fragment, null)
                    commit()
                }

            } else {
                // A null user leaves the login screen open and makes the form usable again.
                connectProgress.visibility = View.GONE
                loginButton.isEnabled = true
            }
        })
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with a null parent, so the root takes no layout parameters from a container.
        val view = inflater.inflate(R.layout.fragment_login, null)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        val mainActivity = activity as AppCompatActivity?
        mainActivity?.setSupportActionBar(toolbar)
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar?.apply {
            title = context?.getString(R.string.login) ?: ""
        }
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon)

        nameEditText = view.findViewById(R.id.edName)
        passwordEditText = view.findViewById(R.id.edPassword)
        connectProgress = view.findViewById(R.id.pbConnect)
        nameLayout = view.findViewById(R.id.tiName)
        passwordLayout = view.findViewById(R.id.tiPassword)

        // Pressing Done on the password field runs the same attemptLogin as the login button.
        // Returning false lets the keyboard's default handling go on.
        passwordEditText.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin(this)
            }
            false
        })

        val buttonGuest = view.findViewById<Button>(R.id.btGuest)
        // Action code 0 is guest navigation and 1 is login, as ButtonClickListener dispatches
        // them.
        buttonGuest.setOnClickListener(ButtonClickListener(0, this))
        loginButton = view.findViewById(R.id.btLogin)
        loginButton.setOnClickListener(ButtonClickListener(1, this))

        return view
    }

    /**
     * Dispatches on the integer code; any other value does nothing on click.
     */
    private class ButtonClickListener(private val action: Int, private val fragment: LoginFragment) :
        View.OnClickListener {
        override fun onClick(v: View) {
            when (action) {
                0 -> {
                    val transaction = fragment.parentFragmentManager.beginTransaction()
                    transaction.replace(R.id.main_container, GuestFragment(), null)
                    // Adding to the back stack lets Back return to the login screen.
                    transaction.addToBackStack(null)
                    transaction.commit()
                }

                1 -> {
                    fragment.attemptLogin(fragment)
                }
            }
        }
    }
}
