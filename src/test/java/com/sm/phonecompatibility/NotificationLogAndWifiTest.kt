/*
 * Checks the notification log end to end, and the Wi-Fi details screen. NotificationLogService
 * receives StatusBarNotification objects built by posted(). NotificationLogActivity lists them
 * newest first from the notifications_posted table of NotificationDatabaseHelper, which one test
 * also writes to directly; rows() lays the list out so its view holders exist. The Wi-Fi test sets
 * connection and DHCP details on the WifiManager shadow and shows that the screen also needs the
 * Wi-Fi transport on the active network.
 */
package com.sm.phonecompatibility

import android.app.Notification
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sm.phonecompatibility.activities.deviceInfo.NotificationLogActivity
import com.sm.phonecompatibility.activities.deviceInfo.WifiInfoActivity
import com.sm.phonecompatibility.service.NotificationLogService
import database.NotificationDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class NotificationLogAndWifiTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.start()

    /**
     * The poster is the app's own package, with id 1, channel "c" and the current time, so its row
     * is labelled with app_name.
     */
    private fun posted(title: String, text: String) = StatusBarNotification(app.packageName, app.packageName, 1, null,
        Process.myUid(), 0, Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis())

    private fun rows(log: NotificationLogActivity): RecyclerView = log.findViewById<RecyclerView>(R.id.rvNotificationLog).apply {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
    }

    @Test
    fun theListenerLogsNotificationsAndTheLogListsThemUntilCleared() {
        // The service is only created, not bound; onNotificationPosted is then called on it
        // directly.
        val service = Robolectric.buildService(NotificationLogService::class.java).create().get()
        service.onNotificationPosted(posted("Hello", "first"))
        val log = Robolectric.buildActivity(NotificationLogActivity::class.java).setup().get()
        assertEquals(1, rows(log).adapter!!.itemCount)

        service.onNotificationPosted(posted("Hi", "second"))
        // The log that is already open must show the second notification after
        // AppHost.passTime(1), without being rebuilt.
        AppHost.passTime(1)
        val list = rows(log)
        assertEquals(2, list.adapter!!.itemCount)
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Position 0 holds the newest entry, whose body joins title and text with a newline.
        assertEquals("Hi\nsecond", newest.findViewById<TextView>(R.id.tvBody).text.toString())
        assertEquals(app.getString(R.string.app_name), newest.findViewById<TextView>(R.id.tvAppLabel).text.toString())
        // The older row's tvDate is expected to be hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tvDate).visibility)

        log.findViewById<View>(R.id.ivDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        AppHost.passTime(1)
        // Confirming the delete empties the list and shows the empty_log_file text.
        assertEquals(0, rows(log).adapter!!.itemCount)
        assertEquals(app.getString(R.string.empty_log_file), log.findViewById<TextView>(R.id.tvEmptyText).text.toString())
    }

    @Test
    fun aStoredNotificationThatDoesNotParseShowsItsRawContent() {
        // Writes a row straight into the table, bypassing the service. Its content has no package,
        // and the screen is expected to show the stored text as it is.
        NotificationDatabaseHelper(app).writableDatabase.insert("notifications_posted", null,
            ContentValues().apply { put("content", """{"title":"No package"}""") })
        val log = Robolectric.buildActivity(NotificationLogActivity::class.java).setup().get()
        val row = rows(log).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("""{"title":"No package"}""", row.findViewById<TextView>(R.id.tvRawJson).text.toString())
    }

    @Test
    fun wifiInfoShowsTheConnectionOrSaysThereIsNone() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = app.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Home")
        shadowOf(info).setFrequency(5180)
        shadowOf(info).setLinkSpeed(433)
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.1.10"))
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0101A8C0 })
        // Connection info is already set, yet with no Wi-Fi transport on the active network the
        // screen shows tvNoWifi and a dialog; connection info alone is not enough.
        val noWifi = Robolectric.buildActivity(WifiInfoActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, noWifi.findViewById<View>(R.id.tvNoWifi).visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val screen = Robolectric.buildActivity(WifiInfoActivity::class.java).setup().get()
        // 5180 MHz is expected as channel 36, matching the standard 5 GHz mapping (5180 − 5000) /
        // 5. The gateway set on DhcpInfo must read as 192.168.1.1.
        assertEquals(listOf("Home", "5180 MHz", "36", "433 Mbps", "192.168.1.10", "192.168.1.1"),
            listOf(R.id.tvSsid, R.id.tvFrequency, R.id.tvChannel, R.id.tvLinkSpeed, R.id.tvIpAddress, R.id.tvGateway)
                .map { screen.findViewById<TextView>(it).text.toString() })
    }
}
