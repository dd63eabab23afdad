/*
 * Robolectric tests for the app's outer screens: the splash, home tiles, the five-G permission
 * flow, rating, the ad-free purchase, the update offer, exit, settings and the demo screen. Each
 * test runs AppHost.start, builds the screen under test directly and taps views with performClick.
 * It then checks the intent the screen started, through nextStartedActivity, rather than opening
 * the next screen. Dialog contents are read from ShadowDialog's latest dialog, and offline cases
 * are made by clearing the active network. Static state that would outlive a test, namely
 * VersionChecker's store-version override and the default night mode, is reset at the end.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.WorkManager
import app.util.deleteAdData
import app.util.writeAdData
import appupdate.VersionChecker
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.module.activities.ExitActivity
import com.sm.phonecompatibility.activities.DemoActivity
import com.sm.phonecompatibility.activities.DeviceInfoActivity
import com.sm.phonecompatibility.activities.FiveGCheckActivity
import com.sm.phonecompatibility.activities.LicenseDetailActivity
import com.sm.phonecompatibility.activities.MainActivity
import com.sm.phonecompatibility.activities.PhoneTestActivity
import com.sm.phonecompatibility.activities.SettingActivity
import com.sm.phonecompatibility.activities.SplashActivity
import com.sm.phonecompatibility.notification.workmanager.NotificationWorkStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * A getter, because Robolectric builds a new application for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test gets a new application and empty preferences, so the startup work must run again
     * every time.
     */
    @Before
    fun setUp() = AppHost.start()

    @After
    fun tearDown() {
        // The override is static, so a version set by one test would otherwise leak into the next.
        VersionChecker.storeVersionForTests = null
    }

    private fun goOffline() {
        // A null active network is what makes the screens' connection checks report offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    private fun home(): MainActivity {
        // Every test that uses home() starts with notifications already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Throws NullPointerException if no dialog has been shown yet, and returns null if the latest
     * dialog lacks the id.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun splashShowsVersionAndOfflineWithChangedStatusOpensDemo() {
        // Offline, with isStatusChanged stored and phone state allowed, the splash is expected to
        // go to DemoActivity.
        goOffline()
        AppPref.getInstance().setValue("isStatusChanged", true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The expected text carries the app's version name, 1.0.5.
        assertEquals("Version 1.0.5", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Four seconds of main-looper time lets the splash's delayed step run.
        AppHost.passTime(4)
        assertEquals(DemoActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun homeTilesOpenTheirScreensAndBackAsksToExit() {
        val home = home()
        // Each pair is a view id and the screen class its click must start. Two seconds of looper
        // time pass before each click.
        for ((tile, screen) in listOf(R.id.llDeviceInfo to DeviceInfoActivity::class.java,
            R.id.llPhoneTest to PhoneTestActivity::class.java, R.id.ivSettings to SettingActivity::class.java)) {
            AppHost.passTime(2)
            home.findViewById<android.view.View>(tile).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component?.className)
        }
        // Back on home starts ExitActivity instead of closing the screen.
        home.onBackPressed()
        assertEquals(ExitActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun fiveGTileAsksPhoneStateFirst() {
        val home = home()
        AppHost.passTime(2)
        home.findViewById<android.view.View>(R.id.ll5gCheck).performClick()
        val request = shadowOf(home).lastRequestedPermission
        // The five-G tile asks with request code 2, and the result calls below use the same code.
        assertEquals(2, request.requestCode)
        // A denial yields the dialog whose title is the read_phone_state_permission text.
        home.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(home.getString(R.string.read_phone_state_permission), dialogText(R.id.tvTitle).text.toString())

        // Granted in the shadow too, so any check of the permission made while handling the result
        // agrees with the granted array.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        home.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(FiveGCheckActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun rateLeadsToPlayStoreAndAdFreeNeedsNetworkAndStaysUnpaid() {
        val home = home()
        home.findViewById<android.view.View>(R.id.ivRateHome).performClick()
        dialogText(R.id.tvRateNow).performClick()
        // Tapping Rate now in the rating dialog opens this app's store page.
        assertEquals("market://details?id=com.sm.phonecompatibility", shadowOf(home).nextStartedActivity.dataString)

        home.findViewById<android.view.View>(R.id.ivInApp).performClick()
        dialogText(R.id.tvBuy).performClick()
        // One second passes after Buy, and the remove-ads flag stays false, because no purchase
        // completes under test.
        AppHost.passTime(1)
        assertFalse(AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false))

        goOffline()
        home.findViewById<android.view.View>(R.id.ivInApp).performClick()
        // Offline, the ad-free icon shows the no-connection dialog instead of the purchase dialog.
        assertEquals(home.getString(R.string.no_connection), dialogText(R.id.tvDialogTitle).text.toString())
    }

    @Test
    fun homeSchedulesTheReminderAndOffersAPublishedUpdate() {
        // A store version of 2.0.0, newer than the app's 1.0.5, is what makes home offer an
        // update.
        VersionChecker.storeVersionForTests = "2.0.0"
        val tag = NotificationWorkStart::class.java.name
        val home = home()
        // One second lets the reminder be enqueued and the update dialog appear.
        AppHost.passTime(1)
        // One reminder waits, however often the home screen was opened before.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(tag).get().count { !it.state.isFinished })
        assertEquals("New version: 2.0.0", dialogText(R.id.tvAppVersion).text.toString())
        // Update now opens the store page and also finishes home, as the assertions below check.
        dialogText(R.id.tvUpdateNow).performClick()
        assertEquals("market://details?id=com.sm.phonecompatibility", shadowOf(home).nextStartedActivity.dataString)
        assertTrue(home.isFinishing)
    }

    @Test
    fun exitYesClosesTheAppAndNoReturns() {
        val exit = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        exit.findViewById<TextView>(R.id.btnNo).performClick()
        // No ends the exit screen with result code 123.
        assertEquals(123, shadowOf(exit).resultCode)
        assertTrue(exit.isFinishing)
        // A second instance is built, because the first one is already finishing.
        val again = Robolectric.buildActivity(ExitActivity::class.java).setup().get()
        again.findViewById<TextView>(R.id.btnYes).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun settingsSwitchThemeShareLicencesAndPrivacy() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // With no stored mode, the theme row reads as light mode.
        assertEquals(settings.getString(R.string.light_mode), settings.findViewById<TextView>(R.id.tvThemeMode).text.toString())
        settings.findViewById<android.view.View>(R.id.llShareApp).performClick()
        // The share goes through a chooser, so the real share intent is the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(settings.getString(R.string.share_app_message)))

        settings.findViewById<android.view.View>(R.id.llLicenses).performClick()
        // The licence screen is built from the intent that settings started.
        val licences = Robolectric.buildActivity(LicenseDetailActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("file:///android_asset/license/licenses.html",
            shadowOf(licences.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)

        settings.findViewById<android.view.View>(R.id.llPrivacy).performClick()
        val privacy = shadowOf(settings).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, privacy.component?.className)
        // The privacy screen receives its page address as the "url" extra.
        assertTrue(privacy.hasExtra("url"))
        goOffline()
        settings.findViewById<android.view.View>(R.id.llPrivacy).performClick()
        // Offline, tapping privacy starts nothing and shows a dialog with a close icon instead.
        assertEquals(null, shadowOf(settings).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.ivClose) != null)
        settings.findViewById<android.view.View>(R.id.llAppTheme).performClick()
        val themes = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the theme list stores mode 1 and switches the app to night mode.
        themes.listView.performItemClick(null, 1, 1)
        assertEquals(1, AppPref.getInstance().sharedPreferences.getInt("change_mode", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is static, so it is set back here for the tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    }

    @Test
    fun demoShowsStoredAdDataAndSkipGoesHome() {
        // No ad data stored yet: the screen still opens, with nothing to show.
        app.deleteAdData()
        // With no stored ad data, the screen must still open.
        val empty = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        assertEquals("", empty.findViewById<TextView>(R.id.tvDescription).text.toString())
        // The button text holds two parts separated by ##, and the screen shows the first one,
        // Install.
        app.writeAdData("""{"changeStatus":{"description":"A new app","buttonText":"Install##Open",
            "playStoreUrl":"market://details?id=other.app"}}""")
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        assertEquals("A new app", demo.findViewById<TextView>(R.id.tvDescription).text.toString())
        assertEquals("Install", demo.findViewById<TextView>(R.id.tvBuy).text.toString())
        // The navigate text opens the playStoreUrl from the stored data.
        demo.findViewById<TextView>(R.id.tvNavigate).performClick()
        assertEquals("market://details?id=other.app", shadowOf(demo).nextStartedActivity.dataString)
        // Skip goes to MainActivity with comeFromDemo set to true.
        demo.findViewById<TextView>(R.id.tvSkip).performClick()
        val next = shadowOf(demo).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("comeFromDemo", false))
    }
}
