/*
 * Drives the launch path under Robolectric. A splash screen is created with the phone-state and
 * notification permissions already granted. After AppHost.passTime(7), its next started activity
 * must be MainActivity, and that home screen, built from the same intent, must show this device's
 * manufacturer and model.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.os.Build
import androidx.appcompat.widget.AppCompatTextView
import org.robolectric.RuntimeEnvironment
import com.sm.phonecompatibility.activities.MainActivity
import com.sm.phonecompatibility.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashLeadsToHomeShowingThisDevice() {
        AppHost.start()
        // Granted before the splash is created, so its startup already sees both permissions held.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.passTime(7)

        // nextStartedActivity returns the intent the splash started and removes it from the queue;
        // if nothing was started, it is null and the next line fails.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(Build.MANUFACTURER, home.findViewById<AppCompatTextView>(R.id.tvManufacturer).text.toString())
        assertEquals(Build.MODEL, home.findViewById<AppCompatTextView>(R.id.tvDeviceModel).text.toString())
    }
}
