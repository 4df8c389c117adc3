/*
 * Stateless static helpers that build strings by concatenation or StringBuilder, send them to
 * logcat or the Crashlytics log, put formatted text into a TextView, and handle two Android binder
 * chores. Each method works only on its arguments. The methods that take a StringBuilder append
 * into the caller's builder, so its contents keep growing across calls.
 */
package app.util;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import c.c.b.b.c.k_2;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

public class TextBuilders {

    /**
     * Linear map: subtract inMin, multiply by scale, add outMin; value 5, inMin 2, scale 3, outMin
     * 1 gives (5-2)*3+1 = 10.
     */
    public static float scaleAndOffset(float value, float inMin, float scale, float outMin) {
        return (value - inMin) * scale + outMin;
    }

    /**
     * Multiplies before dividing so integer truncation happens only once: 7*3/2+1 = 21/2+1 = 11;
     * the product wraps on int overflow before the division.
     */
    public static int scaleIntAndOffset(int value, int numerator, int denominator, int outOffset) {
        return value * numerator / denominator + outOffset;
    }

    public static String concatWithInt(String prefix, int value) {
        return prefix + value;
    }

    /**
     * The fragment is joined in through its toString.
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends into the caller's builder, so the returned text also holds whatever sb contained
     * before.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Returns the parser's position description followed by suffix, plus any earlier contents of
     * sb.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Capacity is only an initial size hint; the ints are appended as decimal text, and the
     * builder is returned for further appends.
     */
    public static StringBuilder createBuilderWithFive(int capacity, String a, int b, String c, int d) {
        return new StringBuilder(capacity).append(a).append(b).append(c).append(d);
    }

    public static StringBuilder createBuilderWithFour(int capacity, String a, String b, String c, String d) {
        return new StringBuilder(capacity).append(a).append(b).append(c).append(d);
    }

    public static StringBuilder newBuilderWith(String initial) {
        return new StringBuilder().append(initial);
    }

    /**
     * String.valueOf turns null into the four-character text null, so a null s gives 4 + offset
     * instead of throwing.
     */
    public static int lengthPlus(String s, int offset) {
        return String.valueOf(s).length() + offset;
    }

    /**
     * The joined text goes to the Crashlytics custom log, not to logcat.
     */
    public static void sendConcatenated(String prefix, String suffix, FirebaseCrashlytics sink) {
        sink.log(prefix + suffix);
    }

    /**
     * Logs at debug level; sb keeps the appended fragment afterwards.
     */
    public static void logFragment(StringBuilder sb, Fragment fragment, String tag) {
        sb.append(fragment);
        Log.d(tag, sb.toString());
    }

    /**
     * Returns nothing; the result is left in sb.
     */
    public static void appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    public static void logWarning(StringBuilder sb, String a, String b, String c, String tag) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        Log.w(tag, sb.toString());
    }

    /**
     * Only the first length arguments are used: copyOf truncates, or pads with null when length
     * exceeds args.length; tag is the expression name the Kotlin null check reports if format
     * returned null.
     */
    public static void formatToView(Object[] args, int length, String fmt, String tag, TextView textView) {
        String result = String.format(fmt, Arrays.copyOf(args, length));
        Intrinsics.checkNotNullExpressionValue(result, tag);
        textView.setText(result);
    }

    /**
     * Passes msg and t to k_2.n2, then returns a new RemoteException with no message or cause,
     * which the caller must throw itself.
     */
    public static RemoteException createRemoteException(String msg, Throwable t) {
        k_2.n2(msg, t);
        return new RemoteException();
    }

    /**
     * The parcel is recycled after its binder is read, so the caller must not touch it afterwards.
     */
    public static IObjectWrapper readInterface(Parcel parcel) {
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return result;
    }

    public static String buildStringWithInt(int capacity, String prefix, int value) {
        return new StringBuilder(capacity).append(prefix).append(value).toString();
    }

    public static String buildStringWithTwoInts(int capacity, String prefix, int a, String mid, int b) {
        return new StringBuilder(capacity).append(prefix).append(a).append(mid).append(b).toString();
    }

    public static String buildStringTwo(int capacity, String a, String b) {
        return new StringBuilder(capacity).append(a).append(b).toString();
    }

    public static String buildStringThree(int capacity, String a, String b, String c) {
        return new StringBuilder(capacity).append(a).append(b).append(c).toString();
    }

    /**
     * Appends a space, then the view, its adapter, layout manager and context through their
     * toString; a missing adapter or layout manager shows as null.
     */
    public static String appendViewState(RecyclerView view, StringBuilder sb) {
        sb.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return sb.toString();
    }
}
