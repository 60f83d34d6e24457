package sh.sar.basedbank

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper until [done] holds, giving IO coroutines real time to finish. */
fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done is checked before the deadline, so a condition met on the last round still passes.
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        // Sleeping gives background threads real time to finish between looper idles.
        Thread.sleep(20)
    }
}
