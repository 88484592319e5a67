/*
 * Robolectric tests that start the activity and reach its helper server over a real loopback
 * socket. They check status, CORS preflight and origin rejection, calibration, and pen-stroke
 * counting from end to end. send writes a raw HTTP request and reads until the server closes the
 * socket. json keeps only the body after the blank line and parses it. withApp always destroys the
 * activity, so the fixed port is free for the next test.
 */
package io.github.torvelor.inkpagespen

import android.view.InputDevice
import android.view.MotionEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.Socket

/** Sends a raw request, waiting for the server to listen, and returns the whole answer. */
internal fun send(raw: String, port: Int = MainActivity.PORT): String {
    // Makes 50 tries spaced 100 ms apart, about five seconds, because the server may not be
    // listening yet right after start.
    repeat(50) {
        try {
            // readBytes waits for end of stream, so each call depends on the server closing the
            // connection after it answers.
            return Socket("127.0.0.1", port).use { it.getOutputStream().write(raw.toByteArray()); it.getInputStream().readBytes().decodeToString() }
        } catch (e: ConnectException) {
            Thread.sleep(100)
        }
    }
    throw ConnectException("nothing listens on $port")
}

/**
 * Content-Length counts characters, which equals the byte count only for ASCII bodies such as the
 * ones sent here.
 */
private fun json(method: String, path: String, body: String = "") =
    JSONObject(send("$method $path HTTP/1.1\r\nContent-Length: ${body.length}\r\n\r\n$body").substringAfter("\r\n\r\n"))

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun withApp(test: (MainActivity) -> Unit) {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        try { test(app.get()) } finally { app.destroy() }
    }

    @Test
    fun startServesStatusUntilDestroyed() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val answer = send("GET /status HTTP/1.1\r\n\r\n")
        assertTrue(answer.startsWith("HTTP/1.1 200 OK"))
        assertTrue(JSONObject(answer.substringAfter("\r\n\r\n")).has("buttons"))
        app.destroy()
        // With the server stopped, the connect attempt itself fails, so no retry is wanted here.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", MainActivity.PORT) }
    }

    @Test
    fun preflightAnswersCors() = withApp {
        val answer = send("OPTIONS /calib HTTP/1.1\r\nOrigin: ${HelperServer.ORIGIN}\r\n\r\n")
        assertTrue(answer.startsWith("HTTP/1.1 204"))
        assertTrue(answer.contains("Access-Control-Allow-Origin: ${HelperServer.ORIGIN}\r\n"))
        // Any origin other than HelperServer.ORIGIN is expected to get 403, even on a valid path.
        assertTrue(send("GET /status HTTP/1.1\r\nOrigin: http://example.test\r\n\r\n").startsWith("HTTP/1.1 403"))
    }

    @Test
    fun calibrationOverHttp() = withApp {
        val fit = { answer: JSONObject -> listOf("k", "du", "dv").map { answer.getDouble(it) } }
        val free = json("POST", "/calib", """{"points":[[0,0,10,20],[200,0,410,20],[0,200,10,420]]}""")
        // The points fit u = 2x + 10 and v = 2y + 20 exactly, for example 410 = 2 × 200 + 10, so
        // all three residuals sum to zero.
        assertEquals(listOf(2.0, 10.0, 20.0), fit(free))
        assertEquals(0.0, (0..2).sumOf { free.getJSONArray("residuals").getDouble(it) }, 1e-9)
        // With k held at 2, the two points give du of 14 and 6 and dv of 20 and 24, whose means
        // are the expected 10 and 22.
        assertEquals(listOf(2.0, 10.0, 22.0), fit(json("POST", "/calib", """{"points":[[0,0,14,20],[10,10,26,44]],"holdK":true}""")))
        assertEquals("no points", json("POST", "/calib", """{"points":[]}""").getString("error"))
        assertTrue(json("POST", "/calib", "not json").has("error"))
        // The empty and the malformed requests above must have left the held-k fit unchanged.
        assertEquals(listOf(2.0, 10.0, 22.0), fit(json("GET", "/status")))
        assertEquals("unknown path", json("GET", "/calib").getString("error"))
    }

    // Builds a single-pointer ACTION_DOWN at a fixed spot; pen reads only the action, the tool
    // type and the button state.
    private fun pen(tool: Int, buttons: Int = 0): MotionEvent {
        val pointer = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
        val at = MotionEvent.PointerCoords().apply { x = 100f; y = 300f }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(pointer), arrayOf(at), 0, buttons, 1f, 1f, 0, 0,
            InputDevice.SOURCE_STYLUS, 0)
    }

    @Test
    fun penStrokesReachTheSummary() = withApp { app ->
        repeat(3) { app.dispatchTouchEvent(pen(MotionEvent.TOOL_TYPE_STYLUS)) }
        app.dispatchTouchEvent(pen(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY))
        assertTrue(json("GET", "/status").getString("buttons").contains("via drawing flag"))
        app.dispatchTouchEvent(pen(MotionEvent.TOOL_TYPE_ERASER))
        app.dispatchTouchEvent(pen(MotionEvent.TOOL_TYPE_FINGER))
        val buttons = json("GET", "/status").getString("buttons")
        // Four stylus strokes with one pressed button, plus one eraser stroke, give these counts;
        // the finger touch is ignored because pen returns false for it.
        assertTrue(buttons.contains("via erasing callbacks (erasing callbacks 1, drawing flag 1); drawing flag true on 1 of the last 4"))
        // refresh carries the same summary to the on-screen text.
        assertTrue(app.status.text.contains(buttons))
    }
}
