package org.bravevel.ime

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** OKLCH colours, as the keys are specified, turned into Android colour ints. */
object Oklch {

    /** Lightness 0..1, chroma, hue in degrees → opaque sRGB, clamped to the gamut. */
    fun toColor(l: Double, c: Double, h: Double): Int {
        val rad = Math.toRadians(h)
        val a = c * cos(rad)
        val b = c * sin(rad)
        // OKLab → LMS (cubed) → linear sRGB
        val lms = doubleArrayOf(
            l + 0.3963377774 * a + 0.2158037573 * b,
            l - 0.1055613458 * a - 0.0638541728 * b,
            l - 0.0894841775 * a - 1.2914855480 * b,
        ).map { it * it * it }
        val r = 4.0767416621 * lms[0] - 3.3077115913 * lms[1] + 0.2309699292 * lms[2]
        val g = -1.2684380046 * lms[0] + 2.6097574011 * lms[1] - 0.3413193965 * lms[2]
        val bl = -0.0041960863 * lms[0] - 0.7034186147 * lms[1] + 1.7076147010 * lms[2]
        return (0xFF shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(bl)
    }

    // sRGB gamma encoding of one linear channel, clamped, as 0..255
    private fun channel(linear: Double): Int {
        val v = linear.coerceIn(0.0, 1.0)
        val encoded = if (v <= 0.0031308) 12.92 * v else 1.055 * v.pow(1 / 2.4) - 0.055
        return (encoded * 255).roundToInt().coerceIn(0, 255)
    }
}
