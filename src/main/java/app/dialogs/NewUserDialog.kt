/*
 * Collects a new user's name, password (typed twice), discount and, optionally, a role in an alert
 * dialog, and passes them to a UserCreateListener once every field passes validation.
 * onCreateDialog inflates the layout, binds the views into the lateinit fields and attaches text
 * watchers that give live feedback through checkPasswords and the discount watcher. trySubmit runs
 * the same checks in a fixed order, shows the first failure as a toast, and calls the listener
 * only when all of them pass; the IME Done action and the positive button both go through it.
 * roleVisible and maxDiscount are read by these callbacks, so set them before the dialog is shown.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.model.Role

class NewUserDialog: DialogFragment() {

    /**
     * Receives the validated values: role is chosen in trySubmit, and discount is already parsed
     * and no greater than maxDiscount.
     */
    interface UserCreateListener {
        fun onUserCreate(role: Role, userName: String, password: String, discount: Int)
    }

    /**
     * These view fields are assigned only in onCreateDialog, and only when the host is an
     * AppCompatActivity; every method that reads them is reached from listeners set up there.
     */
    private lateinit var userNameEdit: EditText
    private lateinit var passwordEdit: EditText
    private lateinit var confirmPasswordEdit: EditText
    private lateinit var confirmPasswordLayout: TextInputLayout
    private lateinit var discountEdit: EditText
    private lateinit var discountLayout: TextInputLayout
    private lateinit var roleSwitch: SwitchCompat
    private lateinit var roleLayout: LinearLayout
    /**
     * Read when the dialog is built, to show the role row, and again in trySubmit, to decide
     * whether the switch counts; set it before the dialog is created.
     */
    var roleVisible = false
    /**
     * Inclusive upper bound for the discount, read live by the discount watcher and by trySubmit;
     * with the default 0, a discount of 1 or more is rejected.
     */
    var maxDiscount = 0
    /**
     * When null, trySubmit returns false without any message, so neither the Done key nor the OK
     * button closes the dialog.
     */
    var listener: UserCreateListener? = null

    /**
     * Marks a match only when both fields are non-empty and equal, e.g. 'abc' and 'abc'; 'abc'
     * against 'ab', or an empty confirmation, sets the mismatch error instead.
     */
    private fun checkPasswords() {
        var matched = false

        passwordEdit.text?.toString()?.let { password ->
            if (password.isNotEmpty()) {
                confirmPasswordEdit.text?.toString()
                    ?.let { confirmPassword ->
                        if (confirmPassword.isNotEmpty() &&
                            password == confirmPassword) {
                            matched = true
                        }}}}

        // A match clears the error and shows the helper text with a green outline; the other
        // branch only sets the error.
        if (matched) {
            confirmPasswordLayout.error = null
            confirmPasswordLayout.helperText = getString(R.string.user_passwords_match)
            confirmPasswordLayout.setBoxStrokeColor(resources.getColor(R.color.green))
        } else {
            confirmPasswordLayout.error = getString(R.string.user_different_passwords)
        }
    }

    /**
     * Only the first failing check in the order of the when branches is reported; returns true
     * only after the listener has received the values, and callers use that result to decide
     * whether to dismiss.
     */
    private fun trySubmit(): Boolean {
        // showError receives the string for whichever branch matched; the discount-limit and
        // success branches return before it, so it runs only for the missing-field and mismatch
        // checks.
        listener?.let { listener ->
            showError(getString(
                when {
                    // A null text gives null here, and null != false is true, so null counts as
                    // empty.
                    userNameEdit.text?.toString()?.isEmpty() != false -> {
                        R.string.user_missing_name
                    }
                    passwordEdit.text?.toString()?.isEmpty() != false -> {
                        R.string.user_missing_password
                    }
                    confirmPasswordEdit.text?.toString()?.isEmpty() != false -> {
                        R.string.user_confirm_password
                    }
                    // Reached only when both passwords are non-empty, so this catches plain
                    // mismatches.
                    passwordEdit.text?.toString() != confirmPasswordEdit.text?.toString() -> {
                        R.string.user_password_different
                    }
                    discountEdit.text?.toString()?.isEmpty() != false -> {
                        R.string.user_missing_discount
                    }
                    (discountEdit.text?.toString()?.toIntOrNull() ?: Int.MAX_VALUE) > maxDiscount -> {
                        // Text that is not a valid Int becomes Int.MAX_VALUE and fails this check:
                        // with maxDiscount 20, both '25' and '1x' land here. Its message needs
                        // maxDiscount as a format argument, hence the separate showError and early
                        // return.
                        showError(getString(R.string.users_higher_discount, maxDiscount))
                        return false
                    }
                    else -> {
                        // DEALER only when the role row is shown and the switch is on; a hidden
                        // row yields API whatever the switch state.
                        val role = when {
                            roleVisible -> when {
                                roleSwitch.isChecked -> Role.DEALER
                                else -> Role.API
                            }
                            else -> Role.API
                        }
                        // For any maxDiscount below Int.MAX_VALUE, reaching here means toIntOrNull
                        // parsed the discount, so toInt receives valid text.
                        listener.onUserCreate(
                            role,
                            userNameEdit.text.toString(),
                            passwordEdit.text.toString(),
                            discountEdit.text.toString().toInt()
                        )
                        return true
                    }
                }
            ))
        }
        // Reached when there is no listener, or after a validation toast.
        return false
    }

    /**
     * Builds the alert dialog only for an AppCompatActivity host; any other host, including a null
     * activity, gets the plain dialog from super, with none of the fields bound.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return this.activity.let {
            if (it is AppCompatActivity) {
                AlertDialog.Builder(it).run {
                    val layout = it.layoutInflater
                        .inflate(R.layout.new_user, null) as LinearLayout
                    userNameEdit = layout.findViewById(R.id.edName)
                    passwordEdit = layout.findViewById(R.id.edPassword)
                    confirmPasswordEdit = layout.findViewById(R.id.edPassword1)
                    confirmPasswordLayout = layout.findViewById(R.id.tiPassword1)
                    roleSwitch = layout.findViewById(R.id.swRole)
                    roleLayout = layout.findViewById(R.id.llRole)
                    if (roleVisible) {
                        roleLayout.visibility = View.VISIBLE
                    }
                    // Confirmation stays disabled until the password watcher sees text in the
                    // password field.
                    confirmPasswordEdit.isEnabled = false
                    // Re-checks the match on each password edit, so changing the first field
                    // updates the confirmation's state; clearing it only disables the confirmation
                    // field.
                    passwordEdit.addTextChangedListener(object: TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable) {
                            if (passwordEdit.text == null || passwordEdit.text.isEmpty()) {
                                confirmPasswordEdit.isEnabled = false
                            } else {
                                confirmPasswordEdit.isEnabled = true
                                checkPasswords()
                            }
                        }
                    })
                    confirmPasswordEdit.addTextChangedListener(object: TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable) {
                            checkPasswords()
                        }
                    })
                    discountEdit = layout.findViewById(R.id.edDiscount)
                    discountLayout = layout.findViewById(R.id.tiDiscount)
                    // Mirrors the limit check in trySubmit: empty text sets the missing error,
                    // anything unparsable or above maxDiscount sets the too-high error, and only a
                    // value within the limit clears the error and turns the outline green.
                    discountEdit.addTextChangedListener(object: TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable) {
                            if (discountEdit.text != null && discountEdit.text.toString().isNotEmpty()) {
                                if ((discountEdit.text.toString().toIntOrNull() ?: Int.MAX_VALUE) > maxDiscount) {
                                    discountLayout.error =
                                        getString(R.string.users_discount_too_high, maxDiscount)
                                } else {
                                    discountLayout.error = null
                                    discountLayout.helperText =
                                        getString(R.string.users_discount_good)
                                    discountLayout.setBoxStrokeColor(
                                        resources.getColor(
                                            R.color.green
                                        )
                                    )
                                }
                            } else {
                                discountLayout.error = getString(R.string.users_discount_missing)
                            }
                        }
                    })
                    // Returning false lets the default Done handling proceed, whether or not
                    // trySubmit succeeded.
                    discountEdit.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (trySubmit())
                                    dismiss()
                            }
                            return false
                        }
                    })
                    setView(layout)
                    // Once shown, the button closes the dialog only when trySubmit passes (see below).
                    setPositiveButton("OK") { dialog, id ->
                        trySubmit()
                    }
                    // The empty handler leaves this button's dismissal to the AlertDialog's
                    // default.
                    setNegativeButton(getString(R.string.app_cancel)) {
                        dialog, id ->
                    }
                    // Touching outside the dialog does not close it.
                    create().apply {
                        setCanceledOnTouchOutside(false)
                        // getButton returns the button only once the dialog is shown, so the click
                        // listener is replaced here; it takes the place of the builder's handler,
                        // which would dismiss on every click.
                        setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (trySubmit()) dismiss() } }
                    }
                }
            } else {
                super.onCreateDialog(savedInstanceState)
            }
        }
    }

    /**
     * Uses the host activity as context for a short toast.
     */
    private fun showError(message: String) {
        Toast.makeText(
            activity,
            message,
            Toast.LENGTH_SHORT
        ).show()
    }
}
