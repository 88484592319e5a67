/*
 * Plain JUnit tests with no activity: the button verdict of ButtonTrack, the guards that keep k in
 * Calib.fit, the server's body-size limit, and the simple-name extensions.
 */
package io.github.torvelor.inkpagespen

import com.vallezo.android.sdk.extension.compatSimpleName
import com.vallezo.android.sdk.extension.toSimpleNameString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun buttonVerdict() {
        val track = ButtonTrack()
        repeat(2) { track.drawingBegins(false, 0) }
        // Two false strokes are not yet enough, so a true stroke gives no verdict.
        assertFalse("no verdict before three false strokes", track.drawingBegins(true, 0))
        track.drawingBegins(false, 0)
        assertTrue(track.drawingBegins(true, 0))
        // After three false strokes and two true ones, the true strokes reach half the history, so
        // the verdict is withheld.
        assertFalse("true strokes reach half the history", track.drawingBegins(true, 0))
        repeat(20) { track.drawingBegins(false, 0) }
        // Twenty false strokes push every true stroke out, so the history is expected to hold at
        // most 20 strokes.
        assertTrue(track.summary(0).endsWith("true on 0 of the last 20 strokes"))
    }

    @Test
    fun fitKeepsKNow() {
        // Every point maps with slope 10.
        val line = { x: Double, y: Double -> doubleArrayOf(x, y, 10 * x, 10 * y) }
        assertEquals(1.5, Calib.fit(listOf(line(0.0, 0.0)), 1.5).first, 0.0)
        assertEquals("spread below 150", 1.5, Calib.fit(listOf(line(0.0, 0.0), line(100.0, 100.0)), 1.5).first, 0.0)
        // The points spread 300 apart, but slope 10 is outside the accepted range, so k stays at
        // 1.5.
        assertEquals("slope outside 0.4..8.0", 1.5, Calib.fit(listOf(line(0.0, 0.0), line(300.0, 0.0)), 1.5).first, 0.0)
    }

    @Test
    fun serverDropsBodyOver256KiB() {
        var handled = false
        // Uses the next port to avoid the activity's port; the handler only records that it was
        // reached.
        val server = HelperServer(MainActivity.PORT + 1) { _, _, _ -> handled = true; "{}" }
        server.start()
        try {
            // 262145 is 256 × 1024 + 1, one byte over the limit, so the server is expected to
            // close without an answer and without calling the handler.
            assertEquals("", send("POST /calib HTTP/1.1\r\nContent-Length: 262145\r\n\r\n", MainActivity.PORT + 1))
            assertFalse(handled)
        } finally {
            server.stop()
        }
    }

    @Test
    fun extensionNames() {
        assertEquals("null cls", (null as Class<*>?).compatSimpleName)
        assertTrue(object {}.javaClass.compatSimpleName.startsWith("RulesTest$"))
        assertEquals("String@36452d", "text".toSimpleNameString())
    }
}
