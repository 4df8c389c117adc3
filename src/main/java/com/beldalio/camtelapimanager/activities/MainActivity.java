/*
 * Sets up the app's main screen. It reads a role name and a JSON user from the launching intent,
 * shares the user through an activity-scoped UserViewModel, and places one role-specific fragment
 * in main_container. It then fetches Firebase Remote Config asynchronously to decide whether to
 * show a banner ad and to copy the Orange and MTN flags into the default SharedPreferences. An
 * in-app update check uses those same preferences: onActivityResult records a cancelled update
 * flow, and onCreate then waits a day before prompting again. A last block reads the review timing
 * preferences.
 */
package com.beldalio.camtelapimanager.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.dialer.AppLog;
import app.dialer.AuthUtils;
import app.fragments.ApiFragment;
import app.fragments.ChoiceFragment;
import app.fragments.DealerFragment;
import app.fragments.OwnerFragment;
import app.remote.UserViewModel;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.TaskExecutors;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.beldalio.camtelapimanager.R;
import com.beldalio.camtelapimanager.model.Role;
import com.beldalio.camtelapimanager.model.User;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.Date;

public final class MainActivity extends AppCompatActivity {
    /**
     * Ties the update flow started in onCreate to the result checked in onActivityResult; both
     * sides must use this same value.
     */
    public final int updateRequestCode = 11;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled flow carrying this request code sets update_ask_later, which makes the
        // next onCreate wait one day after the update_time written just before the flow started.
        if (requestCode == updateRequestCode && resultCode == RESULT_CANCELED) {
            AppLog.logDebug("nnb", "Update flow failed! Result code: " + resultCode);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("update_ask_later", true);
            editor.apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Role userRole = Role.NONE;
        User user = null;

        if (getIntent() != null) {
            Intent receivedIntent = getIntent();
            Bundle args = receivedIntent.getExtras();
            if (args != null) {
                // A missing role key leaves userRole as Role.NONE, which then selects the fragment
                // through its ordinal below.
                final String userRoleStr = args.getString("role", null);
                if (userRoleStr != null) {
                    userRole = Role.Companion.fromValue(userRoleStr);
                }
                final String userStr = args.getString("user", null);
                if (userStr != null) {
                    // ViewModelProvider(this) scopes the model to this activity, so the same
                    // instance survives configuration changes and can be shared with its
                    // fragments.
                    UserViewModel userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
                    // Gson builds the User from the JSON extra, and setValue publishes it
                    // synchronously, which must happen on the main thread.
                    user = new Gson().fromJson(userStr, User.class);
                    userViewModel.user.setValue(user);
                }
            }
        }

        View mainView = findViewById(R.id.main_container);
        // if we use a layout with fragment_container, let's ensure we're not re-creating it from a previous state
        if (mainView != null && savedInstanceState == null) {
            // The fragment is chosen by the ordinal of the role
            int ordinal = userRole.ordinal();
            Fragment contentFragment;
            String tag;
            // The mapping relies on enum order: ordinals 1, 2 and 8 have their own fragments, and
            // every other ordinal gets ChoiceFragment. Reordering Role changes which screen
            // opens.
            if (ordinal == 1) {
                contentFragment = new OwnerFragment();
                tag = "owner";
            } else if (ordinal == 2) {
                contentFragment = new ApiFragment();
                tag = "api";
            } else if (ordinal == 8) {
                contentFragment = new DealerFragment();
                tag = "dealer";
            } else {
                contentFragment = new ChoiceFragment();
                tag = "operation";
            }
            FragmentTransaction opLauncher = getSupportFragmentManager().beginTransaction();
            // The tag lets the fragment manager find the placed fragment later; replace removes
            // any fragment already in main_container.
            opLauncher.replace(R.id.main_container, contentFragment, tag);
            opLauncher.commit();
        }

        AdView mAdView = findViewById(R.id.adView);

        // With a one-hour minimum interval, fetches within the hour are served from the cached
        // values rather than from the network.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L) // This is in seconds and it equates to one hour.
                .build();
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);

