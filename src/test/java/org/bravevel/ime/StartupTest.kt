package org.bravevel.ime

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun everyRFieldResolvesAndFontsLoad() {
        val context = RuntimeEnvironment.getApplication()
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals("org.bravevel.ime:${type.simpleName}/${field.name}", context.resources.getResourceName(id))
        }
        assertNotNull(ResourcesCompat.getFont(context, R.font.mandombe_single))
        assertNotNull(ResourcesCompat.getFont(context, R.font.ibm_plex_mono))
    }

    @Test
    fun keyboardIsRegisteredAsInputMethod() {
        val context = RuntimeEnvironment.getApplication()
        val found = context.packageManager.queryIntentServices(
            Intent(InputMethod.SERVICE_INTERFACE).setPackage(context.packageName), PackageManager.GET_META_DATA
        ).single()
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, found.serviceInfo.permission)
        // InputMethodInfo reads xml/method through the android.view.im meta-data, as Android does
        val info = InputMethodInfo(context, found)
        assertEquals(BravevelInputMethodService::class.java.name, info.serviceName)
        assertTrue(info.supportsSwitchingToNextInputMethod())
    }
}
