/*
 * Checks that the activity keeps the latest session id in the private "session" preferences under
 * the key session_id. The id can arrive from three sources: a script evaluated when a page
 * finishes, a sid query parameter on portal links, or a direct call to the JavaScript bridge
 * method. A sid on an outside link must leave the stored value unchanged.
 */
package com.evvevo.biysk

import android.content.Context
import android.webkit.JavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Приложение хранит последний идентификатор сессии сайта */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun keepsLatestSessionId() {
        val activity = launchApp().get()
        val webView = activity.portalView
        val client = shadowOf(webView).webViewClient
        val prefs = activity.getSharedPreferences("session", Context.MODE_PRIVATE)

        client.onPageFinished(webView, "https://city.portal.example/")
        // Only the presence of the bridge call in the evaluated script is checked; the script is
        // never run here.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidInterface.setSessionId(sessionId)"))

        client.shouldOverrideUrlLoading(webView, request("https://city.portal.example/page?sid=abc"))
        assertEquals("abc", prefs.getString("session_id", null))
        // The foreign link carries a sid, but the stored value stays the one from the portal link.
        client.shouldOverrideUrlLoading(webView, request("https://example.org/page?sid=foreign"))
        assertEquals("abc", prefs.getString("session_id", null))

        // Так страница вызывает AndroidInterface.setSessionId
        val setSessionId = MainActivity::class.java.getMethod("setSessionId", String::class.java)
        assertTrue(setSessionId.isAnnotationPresent(JavascriptInterface::class.java))
        setSessionId.invoke(activity, "xyz")
        assertEquals("xyz", prefs.getString("session_id", null))
    }
}
