package io.github.torvelor.inkpagespen

import kotlin.math.hypot

/** Affine calibration window→screen, u = k*x + d. Least squares; coordinates are
 *  centred internally, then expanded back. */
object Calib {
    /** Free fit; k stays kNow with too few points, too little spread, or a slope outside 0.4..8.0. */
    fun fit(p: List<DoubleArray>, kNow: Double): Triple<Double, Double, Double> {
        val n = p.size.toDouble()
        val mx = p.sumOf { it[0] } / n; val my = p.sumOf { it[1] } / n
        val mu = p.sumOf { it[2] } / n; val mv = p.sumOf { it[3] } / n
        var sxx = 0.0; var sxy = 0.0; var spread = 0.0
        for (q in p) { sxx += (q[0] - mx) * (q[0] - mx) + (q[1] - my) * (q[1] - my)
                       sxy += (q[0] - mx) * (q[2] - mu) + (q[1] - my) * (q[3] - mv)
                       for (r in p) spread = maxOf(spread, hypot(q[0] - r[0], q[1] - r[1])) }
        val k = if (p.size < 2 || spread < 150 || sxx <= 0) kNow
                else (sxy / sxx).let { if (it !in 0.4..8.0) kNow else it }
        return Triple(k, mu - k * mx, mv - k * my)
    }

    /** Best intercepts with k held (exact one-parameter least squares). */
    fun fitAt(p: List<DoubleArray>, k: Double): Triple<Double, Double, Double> {
        val n = p.size.toDouble()
        return Triple(k, p.sumOf { it[2] - k * it[0] } / n, p.sumOf { it[3] - k * it[1] } / n)
    }

    /** Residual of a single point (window → expected u,v) in screen px. */
    fun residual(q: DoubleArray, fit: Triple<Double, Double, Double>): Double {
        val eu = fit.first * q[0] + fit.second
        val ev = fit.first * q[1] + fit.third
        return hypot(q[2] - eu, q[3] - ev)
    }
}
