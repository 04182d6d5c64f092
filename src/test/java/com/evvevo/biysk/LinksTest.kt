/*
 * Checks how the portal's WebView clients handle link clicks, new-window requests, camera and
 * microphone prompts, and full-screen video, by calling the client callbacks directly as WebView
 * would. Each test gets a freshly launched MainActivity. The fields take its WebView and the
 * WebViewClient and WebChromeClient that Robolectric recorded on that view. External launches are
 * verified through the activity shadow's queue of started intents.
 */
package com.evvevo.biysk

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Ссылки, новые окна, камера и микрофон, полноэкранное видео */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Property initialisers run once per test instance, and JUnit creates a new instance for every
     * test, so no state carries over between tests.
     */
    private val activity = launchApp().get()
    private val webView = activity.portalView
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * nextStartedActivity takes the oldest recorded intent off the queue, so each external launch
     * needs exactly one assertOpened, in launch order.
     */
    private fun assertOpened(uri: String) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.dataString)
    }

    @Test
    fun internalLinksStayOthersOpenInTheirApps() {
        // A return of false leaves the load to the WebView, so both a subdomain and the bare
        // domain count as internal.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://news.city.portal.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/")))
        // A return of true means the app took over the navigation by starting an ACTION_VIEW
        // intent for the same URI; a mailto link goes through the same path.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/x")))
        assertOpened("https://example.org/x")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@city.portal.example")))
        assertOpened("mailto:info@city.portal.example")
    }

    @Test
    fun linkWithNoAppShowsToast() {
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so this test reaches the failure branch; the test expects one message for a web link and
        // a different one for a phone link.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, request("https://example.org/x"))
        assertEquals("Не удалось открыть ссылку", ShadowToast.getTextOfLatestToast())
        client.shouldOverrideUrlLoading(webView, request("tel:+73854000000"))
        assertEquals("Не найдено приложение для открытия ссылки", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newWindowLinks() {
        // onCreateWindow must put a new WebView into this transport, which travels to it as the
        // message's obj.
        val transport = webView.WebViewTransport()
        // The arguments mean not a dialog and started by a user gesture; true signals that a
        // window was supplied.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val helper = transport.webView
        val helperClient = shadowOf(helper).webViewClient

        // The helper view's client intercepts every link: a portal link is loaded into the main
        // portal view instead of a new window, and an outside link goes to another app.
        assertTrue(helperClient.shouldOverrideUrlLoading(helper, request("https://city.portal.example/news")))
        assertEquals("https://city.portal.example/news", shadowOf(webView).lastLoadedUrl)
        assertTrue(helperClient.shouldOverrideUrlLoading(helper, request("https://example.org/y")))
        assertOpened("https://example.org/y")
    }

    @Test
    fun cameraOnlyForPortal() {
        // MediaRequest records what the chrome client does, so the test can assert on grant versus
        // deny.
        val portal = MediaRequest("https://city.portal.example")
        chrome.onPermissionRequest(portal)
        // The portal origin is granted exactly the video and audio capture resources it asked for.
        assertArrayEquals(media, portal.granted)
        assertFalse(portal.denied)

        val other = MediaRequest("https://example.org")
        chrome.onPermissionRequest(other)
        // Any other origin is denied, and because grant is never called, granted stays null.
        assertTrue(other.denied)
        assertEquals(null, other.granted)
    }

    @Test
    fun fullScreenVideoCoversAndLeaves() {
        val video = View(activity)
        // The callback is null because this test never ends the custom view through it; idle then
        // runs the main-looper work that was posted before the attachment check.
        chrome.onShowCustomView(video, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(video.isAttachedToWindow)
        // A root view equal to the decor view shows that the video was added to the activity's own
        // window.
        assertEquals(activity.window.decorView, video.rootView)

        chrome.onHideCustomView()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(video.isAttachedToWindow)
    }

    /**
     * Shared by MediaRequest.getResources and the grant assertion, so the test expects the grant
     * to echo the requested array.
     */
    private val media = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

    /**
     * An inner class, so it can read media from the enclosing test.
     */
    private inner class MediaRequest(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = media
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
