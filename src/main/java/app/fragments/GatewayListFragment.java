/*
 * Shows a pull-to-refresh list of gateway users held in a view model, and opens a transactions
 * screen for a chosen user and day. onCreate creates the view model and observes its users list;
 * each delivery stops the refresh spinner, swaps in a new adapter and toggles the empty-state
 * layout. Loads start from the refresh button, the swipe gesture and view creation, each only when
 * a non-empty authentication value is stored. The adapter formats each row's balance, time since
 * last payment, battery and signal, and each row's overflow menu leads through a date picker to a
 * transactions fragment.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialer.DateCallback;
import app.dialer.AppLog;
import app.dialer.AuthUtils;
import app.remote.UserListViewModel;

import com.beldalio.camtelapimanager.R;
import com.beldalio.camtelapimanager.model.Role;
import com.beldalio.camtelapimanager.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.util.DatePickerHelper;

public final class GatewayListFragment extends Fragment {

    public RecyclerView gatewayList;
    public Button refreshButton;
    public SwipeRefreshLayout refreshLayout;
    /**
     * The single source for every refresh path; its users LiveData is what the observer renders.
     */
    public UserListViewModel viewModel;
    public LinearLayout noGatewayLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the provider to this fragment keeps the same view model, and its cached users,
        // across rebuilds of the fragment's view.
        UserListViewModel vm = new ViewModelProvider(this).get(UserListViewModel.class);
        this.viewModel = vm;
        // The observer is bound to the fragment's lifecycle, so it only receives values once the
        // fragment is started, after onCreateView has assigned the views it uses.
        vm.users.observe(this, new Observer<ArrayList<User>>() {
            @Override
            public void onChanged(ArrayList<User> users) {
                // Every delivery, empty or not, ends the spinner that the refresh paths turned on.
                refreshLayout.setRefreshing(false);
                if (!users.isEmpty()) {
                    AppLog.logDebug("applog", new StringBuilder("transactions: ")
                            .append(users.size()).toString());
                    // A new adapter is built per delivery instead of notifying changes; it holds
                    // the delivered list by reference.
                    gatewayList.setAdapter(new GatewayAdapter(users));
                    noGatewayLayout.setVisibility(View.GONE);
                } else {
                    // An empty adapter is still attached so rows from an earlier load are cleared
                    // while the empty-state layout shows.
                    gatewayList.setAdapter(new GatewayAdapter(users));
                    noGatewayLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle
            bundle) {
        View v = layoutInflater.inflate(R.layout.fragment_gateways, null);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        if (compatActivity != null) {
            // Installing the toolbar as the support action bar is what lets getSupportActionBar
            // below return a bar to title.
            compatActivity.getDelegate().setSupportActionBar(toolbar);
        }
        AppCompatActivity compatActivity2 = (AppCompatActivity) getActivity();
        ActionBar actionBar = compatActivity2 != null ? compatActivity2.getSupportActionBar() : null;
        if (actionBar != null) {
            Activity activity = getActivity();
            // The title falls back to an empty string when the fragment has no activity.
            actionBar.setTitle(activity != null ? activity.getString(R.string.gateway_list) : "");
        }
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
        this.gatewayList = v.findViewById(R.id.rvGatewayList);
        this.gatewayList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.refreshLayout = v.findViewById(R.id.swiperefresh);
        this.noGatewayLayout = v.findViewById(R.id.llNoGateway);
        this.refreshButton = v.findViewById(R.id.btRefresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SwipeRefreshLayout swipeRefreshLayout = refreshLayout;
                // The button shows the spinner itself before checking authentication, because a
                // tap does not start one.
                swipeRefreshLayout.setRefreshing(true);
                noGatewayLayout.setVisibility(View.GONE);

                Context context = getContext();
                if (context != null) {
                    String authentication = AuthUtils.getAuthentication(context);
                    if (authentication == null) {
                        authentication = "";
                    }
                    // A missing value is treated as empty, and no load is requested without one.
                    // The spinner is already showing at this point.
                    if (authentication.length() > 0) {
                        viewModel.loadGatewayUsers(authentication);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // The swipe gesture already shows its own spinner, so this path only hides the
                // empty-state layout before loading.
                noGatewayLayout.setVisibility(View.GONE);

                Context context = getContext();
                if (context != null) {
                    String authentication = AuthUtils.getAuthentication(context);
                    if (authentication == null) {
                        authentication = "";
                    }
                    if (authentication.length() > 0) {
                        viewModel.loadGatewayUsers(authentication);
                    } else {
                        // With no authentication no load runs and no delivery will arrive, so the
                        // gesture's spinner is stopped here.
                        GatewayListFragment.this.refreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        Context context = getContext();
        if (context != null) {
            String authentication = AuthUtils.getAuthentication(context);
            if (authentication == null) {
                authentication = "";
            }
            if (authentication.length() > 0) {
                // Re-publish the cached users if there are any, otherwise load them
                Collection<User> cached = viewModel.users.getValue();
                // Setting the current value again makes LiveData treat it as new data, so the
                // observer redraws the cached list without another network request.
                if (cached != null && !cached.isEmpty()) {
                    MutableLiveData<ArrayList<User>> users = viewModel.users;
                    users.setValue(users.getValue());
                } else {
                    // With nothing cached, a fresh load is requested using the stored
                    // authentication value.
                    viewModel.loadGatewayUsers(authentication);
                }
            }
        }
        // The spinner is turned on after the load or re-publish is set up; the observer's next
        // delivery turns it off.
        refreshLayout.setRefreshing(true);
        return v;
    }

    /**
     * Renders one fixed list of users; the fragment replaces the whole adapter rather than
     * updating this one.
     */
    public final class GatewayAdapter extends RecyclerView.Adapter<GatewayViewHolder> {

        public List<User> users;

        public GatewayAdapter(ArrayList<User> users) {
            super();
            this.users = users;
        }

        @Override
        public GatewayViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflating against the parent with attach set to false gives correct layout params
            // while leaving attachment to the RecyclerView.
            View v = LayoutInflater.from(GatewayListFragment.this.getActivity()).inflate(R.layout
                    .list_gateway, viewGroup, false);
            return new GatewayViewHolder(v);
        }

        @Override
        public void onBindViewHolder(GatewayViewHolder holder, int position) {
            User user = this.users.get(position);
            // The bound user is stored on the holder because holders are recycled; the overflow
            // menu reads it at click time so it always acts on the row currently shown.
            holder.user = user;

            holder.titleView.setText(user.getId());
            holder.phoneView.setText(user.getPhone());
            TextView textView = holder.balanceView;
            // Formatting a one-element array with "%s" yields the balance's plain string form with
            // no number formatting.
            String balance = String.format("%s", Arrays.copyOf(new Object[]{user.getBalance()}, 1));
            textView.setText(balance);
            Context context = getContext();
            if (context != null) {
                long lastSync = user.getLastPaymentDate();
                TextView view = holder.lastSyncView;
                // Elapsed milliseconds since the last payment; a timestamp in the future gives a
                // negative delta, which falls into the first branch and shows the "now" text.
                long delta = new Date().getTime() - lastSync;
                AppLog.logDebug("applog", "delta: " + delta);

                String ago = context.getString(R.string.timeunit_ago);

                // Human-readable time since the gateway's last payment
                String text;
                // Thresholds are checked in rising order, so the first match wins: under 5 s,
                // under 60 s, under 60 min, under 24 h, under 30 days, else offline.
                if (delta < TimeUnit.SECONDS.toMillis(5L)) {
                    text = context.getString(R.string.time_now);
                } else if (delta < TimeUnit.SECONDS.toMillis(60L)) {
                    String unit = context.getString(R.string.timeunit_seconds);
                    text = String.format(Locale.ENGLISH, "%d %s %s", Arrays.copyOf(new Object[]{TimeUnit.MILLISECONDS.toSeconds(delta),
                            unit, ago}, 3));

                } else if (delta < TimeUnit.MINUTES.toMillis(60L)) {
                    // Example: a delta of 90,000 ms fails the 60,000 ms test, passes the 3,600,000
                    // ms test, and toMinutes gives 1, so the text is "1 min" followed by the ago
                    // string.
                    text = String.format(Locale.ENGLISH, "%d min %s", Arrays.copyOf(new Object[]{TimeUnit.MILLISECONDS.toMinutes(delta), ago}, 2));

                } else if (delta < TimeUnit.HOURS.toMillis(24L)) {
                    long hours = TimeUnit.MILLISECONDS.toHours(delta);
                    // Minutes left over after whole hours; for 9,000,000 ms, hours is 2 and the
                    // minutes are 150 minus 120, which is 30.
                    long minutesMinusHours = TimeUnit.MILLISECONDS.toMinutes(delta) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(delta));
                    String unit = context.getString(R.string.timeunit_hours);

                    // Only the day of month is compared, in the default time zone; since delta is
                    // under 24 hours, a different day means the payment fell on the previous
                    // calendar day.
                    Calendar cal = Calendar.getInstance();
                    int currentDay = cal.get(Calendar.DAY_OF_MONTH);
                    cal.setTimeInMillis(lastSync);
                    int lastSyncDay = cal.get(Calendar.DAY_OF_MONTH);

                    if (currentDay != lastSyncDay) {
                        text = context.getString(R.string.time_yesterday);
                    } else {
                        // For the 9,000,000 ms example on the same day this produces "2", the
                        // hours unit, "30 min" and the ago string.
                        text = String.format(Locale.ENGLISH, "%d %s %d min %s", Arrays.copyOf(new Object[]{hours, unit, minutesMinusHours,
                                ago}, 4));
                    }
                } else if (delta < TimeUnit.DAYS.toMillis(30L)) {
                    String unit = context.getString(R.string.timeunit_days);
                    // Covers 24 hours up to 30 days; for example a delta of 259,200,000 ms gives
                    // toDays of 3.
                    text = String.format(Locale.ENGLISH, "%d %s %s", Arrays.copyOf(new Object[]{TimeUnit.MILLISECONDS.toDays(delta),
                            unit, ago}, 3));

                } else {
                    // Thirty days or more since the last payment is shown as the offline text.
                    text = context.getString(R.string.timeunit_offline);
                }

                view.setText(text);
            }

            // Battery level and RSSI are both printed as raw percentages with no scaling.
            String battery = user.getBatteryLevel() + "%";
            holder.batteryView.setText(battery);

            String signal = user.getNetworkRssi() + "%";
            holder.networkView.setText(signal);

            // The charging flag chooses between the charging and plain battery icons.
            if (user.getCharging()) {
                holder.batteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_chargin, null));
            } else if (!user.getCharging()) {
                holder.batteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery, null));
            }

            // Signal strength bucket to icon
            int rssi = user.getNetworkRssi();
            // Buckets: 5 to 25 shows one bar, 26 to 50 two, 51 to 75 three, and 76 to 100 four,
            // since 75 already matches the third branch; values below 5 or above 100 show
            // network_0.
            if (5 <= rssi && 25 >= rssi) {
                holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.network_1, null));
            } else if (26 <= rssi && 50 >= rssi) {
                holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.network_2, null));
            } else if (51 <= rssi && 75 >= rssi) {
                holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.network_3, null));
            } else if (75 <= rssi && 100 >= rssi) {
                holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.network_4, null));
            }else {
                holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.network_0, null));
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows the size of the list passed to the constructor.
            return this.users.size();
        }
    }

    /**
     * MenuBuilder and MenuPopupHelper are library-restricted APIs, which this annotation silences
     * lint about.
     */
    @SuppressLint("RestrictedApi")
    public final class GatewayViewHolder extends RecyclerView.ViewHolder {

        public final ImageView moreButton;
        public final TextView titleView;
        public final TextView balanceView;
        public final TextView phoneView;
        public final TextView lastSyncView;
        public final TextView batteryView;
        public final TextView networkView;
        public final ImageView batteryIcon;
        public final ImageView networkIcon;

        /**
         * Assigned on every bind, so it always names the user shown in this row.
         */
        public User user;

        public final User getUser() {
            return this.user;
        }

        public GatewayViewHolder(View view) {
            super(view);
            this.moreButton = view.findViewById(R.id.ivMore);
            this.titleView = view.findViewById(R.id.tvTitle);
            this.balanceView = view.findViewById(R.id.tvBalance);
            this.phoneView = view.findViewById(R.id.tvPhone);
            this.lastSyncView = view.findViewById(R.id.tvLastSync);
            this.batteryView = view.findViewById(R.id.tvBattery);
            this.networkView = view.findViewById(R.id.tvNetwork);
            this.batteryIcon = view.findViewById(R.id.ivBattery);
            this.networkIcon = view.findViewById(R.id.ivNetwork);

            // The listener is attached once per holder and calls getUser() when clicked, so it
            // follows whatever user was bound last.
            this.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        MenuBuilder menuBuilder =
                                new MenuBuilder(activity);
                        new MenuInflater(activity).inflate(R.menu.gateway_menu, menuBuilder);
                        MenuPopupHelper popup =
                                new MenuPopupHelper(activity, menuBuilder, moreButton);
                        // Forcing icons makes the popup show menu item icons, which it would
                        // otherwise hide.
                        popup.setForceShowIcon(true);
                        popup.setGravity(Gravity.NO_GRAVITY);

                        // Non-gateway users get cash removal/deposit labels
                        if (!(getUser().getRole() == Role.GATEWAY)) {
                            MenuItem item1 = menuBuilder.findItem(R.id.action_gateway_transfers);
                            if (item1 != null) {
                                item1.setTitle(getResources().getString(R.string.gateway_cash_removal));
                            }

                            MenuItem item2 = menuBuilder.findItem(R.id.action_gateway_payments);
                            if (item2 != null) {
                                item2.setTitle(getResources().getString(R.string.gateway_cash_deposit));
                            }
                        }

                        menuBuilder.setCallback(new MenuBuilder.Callback() {
                            @Override
                            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                                DateCallback callback = null;
                                // Only the payments and transfers items set a callback; any other
                                // item returns false before a date picker is shown.
                                switch (item.getItemId()) {
                                    case R.id.action_gateway_payments:
                                        callback = new DateCallback() {
                                            @Override
                                            public void onTimeSelected(long date) {
                                                // Payments passes true and transfers passes false,
                                                // each with this row's user id and the picked
                                                // day.
                                                TransactionsFragment fragment = TransactionsFragment.newGatewayInstance(true, getUser().getId(), date);
                                                // This runs inside GatewayListFragment, so the
                                                // parent manager is the one hosting this list;
                                                // replacing the main container and adding to the
                                                // back stack lets back navigation return to the
                                                // list.
                                                FragmentManager fragmentManager = getParentFragmentManager();
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.replace(R.id.main_container, fragment, null);
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        };
                                        break;

                                    case R.id.action_gateway_transfers:
                                        callback = new DateCallback() {
                                            @Override
                                            public void onTimeSelected(long date) {
                                                TransactionsFragment fragment = TransactionsFragment.newGatewayInstance(false,
                                                        getUser().getId(), date);
                                                FragmentManager fragmentManager = getParentFragmentManager();
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.replace(R.id.main_container, fragment, null);
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        };
                                        break;
                                    default:
                                        return false;
                                }
                                // The picker opens only after a recognised item is chosen; the
                                // transactions fragment is created later, when a date is picked.
                                DatePickerHelper.showDatePicker(activity, callback);

                                // False is returned for the handled items as well as the unknown
                                // ones.
                                return false;
                            }

                            @Override
                            public void onMenuModeChange(MenuBuilder menu) {
                            }
                        });
                        // The popup is shown after the callback and any title changes are set, so
                        // the first display already has them.
                        popup.show();

                    }
                }
            });
        }
    }
}
