package io.github.torvelor.inkpagespen

/** Tracks strokes made with the side button. A stroke counts as a button stroke
 *  only via the drawing flag, once at least three false strokes were seen and the
 *  true strokes stay below half of the recent history. Erasing callbacks are
 *  counted and shown but not used for the verdict. */
class ButtonTrack {
    private val hist = ArrayDeque<Boolean>()
    var falseSeen = 0
        private set
    var lastAt = 0L
        private set
    var viaFlag = 0
        private set
    var viaErasing = 0
        private set
    var lastVia = ""
        private set

    fun drawingBegins(flag: Boolean, now: Long): Boolean {
        val fired = flag && falseSeen >= 3 && (hist.count { it } + (if (flag) 1 else 0)) * 2 < hist.size + 1
        hist.addLast(flag)
        if (hist.size > 20) hist.removeFirst()
        if (!flag) falseSeen++
        if (fired) note("drawing flag", now)
        return fired
    }

    fun erasingBegins(now: Long) = note("erasing callbacks", now)

    private fun note(via: String, now: Long) {
        if (via == "drawing flag") viaFlag++ else viaErasing++
        lastVia = via
        lastAt = now
    }

    fun summary(now: Long): String {
        val seen = if (lastAt == 0L) "not seen yet" else "${(now - lastAt) / 1000} s ago, via $lastVia"
        return "button strokes: $seen (erasing callbacks $viaErasing, drawing flag $viaFlag); drawing flag true on " +
            "${hist.count { it }} of the last ${hist.size} strokes"
    }
}
