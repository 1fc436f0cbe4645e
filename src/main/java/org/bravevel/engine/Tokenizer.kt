package org.bravevel.engine

object Tokenizer {
    const val MAX_LEN = 6
    private val LETTER = Regex("[a-z\u00E7]")

    /** Any Mandombe glyph present? */
    fun hasGlyph(s: String?): Boolean =
        s?.codePoints()?.anyMatch { isGlyph(it) } ?: false

    /** Does a known syllable of at least two letters start at [at]? */
    internal fun startsSyllable(w: String, at: Int): Boolean {
        // Single letters are never checked, so a lone n or m doesn't count. At the end of the text
        // the loop is empty and the result is false.
        for (len in minOf(MAX_LEN, w.length - at) downTo 2) {
            if (MandombeMap.SYL.containsKey(w.substring(at, at + len))) {
                return true
            }
        }
        return false
    }

    /**
     * Greedy longest-match tokenizer (up to MAX_LEN letters). Case is flattened.
     * A syllable that has a nasal-coda glyph absorbs a following 'n' or 'm'
     * unless a syllable starts there. A letter that starts no known syllable
     * becomes a single FLAG token; every other character is LIT.
     */
    fun tokenize(input: String?): List<Token> {
        // Null input yields an empty list.
        val text = input ?: ""
        // lowercase char by char so indices stay aligned with the original text
        val src = String(CharArray(text.length) { text[it].lowercaseChar() })
        val out = ArrayList<Token>()
        var i = 0
        while (i < src.length) {
            val c = src[i]
            // Each UTF-16 char is tested alone, so a surrogate pair becomes two LIT tokens and
            // joining them restores it.
            if (!c.toString().matches(LETTER)) {
                out.add(Token(Token.Kind.LIT, text[i].toString(), text[i].toString()))
                i++
                continue
            }
            var matched: String? = null
            var mlen = 0
            // The longest candidate wins, and a one-letter entry is used only when no longer one
            // matches.
            for (l in minOf(MAX_LEN, src.length - i) downTo 1) {
                val cand = src.substring(i, i + l)
                if (cand in MandombeMap.SYL) {
                    matched = cand; mlen = l; break
                }
            }
            if (matched == null) {
                out.add(Token(Token.Kind.FLAG, text[i].toString(), text[i].toString()))
                i++
                continue
            }
            var end = i + mlen
            val nxt = src.getOrNull(end)
            val isCoda =
                matched in MandombeMap.NCODA && (nxt == 'n' || nxt == 'm') && !startsSyllable(src, end)
            val cp = if (isCoda) MandombeMap.NCODA.getValue(matched) else MandombeMap.SYL.getValue(matched)
            if (isCoda) end += 1
            out.add(Token(Token.Kind.ZITA, text.substring(i, end), String(Character.toChars(cp))))
            i = end
        }
        return out
    }

    /** Pure transliteration: Mandombe glyphs concatenated, other characters kept raw. */
    fun transliterate(text: String?): String =
        tokenize(text).joinToString("") { it.glyph }

    /** Is [codePoint] in one of the Mandombe private-use ranges? */
    fun isGlyph(codePoint: Int): Boolean =
        codePoint in 0xE030 until 0xE03F || codePoint in 0xE3FF until 0xE7B3
}
