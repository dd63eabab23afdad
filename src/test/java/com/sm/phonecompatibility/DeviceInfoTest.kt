/*
 * Checks the device-info hub and the screens behind its tiles. Each test first arranges platform
 * state through shadows and system settings: location providers, network info, display modes,
 * memory figures, or a fake GL10 handed to GlInfoRenderer. It then builds the screen with
 * Robolectric and compares its TextViews. restoreLocale() puts back the JVM-wide default locale
 * captured when the test instance was made, because one test switches it to German.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.util.GlInfoRenderer
import com.sm.phonecompatibility.activities.DeviceInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.AppInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.BatteryInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.CPUInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.DeviceInfoDetailsActivity
import com.sm.phonecompatibility.activities.deviceInfo.DisplayInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.MemoryInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.NotificationLogActivity
import com.sm.phonecompatibility.activities.deviceInfo.WifiInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkInfo
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.function.Consumer
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val defaultLocale = Locale.getDefault()

    @Before
    fun setUp() = AppHost.start()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun hub() = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun hubTilesOpenTheirScreensAndTheLogNeedsListenerAccess() {
        val hub = hub()
        // nextStartedActivity removes the intent it returns, so each pass sees only the intent its
        // own tile started.
        for ((tile, screen) in listOf(R.id.llDevice to DeviceInfoDetailsActivity::class.java,
            R.id.llBattery to BatteryInfoActivity::class.java, R.id.llMemory to MemoryInfoActivity::class.java,
            R.id.llDispay to DisplayInfoActivity::class.java, R.id.llCpu to CPUInfoActivity::class.java,
            R.id.llApps to AppInfoActivity::class.java)) {
            hub.findViewById<View>(tile).performClick()
            assertEquals(screen.name, shadowOf(hub).nextStartedActivity.component?.className)
        }
        // Without notification-listener access, the tile shows a dialog whose OK opens the
        // listener settings.
        hub.findViewById<View>(R.id.llNotification).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(hub).nextStartedActivity.action)

        // Once the app's NotificationLogService component is listed here, the app counts as having
        // listener access, and the next click opens the log directly.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "com.sm.phonecompatibility/com.sm.phonecompatibility.service.NotificationLogService")
        hub.findViewById<View>(R.id.llNotification).performClick()
        assertEquals(NotificationLogActivity::class.java.name, shadowOf(hub).nextStartedActivity.component?.className)
    }

    @Test
    fun wifiTileNeedsLocationThenGpsThenAWifiConnection() {
        val location = app.getSystemService(LocationManager::class.java)
        // GPS starts off, so the tile's conditions are met one at a time: location permission,
        // then GPS, then a Wi-Fi connection.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val hub = hub()
        hub.findViewById<View>(R.id.llWifInfo).performClick()
        val request = shadowOf(hub).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The result is delivered by hand, with both grants set to 0, the platform's
        // PERMISSION_GRANTED. With GPS still off, a dialog follows, and its OK is pressed.
        hub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        AppHost.passTime(1)

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        hub.findViewById<View>(R.id.llWifInfo).performClick()
        // Location and GPS are now in place, but with no Wi-Fi network info set the tile stops at
        // the no_wifi_connection dialog.
        assertEquals(app.getString(R.string.no_wifi_connection),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDialogTitle).text.toString())

        // A connected, active TYPE_WIFI network is the last condition; with it, the tile opens
        // WifiInfoActivity.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED))
        hub.findViewById<View>(R.id.llWifInfo).performClick()
        assertEquals(WifiInfoActivity::class.java.name, shadowOf(hub).nextStartedActivity.component?.className)
    }

    @Test
    fun deviceDetailsShowTheBuildAndItsCodeName() {
        val details = Robolectric.buildActivity(DeviceInfoDetailsActivity::class.java).setup().get()
        assertEquals(Build.MODEL, text(details, R.id.tvModelValue))
        // Only the " : sdk = N" tail of the build version text is asserted.
        assertTrue(text(details, R.id.tvBuildVersionValue).endsWith(" : sdk = ${Build.VERSION.SDK_INT}"))
        assertEquals(app.getString(R.string.no), text(details, R.id.tvIsDeviceRooted))
        assertEquals(app.getString(R.string.not_supported), text(details, R.id.tvRootAccessValue))
    }

    @Test
    fun displayInfoReadsAFractionalRefreshRateInACommaLocale() {
        // German uses a comma as its decimal sign, yet "59.9 Hz" is expected with a point, so the
        // screen's formatting must not follow the default locale.
        Locale.setDefault(Locale.GERMANY)
        // A 59.94 Hz panel with HDR10.
        ShadowDisplayManager::class.java.getDeclaredMethod("changeDisplay", Int::class.javaPrimitiveType, Consumer::class.java)
            .apply { isAccessible = true }
            .invoke(null, Display.DEFAULT_DISPLAY, Consumer<DisplayConfig> { config ->
                config.supportedModes = config.supportedModes.map {
                    Display.Mode(it.modeId, it.physicalWidth, it.physicalHeight, 59.94f) }.toTypedArray()
            })
        shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay)
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        // Manual brightness of 255 is expected as 255 / 255 = "100%", and the 30000 ms timeout as
        // "30 Seconds".
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        val info = Robolectric.buildActivity(DisplayInfoActivity::class.java).setup().get()
        assertEquals("59.9 Hz", text(info, R.id.tvRefreshRate))
        assertEquals("HDR10", text(info, R.id.tvHDR10))
        assertEquals("100%", text(info, R.id.tvBrightnessLevel))
        assertEquals("30 Seconds", text(info, R.id.tvScreenTimeout))
    }

    @Test
    fun memoryInfoShowsRamUseAndNoSdCardWhereThereIsNone() {
        val activityManager = app.getSystemService(ActivityManager::class.java)
        // 4000 MiB total with 1000 MiB free is 3000 / 4000 = 75 % in use; the later figures, with
        // 2000 MiB free, give 50 %.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 4000L * 1048576; availMem = 1000L * 1048576 })
        val memory = Robolectric.buildActivity(MemoryInfoActivity::class.java).setup().get()
        AppHost.passTime(1)
        assertEquals("75 %", text(memory, R.id.tvRamUsage))
        assertEquals(View.GONE, memory.findViewById<View>(R.id.llSdCard).visibility)

        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 4000L * 1048576; availMem = 2000L * 1048576 })
        // The open screen must pick up the new figures by itself after AppHost.passTime(4),
        // without being rebuilt.
        AppHost.passTime(4)
        assertEquals("50 %", text(memory, R.id.tvRamUsage))
    }

    @Test
    fun gpuValuesFromTheGlRendererShowOnTheCpuScreenAndBackLeaves() {
        // The proxy answers every call from its first argument, read as an int: "Test GPU" for
        // GL_RENDERER, "Test Vendor" for GL_VENDOR and "OpenGL ES 3.2" for anything else.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, args ->
            when (args[0] as Int) { GL10.GL_RENDERER -> "Test GPU"; GL10.GL_VENDOR -> "Test Vendor"; else -> "OpenGL ES 3.2" }
        } as GL10
        // The renderer is fed the proxy before the CPU screen exists, and the screen must then
        // show the values the renderer read.
        GlInfoRenderer().onSurfaceCreated(gl, null)
        val cpu = Robolectric.buildActivity(CPUInfoActivity::class.java).setup().get()
        assertEquals("Test GPU", text(cpu, R.id.tvRenderer))
        assertEquals("Test Vendor", text(cpu, R.id.tvVendor))
        assertEquals(Runtime.getRuntime().availableProcessors().toString(), text(cpu, R.id.tvCores))
        cpu.findViewById<View>(R.id.ivEnd).performClick()
        assertTrue(cpu.isFinishing)
    }
}
