package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.dialer.AmountCallback;
import app.dialer.AuthUtils;
import app.remote.UserViewModel;

import com.beldalio.camtelapimanager.R;

import f.l.b.z;
import f.o.b0;
import f.o.c0;

/**
 * Owner home screen whose buttons open other screens in R.id.main_container.
 */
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
		inflater.inflate(R.menu.owner_menu, menu);
		// The cast is guarded, so a menu of any other type is left unchanged.
		if (menu instanceof f.b.h.i.g_2) {
			((f.b.h.i.g_2)menu).s = true;
		}
	}

	@SuppressLint("RestrictedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout params on the root of fragment_owner are ignored.
		View v = inflater.inflate(R.layout.fragment_owner, null);
		Toolbar toolbar = v.findViewById(R.id.toolbar);

		f.b.c.h_2 compatActivity = (f.b.c.h_2) j();
		// When j() yields null the toolbar setup is skipped rather than throwing.
		if (compatActivity != null) {
			compatActivity.r().x(toolbar);
		}

		f.b.c.a actionBar;
		f.b.c.h_2 compatActivity1 = (f.b.c.h_2) j();
		actionBar = null;
		if (compatActivity1 != null) {
			actionBar = compatActivity1.s();
		}
		if (actionBar != null) {
			f.l.b.e_2 activity = j();
			String string = null;
			if (activity != null) {
				string = activity.getString( R.string.owner );
			}
			// A missing title string falls back to an empty title instead of null.
			actionBar.n(string != null ? string : "");
		}

		toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
		v0(true);

		View findViewById = v.findViewById(R.id.btHistory);
		historyButton = (Button) findViewById;
		View findViewById2 = v.findViewById(R.id.btTimedHistory);
		timedHistoryButton = (Button) findViewById2;
		View findViewById3 = v.findViewById(R.id.btCashHistory);
		cashHistoryButton = (Button) findViewById3;
		View findViewById4 = v.findViewById(R.id.btCashTimedHistory);
		cashTimedHistoryButton = (Button) findViewById4;
		View findViewById5 = v.findViewById(R.id.btUsers);
		usersButton = (Button) findViewById5;
		View findViewById6 = v.findViewById(R.id.btGateways);
		gatewaysButton = (Button) findViewById6;
		View findViewById7 = v.findViewById(R.id.btPaymentsStats);
		Button paymentsStatsButton = (Button) findViewById7;
		View findViewById8 = v.findViewById(R.id.btUsersMenu);
		usersMenuButton = (Button) findViewById8;
		View findViewById9 = v.findViewById(R.id.btGatewaysStats);
		Button gatewaysStatsButton = (Button) findViewById9;

		// Index 0 opens the list of all users; OwnerClickListener handles indexes 1 to 3 as well.
		usersButton.setOnClickListener(new OwnerClickListener(0, this));

		usersMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clickedView) {
				f.l.b.e_2 activity = j();
				if (activity == null) {
					return;
				}
				// popup menu anchored on the users menu button
				f.b.h.i.g_2 menu = new f.b.h.i.g_2(activity);
				new MenuInflater(activity).inflate(R.menu.owner_users_menu, menu);
				f.b.h.i.l popup = new f.b.h.i.l(activity, menu, usersMenuButton);
				popup.d(true);
				popup.g = 0;
				menu.e = new f.b.h.i.g_2.a() {

					@Override
					public boolean a(f.b.h.i.g_2 menu, MenuItem item) {
						// Each item puts exactly one role flag in the bundle, and openUserList
						// then adds isOwner. Unknown items return before any screen opens.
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
						return false;
					}

					@Override
					public void b(f.b.h.i.g_2 menu) {
					}
				};
				popup.f();
				return;
			}
		});
		gatewaysButton.setOnClickListener(new OwnerClickListener(1, this));
		historyButton.setOnClickListener(new OwnerClickListener(2, this));
		timedHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clickedView) {
				f.l.b.e_2 activity = j();
				if (activity == null) {
					return;
				}

				// The picked time goes to the same (false, true) flags as the history button,
				// which passes -1L where this passes the time.
				c.c.b.c.a.Z(activity, new AmountCallback() {
					@Override
					public void onTimeSelected(long time) {
						TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(false, true, time);
						f.l.b.r fragmentManager = t();
						f.l.b.a transaction = new f.l.b.a(fragmentManager);
						transaction.f(R.id.main_container, transactionsFragment, null);
						transaction.c(null);
						transaction.d();
					}
				});
			}
		});
		cashHistoryButton.setOnClickListener(new OwnerClickListener(3, this));
		cashTimedHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clickedView) {
				f.l.b.e_2 activity = j();
				if (activity == null) {
					return;
				}

				// Cash variant: flags are (true, false), matching the cash history button.
				c.c.b.c.a.Z(activity, new AmountCallback() {
					@Override
					public void onTimeSelected(long time) {
						TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(true, false, time);
						f.l.b.r fragmentManager = t();
						f.l.b.a transaction = new f.l.b.a(fragmentManager);
						transaction.f(R.id.main_container, transactionsFragment, null);
						transaction.c(null);
						transaction.d();
					}
				});
			}
		});
		return v;
	}

	/**
	 * Adds isOwner to the caller's bundle in place, so the bundle passed in comes back changed.
	 */
	public static final void openUserList(OwnerFragment owner, Bundle bundle) {
		bundle.putBoolean("isOwner", true);
		Fragment fragment2 = new UserListFragment();
		fragment2.u0(bundle);
		f.l.b.r fragmentManager = owner.t();
		f.l.b.a transaction = new f.l.b.a(fragmentManager);
		transaction.f(R.id.main_container, fragment2, null);
		transaction.c(null);
		transaction.d();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		z transaction;
		switch (item.getItemId()) {
			case android.R.id.home:
				t().V();
				return false;
			case R.id.action_about:
				transaction = new f.l.b.a(t());
				Fragment aboutFragment = new AboutFragment();
				transaction.f(R.id.main_container, aboutFragment, null);
				transaction.c(null);
				transaction.d();
				return false;
			case R.id.action_logout:
				f.l.b.e_2 activity = j();
				if (activity == null) {
					return false;
				}
				// Stored credentials and the user value are cleared before the login screen is
				// shown. Unlike the other transactions here, this one skips c(null).
				AuthUtils.setAuthentication(activity, null);
				b0 viewModel = new c0(activity).a(UserViewModel.class);
				((UserViewModel)viewModel).user.j(null);
				f.l.b.r fragmentManager = t();
				f.l.b.a fragmentTransaction2 = new f.l.b.a(fragmentManager);
				fragmentTransaction2.f(R.id.main_container, new LoginFragment(), null);
				fragmentTransaction2.d();
				return false;
			case R.id.action_settings:
				z transaction2 = new f.l.b.a(t());
				Fragment profileFragment = new ProfileFragment();
				transaction2.f(R.id.main_container, profileFragment, null);
				transaction2.c(null);
				transaction2.d();
				return false;
			default:
				return false;
		}
	}
}
