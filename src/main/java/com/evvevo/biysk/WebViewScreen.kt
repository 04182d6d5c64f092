/*
 * Builds the portal screen: a WebView embedded through AndroidView and configured once in its
 * factory, plus the GPS warning dialog that MainActivity shows. Navigation is sorted by URL scheme
 * and by isInternalUrl: portal hosts stay in the WebView, other web hosts go to the external
 * browser, and other schemes go to matching apps. Native work goes back to MainActivity through
 * the callbacks and the AndroidInterface JavaScript bridge: session ids, downloads, blob saving
 * and geolocation. After every page load the overlay helpers from OVERLAY_HANDLER_JS are injected
 * for the activity's back handler. A full-screen video view reported by the chrome client is
 * layered over the WebView through the customView state.
 */
package com.evvevo.biysk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView

// JavaScript с функциями проверки и закрытия открытых модальных окон и боковой панели
private const val OVERLAY_HANDLER_JS = """
    (function() {
        // Проверяет, есть ли открытые модальные окна или боковая панель
        window.__androidHasOpenOverlays = function() {
            // Камера модалка
            var cameraModal = document.querySelector('#cameraModal');
            if (cameraModal && cameraModal.classList.contains('active')) return true;

            // Боковая панель
            var navToggle = document.querySelector('#nav-toggle');
            if (navToggle && navToggle.checked) return true;

            // Статистика модалка
            var statsModal = document.querySelector('#statsModal');
            if (statsModal && statsModal.classList.contains('active')) return true;

            // Комментарии модалка
            var commentsModal = document.querySelector('#commentsModal');
            if (commentsModal && commentsModal.classList.contains('active')) return true;

            // Подтверждение удаления
            var deleteModal = document.querySelector('#deleteConfirmModal');
            if (deleteModal && deleteModal.classList.contains('active')) return true;

            return false;
        };

        // Закрывает все открытые модальные окна и боковую панель
        // Возвращает приоритет: сначала закрываем модалки с высоким z-index
        window.__androidCloseOverlays = function() {
            // 1. Подтверждение удаления (z-index: 10001)
            var deleteModal = document.querySelector('#deleteConfirmModal');
            if (deleteModal && deleteModal.classList.contains('active')) {
                deleteModal.classList.remove('active');
                return 'true';
            }

            // 2. Камера модалка (z-index: 9999)
            var cameraModal = document.querySelector('#cameraModal');
            if (cameraModal && cameraModal.classList.contains('active')) {
                cameraModal.classList.remove('active');
                var iframe = document.querySelector('#modalIframe');
                if (iframe) iframe.src = '';
                document.body.style.overflow = 'auto';
                return 'true';
            }

            // 3. Комментарии модалка (z-index: 9999)
            var commentsModal = document.querySelector('#commentsModal');
            if (commentsModal && commentsModal.classList.contains('active')) {
                commentsModal.classList.remove('active');
                var commentsIframe = document.querySelector('#commentsIframe');
                if (commentsIframe) setTimeout(function() { commentsIframe.src = ''; }, 300);
                document.body.style.overflow = 'auto';
                return 'true';
            }

            // 4. Статистика модалка (z-index: 9999)
            var statsModal = document.querySelector('#statsModal');
            if (statsModal && statsModal.classList.contains('active')) {
                statsModal.classList.remove('active');
                document.body.style.overflow = 'auto';
                return 'true';
            }

            // 5. Боковая панель (z-index: 1998-2000)
            var navToggle = document.querySelector('#nav-toggle');
            if (navToggle && navToggle.checked) {
                navToggle.checked = false;
                return 'true';
            }

            return 'false';
        };
    })();
"""

/**
 * Диалог-подсказка о необходимости включить GPS
 * Появляется по центру экрана с затемнением фона
 */
