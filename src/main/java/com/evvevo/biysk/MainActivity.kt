/*
 * Hosts the portal WebView built by WebViewScreen and gives it native services: DownloadManager
 * downloads, saving files the page creates, storing a session id and answering site geolocation
 * requests. The WebView reference arrives through onWebViewCreated and is read by the back
 * handler. A geolocation request that needs a prompt waits in pendingGeolocation until the
 * permission launcher's result answers it. onResume rechecks the GPS provider on every return, for
 * example from the settings screen the dialog opens, and gpsDisabled drives that dialog.
 */
package com.evvevo.biysk

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Главный экран приложения: WebView городского портала
 */
class MainActivity : ComponentActivity() {

    // WebView портала, созданный в WebViewScreen
    private var webView: WebView? = null

    // Показываем подсказку, пока GPS выключен
    private var gpsDisabled by mutableStateOf(false)

    // Запрос геолокации от сайта, ожидающий ответа пользователя
    private var pendingGeolocation: Pair<String, GeolocationPermissions.Callback>? = null

    // Разрешения, которые спрашиваем для геолокации сайта
    private val locationPermissions =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * Either location permission being granted allows the site; the final false asks WebView not
     * to remember the answer, so each later request comes back through here.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            pendingGeolocation?.let { (origin, callback) ->
                callback.invoke(origin, result.values.any { it }, false)
            }
            pendingGeolocation = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                WebViewScreen(
                    onDownloadRequested = ::downloadFile,
                    onSessionIdReceived = ::setSessionId,
                    hasLocationPermission = ::hasLocationPermission,
                    onLocationPermissionRequest = ::requestLocationPermission,
                    onWebViewCreated = { webView = it }
                )
                GPSWarningDialog(show = gpsDisabled) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        }

        // Кнопка «Назад»: сначала закрываем модальное окно или боковую панель сайта,
        // затем возвращаемся по истории WebView, иначе закрываем приложение
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Before the WebView exists there is nothing to close or go back in, so the
                // activity ends.
                val view = webView ?: return finish()
                // The callback receives the JavaScript result JSON-encoded, so only a boolean true
                // matches the string true; if the helper is undefined on the current page the
                // result is not true and the press falls through to history or exit.
                view.evaluateJavascript("window.__androidHasOpenOverlays()") { hasOverlays ->
                    when {
                        hasOverlays == "true" -> view.evaluateJavascript("window.__androidCloseOverlays()", null)
                        view.canGoBack() -> view.goBack()
                        else -> finish()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts, so a device with network-only location still shows the
        // dialog.
        gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Сохраняет последний идентификатор сессии сайта (вызывается из JavaScript)
     */
    @JavascriptInterface
    fun setSessionId(sessionId: String) {
        // Each call replaces the previously stored id under the same key.
        getSharedPreferences("session", MODE_PRIVATE).edit().putString("session_id", sessionId).apply()
    }

    /**
     * Сохраняет файл, созданный страницей (blob:), в папку загрузок (вызывается из JavaScript)
     */
    @JavascriptInterface
    fun saveBlob(dataUrl: String, mimeType: String) {
        val message = try {
            // The data URL header up to the first comma is dropped and the rest is decoded as
            // Base64; a malformed payload throws and ends in the failure toast.
            val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
            // An unknown MIME type falls back to the bin extension.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
            val file = File(
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "file_${System.currentTimeMillis()}.$extension"
            )
            file.writeBytes(bytes)
            "Файл сохранён: ${file.name}"
        } catch (e: Exception) {
            "Не удалось сохранить файл"
        }
        // JavaScript interface calls arrive on a WebView background thread, so the toast is posted
        // to the UI thread.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Скачивает файл через DownloadManager с cookie и User-Agent страницы
     */
    private fun downloadFile(url: String, userAgent: String, contentDisposition: String, mimetype: String) {
        // A filename in Content-Disposition wins, so attachment; filename="report.pdf" yields
        // report.pdf.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimetype)
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    private fun hasLocationPermission(): Boolean = locationPermissions.any {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Отвечает сайту на запрос геолокации, при необходимости спрашивая разрешение у пользователя
     */
    private fun requestLocationPermission(origin: String, callback: GeolocationPermissions.Callback) {
        // Already granted: answer at once, without prompting.
        if (hasLocationPermission()) return callback.invoke(origin, true, false)
        // A newer request replaces one still waiting for the prompt.
        pendingGeolocation = origin to callback
        locationPermissionLauncher.launch(locationPermissions)
    }
}
