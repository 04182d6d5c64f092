/*
 * Checks how geolocation prompts from the portal page are answered, and how the app warns when the
 * GPS provider is off. askLocation sends a prompt through the activity's WebChromeClient with a
 * callback that appends each allow flag to answers. Permission results are fed back by calling
 * onRequestPermissionsResult with the request code the shadow recorded. The GPS test reads the
 * dialog's Compose semantics tree, clicks its settings button, then turns GPS back on and cycles
 * pause and resume to see the dialog close.
 */
package com.evvevo.biysk

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.webkit.GeolocationPermissions
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Геолокация для сайта и подсказка о выключенном GPS */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Each answer the app gives the site is appended here in order; an empty list means the site
     * has not been answered yet.
     */
    private val answers = mutableListOf<Boolean>()
    private val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }

    private fun askLocation(activity: MainActivity) =
        shadowOf(activity.portalView).webChromeClient.onGeolocationPermissionsShowPrompt("https://city.portal.example/", callback)

    @Test
    fun grantedPermissionAllowsSiteAtOnce() {
        // When coarse location is already granted, the site gets true at once and no runtime
        // request is made.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        askLocation(launchApp().get())
        assertEquals(listOf(true), answers)
    }

    @Test
    fun userChoiceAnswersSite() {
        val activity = launchApp().get()
        // Grant results for fine and coarse, each paired with the expected site answer: coarse
        // granted alone still gives true, and both denied gives false.
        for ((grants, allowed) in listOf(intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED) to true,
                                         intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED) to false)) {
            askLocation(activity)
            // This is the runtime request the activity made on the prompt; fine and coarse
            // location are asked together in that order.
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
            // removeLast takes the answer just given, so the next loop iteration starts with an
            // empty list.
            assertEquals(allowed, answers.removeLast())
        }
    }

    @Test
    fun gpsWarningLeadsToSettings() {
        // The provider is disabled before launch, so the app's check at startup finds GPS off.
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = launchApp()
        // Idling runs the posted work that shows the warning dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's content is Compose, so the semantics root is reached through the
        // ViewRootForTest inside its decor view.
        val root = (dialog.window!!.decorView.find { it is ViewRootForTest } as ViewRootForTest).semanticsOwner.rootSemanticsNode
        // Flattens the tree depth first, with the node itself first.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Joins every Text fragment of a node; a node with no Text gives an empty string, so it
        // never matches.
        fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

        assertTrue(dialog.isShowing)
        assertTrue(root.all().any { text(it) == "GPS отключён" })
        // single fails unless exactly one node carries the settings label; its OnClick action is
        // invoked directly, with no touch events.
        root.all().single { text(it) == "Настроить" }.config[SemanticsActions.OnClick].action!!()
        // The click is expected to open the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS enabled again, resuming the activity is expected to close the warning.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
