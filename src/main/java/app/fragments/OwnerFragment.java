/*
 * Builds the owner's home screen. It installs the toolbar as the activity's action bar and wires
 * each button to open a user list, the gateway list or a transactions screen in the main
 * container. It also handles the options menu for about, settings and logout. Plain buttons share
 * OwnerClickListener by index, while the users menu and the two timed history buttons use inline
 * listeners; the timed ones wait for a date from DatePickerHelper before navigating. Every
 * navigation except logout is added to the back stack.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.dialer.DateCallback;
import app.dialer.AuthUtils;
import app.remote.UserViewModel;

import com.beldalio.camtelapimanager.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import app.util.DatePickerHelper;

public final class OwnerFragment extends Fragment {

	public Button historyButton;
	public Button timedHistoryButton;
	public Button cashHistoryButton;
	public Button cashTimedHistoryButton;
	public Button usersButton;
	public Button gatewaysButton;
	public Button usersMenuButton;

	@Override
	@SuppressLint("RestrictedApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// setOptionalIconsVisible is restricted API on MenuBuilder, hence the SuppressLint; the
		// instanceof check skips it for other Menu implementations.
		inflater.inflate(R.menu.owner_menu, menu);
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
	}

	@SuppressLint("RestrictedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_owner, null);
		Toolbar toolbar = v.findViewById(R.id.toolbar);

		AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
		// When getActivity() yields null the toolbar setup is skipped rather than throwing.
		if (compatActivity != null) {
			compatActivity.getDelegate().setSupportActionBar(toolbar);
		}

		ActionBar actionBar;
		// A null activity or a missing action bar leaves the title unset instead of throwing.
		AppCompatActivity compatActivity1 = (AppCompatActivity) getActivity();
		actionBar = null;
		if (compatActivity1 != null) {
			actionBar = compatActivity1.getSupportActionBar();
		}
		if (actionBar != null) {
			FragmentActivity activity = getActivity();
			String string = null;
			if (activity != null) {
				string = activity.getString( R.string.owner );
			}
			// A null string falls back to an empty title rather than passing null.
			actionBar.setTitle(string != null ? string : "");
		}

		toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		historyButton = v.findViewById(R.id.btHistory);
		timedHistoryButton = v.findViewById(R.id.btTimedHistory);
		cashHistoryButton = v.findViewById(R.id.btCashHistory);
		cashTimedHistoryButton = v.findViewById(R.id.btCashTimedHistory);
		usersButton = v.findViewById(R.id.btUsers);
		gatewaysButton = v.findViewById(R.id.btGateways);
		Button paymentsStatsButton = v.findViewById(R.id.btPaymentsStats);
		usersMenuButton = v.findViewById(R.id.btUsersMenu);
		Button gatewaysStatsButton = v.findViewById(R.id.btGatewaysStats);

		// Index 0 opens the user list with the all flag set.
		usersButton.setOnClickListener(new OwnerClickListener(0, this));

		usersMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clickedView) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				// popup menu anchored on the users menu button
				MenuBuilder menu = new MenuBuilder(activity);
				new MenuInflater(activity).inflate(R.menu.owner_users_menu, menu);
				MenuPopupHelper popup = new MenuPopupHelper(activity, menu, usersMenuButton);
				popup.setForceShowIcon(true);
				popup.setGravity(Gravity.NO_GRAVITY);
				// Each item puts its own flag into a fresh bundle before openUserList adds
				// isOwner; an unknown id returns false without navigating.
				menu.setCallback(new MenuBuilder.Callback() {

					@Override
					public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
						Bundle bundle;
						switch (item.getItemId()) {
							case R.id.action_user_apis:
								bundle = new Bundle();
								bundle.putBoolean("apis", true);
								break;
							case R.id.action_user_customers:
								bundle = new Bundle();
								bundle.putBoolean("customers", true);
								break;
							case R.id.action_user_dealers:
								bundle = new Bundle();
								bundle.putBoolean("dealers", true);
								break;
							default:
								return false;
						}

						openUserList(OwnerFragment.this, bundle);
						// The same false is returned whether or not an item led to navigation.
						return false;
					}

					@Override
					public void onMenuModeChange(MenuBuilder menu) {
					}
				});
				popup.show();
				return;
			}
		});
		// Indexes 1 to 3 map gateways, history and cash history onto OwnerClickListener's
		// branches; the timed variants below repeat those transactions with a chosen time in place
		// of -1.
		gatewaysButton.setOnClickListener(new OwnerClickListener(1, this));
		historyButton.setOnClickListener(new OwnerClickListener(2, this));
		timedHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clickedView) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Navigation happens only once a time is picked, and the callback fetches the
				// parent fragment manager when it fires, not when the button is tapped.
				DatePickerHelper.showDatePicker(activity, new DateCallback() {
					@Override
					public void onTimeSelected(long time) {
						TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(false, true, time);
						FragmentManager fragmentManager = getParentFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.main_container, transactionsFragment, null);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});
			}
		});
		cashHistoryButton.setOnClickListener(new OwnerClickListener(3, this));
		cashTimedHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clickedView) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Same flow as timed history, but with the flags true, false as in
				// OwnerClickListener's cash history branch.
				DatePickerHelper.showDatePicker(activity, new DateCallback() {
					@Override
					public void onTimeSelected(long time) {
						TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(true, false, time);
						FragmentManager fragmentManager = getParentFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.main_container, transactionsFragment, null);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});
			}
		});
		return v;
	}

	/**
	 * Shared by index 0 and the users popup: it marks the caller's bundle with isOwner, hands it
	 * to a new UserListFragment as arguments and pushes that screen. The bundle is changed in
	 * place, so each caller passes a fresh one.
	 */
	public static final void openUserList(OwnerFragment owner, Bundle bundle) {
		bundle.putBoolean("isOwner", true);
		Fragment fragment = new UserListFragment();
		fragment.setArguments(bundle);
		FragmentManager fragmentManager = owner.getParentFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.main_container, fragment, null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentTransaction transaction;
		switch (item.getItemId()) {
			// The toolbar's navigation icon arrives as the home item and pops the back stack;
			// every branch here returns false.
			case android.R.id.home:
				getParentFragmentManager().popBackStack();
				return false;
			case R.id.action_about:
				transaction = getParentFragmentManager().beginTransaction();
				Fragment aboutFragment = new AboutFragment();
				transaction.replace(R.id.main_container, aboutFragment, null);
				transaction.addToBackStack(null);
				transaction.commit();
				return false;
			case R.id.action_logout:
				// Without an activity there is no context for clearing credentials or reaching the
				// view model, so logout is abandoned.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return false;
				}
				// Stored credentials and the user value are cleared before the login screen is
				// shown. Unlike the other transactions here, this one skips addToBackStack(null).
				AuthUtils.setAuthentication(activity, null);
				// The view model is scoped to the activity, so clearing user here is seen by any
				// other fragment of that activity observing it.
				UserViewModel viewModel = new ViewModelProvider(activity).get(UserViewModel.class);
				viewModel.user.setValue(null);
				FragmentManager fragmentManager = getParentFragmentManager();
				FragmentTransaction loginTransaction = fragmentManager.beginTransaction();
				loginTransaction.replace(R.id.main_container, new LoginFragment(), null);
				loginTransaction.commit();
				return false;
			// Settings opens the profile editing screen, whose save flow ends by popping back here
			// through UpdateSuccessTask.
			case R.id.action_settings:
				FragmentTransaction settingsTransaction = getParentFragmentManager().beginTransaction();
				Fragment profileFragment = new ProfileFragment();
				settingsTransaction.replace(R.id.main_container, profileFragment, null);
				settingsTransaction.addToBackStack(null);
				settingsTransaction.commit();
				return false;
			default:
				return false;
		}
	}
}
