/*
 * Drives MainActivity's back handler under Robolectric. The shadow WebView records evaluated
 * scripts and plays the page's answer to the overlay check. Each test covers one branch: close
 * overlay, go back in history, or finish.
 */
package com.evvevo.biysk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** «Назад» закрывает окно сайта, иначе идёт назад по истории, иначе выходит */
@RunWith(RobolectricTestRunner::class)
class BackTest {
    private val activity = launchApp().get()
    private val webView = shadowOf(activity.portalView)

    /** Нажимает «Назад» и отвечает за страницу, открыто ли у неё окно */
    private fun pressBack(hasOverlays: String) {
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.__androidHasOpenOverlays()", webView.lastEvaluatedJavascript)
        // The handler decides only inside this callback, so feeding the answer here runs its when
        // branch.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(hasOverlays)
    }

    @Test
    fun closesOverlayFirst() {
        pressBack("true")
        assertEquals("window.__androidCloseOverlays()", webView.lastEvaluatedJavascript)
        assertEquals(0, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun goesBackInHistory() {
        webView.setCanGoBack(true)
        pressBack("false")
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun leavesWithNoHistory() {
        webView.setCanGoBack(false)
        // null, as a page without the helpers would answer, is not true, so with no history the
        // activity finishes.
        pressBack("null")
        assertTrue(activity.isFinishing)
    }
}
