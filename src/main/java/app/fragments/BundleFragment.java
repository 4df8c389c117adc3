/*
 * Shows the internet bundles held by BundleViewModel in a RecyclerView, with pull-to-refresh, a
 * refresh button and an empty-state layout, and lets the user dial a bundle's code as a phone
 * call. onCreate obtains the view model and observes its bundles LiveData. onCreateView binds the
 * views, wires both refresh controls to updateBundles and starts the first load with the spinner
 * on. Each emitted list stops the spinner and installs a fresh BundleAdapter. The launch icon
 * checks CALL_PHONE before calling, sharing permission flags with the permission callback and a
 * main-thread coroutine scope that onDestroy cancels.
 */
package app.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialer.AppLog;
import app.remote.BundleViewModel;

import com.beldalio.camtelapimanager.R;
import com.beldalio.camtelapimanager.model.InternetBundle;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.internal.Intrinsics;

public final class BundleFragment extends Fragment {

    /**
     * Views are assigned in onCreateView; while one is still null, any access below throws
     * UninitializedPropertyAccessException naming that view.
     */
    public SwipeRefreshLayout refreshLayout;

    public RecyclerView bundleList;

    public LinearLayout noBundleLayout;

    public Button refreshButton;

    /**
     * Obtained through ViewModelProvider in onCreate, so it is scoped to this fragment and
     * outlives configuration changes.
     */
    public BundleViewModel viewModel;
    /**
     * Matched in onRequestPermissionsResult to recognise the CALL_PHONE request issued by the
     * launch icon.
     */
    public final int permissionRequestCode = 11;
    /**
     * Parent job of scope; cancelling it in onDestroy cancels every coroutine launched through
     * scope.
     */
    public final CompletableJob job = JobKt.Job(null);
    /**
     * Runs on the main dispatcher, so launched work may touch views.
     */
    public final CoroutineScope scope;

    /**
     * requestingPermission is cleared whenever a result for permissionRequestCode arrives;
     * callPermissionGranted decides in the launch handler whether the call is placed directly.
     */
    public final AtomicBoolean requestingPermission = new AtomicBoolean();
    public final AtomicBoolean callPermissionGranted = new AtomicBoolean();

