/*
 * Turns taps on a soft keyboard into single Mandombe code points, each looked up from a syllable
 * spelling in MandombeMap.SYL, and commits them through the current input connection. Three layout
 * builders share the same key factories, colour helpers and state fields. switchMode clears that
 * state, advances the mode and replaces the whole input view. In the grid and basa layouts, a
 * consonant tap arms a key and a vowel tap commits the armed consonant plus the vowel, nasalized
 * while the nasal toggle is on; after i or u a strip offers second vowels that replace the glyph
 * just committed. The wheel layout instead walks group, consonant and vowel stages inside a scroll
 * view and commits at the last stage, and key colours are computed in OKLCH from each column's
 * hue.
 */
package org.bravevel.ime

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.bravevel.engine.MandombeMap
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Bravevel keyboard — an InputMethodService that commits Mandombe glyphs.
 *
 * Every syllable key commits a single code point looked up in MandombeMap.
 *
 * Three layouts, cycled by the mode key:
 *   grid  — CVV strip, consonant pyramid, vowel row, utility row
 *           (⌘, mode toggle, nasal toggle, space, backspace).
 *   wheel — group select → consonant select → vowel ring, above the
 *           utility row; the wheel starts at group select on each entry.
 *   basa  — CVV strip, group headers, consonant pyramid, vowel row,
 *           function keys and a utility row with enter.
 */
class BravevelInputMethodService : InputMethodService() {

    /**
     * The cycling order is set by switchMode, not by the order of these constants.
     */
    private enum class KeyboardMode { GRID, WHEEL, BASA }

    /**
     * Survives view rebuilds, so onCreateInputView always builds the layout of the mode last
     * chosen.
     */
    private var mode = KeyboardMode.GRID

    /**
     * Both typefaces are assigned in onCreateInputView before any key is built, and every key
     * factory reads them, so no builder may run earlier.
     */
    private lateinit var mandombeTypeface: Typeface
    private lateinit var monoTypeface: Typeface

    // the consonant armed by a tap and waiting for a vowel, or null when
    // nothing is armed.
    private var armed: String? = null
    /**
     * The key view currently painted as pressed; it must be repainted unpressed before it is
     * replaced or dropped, or it stays highlighted.
     */
    private var armedView: View? = null
    /**
     * A one-shot flag: every vowel, bare or ring commit clears it through clearNasal.
     */
    private var nasal = false
    /**
     * Points at the toggle from the most recent build, so clearNasal repaints the toggle that is
     * on screen.
     */
    private var nasalView: FrameLayout? = null

    // cvv strip: the first-order stem awaiting a second vowel.
    private var pendingCvvStem: String? = null

    /**
     * Reassigned by the grid and basa builders; dismissCvv and offerCvv always act on the latest
     * assignment.
     */
    private lateinit var cvvStrip: LinearLayout

    /**
     * Fonts load before buildRootView because the key builders read both typefaces; a missing font
     * falls back to a platform default instead of failing.
     */
    override fun onCreateInputView(): View {
        mandombeTypeface = ResourcesCompat.getFont(this, R.font.mandombe_single) ?: Typeface.DEFAULT
        monoTypeface = ResourcesCompat.getFont(this, R.font.ibm_plex_mono) ?: Typeface.MONOSPACE
        return buildRootView()
    }

    /**
     * The keyboard's top, which super reports as the visible top, is also reported as the content
     * top, and the whole keyboard below it is made touchable. The window's own top won't do: the
     * window may span the screen, and the app would be told it is all covered.
     */
    override fun onComputeInsets(outInsets: InputMethodService.Insets) {
        super.onComputeInsets(outInsets)
        outInsets.contentTopInsets = outInsets.visibleTopInsets
        // With the content inset matching the visible inset, the touchable region is the keyboard
        // itself, so taps above it reach the app.
        outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT
    }

    /**
     * Each branch builds a fresh view tree and reassigns the fields that hold views for that
     * layout.
     */
    private fun buildRootView(): View = when (mode) {
        KeyboardMode.GRID -> buildGridRoot()
        KeyboardMode.WHEEL -> buildWheelRoot()
        KeyboardMode.BASA -> buildBasaRoot()
    }

    /**
     * Evaluated while a utility row is being built, so the icon reflects the mode active when that
     * row was created.
     */
    private fun modeToggleIcon(): String = when (mode) {
        KeyboardMode.GRID -> "◎"
        KeyboardMode.WHEEL -> "⌗"
        KeyboardMode.BASA -> "▦"
    }

