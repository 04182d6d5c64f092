package com.evvevo.biysk

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Запускает MainActivity так же, как Android по манифесту */
fun launchApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Первый View заданного типа в дереве */
fun <T : View> View.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** WebView портала в окне активности */
val MainActivity.portalView: WebView get() = window.decorView.find(WebView::class.java)!!