    public BundleFragment() {
        // Main dispatcher plus job: coroutines run on the UI thread and end with the job.
        scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(job));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // ViewModelProvider(this) returns the same instance for this fragment across recreation
        // instead of building a new one.
        BundleViewModel provided = new ViewModelProvider(this).get(BundleViewModel.class);
        Intrinsics.checkNotNullExpressionValue(provided, "ViewModelProvider(this).\u2026dleViewModel::class.java)");
        this.viewModel = provided;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("model");
            throw null;
        }
        // With the fragment as lifecycle owner, lists are delivered only while it is at least
        // started, which comes after onCreateView has assigned the views used below.
        viewModel.bundles.observe(this, new Observer() {
            @Override
            public void onChanged(Object value) {
                ArrayList bundles = (ArrayList) value;
                BundleFragment fragment = BundleFragment.this;
                Intrinsics.checkNotNullExpressionValue(bundles, "it");
                SwipeRefreshLayout swipeRefreshLayout = fragment.refreshLayout;
                if (swipeRefreshLayout != null) {
                    // Stops the spinner started by the initial load, the refresh button or a
                    // swipe.
                    swipeRefreshLayout.setRefreshing(false);
                    // Both branches install a new adapter over the received list, so an empty list
                    // also clears old rows; they differ only in whether the empty-state layout is
                    // shown.
                    if (!bundles.isEmpty()) {
                        RecyclerView recyclerView = fragment.bundleList;
                        if (recyclerView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rvBundleList");
                            throw null;
                        }
                        recyclerView.setAdapter(fragment.new BundleAdapter(bundles));
                        LinearLayout linearLayout = fragment.noBundleLayout;
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("llNoBundle");
                            throw null;
                        }
                    } else {
                        RecyclerView recyclerView = fragment.bundleList;
                        if (recyclerView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rvBundleList");
                            throw null;
                        }
                        recyclerView.setAdapter(fragment.new BundleAdapter(bundles));
                        LinearLayout linearLayout2 = fragment.noBundleLayout;
                        if (linearLayout2 != null) {
                            linearLayout2.setVisibility(View.VISIBLE);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("llNoBundle");
                            throw null;
                        }
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                    throw null;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String title;
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Inflated without a parent, so the root's layout parameters are not resolved against a
        // container; the fragment framework attaches the returned view.
        View v = layoutInflater.inflate(R.layout.fragment_bundle, null);
        View findViewById = v.findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.toolbar)");
        Toolbar toolbar = (Toolbar) findViewById;
        // The toolbar becomes the action bar only when a host activity exists; the title comes
        // from R.string.bundle_list and falls back to an empty string without an activity.
        AppCompatActivity hostActivity = (AppCompatActivity) getActivity();
        if (hostActivity != null) {
            hostActivity.getDelegate().setSupportActionBar(toolbar);
        }
        AppCompatActivity hostActivity2 = (AppCompatActivity) getActivity();
        ActionBar actionBar = hostActivity2 != null ? hostActivity2.getSupportActionBar() : null;
        if (actionBar != null) {
            Activity activity = getActivity();
            if (activity == null || (title = activity.getString(R.string.bundle_list)) == null) {
                title = "";
            }
            actionBar.setTitle(title);
        }
        toolbar.setNavigationIcon(R.drawable.appbar_branded_icon);
        View findViewById2 = v.findViewById(R.id.rvBundleList);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "v.findViewById(R.id.rvBundleList)");
        RecyclerView recyclerView = (RecyclerView) findViewById2;
        this.bundleList = recyclerView;
        if (recyclerView != null) {
            // Rows are laid out in a vertical list.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            View findViewById3 = v.findViewById(R.id.swipeRefresh);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "v.findViewById(R.id.swipeRefresh)");
            this.refreshLayout = (SwipeRefreshLayout) findViewById3;
            View findViewById4 = v.findViewById(R.id.llNoBundle);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "v.findViewById(R.id.llNoBundle)");
            this.noBundleLayout = (LinearLayout) findViewById4;
            View findViewById5 = v.findViewById(R.id.btRefresh);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "v.findViewById(R.id.btRefresh)");
            Button button = (Button) findViewById5;
            this.refreshButton = button;
            if (button != null) {
                // Button path: turns the spinner on and hides the empty layout before asking the
                // view model to reload, so loading replaces the empty message.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        SwipeRefreshLayout swipeRefreshLayout = BundleFragment.this.refreshLayout;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(true);
                            LinearLayout linearLayout = BundleFragment.this.noBundleLayout;
                            if (linearLayout != null) {
                                linearLayout.setVisibility(View.GONE);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("llNoBundle");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                            throw null;
                        }
                        BundleViewModel bundleViewModel = BundleFragment.this.viewModel;
                        if (bundleViewModel != null) {
                            bundleViewModel.updateBundles();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("model");
                            throw null;
                        }
                    }
                });
                SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
                if (swipeRefreshLayout != null) {
                    // The swipe path needs no setRefreshing(true), because SwipeRefreshLayout
                    // already shows its spinner when the gesture triggers onRefresh.
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            LinearLayout linearLayout = BundleFragment.this.noBundleLayout;
                            if (linearLayout != null) {
                                linearLayout.setVisibility(View.GONE);
                                BundleViewModel bundleViewModel = BundleFragment.this.viewModel;
                                if (bundleViewModel != null) {
                                    bundleViewModel.updateBundles();
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("model");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("llNoBundle");
                                throw null;
                            }
                        }
                    });
                    // The first load starts as soon as the view exists, and the spinner stays on
                    // until the observer receives the list.
                    BundleViewModel bundleViewModel = this.viewModel;
                    if (bundleViewModel != null) {
                        bundleViewModel.updateBundles();
                        SwipeRefreshLayout swipeRefreshLayout2 = this.refreshLayout;
                        if (swipeRefreshLayout2 != null) {
                            swipeRefreshLayout2.setRefreshing(true);
                            return v;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("model");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("btRefresh");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rvBundleList");
        throw null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the job stops coroutines still running in scope, such as a launched
        // PendingCallTask, together with the fragment.
        this.job.cancel(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // Results for other request codes are ignored and leave both flags untouched.
        if (requestCode == permissionRequestCode) {
            AppLog.logDebug("dialer", "request permission result");
            // An interrupted request delivers empty arrays
            if (permissions.length > 0 && grantResults.length > 0
                    && Intrinsics.areEqual(permissions[0], Manifest.permission.CALL_PHONE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first entry is checked because the request names one permission.
                callPermissionGranted.set(true);
            }
            // Cleared for every result with this request code, whether granted or denied; a denial
            // leaves callPermissionGranted as the launch handler left it.
            requestingPermission.set(false);
        }
    }

    /**
     * Binds a fixed list of InternetBundle to list_bundle rows. The observer replaces the whole
     * adapter rather than updating this one's list.
     */
    public final class BundleAdapter extends RecyclerView.Adapter {
        public final List<InternetBundle> bundles;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            BundleViewHolder bundleViewHolder = (BundleViewHolder) viewHolder;
            Intrinsics.checkNotNullParameter(bundleViewHolder, "holder");
            // RecyclerView only binds positions from 0 to getItemCount() - 1, so this lookup stays
            // in range.
            InternetBundle internetBundle = this.bundles.get(position);
            Intrinsics.checkNotNullParameter(internetBundle, "bundle");
            // Recorded so the launch icon dials the code of the bundle currently shown in this
            // row.
            bundleViewHolder.bundle = internetBundle;
            String currency = BundleFragment.this.getString(R.string.transaction_currency);
            Intrinsics.checkNotNullExpressionValue(currency, "getString(R.string.transaction_currency)");
            Intrinsics.checkNotNullExpressionValue(BundleFragment.this.getString(R.string.bundle_data), "getString(R.string.bundle_data)");
            String callLabel = BundleFragment.this.getString(R.string.bundle_call);
            Intrinsics.checkNotNullExpressionValue(callLabel, "getString(R.string.bundle_call)");
            String smsLabel = BundleFragment.this.getString(R.string.bundle_sms);
            Intrinsics.checkNotNullExpressionValue(smsLabel, "getString(R.string.bundle_sms)");
            TextView textView = bundleViewHolder.titleView;
            Object[] formatArgs = {internetBundle.getName()};
            // "%s" formatting turns a null name into the text "null" instead of throwing.
            String format = String.format("%s", Arrays.copyOf(formatArgs, formatArgs.length));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
            textView.setText(format);
            String dataUnit = "MB";
            int emptyFlag = 1;
            int dataAmount;
            // Values above 1000 MB show as whole GB with integer division: 1500 gives "1 GB",
            // while exactly 1000 stays "1000 MB".
            if (internetBundle.getData() > 1000) {
                dataUnit = "GB";
                dataAmount = internetBundle.getData() / 1000;
            } else {
                dataAmount = internetBundle.getData();
            }
            // Durations under 24 are shown in hours. From 24 up they are divided by 24 with
            // truncation, so 36 shows as 1 and 48 as 2 in the days unit.
            String timeUnit = internetBundle.getDuration() < 24 ? BundleFragment.this.getString(R.string.bundle_time_unit_hours) : BundleFragment.this.getString(R.string.bundle_time_unit_days);
            Intrinsics.checkNotNullExpressionValue(timeUnit, "if(bundle.duration < 24)\u2026_unit_days)\n            }");
            // With amount 500, duration 48 and data 2000 the line reads "<currency> 500, 2 <days>,
            // 2 GB".
            bundleViewHolder.amountView.setText(currency + " " + internetBundle.getAmount() + ", " + (internetBundle.getDuration() < 24 ? internetBundle.getDuration() : internetBundle.getDuration() / 24) + " " + timeUnit + ", " + dataAmount + " " + dataUnit);
            String info = "";
            // A zero count omits its part. The separator is added only when both parts are
            // present, so 100 calls and 50 SMS give "<call> = 100 Minutes, <sms> = 50".
            if (internetBundle.getCall() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(callLabel);
                sb.append(" = ");
                sb.append(internetBundle.getCall());
                sb.append(" Minutes");
                info = sb.toString();
            }
            if (internetBundle.getSms() != 0) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(info);
                if (info.length() != 0) {
                    sb2.append(", ");
                }
                sb2.append(smsLabel);
                sb2.append(" = ");
                sb2.append(internetBundle.getSms());
                info = sb2.toString();
            }
            bundleViewHolder.infoView.setText(info);
            // emptyFlag stays 1 only when neither part was added, which hides the info line
            // instead of leaving a blank gap.
            if (info.length() != 0) {
                emptyFlag = 0;
            }
            if (emptyFlag != 0) {
                bundleViewHolder.infoView.setVisibility(View.GONE);
            } else {
                bundleViewHolder.infoView.setVisibility(View.VISIBLE);
            }
            bundleViewHolder.descriptionView.setText(internetBundle.getDescription());
            // Holders are recycled, so every bind collapses the row and resets expanded, dropping
            // any state left by the previous bundle.
            bundleViewHolder.expandLayout.setVisibility(View.GONE);
            bundleViewHolder.expanded = false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");
            // Inflating against parent with attachToRoot false gives the row RecyclerView's layout
            // parameters and leaves adding the view to RecyclerView.
            View view = LayoutInflater.from(BundleFragment.this.getActivity()).inflate(R.layout.list_bundle, viewGroup, false);
            BundleFragment fragment = BundleFragment.this;
            Intrinsics.checkNotNullExpressionValue(view, "view");
            return fragment.new BundleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.bundles.size();
        }

        /**
         * Keeps the caller's list by reference; getItemCount and onBindViewHolder read it
         * directly.
         */
        public BundleAdapter(ArrayList<InternetBundle> arrayList) {
            Intrinsics.checkNotNullParameter(arrayList, "bundles");
            this.bundles = arrayList;
        }
    }

    /**
     * Holds one row's views and its bound bundle. Tapping the row toggles a description panel, and
     * tapping the launch icon dials the bundle's code.
     */
    @SuppressLint({"RestrictedApi"})
    public final class BundleViewHolder extends RecyclerView.ViewHolder {

        public final TextView amountView;

        // Stays null until onBindViewHolder runs; a launch tap before any bind throws
        // UninitializedPropertyAccessException.
        public InternetBundle bundle;

        public final LinearLayout expandLayout;

        public final TextView infoView;

        public final ImageView launchIcon;

        // Starts true, but onBindViewHolder sets it to false before the row is shown, matching the
        // collapsed panel.
        public boolean expanded;

        public final TextView titleView;

        public final TextView descriptionView;

        public BundleViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(R.id.ivLaunch);
            Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.ivLaunch)");
            this.launchIcon = (ImageView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvTitle);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.tvTitle)");
            this.titleView = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvInfo);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.tvInfo)");
            this.infoView = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.tvAmount);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.tvAmount)");
            this.amountView = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.llExpand);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.llExpand)");
            this.expandLayout = (LinearLayout) findViewById5;
            View findViewById6 = view.findViewById(R.id.tvDescription);
            Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.tvDescription)");
            this.descriptionView = (TextView) findViewById6;
            this.expanded = true;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    BundleViewHolder holder = BundleViewHolder.this;
                    // Flips the flag and applies the matching visibility together, so the flag and
                    // the panel stay in agreement.
                    boolean expandedNow = !holder.expanded;
                    holder.expanded = expandedNow;
                    holder.expandLayout.setVisibility(expandedNow ? View.VISIBLE : View.GONE);
                }
            });
            this.launchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    BundleFragment fragment = BundleFragment.this;
                    InternetBundle currentBundle = bundle;
                    if (currentBundle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("bundle");
                        throw null;
                    }
                    Context context = fragment.getContext();
                    // Without a context, for example once the fragment is detached, the tap does
                    // nothing.
                    if (context != null) {
                        Intrinsics.checkNotNullExpressionValue(context, "context?:return");
                        // Permission is assumed at first. It is cleared only on API 23 or later
                        // without CALL_PHONE, where a runtime request is issued; below API 23 the
                        // permission comes with installation.
                        fragment.callPermissionGranted.set(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, fragment.permissionRequestCode);
                            fragment.callPermissionGranted.set(false);
                        }
                        // Right after a request the flag is false, so the call is not placed here
                        // but handed to PendingCallTask on the fragment's main scope.
                        if (fragment.callPermissionGranted.get()) {
                            String code = currentBundle.getCode();
                            Intrinsics.checkNotNullParameter(context, "context");
                            Intrinsics.checkNotNullParameter(code, "number");
                            // A raw '#' would start a URI fragment and be cut from the dialled
                            // number, so it is percent-encoded: "*123#" becomes "tel:*123%23".
                            String encodedHash = Uri.encode("#");
                            Intrinsics.checkNotNullExpressionValue(encodedHash, "Uri.encode(\"#\")");
                            Uri uri = Uri.parse("tel:" + code.replace("#", encodedHash));
                            Intent intent = new Intent(Intent.ACTION_CALL, uri);
                            // NEW_TASK lets the intent start from a context that may not be an
                            // activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A SecurityException, thrown when CALL_PHONE is not held at call
                            // time, is swallowed, and no call is placed.
                            try {
                                context.startActivity(intent);
                            } catch (SecurityException unused) {
                            }
                        } else {
                            BuildersKt.launch(fragment.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new PendingCallTask(fragment, context, null));
                        }
                    }
                }
            });
        }
    }
}
