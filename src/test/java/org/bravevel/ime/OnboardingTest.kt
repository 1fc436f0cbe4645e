package org.bravevel.ime

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

// Robolectric's own shadow lets the picker call pass unseen; this one records it.
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    @Implementation
    fun showInputMethodPicker() { shown = true }

    companion object { var shown = false }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class OnboardingTest {
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsStepsAndButtonsAskAndroid() {
        // the launcher opens the activity the manifest names for MAIN/LAUNCHER
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(OnboardingActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, launch).setup().get()
        val shown = texts(activity.window.decorView)
        val ids = listOf(R.string.onboarding_title, R.string.onboarding_body, R.string.onboarding_enable,
            R.string.onboarding_enable_action, R.string.onboarding_switch)
        assertEquals(ids.map(activity::getString), shown.map { it.text.toString() })
        shown[3].performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shown[4].performClick()
        assertTrue(PickerShadow.shown)
    }
}
