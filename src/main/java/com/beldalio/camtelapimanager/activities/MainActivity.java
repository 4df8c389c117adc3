package com.beldalio.camtelapimanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.dialer.AppLog;
import app.dialer.AuthUtils;
import app.fragments.ApiFragment;
import app.fragments.ChoiceFragment;
import app.fragments.DealerFragment;
import app.fragments.OwnerFragment;
import app.remote.UserViewModel;
import c.c.b.b.f.a.cb;
import c.c.b.b.f.a.fo2;
import c.c.b.b.f.a.gl;
import c.c.b.b.f.a.go2;
import c.c.b.b.f.a.ho2;
import c.c.b.b.f.a.io2;
import c.c.b.b.f.a.l0;
import c.c.b.b.f.a.rl2;
import c.c.b.b.f.a.wa;
import c.c.b.b.f.a.zm2;
import c.c.b.d.a.a.c_2;
import c.c.d.z.f_2;
import c.c.d.z.k_2;
import c.c.d.z.p.g_2;
import c.c.d.z.p.m;

import com.google.android.gms.ads.AdView;
import com.beldalio.camtelapimanager.R;
import com.beldalio.camtelapimanager.model.Role;
import com.beldalio.camtelapimanager.model.User;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.Date;

/**
 * Picks the content fragment from the role passed in the intent, then loads remote config to
 * switch ads and payment flags, and may start an in-app update prompt.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * The update flow below is launched with this code, and onActivityResult matches on it.
     */
    public final int updateRequestCode = 11;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled update flow sets ask-later. Since update_time was stored when the flow
        // started, the next prompt waits one day from that moment.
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
                // Without a role extra the role stays Role.NONE, and its ordinal still picks the
                // fragment below.
                final String userRoleStr = args.getString("role", null);
                if (userRoleStr != null) {
                    userRole = Role.Companion.fromValue(userRoleStr);
                }
                final String userStr = args.getString("user", null);
                if (userStr != null) {
                    // The user is published to the activity-scoped UserViewModel, so fragments of
                    // this activity can read the same instance.
                    ViewModel viewModel = new ViewModelProvider(this).get(UserViewModel.class);
                    UserViewModel userViewModel = (UserViewModel) viewModel;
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
            opLauncher.replace(R.id.main_container, contentFragment, tag);
            opLauncher.commit();
        }

        AdView mAdView = findViewById(R.id.adView);

        k_2.b configSettings = new k_2.b();
        configSettings.a = 3600L; // This is in seconds and it equates to one hour.
        k_2 remoteConfigSettings = new k_2(configSettings, null);
        f_2 firebaseRemoteConfig = c.c.b.c.a.L(c.c.d.w.a.a);
        c.c.b.b.c.k_2.d(firebaseRemoteConfig.b, new c.c.d.z.e_2(firebaseRemoteConfig, remoteConfigSettings));

        // Fetch the remote config and activate it
        f_2 firebaseRemoteConfig2 = c.c.b.c.a.L(c.c.d.w.a.a);
        c.c.d.z.p.k_2 rc2 = firebaseRemoteConfig2.f;
        long fetchInterval = rc2.g.a.getLong("minimum_fetch_interval_in_seconds", c.c.d.z.p.k_2.i);
        c.c.b.b.i.i_2<Boolean> result = rc2.e.b().h(rc2.c_4, new g_2(rc2, fetchInterval)).o(c.c.d.z.d_2.a)
                .p(firebaseRemoteConfig2.b, new c.c.d.z.b(firebaseRemoteConfig2));

        result.b(this, new c.c.b.b.i.d_2<Boolean>() {
            @Override
            public final void a(final c.c.b.b.i.i_2<Boolean> task) {
                // On a failed fetch nothing below runs, so the stored orange and mtn flags keep
                // their previous values and this code never shows the ad view.
                if (task.n()) {
                    c.c.d.w.a firebase = c.c.d.w.a.a;

                    // Read "ads" from the activated values, then from the defaults
                    m getHandler = c.c.b.c.a.L(firebase).g;
                    // adsValue is only logged. A key missing from both sources logs as an empty
                    // string, and the decision below reads "ads" again as a boolean.
                    String adsValue = m.c(getHandler.c_4, "ads");
                    if (adsValue != null) {
                        getHandler.a("ads", m.b(getHandler.c_4));
                    } else {
                        adsValue = m.c(getHandler.d, "ads");
                        if (adsValue == null) {
                            m.d("ads", "String");
                            adsValue = "";
                        }
                    }
                    AppLog.logDebug("nnb", "remote config: " + adsValue);

                    if (c.c.b.c.a.L(firebase).a("ads")) {
                        MainActivity activity = MainActivity.this;
                        EmptyInitListener initListener = EmptyInitListener.instance;
                        go2 adsSettingManager = go2.e();
                        // d is set before any setup work and is checked first, so under this lock
                        // a second entry never repeats the setup.
                        synchronized (adsSettingManager.b) {
                            if (adsSettingManager.d) {
                                go2.e().a_4.add(initListener);
                            } else if (adsSettingManager.e) {
                                adsSettingManager.a();
                            } else {
                                adsSettingManager.d = true;
                                go2.e().a_4.add(initListener);
                                // activity is MainActivity.this, which is never null, so this
                                // cannot throw here.
                                if (activity == null) {
                                    throw new IllegalArgumentException("Context cannot be null.");
                                }
                                try {
                                    if (wa.b == null) {
                                        wa.b = new wa();
                                    }
                                    wa.b.a(activity, null);
                                    adsSettingManager.d(activity);
                                    adsSettingManager.c_4.r1(adsSettingManager.new a(null));
                                    adsSettingManager.c_4.J2(new cb());
                                    adsSettingManager.c_4.A0();
                                    zm2 adsService = adsSettingManager.c_4;
                                    fo2 initRunnable = new fo2(adsSettingManager, activity);
                                    adsService.H6(null, new c.c.b.b.d.b<>(initRunnable));
                                    l0.a(activity);
                                    c.c.b.b.f.a.b0<Boolean> initFlag = l0.a3;
                                    if (!rl2.j.f.a(initFlag).booleanValue() && !adsSettingManager.b().endsWith("0")) {
                                        c.c.b.b.c.k_2.E2("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                                        adsSettingManager.h = new ho2(adsSettingManager);
                                        gl.b.post(new io2(adsSettingManager, initListener));
                                    }
                                } catch (RemoteException e) {
                                    c.c.b.b.c.k_2.t2("MobileAdsSettingManager initialization failed", e);
                                }
                            }
                        }

                        // The ad view is made visible and loaded only when "ads" is true.
                        mAdView.setVisibility(View.VISIBLE);
                        c.c.b.b.a.e_2.a builder = new c.c.b.b.a.e_2.a();
                        c.c.b.b.a.e_2 adRequest = new c.c.b.b.a.e_2(builder);
                        mAdView.a(adRequest);
                    }

                    boolean isOrangeEnabled = c.c.b.c.a.L(firebase).a("orange_money");
                    // The preference is written only when the remote value differs from the
                    // current one.
                    if ((AuthUtils.isOrangeEnabled(MainActivity.this) != isOrangeEnabled)) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("orange", isOrangeEnabled);
                        editor.apply();
                    }

                    boolean isMtnEnabled = c.c.b.c.a.L(firebase).a("mtn_money");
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
        // Nothing in this class sets update_never_show, so once it is true the update check is
        // skipped for good.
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
                // Ask-later is cleared before the check. If no update qualifies, the next launch
                // checks again straight away.
                updateEditor.putBoolean("update_ask_later", false);
                updateEditor.apply();

                // Create manager instance.
                c.c.b.d.a.a.r updateComponent;
                // The component is created once under the class lock and reused. The application
                // context is preferred, and the activity is used only if that is null.
                synchronized (c.c.b.c.a.class) {
                    if (c.c.b.c.a.a_4 == null) {
                        Context applicationContext = getApplicationContext();
                        c.c.b.d.a.a.g_2 updateModule = new c.c.b.d.a.a.g_2(applicationContext == null
                                ? this : applicationContext);
                        c.c.b.c.a.O(updateModule, c.c.b.d.a.a.g_2.class);
                        c.c.b.c.a.a_4 = new c.c.b.d.a.a.r(updateModule);
                    }
                    updateComponent = c.c.b.c.a.a_4;
                }
                final c.c.b.d.a.a.b appUpdateManager = updateComponent.f.a();

                // Task with the info used to check for an update.
                c.c.b.d.a.h.o<c.c.b.d.a.a.a> appUpdateInfoTask = appUpdateManager.a();

                // Checks if app is available to update
                c.c.b.d.a.h.b updateInfoListener = new c.c.b.d.a.h.b() {
                    @Override
                    public void b(Object info) {
                        c.c.b.d.a.a.a appUpdateInfo = (c.c.b.d.a.a.a) info;
                        // 2: update available, priority of 4 or more, 1: immediate update
                        if (appUpdateInfo.o() == 2
                                && appUpdateInfo.p() >= 4
                                && appUpdateInfo.j(c_2.c(1)) != null
                        ) {
                            // Trigger update
                            long time = new Date().getTime();
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("update_time", time);
                            editor.apply();
                            // The result comes back through onActivityResult with
                            // updateRequestCode.
                            appUpdateManager.b(appUpdateInfo, 1, MainActivity.this, updateRequestCode);
                        }
                    }
                };
                appUpdateInfoTask.b(c.c.b.d.a.h.d_2.a, updateInfoListener);
            }
        }

        // Review timing is read but no review is requested here
        SharedPreferences reviewPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!reviewPreferences.getBoolean("review_never_show", false)) {
            if (reviewPreferences.getBoolean("review_ask_later", false)) {
                long currentTimeMillis = System.currentTimeMillis();
                long reviewDueTime = reviewPreferences.getLong("review_time", -1L) + 86400000;
                int reviewComparison = currentTimeMillis < reviewDueTime ? -1 : currentTimeMillis == reviewDueTime ? 0 : 1;
            }
        }
    }
}
