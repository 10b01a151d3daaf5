package com.evdeza.misskarnataka

import android.content.Context
import android.os.Looper
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.stubs.FakeAndroidKeyStore
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared setup of the Robolectric tests: the keystore stand-in, the backend stand-in (started once per
 * JVM, its root set as `mk.api.root` before RetrofitClient first reads it), a clean backend and clean
 * app preferences before every test. Use `@get:Rule(order = 0) val env = TestSupport.rule()` (order 0 so
 * it runs before a compose rule launches MainActivity) or call [setUp] from `@Before`.
 */
object TestSupport {
    /** The stand-in's API root, e.g. http://127.0.0.1:PORT/hcgi/api. */
    val apiRoot: String by lazy {
        // Installed once, before any app code can reach the keystore. The lazy block runs once per
        // JVM.
        FakeAndroidKeyStore.install()
        BackendStub.start().also { System.setProperty("mk.api.root", it) }
    }

    fun setUp() {
        // Reading apiRoot starts the server and sets mk.api.root on the first call only.
        apiRoot
        BackendStub.reset()
        val context = RuntimeEnvironment.getApplication()
        listOf("secure_prefs", "apply_prefs", "mk_appearance").forEach {
            // commit() is synchronous, so the preferences are empty before the next activity
            // starts.
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    fun rule() = object : ExternalResource() { override fun before() = setUp() }

    /** Runs the paused main looper until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs the queued main-looper tasks. The sleep below lets background work, such as
            // network calls, move on.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}
