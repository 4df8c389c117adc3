/*
 * Shared helpers for the Robolectric tests: one test backend per JVM, loops that drive the paused
 * main looper while IO threads answer, and an EventBus recorder. Other helpers launch
 * MainActivity, store credentials, tap, type and answer permission requests as the system would.
 * Tests call TestBackend.reset first, then launchApp, then drive the screen through waitFor and
 * advance.
 */
package app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.dialer.MessageEvent
import app.dialer.AuthUtils
import backend.BackendServer
import com.beldalio.camtelapimanager.R
import com.beldalio.camtelapimanager.activities.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Base64
import java.util.Collections

/** The backend stand-in, started once on 127.0.0.1:443 (the app's URLs carry no port) and reset per test. */
object TestBackend {
    /**
     * Lazy, so the server starts on the first reset and the same instance serves every later test
     * in the JVM.
     */
    private val server: BackendServer by lazy { BackendServer.start(443) }

    fun reset() = server.reset()

    /**
     * The name:password pair Base64-encoded, the value signIn stores as the authentication.
     */
    fun auth(name: String, password: String): String =
        Base64.getEncoder().encodeToString("$name:$password".toByteArray())
}

/** Runs the main looper until the condition holds, letting the IO threads answer. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Thirty seconds of wall time, after which check throws IllegalStateException naming what was
    // awaited.
    val end = System.currentTimeMillis() + 30000
    while (true) {
        // idle runs every task already queued on the main looper, so posted results are applied
        // before the condition is read; a condition of { true } makes the call a single idle pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Sleeping gives the IO threads time to answer before the next pass.
        Thread.sleep(20)
    }
}

/** Moves the main looper's clock on, for the 5 s polls. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Collects the codes of the events the app posts on the EventBus. */
class Events {
    // Synchronized, since EventBus delivers to an @Subscribe method on the posting thread by
    // default, which may be a background thread.
    val codes: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    @Subscribe
    fun on(event: MessageEvent) {
        codes += event.code
    }

    fun register() = apply { EventBus.getDefault().register(this) }

    fun unregister() = EventBus.getDefault().unregister(this)
}

/** The last app launchApp started, to stop, restart or recreate it as the system does. */
lateinit var launched: ActivityController<MainActivity>

/** Starts the app as the launcher does, with the given extras (role, user). */
fun launchApp(vararg extras: Pair<String, String>): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    // setup() takes the activity through create, start, resume and visible in one call.
    launched = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return launched.get().also { waitFor("start") { true } }
}

/** Stores the credentials as a login does. */
fun signIn(name: String, password: String) {
    // Called before launchApp, so the app starts already signed in.
    AuthUtils.setAuthentication(RuntimeEnvironment.getApplication(), TestBackend.auth(name, password))
    AuthUtils.setUsername(RuntimeEnvironment.getApplication(), name)
}

val MainActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.main_container)

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    waitFor("tap") { true }
}

/** Answers the next permission request as the system does, every permission with this result. */
fun MainActivity.answerPermissions(result: Int) {
    // Drains started activities until the permission request is found. Other intents on the way
    // are consumed, and first throws NoSuchElementException if none matches.
    val request = generateSequence { shadowOf(application).nextStartedActivity }.first { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    // The same grant result is given for every name asked, delivered as the activity result the
    // request intent expects.
    shadowOf(this).receiveResult(request, android.app.Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
}

fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
