/*
 * Shared helpers for the tests. launchApp starts MainActivity from the manifest launch intent.
 * find walks a view tree depth first, checking each view before its children, and returns the
 * first match or null. portalView uses find to reach the activity's WebView and throws if none is
 * attached. request builds a WebResourceRequest for a link.
 */
package com.evvevo.biysk

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Запускает MainActivity так же, как Android по значку приложения из манифеста */
fun launchApp(): ActivityController<MainActivity> {
    // Using the package's launch intent ties the test to whichever activity the manifest declares
    // as the launcher.
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the launch if no launcher activity is declared; setup drives the activity
    // through creation to a resumed, visible state.
    return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()
}

/** Первый View дерева, подходящий под условие */
fun View.find(test: (View) -> Boolean): View? =
    if (test(this)) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(test) } }

/** WebView портала в окне активности */
val MainActivity.portalView: WebView get() = window.decorView.find { it is WebView } as WebView

/** Переход по ссылке, как его передаёт WebView */
fun request(url: String) = object : WebResourceRequest {
    // The request looks like a user tapping a main-frame GET link, with no redirect and no
    // headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
