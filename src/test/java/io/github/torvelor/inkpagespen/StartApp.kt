package io.github.torvelor.inkpagespen

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric: `mvn -q test -Dtest=StartApp -Dseconds=60` keeps it serving for that long. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        println(app.get().status.text)
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println(app.get().status.text)
        app.destroy()
    }
}