    /**
     * Every view is rebuilt below, so any armed key, nasal toggle or group selection would
     * otherwise refer to views that are no longer shown.
     */
    private fun switchMode() {
        // discard any armed/pending state on mode switch
        armed = null
        armedView = null
        pendingCvvStem = null
        nasal = false
        nasalView = null
        basaSelectedGroup = null
        kikakuLocked = false
        mvlNskActive = false
        // The mode must change before buildRootView runs, because the builder and modeToggleIcon
        // both read it.
        mode = when (mode) {
            KeyboardMode.GRID -> KeyboardMode.WHEEL
            KeyboardMode.WHEEL -> KeyboardMode.BASA
            KeyboardMode.BASA -> KeyboardMode.GRID
        }
        // Replaces the whole keyboard view; nothing from the previous layout is reused.
        setInputView(buildRootView())
    }

    // ── grid mode ────────────────────────────────────────────────────────

    private fun buildGridRoot(): View {
        // Fixed at KEYBOARD_HEIGHT_DP; the rows inside split this height by weight.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(KEYBOARD_HEIGHT_DP)
            )
            setBackgroundColor(Color.parseColor(PAPER))
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }

        // CVV strip, hidden until a CV syllable offers second vowels
        cvvStrip = newRow().apply { visibility = View.GONE }
        // Added first, so when the strip becomes visible it appears above the consonant rows and
        // the weighted rows shrink to make room.
        root.addView(cvvStrip)

        // consonant rows — column pyramid
        for (readings in KeyboardData.PYRAMID) {
            // One row per pyramid level; each key takes its colour from the column at its index.
            root.addView(buildConsonantRow(readings))
        }

        // vowel row
        root.addView(buildVowelRow())

        // utility row: ⌘, mode toggle, nasal toggle, space, backspace
        root.addView(buildUtilityRow())

        return root
    }

    // ── wheel mode ───────────────────────────────────────────────────────

    private lateinit var wheelContent: FrameLayout
    /**
     * Rebuilt with every wheel root; populateWheelContent scrolls it back to the top at each
     * stage.
     */
    private lateinit var wheelScroll: ScrollView
    /**
     * Stage and selection must agree: MAZITA needs wheelGroup set, and VOWEL needs both wheelGroup
     * and wheelConsonant, because populateWheelContent dereferences them with !!.
     */
    private var wheelStage = WheelStage.GROUP
    private var wheelGroup: KeyboardData.Group? = null
    private var wheelConsonant: String? = null

    private enum class WheelStage { GROUP, MAZITA, VOWEL }

    /**
     * Resets to group select, so every entry into wheel mode starts from the first stage.
     */
    private fun buildWheelRoot(): View {
        wheelStage = WheelStage.GROUP
        wheelGroup = null
        wheelConsonant = null
        return buildWheelRootPreservingState()
    }

    /**
     * Builds the frame around whatever stage the fields hold, without resetting it.
     */
    private fun buildWheelRootPreservingState(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(KEYBOARD_HEIGHT_DP)
            )
            setBackgroundColor(Color.parseColor(PAPER))
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        // A single child of the scroll view whose contents are swapped per stage.
        wheelContent = FrameLayout(this)
        wheelScroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0
            ).also { it.weight = 1f }
            addView(wheelContent, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        root.addView(wheelScroll)
        // The utility row keeps its natural height instead of the weighted height newRow gives it.
        root.addView(buildUtilityRow().apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })
        // Must run after wheelScroll is assigned, because populating also scrolls it.
        populateWheelContent()
        return root
    }

    private fun populateWheelContent() {
        // Only one stage view is shown at a time; the old one is dropped before the new one is
        // added.
        wheelContent.removeAllViews()
        val view = when (wheelStage) {
            WheelStage.GROUP -> buildGroupSelect()
            WheelStage.MAZITA -> buildMazitaSelect(wheelGroup!!)
            WheelStage.VOWEL -> buildVowelRing(wheelGroup!!, wheelConsonant!!)
        }
        wheelContent.addView(view)
        // Each new stage starts at the top, even if the previous stage was scrolled down.
        wheelScroll.scrollTo(0, 0)
    }

    /**
     * Two labelled families with two groups each; a tap on a group moves to consonant select.
     */
    private fun buildGroupSelect(): View {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(familiaLabel("Pakundungu"))
        box.addView(groupRow(listOf(KeyboardData.Group.NKENGE, KeyboardData.Group.NKANDU)))
        box.addView(familiaLabel("Pelekete"))
        box.addView(groupRow(listOf(KeyboardData.Group.NSONA, KeyboardData.Group.KONZO)))
        return box
    }

    /**
     * A small caption above each pair of group keys.
     */
    private fun familiaLabel(text: String): TextView = TextView(this).apply {
        this.text = text
        typeface = monoTypeface
        setTextColor(Color.parseColor(INK))
        textSize = 9f
        setPadding(dp(3), dp(1), dp(3), dp(1))
    }

    /**
     * Unlike newRow, this row wraps its content instead of taking a weighted share of the height.
     */
    private fun plainRow(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun groupRow(groups: List<KeyboardData.Group>): LinearLayout {
        val row = plainRow()
        groups.forEach { group ->
            row.addView(buildSymbolFrame(
                label = group.label,
                textColor = inkColor(group.hue),
                background = keyBackground(group.hue, pressed = false),
                height = dp(44),
                weight = 1f,
                textSizeSp = 14f,
            ) {
                // The group is set before the stage, because building MAZITA dereferences
                // wheelGroup.
                wheelGroup = group
                wheelStage = WheelStage.MAZITA
                populateWheelContent()
            })
        }
        return row
    }

    // Consonant select: a back key, then one key per reading of the group,
    // each paired with its tempo label.
    private fun buildMazitaSelect(group: KeyboardData.Group): View {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Back keeps wheelGroup as it is and simply returns to group select.
        box.addView(backRow { wheelStage = WheelStage.GROUP; populateWheelContent() })
        val readings = KeyboardData.readingsFor(group)
        val row = plainRow()
        readings.forEachIndexed { index, reading ->
            row.addView(buildMazitaKey(reading, KeyboardData.TEMPOS[index], group.hue))
        }
        box.addView(row)
        return box
    }

    // a consonant-select key with its tempo label in the top-left corner
    private fun buildMazitaKey(reading: String, tempo: String, hue: Float): FrameLayout =
        buildKeyFrame(
            reading = reading,
            textColor = inkColor(hue),
            background = keyBackground(hue, pressed = false),
            height = dp(56),
        ) {
            // The consonant is set before the stage switch, because building the vowel ring
            // dereferences it.
            wheelConsonant = reading
            wheelStage = WheelStage.VOWEL
            populateWheelContent()
        }.also { frame ->
            TextView(this).apply {
                text = tempo
                typeface = monoTypeface
                setTextColor(inkColor(hue))
                textSize = 8f
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.START
                ).apply { setMargins(dp(4), dp(2), 0, 0) }
            }.also { frame.addView(it) }
        }

    // vowel ring: the consonant in the centre commits it bare; each vowel
    // sits on a circle around it and commits consonant + vowel, nasalized
    // while the nasal toggle is on.
    private fun buildVowelRing(group: KeyboardData.Group, consonant: String): View {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Back returns to consonant select for the same group; wheelGroup is still set.
        box.addView(backRow { wheelStage = WheelStage.MAZITA; populateWheelContent() })
        val size = dp(150)
        val cell = dp(40)
        // Worked in dp: with a 150 square and 40 cells, the radius is (150−40)/2 = 55 and the
        // centre cell's top-left sits at 75−20 = 55.
        val radius = (size - cell) / 2.0
        val origin = size / 2.0 - cell / 2.0
        // Cells are placed by left and top margins measured from the ring's top-left corner.
        val ring = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, size
            )
        }
        // centre: commits the bare consonant
        ring.addView(buildKeyFrame(
            reading = consonant,
            textColor = inkColor(group.hue),
            background = keyBackground(group.hue, false),
            height = cell,
        ) { commitSpelling(consonant); clearNasal(); wheelStage = WheelStage.GROUP; populateWheelContent() }.apply {
            // The centre cell sits at margin 55,55, so its middle lands on the ring's centre at
            // 75,75.
            layoutParams = FrameLayout.LayoutParams(cell, cell).apply {
                leftMargin = origin.roundToInt()
                topMargin = origin.roundToInt()
            }
        })
        // vowels evenly spaced around the circle, the first at the top
        KeyboardData.VOWELS.forEachIndexed { i, vowel ->
            val angle = Math.toRadians(-90.0 + i * (360.0 / KeyboardData.VOWELS.size))
            // For the first vowel, cos(−90°) = 0 and sin(−90°) = −1, giving left 55 and top 0; at
            // 0° a cell's left would be 110, ending at 150, the ring's edge.
            val left = origin + radius * cos(angle)
            val top = origin + radius * sin(angle)
            // The label is fixed when the ring is built; the click handler below reads nasal again
            // at tap time.
            val display = if (nasal) KeyboardData.nasalize(consonant) + vowel else consonant + vowel
            ring.addView(buildKeyFrame(
                reading = display,
                textColor = Color.WHITE,
                background = ringOvalBackground(),
                height = cell,
            ) {
                // After committing, the nasal flag clears and the wheel returns to group select
                // for the next syllable.
                val spelling = (if (nasal) KeyboardData.nasalize(consonant) else consonant) + vowel
                commitSpelling(spelling)
                clearNasal()
                wheelStage = WheelStage.GROUP
                populateWheelContent()
            }.apply {
                layoutParams = FrameLayout.LayoutParams(cell, cell).apply {
                    leftMargin = left.roundToInt()
                    topMargin = top.roundToInt()
                }
            })
        }
        box.addView(ring)
        return box
    }

    /**
     * The same clay colour as the CVV strip keys, drawn as a circle for ring cells.
     */
    private fun ringOvalBackground(): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Oklch.toColor(CLAY_L, CLAY_C, CLAY_HUE))
    }

    private fun backRow(onBack: () -> Unit): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(28)
            )
        }
        // Weight 0 together with the zero width that buildSymbolFrame sets would make the key
        // invisible, so its layout params are replaced below.
        val key = buildSymbolFrame(
            label = "← Back",
            textColor = Color.parseColor(INK),
            background = keyBackground(null, false),
            height = dp(28),
            weight = 0f,
            textSizeSp = 11f,
            onClick = onBack,
        )
        // Wrap-content width lets the back key size to its label instead of spreading across the
        // row.
        key.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)
        ).apply { setMargins(dp(2), dp(1), dp(2), dp(1)) }
        row.addView(key)
        return row
    }

    // ── basa mode ───────────────────────────────────────────────────────
    //
    // Group header row, consonant pyramid, vowel row, function keys
    // (KIKAKU, MVL|NSK, nasal, SOBA, TALA) and a utility row.

    private val basaGroupViews = mutableMapOf<KeyboardData.Group, FrameLayout>()
    /**
     * Only the group header repaint reads this selection, and it is cleared on every mode switch.
     */
    private var basaSelectedGroup: KeyboardData.Group? = null
    /**
     * While true, consonant keys built by buildKey commit straight away instead of arming.
     */
    private var kikakuLocked = false
    private var mvlNskActive = false
    /**
     * Assigned in buildBasaFunctionRow before any click can reach the handlers that repaint them.
     */
    private lateinit var kikakuView: FrameLayout
    private lateinit var mvlNskView: FrameLayout

    /**
     * Keys here are 36dp high instead of 54 so that the extra header and function rows fit within
     * the same keyboard height.
     */
    private fun buildBasaRoot(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(KEYBOARD_HEIGHT_DP)
            )
            setBackgroundColor(Color.parseColor(PAPER))
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        cvvStrip = newRow().apply { visibility = View.GONE }
        root.addView(cvvStrip)

        // group header row; tapping a header selects or deselects it
        root.addView(buildBasaGroupRow())

        // consonant pyramid, with smaller cells to make room for the extra rows
        for (readings in KeyboardData.PYRAMID) {
            root.addView(buildConsonantRow(readings, height = dp(36)))
        }

        // vowel row
        root.addView(buildBasaVowelRow())

        // function keys
        root.addView(buildBasaFunctionRow())

        // utility row: ⌘, mode toggle, NZILA (space), VUTUKISA (backspace), YINGETA (enter)
        root.addView(buildBasaUtilityRow())

        return root
    }

    private fun buildBasaGroupRow(): LinearLayout {
        // The map is cleared so it only holds headers from this build; toggleBasaGroup repaints
        // through it.
        val row = newRow()
        basaGroupViews.clear()
        KeyboardData.COLUMNS.forEach { group ->
            val key = buildSymbolFrame(
                label = group.label,
                textColor = inkColor(group.hue),
                background = keyBackground(group.hue, pressed = group == basaSelectedGroup),
                height = dp(36),
                weight = 1f,
                textSizeSp = 12f,
            ) {
                toggleBasaGroup(group)
            }
            basaGroupViews[group] = key
            row.addView(key)
        }
        return row
    }

    private fun toggleBasaGroup(group: KeyboardData.Group) {
        // Tapping the selected group again deselects it; tapping another one moves the selection.
        basaSelectedGroup = if (basaSelectedGroup == group) null else group
        // Repaints every header, so the previously selected one turns unpressed in the same pass.
        basaGroupViews.forEach { (g, view) ->
            view.background = keyBackground(g.hue, g == basaSelectedGroup)
        }
    }

    /**
     * The same vowel keys as in grid mode, but shorter and with no bare key at the end.
     */
    private fun buildBasaVowelRow(): LinearLayout {
        val row = newRow()
        KeyboardData.VOWELS.forEach { vowel ->
            row.addView(buildKey(vowel, hue = null, isConsonant = false, height = dp(36)))
        }
        return row
    }

    private fun buildBasaFunctionRow(): LinearLayout {
        val row = newRow()
        // Positional arguments follow buildSymbolFrame's order: label, colour, background, height,
        // weight, text size.
        kikakuView = buildSymbolFrame(
            "KIKAKU", Color.parseColor(INK), keyBackground(null, kikakuLocked), dp(36), 1f, 10f
        ) {
            // The view repaints itself to show the lock, since nothing else redraws it.
            kikakuLocked = !kikakuLocked
            kikakuView.background = keyBackground(null, kikakuLocked)
        }
        row.addView(kikakuView)
        mvlNskView = buildSymbolFrame(
            "MVL|NSK", Color.parseColor(INK), keyBackground(null, mvlNskActive), dp(36), 1f, 9f
        ) {
            mvlNskActive = !mvlNskActive
            mvlNskView.background = keyBackground(null, mvlNskActive)
        }
        row.addView(mvlNskView)
        // Sets nasalView to this basa toggle, so clearNasal repaints it after commits.
        row.addView(buildNasalToggle(dp(36)))
        row.addView(buildSymbolFrame("SOBA", Color.parseColor(INK), keyBackground(null, false), dp(36), 1f, 11f) {})
        row.addView(buildSymbolFrame("TALA", Color.parseColor(INK), keyBackground(null, false), dp(36), 1f, 11f) {})
        return row
    }

    private fun buildBasaUtilityRow(): LinearLayout {
        val row = newRow()
        // The argument false leaves the choice of next input method to the system's own rules.
        row.addView(buildUtilityKey("⌘", 1f, dp(36), 16f) { switchToNextInputMethod(false) })
        row.addView(buildUtilityKey(modeToggleIcon(), 1f, dp(36), 16f) { switchMode() })
        row.addView(buildUtilityKey("NZILA", 3f, dp(36), 10f) { commitLatin(" ") })
        row.addView(buildUtilityKey("VUTUKISA", 2f, dp(36), 9f) { backspace() })
        // Only basa has enter; it goes out as key events rather than committed text.
        row.addView(buildUtilityKey("YINGETA", 2f, dp(36), 9f) { sendEnter() })
        return row
    }

    // ── row construction ─────────────────────────────────────────────────

    private fun buildConsonantRow(readings: List<String>, height: Int = dp(54)): LinearLayout {
        // Column index maps each reading to a hue in COLUMNS, so no pyramid row may be longer than
        // COLUMNS; hueOf relies on the same mapping when it repaints an armed key.
        val row = newRow()
        readings.forEachIndexed { index, reading ->
            row.addView(buildKey(reading, KeyboardData.COLUMNS[index].hue, isConsonant = true, height = height))
        }
        return row
    }

    /**
     * Vowels first, then the bare key that commits an armed consonant alone.
     */
    private fun buildVowelRow(): LinearLayout {
        val row = newRow()
        KeyboardData.VOWELS.forEach { vowel ->
            row.addView(buildKey(vowel, hue = null, isConsonant = false))
        }
        row.addView(buildBareKey())
        return row
    }

    /**
     * Shared by the grid and wheel layouts; the space key gets three times the width of the
     * others.
     */
    private fun buildUtilityRow(): LinearLayout {
        val row = newRow()
        row.addView(buildUtilityKey("⌘", 1f, dp(44), 16f) { switchToNextInputMethod(false) })
        row.addView(buildUtilityKey(modeToggleIcon(), 1f, dp(44), 16f) { switchMode() })
        row.addView(buildNasalToggle())
        row.addView(buildUtilityKey(" ", 3f, dp(44), 16f) { commitLatin(" ") })
        row.addView(buildUtilityKey("⌫", 1f, dp(44), 16f) { backspace() })
        return row
    }

    // nasal toggle ᴺ — repaints itself when flipped
    private fun buildNasalToggle(height: Int = dp(44)): FrameLayout {
        // Declared before assignment so the click handler can repaint the same frame it belongs
        // to.
        lateinit var frame: FrameLayout
        frame = buildSymbolFrame("ᴺ", Color.parseColor(INK), keyBackground(null, nasal), height, 1f, 16f) {
            nasal = !nasal
            frame.background = keyBackground(null, nasal)
        }
        // Overwrites the previous reference, so only the newest toggle is repainted by clearNasal.
        nasalView = frame
        return frame
    }

    /**
     * Zero height with weight 1 makes all rows built this way share the parent's spare height
     * equally; a GONE row takes no share.
     */
    private fun newRow(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0
        ).also { it.weight = 1f }
    }

    // a key showing the Mandombe glyph for its reading with the reading in
    // the bottom-right corner, or just the reading when no glyph is mapped
    private fun buildKeyFrame(
        reading: String,
        textColor: Int,
        background: Drawable,
        height: Int,
        onClick: () -> Unit,
    ): FrameLayout {
        // the int-array form holds supplementary code points too
        val glyph = MandombeMap.SYL[reading]?.let { String(intArrayOf(it), 0, 1) }
        // If the reading has no mapping, glyph is null and the key falls back to showing the
        // reading text in the mono face.
        return FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, height).also {
                it.weight = 1f // equal-width columns
                it.setMargins(dp(2), dp(2), dp(2), dp(2))
            }
            this.background = background
            // The reading is stored on the view as its tag.
            tag = reading
            addView(TextView(this@BravevelInputMethodService).apply {
                gravity = Gravity.CENTER
                setTextColor(textColor)
                if (glyph != null) {
                    text = glyph
                    typeface = mandombeTypeface
                    textSize = 22f
                } else {
                    text = reading
                    typeface = monoTypeface
                    textSize = 15f
                }
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            })
            // The small corner reading appears only under a glyph; a fallback key already shows
            // the reading as its main text.
            if (glyph != null) {
                addView(TextView(this@BravevelInputMethodService).apply {
                    text = reading
                    typeface = monoTypeface
                    setTextColor(textColor)
                    textSize = 9f
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.END
                    ).also { it.setMargins(0, 0, dp(4), dp(2)) }
                })
            }
            // The handler is passed in, so the same frame serves arming keys, ring cells and CVV
            // keys.
            setOnClickListener { onClick() }
        }
    }

    // a key labelled with a plain symbol or word in the mono face
    private fun buildSymbolFrame(
        label: String,
        textColor: Int,
        background: Drawable,
        height: Int,
        weight: Float = 1f,
        textSizeSp: Float = 18f,
        onClick: () -> Unit,
    ): FrameLayout = FrameLayout(this).apply {
            // Zero width means the weight alone decides the key's width within the row.
            layoutParams = LinearLayout.LayoutParams(0, height).also {
                it.weight = weight
                it.setMargins(dp(2), dp(2), dp(2), dp(2))
            }
            this.background = background
            addView(TextView(this@BravevelInputMethodService).apply {
                text = label
                gravity = Gravity.CENTER
                typeface = monoTypeface
                setTextColor(textColor)
                textSize = textSizeSp
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            })
            setOnClickListener { onClick() }
        }

    // a consonant or vowel key: consonants arm (or commit directly while
    // KIKAKU is locked), vowels complete the armed syllable
    private fun buildKey(label: String, hue: Float?, isConsonant: Boolean, height: Int = dp(54)): FrameLayout {
        // Declared before assignment so the click handler can pass this frame to onConsonantTap as
        // the key to highlight.
        lateinit var frame: FrameLayout
        frame = buildKeyFrame(
            reading = label,
            textColor = inkColor(hue),
            background = keyBackground(hue, pressed = false),
            height = height,
        ) {
            // Under KIKAKU, consonant taps skip arming entirely, so they leave armed as it was;
            // the CVV strip goes, since its CV glyph is no longer the last commit.
            when {
                // A locked consonant commits by its reading alone; if that reading is unmapped,
                // commitSpelling commits nothing.
                isConsonant && kikakuLocked -> { dismissCvv(); commitSpelling(label) }
                isConsonant -> onConsonantTap(label, frame)
                else -> onVowelTap(label)
            }
        }
        return frame
    }

    // the bare key: commits the armed consonant without a vowel
    private fun buildBareKey(): FrameLayout {
        // Fixed at 54dp, matching the grid key height, since only buildVowelRow uses it.
        return buildSymbolFrame(
            label = "•",
            textColor = Color.parseColor(INK),
            background = keyBackground(null, pressed = false),
            height = dp(54),
            weight = 1f,
            textSizeSp = 18f,
        ) { onBareTap() }
    }

    // a utility key whose label is a display glyph — no Mandombe, no tag
    private fun buildUtilityKey(label: String, weight: Float, height: Int, textSizeSp: Float, action: () -> Unit): FrameLayout =
        buildSymbolFrame(label, Color.parseColor(INK), keyBackground(null, pressed = false), height, weight, textSizeSp, action)

    // ── state machine ────────────────────────────────────────────────────

    private fun onConsonantTap(reading: String, view: View) {
        // Any offered CVV strip is dropped, since a new syllable has begun.
        dismissCvv()
        // re-paper the previously armed key; arm this one
        armedView?.background = keyBackground(hueOf(armed), pressed = false)
        armed = reading
        armedView = view
        view.background = keyBackground(hueOf(reading), pressed = true)
    }

    private fun onVowelTap(vowel: String) {
        // Snapshot, because clearArmed nulls the field below but the CVV check still needs to know
        // a consonant was armed.
        val armed = this.armed
        // With nothing armed, the stem stays null and nasal has no effect, though it is still
        // cleared after the commit.
        val stem = if (nasal) armed?.let(KeyboardData::nasalize) else armed
        // With consonant C armed and vowel i, the spelling is C+"i"; with nothing armed it is just
        // "i".
        val spelling = stem?.plus(vowel) ?: vowel
        dismissCvv()
        commitSpelling(spelling)
        clearArmed()
        clearNasal()
        // Only a consonant-plus-i or consonant-plus-u syllable offers second vowels; the stem
        // passed on includes any nasalization.
        if (armed != null && (vowel == "i" || vowel == "u")) {
            offerCvv(spelling)
        }
    }

    private fun onBareTap() {
        dismissCvv()
        // With nothing armed, nothing is committed, but the nasal flag and any strip are still
        // cleared.
        armed?.let(::commitSpelling)
        clearArmed()
        clearNasal()
    }

    private fun clearArmed() {
        // Repaint before nulling, so the hue lookup can still use the old reading.
        armedView?.background = keyBackground(hueOf(armed), pressed = false)
        armed = null
        armedView = null
    }

    private fun clearNasal() {
        nasal = false
        // Repainted as unpressed so the toggle's look matches the cleared flag.
        nasalView?.background = keyBackground(null, pressed = false)
    }

    private fun offerCvv(stem: String) {
        // Only second vowels whose full spelling has a mapped glyph are offered, so every strip
        // key can commit.
        val seconds = KeyboardData.VOWELS.filter { MandombeMap.SYL.containsKey(stem + it) }
        // With no candidates the strip stays hidden, since the caller has already dismissed it.
        if (seconds.isEmpty()) return
        cvvStrip.removeAllViews()
        seconds.forEach { v -> cvvStrip.addView(buildCvvKey(stem, v)) }
        cvvStrip.visibility = View.VISIBLE
        // Records which stem the strip belongs to, so its keys can check that it is still current.
        pendingCvvStem = stem
    }

    /**
     * Called before most commits and edits, so the strip never outlives the commit it refers to.
     */
    private fun dismissCvv() {
        pendingCvvStem = null
        cvvStrip.visibility = View.GONE
        cvvStrip.removeAllViews()
    }

    // a CVV strip key: replaces the just-committed CV glyph with the CVV glyph
    private fun buildCvvKey(stem: String, secondVowel: String): FrameLayout {
        val spelling = stem + secondVowel
        return buildKeyFrame(
            reading = spelling,
            textColor = Color.WHITE,
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(Oklch.toColor(CLAY_L, CLAY_C, CLAY_HUE))
            },
            height = dp(54),
        ) {
            // only while the strip still belongs to the last committed stem:
            // delete the CV glyph before committing the CVV one
            if (pendingCvvStem == stem) {
                // Deletes one char before the cursor, removing the glyph just committed so the CVV
                // glyph takes its place.
                currentInputConnection?.deleteSurroundingText(1, 0)
                commitSpelling(spelling)
            }
            dismissCvv()
        }
    }

    private fun hueOf(reading: String?): Float? {
        // Finds the first pyramid row containing the reading and returns the hue of its column; an
        // unknown reading yields null, which means neutral colours.
        if (reading == null) return null
        KeyboardData.PYRAMID.forEach { readings ->
            val column = readings.indexOf(reading)
            if (column >= 0) return KeyboardData.COLUMNS[column].hue
        }
        return null
    }

    // ── key colours (OKLCH) ──────────────────────────────────────────────

    private fun inkColor(hue: Float?): Int =
        hue?.let { Oklch.toColor(KEY_INK_L, KEY_INK_C, it.toDouble()) } ?: Color.parseColor(INK)

    private fun tintColor(hue: Float?, pressed: Boolean): Int {
        // Keys with no hue use a fixed warm grey when pressed and white otherwise.
        hue ?: return if (pressed) Color.parseColor("#EDEAE3") else Color.WHITE
        val l = if (pressed) 0.875 else TINT_L
        // Pressed keys are darker and more saturated: lightness 0.875 instead of 0.965, chroma
        // 0.017 × 3 = 0.051.
        val c = if (pressed) TINT_C * 3 else TINT_C
        return Oklch.toColor(l, c, hue.toDouble())
    }

    private fun keyBackground(hue: Float?, pressed: Boolean): GradientDrawable {
        // A new drawable on every call, so each key gets its own instance.
        return GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(tintColor(hue, pressed))
            setStroke(dp(1), HAIRLINE)
        }
    }

    // ── key actions ──────────────────────────────────────────────────────

    private fun commitSpelling(spelling: String) {
        val cp = MandombeMap.SYL[spelling] ?: return // unmapped spellings do not commit
        val text = String(intArrayOf(cp), 0, 1)      // supplementary code points too
        // Cursor position 1 places the cursor after the inserted glyph; with no input connection,
        // nothing happens.
        currentInputConnection?.commitText(text, 1)
    }

    // plain text (space) goes straight to the editor
    private fun commitLatin(text: String) {
        // Plain text ends any CVV offer, since the last glyph is no longer the one committed.
        dismissCvv()
        currentInputConnection?.commitText(text, 1)
    }

    private fun backspace() {
        dismissCvv()
        val connection = currentInputConnection ?: return
        // Two chars are enough to hold one supplementary code point as a surrogate pair.
        val before = connection.getTextBeforeCursor(2, 0) ?: return
        if (before.isEmpty()) return
        // delete one code point — a surrogate pair is two chars
        val len = Character.charCount(Character.codePointBefore(before, before.length))
        connection.deleteSurroundingText(len, 0)
    }

    private fun sendEnter() {
        dismissCvv()
        val connection = currentInputConnection ?: return
        // Down and then up, so the editor sees one complete press of enter.
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    // dp → px
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).roundToInt()

    companion object {
        // Shared by all three layouts, so each mode occupies the same screen height.
        private const val KEYBOARD_HEIGHT_DP = 380

        // paper and ink colours
        internal const val PAPER = "#F4F1EB"
        internal const val INK = "#17130E"
        private const val HAIRLINE = 0x1717130E // ink at ~9% alpha

        // OKLCH lightness/chroma for key tints, key ink and the clay accent
        private const val TINT_L = 0.965
        private const val TINT_C = 0.017
        private const val KEY_INK_L = 0.44
        private const val KEY_INK_C = 0.11
        // Lightness, chroma and hue of the accent used for the CVV strip keys and the vowel ring
        // cells.
        private const val CLAY_L = 0.56
        private const val CLAY_C = 0.14
        private const val CLAY_HUE = 42.0
    }
}
