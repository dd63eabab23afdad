/*
 * Robolectric checks of contracts that several screens share. Every AppPref accessor form writes
 * to the same SharedPreferences, and each ViewIds getter returns the R.id value of the same name.
 * The splash screen's phone-state permission flow is checked last. Only the splash test builds an
 * activity, so only that test calls AppHost.start().
 */
package com.sm.phonecompatibility

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.activities.MainActivity
import com.sm.phonecompatibility.activities.SplashActivity
import ids.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SharedContractsTest {

    @Test
    fun appPrefCallFormsReachOneStore() {
        // instance, getInstance() and instance!! are the three call forms. Each writes a different
        // key, so the reads below show they share one store.
        AppPref.instance.setValue("change_mode", 1)
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        AppPref.instance!!.setValue("RENDERER", "gpu")
        assertEquals(1, AppPref.getInstance().sharedPreferences.getInt("change_mode", 0))
        assertTrue(AppPref.instance.getSharedPreferences().getBoolean("IS_FROM_PLAY_STORE", false))
        assertEquals("gpu", AppPref.instance.sharedPreferences.getString("RENDERER", ""))
    }

    @Test
    fun viewIdsAreTheRIdsOfTheSameName() {
        ViewIds::class.java.declaredMethods.filter { it.name.startsWith("get") }.forEach { getter ->
            val upper = getter.name.removePrefix("get")
            // A getter such as getTvTitle gives the field tvTitle, or TvTitle when R.id has no
            // lowercase-first match; first throws if neither exists.
            val name = listOf(upper.replaceFirstChar { it.lowercase() }, upper)
                .first { n -> R.id::class.java.fields.any { it.name == n } }
            val rId = R.id::class.java.getField(name).getInt(null)
            // The field name is the failure message, so a mismatch names the id.
            assertEquals(name, rId, getter.invoke(ViewIds) as Int)
        }
    }

    @Test
    fun deniedStartPermissionShowsRationaleAndDeclineGoesHome() {
        AppHost.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Seven units of time pass before the request is read, and by then the splash has asked
        // for READ_PHONE_STATE.
        AppHost.passTime(7)
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())

        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val rationale = ShadowDialog.getLatestDialog()
        assertEquals(splash.getString(R.string.contact_permission_msg),
            rationale.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Declining the rationale still moves the splash on to MainActivity.
        rationale.findViewById<TextView>(R.id.tvCancel).performClick()

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
