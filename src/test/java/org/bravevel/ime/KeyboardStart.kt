package org.bravevel.ime

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.View.MeasureSpec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does Android's part under Robolectric and no more. It opens the app as the launcher
 * does, then shows the keyboard on an EditText, taps the keys named in -Dkeys (comma-separated,
 * each a key's tag, else its label), prints the editor's text as code points and saves a PNG of
 * each screen under target/. Its name keeps it out of the plain test run:
 *   mvn -B -q test -Dtest=KeyboardStart -Dkeys='k,a, ,b,a'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class KeyboardStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherActivity = Class.forName(launch.component!!.className) as Class<Activity>
        save(Robolectric.buildActivity(launcherActivity, launch).setup().get().window.decorView, "onboarding.png")

        val kb = KeyboardDriver()
        System.getProperty("keys").orEmpty().split(",").filter { it.isNotEmpty() }.forEach { kb.tap(it) }
        println(kb.text.codePoints().toArray().joinToString(" ") { "U+%04X".format(it) })
        // the input view alone: under Robolectric the window's input frame is never shown
        save(kb.root.findViewById<ViewGroup>(android.R.id.inputArea)!!.getChildAt(0), "keyboard.png")
    }

    private fun save(view: View, name: String) {
        val metrics = view.resources.displayMetrics
        view.measure(
            MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST),
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name")
    }
}
