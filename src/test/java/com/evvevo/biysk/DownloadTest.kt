/*
 * Checks both download paths of the portal WebView and the saveBlob bridge under Robolectric. An
 * ordinary link must become one DownloadManager request carrying the page's cookie, user agent,
 * file name and folder. A blob link must go back to page JavaScript, and saveBlob must write the
 * decoded data or report failure with a toast. The shadow DownloadManager records enqueued
 * requests.
 */
package com.evvevo.biysk

import android.app.DownloadManager
import android.os.Environment
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Скачивание файлов и сохранение файлов, созданных страницей */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val activity = launchApp().get()
    private val webView = shadowOf(activity.portalView)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    private val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Test
    fun linkDownloadGoesToDownloadManager() {
        // This cookie must appear unchanged in the request's Cookie header.
        CookieManager.getInstance().setCookie("https://city.portal.example/", "PHPSESSID=abc")
        // The last argument is the content length, which the listener ignores.
        webView.downloadListener.onDownloadStart(
            "https://city.portal.example/files/get?id=7", "TestAgent",
            "attachment; filename=\"report.pdf\"", "application/pdf", 100
        )

        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("report.pdf", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.startsWith(folder.path))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "PHPSESSID=abc")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent")))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun blobDownloadIsReadByPage() {
        webView.downloadListener.onDownloadStart("blob:https://city.portal.example/1", "TestAgent", "", "text/plain", 5)
        assertTrue(webView.lastEvaluatedJavascript.contains("AndroidInterface.saveBlob(reader.result, 'text/plain')"))
        // Zero requests shows that blob URLs never reach DownloadManager.
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun pageFileIsSaved() {
        // Так страница вызывает AndroidInterface.saveBlob
        val saveBlob = MainActivity::class.java.getMethod("saveBlob", String::class.java, String::class.java)
        // Without this annotation WebView would not expose the method to page JavaScript; the call
        // then passes a data URL the way the page sends one.
        assertTrue(saveBlob.isAnnotationPresent(JavascriptInterface::class.java))
        saveBlob.invoke(activity, "data:text/plain;base64,0J/RgNC40LLQtdGC", "text/plain")

        // single() fails unless exactly one file is in the folder.
        val file = folder.listFiles()!!.single()
        // MimeTypeMap maps text/plain to the txt extension.
        assertTrue(file.name.endsWith(".txt"))
        assertEquals("Привет", file.readText())
        assertEquals("Файл сохранён: ${file.name}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun brokenDataUrlShowsError() {
        // The payload is rejected by Base64 decoding, so nothing is written and the failure toast
        // is shown.
        activity.saveBlob("data:text/plain;base64,abcde", "text/plain")
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast())
        assertTrue(folder.listFiles()!!.isEmpty())
    }
}
