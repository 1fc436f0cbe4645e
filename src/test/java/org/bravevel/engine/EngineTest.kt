package org.bravevel.engine

import org.bravevel.ime.glyph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Plain JUnit on the shipped data file: org.json comes from android-all on the test class path.
class EngineTest {
    private fun coda(key: String) = String(Character.toChars(MandombeMap.NCODA.getValue(key)))

    @Test
    fun mapAddsVariantSpellings() {
        val syl = MandombeMap.SYL
        for ((variant, base) in listOf(
            "cha" to "sha", "xa" to "sha", "tcha" to "tsha", "txa" to "tsha",
            "ncha" to "nsha", "nxa" to "nsha", "ntcha" to "ntsha", "ntxa" to "ntsha",
            "qua" to "ka", "ssa" to "sa", "ça" to "sa",
            "ca" to "ka", "co" to "ko", "cu" to "ku", "ce" to "se", "ci" to "si",
        )) assertEquals(variant, syl.getValue(base), syl[variant])
        // the qu/ss/ç/c variants and VAR spellings reach NCODA too
        for ((v, k) in listOf("qua" to "ka", "ssa" to "sa", "ça" to "sa", "ca" to "ka", "ce" to "se"))
            assertEquals(v, MandombeMap.NCODA.getValue(k), MandombeMap.NCODA[v])
        assertEquals(MandombeMap.NCODA["sha"], MandombeMap.NCODA["xa"])
        // keys with no vowel are stored whole, in lowercase
        assertTrue(syl.containsKey("tsh") && syl.containsKey("k"))
        assertFalse(syl.containsKey("tch"))
        // every code point of the data file is a Mandombe glyph
        val all = syl.values + MandombeMap.NCODA.values + MandombeMap.MARK
        assertTrue(all.all(Tokenizer::isGlyph))
    }

    @Test
    fun tokenizeMatchesLongestAndAbsorbsCodaOnlyBeforeNoSyllable() {
        // longest match: tsha is one syllable, not t + sha
        assertEquals(listOf(Token(Token.Kind.ZITA, "tsha", glyph("tsha"))), Tokenizer.tokenize("tsha"))
        assertEquals(listOf(Token(Token.Kind.ZITA, "ntshia", glyph("ntshia"))), Tokenizer.tokenize("ntshia"))
        // ka + n at the end: the coda glyph, with the n in src
        assertEquals(listOf(Token(Token.Kind.ZITA, "kan", coda("ka"))), Tokenizer.tokenize("kan"))
        assertEquals(listOf(Token(Token.Kind.ZITA, "can", coda("ka"))), Tokenizer.tokenize("can"))
        // na starts a syllable, so ka keeps its plain glyph
        assertEquals(listOf("ka", "na"), Tokenizer.tokenize("kana").map { it.src })
        assertEquals(glyph("ka"), Tokenizer.tokenize("kana")[0].glyph)
        // an unknown letter is FLAG, anything else LIT, and src keeps the case
        assertEquals(
            listOf(Token.Kind.ZITA to "Ka", Token.Kind.LIT to " ", Token.Kind.FLAG to "H", Token.Kind.LIT to "!"),
            Tokenizer.tokenize("Ka H!").map { it.kind to it.src },
        )
        assertEquals(emptyList<Token>(), Tokenizer.tokenize(null))
    }

    @Test
    fun transliterateKeepsOtherCharacters() {
        assertEquals(glyph("ba") + " " + glyph("ntsha") + "😀1", Tokenizer.transliterate("ba ntsha😀1"))
        assertEquals("", Tokenizer.transliterate(null))
    }

    @Test
    fun glyphRanges() {
        for (cp in listOf(0xE030, 0xE03E, 0xE3FF, 0xE7B2)) assertTrue(Tokenizer.isGlyph(cp))
        for (cp in listOf(0xE02F, 0xE03F, 0xE3FE, 0xE7B3)) assertFalse(Tokenizer.isGlyph(cp))
        assertTrue(Tokenizer.hasGlyph("x" + Tokenizer.transliterate("ka")))
        assertFalse(Tokenizer.hasGlyph("ka"))
        assertFalse(Tokenizer.hasGlyph(null))
    }
}
