package app

import android.os.Looper
import app.dialer.ApiFragment
import backend.BackendServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64
import java.util.Collections

/** The backend stand-in, started once on 127.0.0.1:443 (the app's URLs carry no port) and reset per test. */
object TestBackend {
    private val server: BackendServer by lazy { BackendServer.start(443) }

    fun reset() = server.reset()

    fun auth(name: String, password: String): String =
        Base64.getEncoder().encodeToString("$name:$password".toByteArray())
}

/** Runs the main looper until the condition holds, letting the IO threads answer. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Moves the main looper's clock on, for the 5 s polls. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Collects the codes of the events the app posts on the EventBus. */
class Events {
    val codes: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    @Subscribe
    fun on(event: ApiFragment) {
        codes += event.code
    }

    fun register() = apply { EventBus.getDefault().register(this) }

    fun unregister() = EventBus.getDefault().unregister(this)
}