@Composable
fun GPSWarningDialog(
    show: Boolean,
    onConfigureClick: () -> Unit
) {
    // Nothing is composed while show is false, so the dialog vanishes once onResume finds GPS
    // enabled.
    if (show) {
        // The empty dismiss handler keeps taps outside and the back button from closing it;
        // leaving takes the settings button or turning GPS on.
        AlertDialog(
            onDismissRequest = { /* Не закрываем по клику вне диалога */ },
            confirmButton = {
                Button(onClick = onConfigureClick) {
                    // The click goes to onConfigureClick, which MainActivity uses to open the
                    // location settings.
                    Text("Настроить")
                }
            },
            dismissButton = {},
            title = {
                Text(
                    text = "GPS отключён",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = "Данное приложение требует включения GPS для получения местоположения",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Justify
                )
            }
        )
    }
}

/**
 * Проверяет, является ли хост внутренним (требует обработки внутри приложения)
 * Основной домен и все его поддомены считаются внутренними
 */
private fun isInternalUrl(host: String?): Boolean {
    // URLs without a host, such as mailto: or data:, are never internal.
    if (host == null) return false

    // Comparison ignores case, so an upper-case host still matches.
    val lowerHost = host.lowercase()

    // Основной сайт
    if (lowerHost == "city.portal.example") return true

    // Поддомены основного сайта и основного домена
    if (lowerHost.endsWith(".city.portal.example")) return true
    // The parent domain and every subdomain of it are internal; the suffix test includes the
    // leading dot, so a host that only ends in the same letters without a dot before them is
    // rejected.
    if (lowerHost == "portal.example" || lowerHost.endsWith(".portal.example")) return true

    return false
}

/**
 * Открывает URL во внешнем браузере
 */
