/*
 * Manual Robolectric entry point that starts the test backend, launches the app and prints what
 * the user would read.
 */
package app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, run by hand (see the README): the backend stand-in comes up, MainActivity is
 * launched with the role and user extras given as -Drole=... and -Duser=..., and every visible text
 * of the screen it shows (and of a dialog it opens) is printed in order. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestBackend.reset()
        // Only properties that are set become extras; mapNotNull drops the others, so with neither
        // given the app starts without extras.
        val extras = listOf("role", "user").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val activity: Activity = launchApp(*extras.toTypedArray())
        // Six seconds of wall time, checked after each looper pass, lets slow backend replies land
        // before printing.
        val end = System.currentTimeMillis() + 6000
        waitFor("the screen to settle") { System.currentTimeMillis() > end }
        println("== screen ==")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog ==")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped with its whole subtree, so only what is on screen prints.
        if (!view.isShown) return
        // Blank text falls back to the hint, so an empty input prints its hint; a view with
        // neither prints nothing.
        if (view is TextView) (view.text?.takeIf { it.isNotBlank() } ?: view.hint)?.let { println(it) }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
