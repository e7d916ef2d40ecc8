package com.qualarex.connect.protocol

/** Dotted version compare: "0.9.38" > "0.9.36", "1.10" > "1.9", a missing part counts as 0. */
object VersionCompat {
    fun compare(a: String, b: String): Int {
        val x = a.split('.')
        val y = b.split('.')
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = part(x.getOrNull(i)).compareTo(part(y.getOrNull(i)))
            if (c != 0) return c
        }
        return 0
    }

    // The leading digits of a part, so "38-beta" reads as 38.
    private fun part(p: String?): Int = p?.takeWhile(Char::isDigit)?.toIntOrNull() ?: 0
}
