package org.bravevel.ime

/**
 * The keyboard's layout data: consonant groups, the consonant pyramid, vowels and tempo labels.
 * Every reading here has a glyph in bravevel/new-glyph-codepoints.json.
 */
object KeyboardData {

    /** A consonant group, with the OKLCH hue (degrees) its keys are tinted by. */
    enum class Group(val label: String, val hue: Float) {
        NKENGE("Nkenge", 30f),
        NKANDU("Nkandu", 120f),
        NSONA("Nsona", 210f),
        KONZO("Konzo", 300f),
    }

    /** The groups in pyramid column order: row[i] of PYRAMID belongs to COLUMNS[i]. */
    val COLUMNS = listOf(Group.NKENGE, Group.NKANDU, Group.NSONA, Group.KONZO)

    // Rows are left-aligned and never longer than the row above, so a column read top down lines
    // up with TEMPOS.
    val PYRAMID = listOf(
        listOf("b", "d", "s", "k"),
        listOf("p", "t", "z", "g"),
        listOf("f", "l", "sh", "y"),
        listOf("v", "n", "tsh"),
        listOf("m", "w"),
    )

    /** One label per pyramid row. */
    val TEMPOS = listOf("I", "II", "III", "IV", "V")

    val VOWELS = listOf("a", "e", "i", "o", "u")

    /** The group's column of the pyramid, top row first. */
    fun readingsFor(group: Group): List<String> {
        val column = COLUMNS.indexOf(group)
        return PYRAMID.mapNotNull { it.getOrNull(column) }
    }

    /** The prenasalized spelling: m before a labial, n before the rest; m and n stay as they are. */
    fun nasalize(reading: String): String = when {
        reading == "m" || reading == "n" -> reading
        reading.first() in "bpvf" -> "m$reading"
        else -> "n$reading"
    }
}
