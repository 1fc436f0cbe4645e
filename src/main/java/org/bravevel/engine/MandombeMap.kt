package org.bravevel.engine

import org.json.JSONObject
import java.util.Locale

/**
 * Mandombe codepoint map.
 * Loads /bravevel/new-glyph-codepoints.json (syllables_and_letters + syllables_with_nasal_coda)
 * and adds variant onsets (sh/tsh/nsh/ntsh ← ch/x/nch/ntch/nx/ntx),
 * qu→k, ss/ç→s, c→k (ca/co/cu), ce/ci→se/si.
 */
object MandombeMap {
    private val VAR = mapOf(
        "SH" to listOf("sh", "ch", "x"),
        "TSH" to listOf("tsh", "tch", "tx"),
        "NSH" to listOf("nsh", "nch", "nx"),
        "NTSH" to listOf("ntsh", "ntch", "ntx"),
    )

    /**
     * The lazy onset leaves one or two trailing vowels as the rime, so "TSHA" splits into "TSH"
     * and "A". Keys that don't end in vowels are stored whole in lowercase.
     */
    private val SPLIT = Regex("^([A-Z]*?)([AEIOU]{1,2})$")

    private fun build(src: JSONObject): MutableMap<String, Int> {
        // If two keys produce the same output key, the value written last wins.
        val out = LinkedHashMap<String, Int>()
        for (key in src.keySet()) {
            val cp = parseHexCodepoint(src.getString(key))
            val m = SPLIT.find(key)
            if (m == null) {
                out[key.lowercase(Locale.ROOT)] = cp
                continue
            }
            val (onset, rime) = m.destructured
            if (onset.isEmpty()) {
                out[rime.lowercase(Locale.ROOT)] = cp
                continue
            }
            // An onset missing from VAR maps only to its own lowercase spelling; "SHA" also yields
            // "cha" and "xa".
            val list = VAR[onset] ?: listOf(onset.lowercase(Locale.ROOT))
            for (v in list) out[v + rime.lowercase(Locale.ROOT)] = cp
        }
        return out
    }

    /** Parses a hex codepoint with an optional 0x/0X prefix. */
    private fun parseHexCodepoint(v: String): Int =
        v.removePrefix("0x").removePrefix("0X").toInt(16)

    val SYL: Map<String, Int>
    val NCODA: Map<String, Int>
    val MARK: Int

    init {
        // A missing resource or bad hex value fails object initialization, so every first access
        // to MandombeMap throws.
        val text = requireNotNull(MandombeMap::class.java.getResourceAsStream("/bravevel/new-glyph-codepoints.json")) {
            "new-glyph-codepoints.json resource missing"
        }.use { it.readBytes().decodeToString() }
        val g = JSONObject(text)
        val base = g.getJSONObject("syllables_and_letters")
        val coda = g.getJSONObject("syllables_with_nasal_coda")
        val markHex = g.getString("nasal_mark_bare")

        val sylMap = build(base)
        val ncodaMap = build(coda)
        // add 'qu'→k, 'ss'/'ç'→s variants
        for (map in listOf(sylMap, ncodaMap)) for (v in listOf("a", "e", "i", "o", "u")) {
            // These are added only when the k or s syllable exists, to SYL and NCODA alike, so
            // "qua" gets the nasal-coda glyph that "ka" gets.
            map["k$v"]?.let { map["qu$v"] = it }
            map["s$v"]?.let { map["ss$v"] = it; map["ç$v"] = it }
        }
        // c → k/s (ca/co/cu → ka/ko/ku; ce/ci → se/si)
        for (map in listOf(sylMap, ncodaMap)) for ((c, k) in listOf("ca" to "ka", "co" to "ko", "cu" to "ku", "ce" to "se", "ci" to "si")) {
            // This replaces any "ca" to "ci" entry that build produced from the JSON.
            map[k]?.let { map[c] = it }
        }

        SYL = sylMap
        NCODA = ncodaMap
        MARK = parseHexCodepoint(markHex)
    }
}