        // Fetch the remote config and activate it
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public final void onComplete(final Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // adsValue is only logged. A key missing from both the activated values and
                    // the defaults logs as an empty string, and the decision below reads "ads"
                    // again as a boolean.
                    String adsValue = firebaseRemoteConfig.getString("ads");
                    AppLog.logDebug("nnb", "remote config: " + adsValue);

                    // Without a true "ads" value the banner is neither initialized nor loaded and
                    // keeps whatever visibility the layout gives it.
                    if (firebaseRemoteConfig.getBoolean("ads")) {
                        // The ad request is sent right away, without waiting for the ignored
                        // initialization callback.
                        MobileAds.initialize(MainActivity.this, EmptyInitListener.instance);

                        mAdView.setVisibility(View.VISIBLE);
                        mAdView.loadAd(new AdRequest.Builder().build());
                    }

                    boolean isOrangeEnabled = firebaseRemoteConfig.getBoolean("orange_money");
                    // The preference is written only when the remote flag differs from what
                    // AuthUtils currently reports, which avoids a write on every launch.
                    if ((AuthUtils.isOrangeEnabled(MainActivity.this) != isOrangeEnabled)) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("orange", isOrangeEnabled);
                        editor.apply();
                    }

                    boolean isMtnEnabled = firebaseRemoteConfig.getBoolean("mtn_money");
                    if ((AuthUtils.isMtnEnabled(MainActivity.this) != isMtnEnabled)) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("mtn", isMtnEnabled);
                        editor.apply();
                    }
                }
            }
        });

        // Ask for developper updates
        SharedPreferences updatePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When update_never_show is true, the update check is skipped entirely.
        if (!updatePreferences.getBoolean("update_never_show", false)) {
            boolean timeToAskUpdate = true;
            if (updatePreferences.getBoolean("update_ask_later", false)) {
                long currentTimeMillis = System.currentTimeMillis();
                // Asked later: wait one day after the last prompt
                if (currentTimeMillis <= updatePreferences.getLong("update_time", -1L) + 86400000) {
                    timeToAskUpdate = false;
                }
            }
            if (timeToAskUpdate) {
                SharedPreferences.Editor updateEditor = updatePreferences.edit();
                // The flag is cleared before the check, so it is set again only if this new flow
                // is cancelled; if no flow starts, the check repeats on every onCreate.
                updateEditor.putBoolean("update_ask_later", false);
                updateEditor.apply();

                // Create manager instance.
                final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

                // Checks if app is available to update
                OnSuccessListener<AppUpdateInfo> updateInfoListener = new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // 2: update available, priority of 4 or more, 1: immediate update
                        if (appUpdateInfo.updateAvailability() == 2
                                && appUpdateInfo.updatePriority() >= 4
                                && appUpdateInfo.isUpdateTypeAllowed(1)
                        ) {
                            // Trigger update
                            long time = new Date().getTime();
                            // The timestamp is saved before the flow starts, so a cancellation has
                            // a base for the one-day wait.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("update_time", time);
                            editor.apply();
                            // The flow reports back through onActivityResult with
                            // updateRequestCode.
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, MainActivity.this, updateRequestCode);
                        }
                    }
                };
                // The main-thread executor makes the success callback, and so
                // startUpdateFlowForResult, run on the UI thread with this activity.
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(TaskExecutors.MAIN_THREAD, updateInfoListener);
            }
        }

        // Review timing is read but no review is requested here
        SharedPreferences reviewPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!reviewPreferences.getBoolean("review_never_show", false)) {
            // The due time is one day after review_time. The comparison yields -1 before that
            // time, 0 exactly at it and 1 after it.
            if (reviewPreferences.getBoolean("review_ask_later", false)) {
                long currentTimeMillis = System.currentTimeMillis();
                long reviewDueTime = reviewPreferences.getLong("review_time", -1L) + 86400000;
                int reviewComparison = currentTimeMillis < reviewDueTime ? -1 : currentTimeMillis == reviewDueTime ? 0 : 1;
            }
        }
    }
}
