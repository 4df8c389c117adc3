/*
 * Reads and writes account settings in the app's default SharedPreferences, fetching the
 * preferences anew on every call so this class caches no state. Getters and setters pair up by
 * key: "authentication" and "username" are strings with both a getter and a setter. "mtn" and
 * "orange" are booleans that are only read here.
 */
package app.dialer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class AuthUtils {
    /**
     * Returns null when no authentication value has been stored yet.
     */
    public static final String getAuthentication(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "PreferenceManager.getDef\u2026haredPreferences(context)");
        return preferences.getString("authentication", null);
    }

    /**
     * Defaults to false when the "mtn" key was never written, so a fresh install reports this
     * carrier as disabled.
     */
    public static final boolean isMtnEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "PreferenceManager.getDef\u2026haredPreferences(context)");
        return preferences.getBoolean("mtn", false);
    }

    /**
     * Same default as isMtnEnabled: false until the "orange" key is written.
     */
    public static final boolean isOrangeEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "PreferenceManager.getDef\u2026haredPreferences(context)");
        return preferences.getBoolean("orange", false);
    }

    public static final String getUsername(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "PreferenceManager.getDef\u2026haredPreferences(context)");
        return preferences.getString("username", null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getAuthentication already sees the new value. Passing null removes the key, so
     * later reads return null again.
     */
    public static final void setAuthentication(Context context, String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "PreferenceManager.getDef\u2026haredPreferences(context)");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("authentication", value);
        editor.apply();
    }

    /**
     * Behaves like setAuthentication, with apply() and removal on null, but under the "username"
     * key.
     */
    public static final void setUsername(Context context, String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "PreferenceManager.getDef\u2026haredPreferences(context)");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", value);
        editor.apply();
    }
}
