/*
 * Runs a loopback HTTP helper on port 8765 and a full-screen text view that shows the calibration
 * fit and a summary of side-button strokes. Pen touch-downs on the view feed ButtonTrack. Requests
 * reach handle on the server's threads, which either reads that summary or refits the calibration
 * from posted points. The status text, pen and handle all lock on the activity, so fit and track
 * are never read while another thread changes them. Every change ends in refresh, and the server
 * lives from onCreate to onDestroy.
 */
package io.github.torvelor.inkpagespen

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.widget.TextView
import com.vallezo.android.sdk.extension.toSimpleNameString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Serves the loopback helper and shows its state: the calibration fit and the side-button strokes. */
class MainActivity : Activity() {
    private val track = ButtonTrack()
    /**
     * Holds k, du and dv in that order, starting at k = 1 with zero offsets; the status text and
     * fitJson read them by position.
     */
    private var fit = Triple(1.0, 0.0, 0.0)
    private lateinit var server: HelperServer
    lateinit var status: TextView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        // The listener returns pen's result, so the view consumes only the events that pen counts.
        status.setOnTouchListener { _, event -> pen(event) }
        setContentView(status)
        refresh()
        // handle calls refresh, which writes to status, so the server starts only after the view
        // exists.
        server = HelperServer(PORT, ::handle)
        server.start()
        Log.i(HelperServer.TAG, "${toSimpleNameString()} serves http://127.0.0.1:$PORT")
    }

    override fun onDestroy() {
        // The port is released here; AppTest expects a refused connection once the activity is
        // destroyed.
        server.stop()
        super.onDestroy()
    }

    /** Feeds the pen's strokes to the button tracking; finger touches are left alone. */
    @Synchronized
    private fun pen(event: MotionEvent): Boolean {
        // Only the start of a stroke is counted, so the moves and the lift of the same stroke are
        // not counted again.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return false
        val now = System.currentTimeMillis()
        when (event.getToolType(0)) {
            MotionEvent.TOOL_TYPE_ERASER -> track.erasingBegins(now)
            MotionEvent.TOOL_TYPE_STYLUS -> track.drawingBegins(event.isButtonPressed(MotionEvent.BUTTON_STYLUS_PRIMARY), now)
            else -> return false
        }
        refresh()
        return true
    }

    /**
     * Locked because a POST on a server thread can replace fit while the UI thread builds this
     * text.
     */
    @Synchronized
    private fun statusText() = "${getString(R.string.app_name)}\nhttp://127.0.0.1:$PORT\n" +
        "k = ${fit.first}, du = ${fit.second}, dv = ${fit.third}\n${track.summary(System.currentTimeMillis())}"

    /**
     * runOnUiThread runs the update at once on the UI thread and posts it from any other thread,
     * so server threads can call this.
     */
    private fun refresh() = runOnUiThread { status.text = statusText() }

    private fun fitJson() = JSONObject().put("k", fit.first).put("du", fit.second).put("dv", fit.third)

    /** Answers the helper's requests; called on the server's threads. */
    @Synchronized
    fun handle(method: String, path: String, body: String): String = try {
        // Matching on method and path together sends a GET /calib to the unknown-path answer.
        when ("$method $path") {
            "GET /status" -> fitJson().put("buttons", track.summary(System.currentTimeMillis()))
            "POST /calib" -> {
                val request = JSONObject(body)
                val points = request.optJSONArray("points")
                if (points == null || points.length() == 0) JSONObject().put("error", "no points")
                else {
                    // Each point needs at least four numbers; a short entry or a non-numeric entry
                    // throws JSONException, which the catch turns into an error answer.
                    val p = List(points.length()) { i -> points.getJSONArray(i).let { q -> DoubleArray(4) { q.getDouble(it) } } }
                    // Both branches receive the current k; holdK only chooses fitAt over fit.
                    fit = if (request.optBoolean("holdK")) Calib.fitAt(p, fit.first) else Calib.fit(p, fit.first)
                    refresh()
                    // Residuals are taken against the new fit, one for each point in the posted
                    // order.
                    fitJson().put("residuals", JSONArray(p.map { Calib.residual(it, fit) }))
                }
            }
            else -> JSONObject().put("error", "unknown path")
        }
    } catch (e: JSONException) {
        JSONObject().put("error", e.message)
    }.toString()

    companion object {
        const val PORT = 8765
    }
}
