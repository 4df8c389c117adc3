/*
 * Builds the profile editing screen. onCreateView inflates the layout, makes its toolbar the
 * action bar with a title and icon when an activity is attached, binds the inputs into public
 * fields and wires the listeners. The two password fields work as a pair: the confirmation is
 * enabled only while the password is non-empty, and both text watchers call checkPasswordsMatch to
 * mark the confirmation layout. The generate and update buttons get listener objects built with
 * the fragment itself, which can reach the views through those fields.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.beldalio.camtelapimanager.R;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ProfileFragment extends Fragment {

    /**
     * Public so the click listeners built with this fragment, and the static checkPasswordsMatch,
     * can reach the views; every field stays null until onCreateView has bound it.
     */
    public Button updateButton;
    public Button generatePasswordButton;
    public EditText nameInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public EditText phoneInput;
    public EditText mailInput;
    public ProgressBar progressBar;
    public TextInputLayout nameLayout;
    public TextInputLayout passwordLayout;
    public TextInputLayout confirmPasswordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root gets no layout parameters from the
        // container; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_profile, null);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // When getActivity() returns null, toolbar setup is skipped, but the views below are still bound and
        // wired.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            // The toolbar was made the support action bar just above, so getSupportActionBar
            // returns the bar that gets the title; both casts assume the host is an
            // AppCompatActivity.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null && getContext() != null) {
                actionBar.setTitle(getContext().getString(R.string.profile));
            }
            toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
        }

        // Each id must exist in fragment_profile, since findViewById returns null otherwise and
        // the listener calls below would throw.
        updateButton = view.findViewById(R.id.btUpdate);
        generatePasswordButton = view.findViewById(R.id.btGeneratePassword);
        nameInput = view.findViewById(R.id.edName);
        passwordInput = view.findViewById(R.id.edPassword);
        confirmPasswordInput = view.findViewById(R.id.edPassword1);
        phoneInput = view.findViewById(R.id.edPhone);
        mailInput = view.findViewById(R.id.edMail);
        progressBar = view.findViewById(R.id.pbUpdate);
        nameLayout = view.findViewById(R.id.tiName);
        passwordLayout = view.findViewById(R.id.tiPassword);
        confirmPasswordLayout = view.findViewById(R.id.tiPassword1);

        // Editing the password re-checks the match, since a confirmation that matched the old text
        // may no longer match the new one.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The confirmation field is only usable once a password was entered
                if (passwordInput.getText() != null && !passwordInput.getText().toString().isEmpty()) {
                    confirmPasswordInput.setEnabled(true);
                    checkPasswordsMatch(ProfileFragment.this);
                } else {
                    // Clearing the password disables the confirmation field without re-running the
                    // check, so any error or helper text already shown stays.
                    confirmPasswordInput.setEnabled(false);
                }
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit of the confirmation, so the error shows while it is partial:
                // with password abc, typing a then ab shows the error, and abc clears it.
                checkPasswordsMatch(ProfileFragment.this);
            }
        });

        generatePasswordButton.setOnClickListener(new PasswordGenerateListener(this));

        updateButton.setOnClickListener(new SaveClickListener(this));

        return view;
    }

    /**
     * Static and given the fragment so code outside the watchers can call it too. The error shows
     * when either field is empty or the texts differ; only equal, non-empty texts clear it, set
     * the helper text and turn the box stroke green. It calls getActivity() and getContext(), so
     * the fragment must be attached.
     */
    public static void checkPasswordsMatch(ProfileFragment fragment) {
        if (fragment.passwordInput.getText() == null || fragment.passwordInput.getText().toString().isEmpty() ||
                fragment.confirmPasswordInput.getText() == null || fragment.confirmPasswordInput.getText().toString().isEmpty() ||
                !fragment.passwordInput.getText().toString().equals(fragment.confirmPasswordInput.getText().toString())) {
            fragment.confirmPasswordLayout.setError(fragment.getActivity().getString(R.string.user_different_passwords));
        } else {
            fragment.confirmPasswordLayout.setError(null);
            fragment.confirmPasswordLayout.setHelperText(fragment.getActivity().getString(R.string.user_passwords_match));
            fragment.confirmPasswordLayout.setBoxStrokeColor(fragment.getContext().getResources().getColor(R.color.green));
        }
    }

    /**
     * The context is read from getActivity() at call time, not kept from onCreateView.
     */
    public void showToast(String message) {
        Context context = getActivity();

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
