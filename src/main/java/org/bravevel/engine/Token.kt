package org.bravevel.engine

/**
 * src keeps the original case and, for a nasal-coda ZITA, includes the absorbed n or m.
 */
data class Token(
    val kind: Kind,
    val src: String,
    /** The Mandombe glyph string; FLAG and LIT characters are kept raw. */
    val glyph: String,
) {
    enum class Kind {
        /** Mandombe syllable glyph. */
        ZITA,

        /** Single letter that starts no known syllable; kept raw. */
        FLAG,

        /** Any non-letter character, kept unchanged. */
        LIT,
    }
}
