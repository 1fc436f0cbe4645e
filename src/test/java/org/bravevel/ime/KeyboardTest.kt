package org.bravevel.ime

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    private val kb = KeyboardDriver()

    private fun fill(key: View) = (key.background as GradientDrawable).color!!.defaultColor
    private fun labels(key: View) = (0 until (key as ViewGroup).childCount).map { (key.getChildAt(it) as TextView) }

    @Test
    fun gridArmsConsonantThenVowelCommitsSyllable() {
        val plain = fill(kb.key("k"))
        kb.tap("k")
        assertNotEquals(plain, fill(kb.key("k")))
        kb.tap("a")
        assertEquals(plain, fill(kb.key("k")))
        kb.tap("e", "k", "•")
        assertEquals(glyph("ka") + glyph("e") + glyph("k"), kb.text)
        // every consonant key commits one glyph with every vowel, plain and nasalized
        for (c in KeyboardData.PYRAMID.flatten()) for (v in KeyboardData.VOWELS) {
            kb.editor.setText("")
            kb.tap(c, v, "ᴺ", c, v)
            assertEquals(glyph(c + v) + glyph(KeyboardData.nasalize(c) + v), kb.text)
        }
    }

    @Test
    fun nasalToggleClearsAfterCommitAndAfterBareKey() {
        kb.tap("ᴺ", "b", "a", "b", "a")
        assertEquals(glyph("mba") + glyph("ba"), kb.text)
        kb.editor.setText("")
        kb.tap("ᴺ", "k", "•", "k", "a")
        assertEquals(glyph("k") + glyph("ka"), kb.text)
    }

    @Test
    fun cvvStripReplacesTheCvGlyph() {
        kb.tap("ᴺ", "t", "i")
        assertEquals(listOf("ntia", "ntie", "ntio"), (kb.key("ntia").parent as ViewGroup).let { strip ->
            (0 until strip.childCount).map { strip.getChildAt(it).tag }
        })
        kb.tap("ntio")
        assertEquals(glyph("ntio"), kb.text)
        // a strip key that no longer matches the last commit does nothing
        kb.tap("k", "i")
        val stale = kb.key("kia")
        kb.tap("b", "u")
        stale.performClick()
        assertEquals(glyph("ntio") + glyph("ki") + glyph("bu"), kb.text)
    }

    @Test
    fun utilityKeys() {
        kb.tap("⌘", "k", "a", " ", "⌫")
        assertEquals(glyph("ka"), kb.text)
        // backspace takes a whole surrogate pair, and nothing from an empty field
        kb.editor.setText("a😀")
        kb.editor.setSelection(3)
        kb.tap("⌫")
        assertEquals("a", kb.text)
        kb.tap("⌫", "⌫")
        assertEquals("", kb.text)
    }

    @Test
    fun modeKeyCyclesAndDropsArmedAndNasal() {
        kb.tap("ᴺ", "k", "◎")
        kb.key("Nkenge")
        kb.tap("⌗")
        kb.key("KIKAKU")
        kb.tap("a")
        assertEquals(glyph("a"), kb.text)
        kb.tap("▦")
        kb.key("•")
    }

    @Test
    fun wheelWalksGroupConsonantVowel() {
        kb.tap("◎", "Nsona")
        assertEquals("III", labels(kb.key("sh"))[2].text)
        kb.tap("← Back", "Konzo", "k", "← Back", "g", "g")
        assertEquals(glyph("g"), kb.text)
        kb.tap("Nkenge", "ᴺ", "b", "mba")
        assertEquals(glyph("g") + glyph("mba"), kb.text)
        kb.key("Nkenge")
    }

    @Test
    fun basaKeys() {
        kb.tap("◎", "⌗")
        val header = kb.key("Nsona")
        val plain = fill(header)
        kb.tap("Nsona")
        assertNotEquals(plain, fill(header))
        kb.tap("Nsona", "MVL|NSK", "SOBA", "TALA")
        assertEquals(plain, fill(header))
        assertEquals("", kb.text)
        kb.tap("ᴺ", "tsh", "a", "NZILA", "KIKAKU", "tsh", "a", "VUTUKISA", "YINGETA")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(glyph("ntsha") + " " + glyph("tsh") + "\n", kb.text)
        // under KIKAKU a consonant commits at once and arms nothing
        assertEquals(plain, fill(kb.key("tsh")))
        // a KIKAKU commit makes the CVV strip stale, so its keys replace nothing
        kb.editor.setText("")
        kb.tap("KIKAKU", "k", "i")
        val stale = kb.key("kia")
        kb.tap("KIKAKU", "t")
        stale.performClick()
        assertEquals(glyph("ki") + glyph("t"), kb.text)
    }

    @Test
    fun keysShowGlyphReadingAndColumnHue() {
        val (glyphLabel, reading) = labels(kb.key("k"))
        assertEquals(glyph("k"), glyphLabel.text)
        assertEquals("k", reading.text)
        assertSame(ResourcesCompat.getFont(kb.service, R.font.mandombe_single), glyphLabel.typeface)
        assertEquals(glyphLabel.currentTextColor, labels(kb.key("g"))[0].currentTextColor)
        assertNotEquals(glyphLabel.currentTextColor, labels(kb.key("b"))[0].currentTextColor)
    }

    @Test
    fun unmappedSpellingCommitsNothing() {
        BravevelInputMethodService::class.java.getDeclaredMethod("commitSpelling", String::class.java)
            .apply { isAccessible = true }.invoke(kb.service, "q")
        assertEquals("", kb.text)
    }

    @Test
    fun onlyTheKeyboardIsTouchable() {
        // the input window spans the screen, and no keyboard is shown in it: nothing is covered
        (kb.editor.context as Activity).windowManager.addView(kb.root, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
        val insets = InputMethodService.Insets()
        kb.service.onComputeInsets(insets)
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT, insets.touchableInsets)
        assertEquals(kb.root.height, insets.contentTopInsets)
    }
}
