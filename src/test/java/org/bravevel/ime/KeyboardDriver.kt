package org.bravevel.ime

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.bravevel.engine.MandombeMap
import org.robolectric.Robolectric

/**
 * Does Android's part for the keyboard under Robolectric: creates the real service, starts input
 * on an EditText and shows the input view. Keys are then tapped on whatever view is live.
 */
class KeyboardDriver {
    val service: BravevelInputMethodService = Robolectric.setupService(BravevelInputMethodService::class.java)
    // the editor sits in an activity's window, so key events sent to it are delivered
    val editor: EditText = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get().let { activity ->
        EditText(activity).also { activity.setContentView(it); it.requestFocus() }
    }

    init {
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(info), info)
        service.setInputView(service.onCreateInputView())
    }

    // the mode key puts a new view in place, so the window is searched on every tap
    val root: View get() = service.window.window!!.decorView

    val text: String get() = editor.text.toString()

    /** The key whose tag is [name], else the clickable key whose label is [name]. */
    fun key(name: String): View =
        root.findViewWithTag(name) ?: labelled(root, name) ?: throw AssertionError("no key '$name'")

    fun tap(vararg names: String) = names.forEach { key(it).performClick() }

    private fun labelled(view: View, label: String): View? = when {
        view is TextView && view.text.toString() == label && (view.parent as View).hasOnClickListeners() ->
            view.parent as View
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { labelled(view.getChildAt(it), label) }
        else -> null
    }
}

/** The glyph the shipped data maps [reading] to. */
fun glyph(reading: String): String = String(Character.toChars(MandombeMap.SYL.getValue(reading)))
