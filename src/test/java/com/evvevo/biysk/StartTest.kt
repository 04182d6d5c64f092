/*
 * Launches the app the way the launcher would and checks its starting state: the portal URL as the
 * first load, JavaScript and DOM storage turned on, the activity registered as the script bridge,
 * and the app's label and theme.
 */
package com.evvevo.biysk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Запуск приложения открывает портал */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensPortal() {
        val activity = launchApp().get()
        val webView = activity.portalView

        assertEquals("https://city.portal.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // assertSame shows that the bridge object is the activity itself, not a copy or a wrapper.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("AndroidInterface"))
        assertEquals("Бийск", activity.applicationInfo.loadLabel(activity.packageManager))
        assertEquals(R.style.Theme_Biysk, activity.applicationInfo.theme)
    }
}