private fun openInBrowser(context: Context, url: String) {
    // Failure to start the activity, for example when no browser is installed, becomes a toast
    // instead of a crash.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK allows starting from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        android.widget.Toast.makeText(
            context,
            "Не удалось открыть ссылку",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Открывает специальную ссылку (mailto:, tel:, sms: и т.д.)
 * в подходящем приложении
 */
private fun openSpecialScheme(context: Context, uri: Uri) {
    try {
        // No NEW_TASK flag is added here; callers pass the screen's context, which the cast in
        // WebViewScreen requires to be MainActivity.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        context.startActivity(intent)
    } catch (e: Exception) {
        // Reached when no installed app handles the scheme.
        android.widget.Toast.makeText(
            context,
            "Не найдено приложение для открытия ссылки",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * WebView экран с установкой JavaScript интерфейса
 *
 * Логика обработки ссылок:
 *
 * ВНУТРЕННИЕ ссылки (основной сайт и поддомены) загружаются в текущем WebView.
 *
 * ВНЕШНИЕ ссылки открываются во внешнем браузере.
 *
 * СПЕЦИАЛЬНЫЕ СХЕМЫ (mailto:, tel:, sms: и т.д.) открываются в соответствующих приложениях.
 */
@Composable
fun WebViewScreen(
    onDownloadRequested: (url: String, userAgent: String, contentDisposition: String, mimetype: String) -> Unit,
    onSessionIdReceived: (String) -> Unit,
    hasLocationPermission: () -> Boolean,
    onLocationPermissionRequest: (String, android.webkit.GeolocationPermissions.Callback) -> Unit,
    onWebViewCreated: (android.webkit.WebView) -> Unit
) {
    // Храним View для полноэкранного видео
    var customView by remember { mutableStateOf<View?>(null) }

    // Храним контекст
    val context = LocalContext.current
    // The cast requires MainActivity as host; its JavaScript-annotated methods become the
    // AndroidInterface bridge, and any other host fails with ClassCastException.
    val activity = context as MainActivity

    // Используем AndroidView для встраивания WebView
    AndroidView(
        factory = { ctx: Context ->
            android.webkit.WebView(ctx).apply {
                // Inside apply, this is the new WebView; it fills the AndroidView and is passed to
                // MainActivity before any page loads, so the back handler can use it.
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )

                // Передаем WebView в MainActivity
                onWebViewCreated(this)

                // Добавление JavaScript интерфейса
                addJavascriptInterface(activity, "AndroidInterface")

                // Включение JavaScript для полнофункциональной работы сайта
                // (модальные окна, интерактивные элементы, формы и т.д.)
                settings.javaScriptEnabled = true

                // Включение DOM Storage для сохранения данных сайта
                // (кэш авторизации, настройки пользователя, состояние форм)
                settings.domStorageEnabled = true

                // Включение расширенной поддержки контента
                settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                settings.allowFileAccess = true
                settings.allowContentAccess = true

                // Разрешаем доступ к контенту из file:// URL
                settings.allowFileAccessFromFileURLs = true
                settings.allowUniversalAccessFromFileURLs = true

                // Включение geolocation API
                settings.setGeolocationEnabled(true)

                // Включение поддержки баз данных (IndexedDB, WebSql)
                // Необходимо для работы современных веб-приложений
                settings.databaseEnabled = true

                // Включение поддержки popup окон
                // Необходимо для открытия ссылок с target="_blank"
                settings.setSupportMultipleWindows(true)

                // Перехват выбора ссылки
                // Сохраняем сессию при переходе между страницами
                webViewClient = object : android.webkit.WebViewClient() {
                    // После загрузки страницы пытаемся получить session_id
                    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                        // Runs after each finished load, since every new document starts without
                        // the injected helpers. The close helper shuts at most one overlay per
                        // call, topmost first: delete confirmation, camera, comments, statistics,
                        // then the side panel, and it answers the string true while something was
                        // closed. The session script tries the cookies session_id, PHPSESSID,
                        // laravel_session and ci_session in order, then the query parameters
                        // session_id, sid and token; a query value is sent last, so it is the one
                        // left stored.
                        super.onPageFinished(view, url)

                        // Внедряем функции проверки и закрытия модальных окон и боковой панели
                        this@apply.evaluateJavascript(OVERLAY_HANDLER_JS, null)

                        // Этот скрипт вытащит cookie и передаст в приложение
                        this@apply.evaluateJavascript("""
                            (function() {
                                // Функция для получения cookie по имени
                                function getCookie(name) {
                                    var matches = document.cookie.match(new RegExp(
                                        "(?:^|; )" + name.replace(/([\.${'$'}?*|{}\(\)\[\]\\\/+^])/g, '\\${'$'}1') + "=([^;]*)"
                                    ));
                                    return matches ? decodeURIComponent(matches[1]) : undefined;
                                }
                                
                                // Проверяем различные возможные имена для session_id
                                var sessionId = getCookie('session_id') || 
                                               getCookie('PHPSESSID') || 
                                               getCookie('laravel_session') ||
                                               getCookie('ci_session');
                                
                                if (sessionId) {
                                    AndroidInterface.setSessionId(sessionId);
                                }
                                
                                // Также мониторим изменения URL на наличие session_id в параметрах
                                var urlParams = new URLSearchParams(window.location.search);
                                var urlSessionId = urlParams.get('session_id') || 
                                                   urlParams.get('sid') || 
                                                   urlParams.get('token');
                                
                                if (urlSessionId) {
                                    AndroidInterface.setSessionId(urlSessionId);
                                }
                            })();
                        """.trimIndent(), null)

                    }

                    // false lets the WebView load the request itself, and true means the app has
                    // taken it. Checks run in order: special scheme, then portal host, then the
                    // external browser for everything else.
                    override fun shouldOverrideUrlLoading(
                        view: android.webkit.WebView?,
                        request: android.webkit.WebResourceRequest?
                    ): Boolean {
                        // A request without a URL is left to the WebView.
                        val url = request?.url?.toString() ?: return false

                        // Проверяем URL основного сайта для session_id
                        try {
                            val uri = Uri.parse(url)
                            // The first of session_id, sid and token that is present is used, for
                            // example ?sid=a&token=b stores a.
                            val sessionId = uri.getQueryParameter("session_id")
                                ?: uri.getQueryParameter("sid")
                                ?: uri.getQueryParameter("token")

                            // Only ids in links to portal hosts are stored; parse errors are
                            // ignored so they never block the navigation.
                            if (isInternalUrl(uri.host)) sessionId?.let { onSessionIdReceived(it) }
                        } catch (e: Exception) {
                            // Игнорируем ошибки парсинга
                        }

                        // ========================================================================
                        // ШАГ 1: Проверка схемы URL (СПЕЦИАЛЬНЫЕ СХЕМЫ)
                        // ========================================================================
                        // Проверяем схему URL для определения типа ссылки
                        val scheme = request.url?.scheme?.lowercase()

                        // Обрабатываем специальные схемы (mailto, tel, sms и т.д.)
                        // Это ссылки, которые должны открываться в соответствующих приложениях
                        if (scheme != null && scheme !in listOf("http", "https", "javascript", "about", "blob", "data")) {
                            // Any scheme outside the listed ones leaves the app, for example a
                            // tel: link opens a matching app and the WebView never loads it.
                            openSpecialScheme(context, request.url)
                            // true keeps the WebView from trying to load a scheme it cannot
                            // display.
                            return true // Обработали, не загружаем в WebView
                        }

                        // ========================================================================
                        // ШАГ 2: Проверка хоста (определение внутренних/внешних ссылок)
                        // ========================================================================
                        // Если ссылка внутренняя — загружаем её в текущем WebView через return false
                        
                        // Получаем хост для проверки
                        val host = request.url?.host
                        
                        // Проверяем, является ли ссылка внутренней
                        if (isInternalUrl(host)) {
                            return false // НЕ обрабатываем, позволяем WebView загрузить ссылку
                        }

                        // ========================================================================
                        // ШАГ 3: Обработка внешних ссылок (открытие в браузере)
                        // ========================================================================
                        // Если ссылка не прошла предыдущие проверки — значит она внешняя
                        
                        // Внешние ссылки открываем во внешнем браузере
                        openInBrowser(context, url)
                        return true // Обработали, ссылка НЕ загружается в WebView
                    }
                }

                // Обработка полноэкранного видео, геолокации, разрешений и новых окон
                webChromeClient = object : android.webkit.WebChromeClient() {

                    // Показ полноэкранного видео
                    override fun onShowCustomView(
                        view: View?,
                        callback: CustomViewCallback?
                    ) {
                        // Setting the state recomposes WebViewScreen, which lays the video view
                        // full-size over the WebView.
                        customView = view
                    }

                    // Скрытие полноэкранного видео
                    override fun onHideCustomView() {
                        // Clearing the state removes the full-screen layer on the next
                        // composition.
                        customView = null
                    }

                    // The request is forwarded whatever its origin; MainActivity answers it from
                    // the app's location permission and prompts the user if needed.
                    override fun onGeolocationPermissionsShowPrompt(
                        origin: String,
                        callback: android.webkit.GeolocationPermissions.Callback
                    ) {
                        // Логируем запрос геолокации от сайта
                        android.util.Log.d("WebView", "Запрос геолокации от сайта: $origin")
                        // Передаем запрос в MainActivity
                        onLocationPermissionRequest(origin, callback)
                    }

                    // Обработка запроса разрешений от веб-контента (например, доступ к медиа)
                    override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                        // Доступ к медиа предоставляется только страницам основного сайта и его поддоменов
                        if (request != null && isInternalUrl(request.origin?.host)) {
                            // Проверяем запрашиваемые ресурсы
                            val resources = request.resources
                            // Only portal origins asking for camera or microphone are granted. At
                            // the first such resource, all camera and microphone resources in the
                            // request are granted together and any others are dropped, so a
                            // request for video and protected media receives video only.
                            if (resources != null) {
                                for (resource in resources) {
                                    when (resource) {
                                        android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                                        android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                                            // Предоставляем все запрошенные медиаресурсы
                                            request.grant(resources.filter {
                                                it == android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                                                    it == android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
                                            }.toTypedArray())
                                            // Returning skips the default handling below, which
                                            // denies the request.
                                            return
                                        }
                                    }
                                }
                            }
                        }
                        // Other origins, and requests without camera or microphone, get the
                        // default handling.
                        super.onPermissionRequest(request)
                    }

                    // Обработка окон с target="_blank"
                    // Этот метод вызывается когда сайт пытается открыть новое окно
                    override fun onCreateWindow(
                        view: android.webkit.WebView?,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: android.os.Message?
                    ): Boolean {
                        // Создаем временный WebView для перехвата URL нового окна
                        val transport = resultMsg?.obj as? android.webkit.WebView.WebViewTransport
                        // A throwaway WebView with JavaScript off; it serves only to reveal,
                        // through its first navigation, which URL the page wanted opened.
                        val newWebView = android.webkit.WebView(context)

                        // Настраиваем временный WebView для перехвата URL
                        newWebView.settings.javaScriptEnabled = false
                        newWebView.webViewClient = object : android.webkit.WebViewClient() {
                            // Unlike the main client, the portal check runs before the scheme
                            // check, and any scheme except http and https counts as special. The
                            // throwaway view is destroyed through a post to the main WebView, so
                            // this happens after the callback returns.
                            override fun shouldOverrideUrlLoading(
                                view: android.webkit.WebView?,
                                request: android.webkit.WebResourceRequest?
                            ): Boolean {
                                // ========================================================================
                                // ОБРАБОТКА ССЫЛОК ИЗ НОВЫХ ОКОН (target="_blank")
                                // ========================================================================
                                val url = request?.url?.toString() ?: return false

                                // Временный WebView больше не нужен — уничтожаем его после перехвата
                                this@apply.post { view?.destroy() }

                                // Получаем хост для проверки
                                val host = request.url?.host

                                // Если ссылка внутренняя — загружаем её в основном WebView
                                if (isInternalUrl(host)) {
                                    // A portal link from a new window replaces the current page in
                                    // the main WebView rather than opening a second one.
                                    this@apply.loadUrl(url)
                                    // true stops the throwaway view from loading the URL itself.
                                    return true
                                }
                                
                                // Проверяем специальные схемы
                                val scheme = request.url?.scheme?.lowercase()
                                // Any non-web scheme goes to a matching app, for example mailto:
                                // opens a mail app.
                                if (scheme != null && scheme !in listOf("http", "https")) {
                                    openSpecialScheme(context, request.url)
                                    return true
                                }
                                
                                // Внешняя ссылка - открываем во внешнем браузере
                                openInBrowser(context, url)
                                // Every URL is handled here, so the throwaway view never shows a
                                // page.
                                return true
                            }
                        }

                        // Передаем временный WebView через WebViewTransport
                        transport?.webView = newWebView
                        // The transport hands the new view to WebView, which then navigates it to
                        // the requested URL and so triggers the client above; without a message
                        // nothing is sent, yet true is still returned.
                        resultMsg?.sendToTarget()
                        // true tells WebView that a window was supplied through the transport.
                        return true
                    }
                }

                // Настройка скачивания файлов
                setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                    // Проверка на blob URL — требуется обходной путь
                    if (url.startsWith("blob:")) {
                        // Используем JavaScript для чтения и сохранения blob
                        val js = """
                            (function() {
                                var xhr = new XMLHttpRequest();
                                xhr.open('GET', '$url', true);
                                xhr.responseType = 'blob';
                                xhr.onload = function() {
                                    if (this.status == 200) {
                                        var reader = new FileReader();
                                        reader.readAsDataURL(this.response);
                                        reader.onloadend = function() {
                                            AndroidInterface.saveBlob(reader.result, '$mimetype');
                                        }
                                    }
                                };
                                xhr.send();
                            })();
                        """.trimIndent()
                        // A blob: URL exists only inside the page, so the page reads the blob
                        // itself with XMLHttpRequest, turns it into a data URL with FileReader and
                        // passes it to saveBlob with the MIME type. Only a status of 200 leads to
                        // a save, and nothing reaches DownloadManager. Other URLs go to
                        // onDownloadRequested.
                        evaluateJavascript(js, null)
                    } else {
                        // Обычный HTTP/HTTPS URL — перехватываем
                        onDownloadRequested(url, userAgent, contentDisposition, mimetype)
                    }
                }

                // Загружаем основную страницу
                loadUrl("https://city.portal.example/")
            }
        },
        modifier = Modifier.fillMaxSize()
    )

    // Показываем полноэкранное видео, если активно
    if (customView != null) {
        // Drawn after the WebView, so it covers the WebView while a video is full-screen; the
        // WebView stays composed underneath.
        AndroidView(
            factory = { ctx: Context ->
                FrameLayout(ctx).apply {
                    // The factory runs each time this AndroidView enters composition, which is
                    // each time customView turns non-null.
                    addView(customView)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
