/*
 * Shows the details of the current Wi-Fi connection and animates a collapsing header whose logo
 * and title move toward fixed targets as the app bar scrolls. onCreate calls init, which loads a
 * banner ad, sizes the header and checks the active network: a Wi-Fi transport fills the detail
 * views, anything else shows the no-Wi-Fi text and a dialog. When the window gains focus,
 * updateHeaderAnimation stores the on-screen positions of the logo, the logo space, the subtitle
 * and the title in the float arrays. applyOffsetProgress then reads these arrays on every offset
 * change, so they stay at zero until the first focus.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.content.Context
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.sm.phonecompatibility.R
import app.util.AppBarOffsetListener
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.showNoInternetDialog
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Locale
import kotlin.math.roundToInt

class WifiInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Filled by updateHeaderAnimation and read by applyOffsetProgress; logoLocation and
     * titleLocation hold the expanded positions, with the current translation and shrink taken
     * back out.
     */
    private val logoLocation = FloatArray(2)
    private val spaceLocation = FloatArray(2)
    private val subtitleLocation = FloatArray(2)
    private val titleLocation = FloatArray(2)
    private var offsetListener: AppBarOffsetListener? = null
    /**
     * Start point of the title size interpolation; applyOffsetProgress shrinks from this value
     * toward the subtitle's text size.
     */
    private var titleTextSize: Float = 0f
    /**
     * Logo edge in dp at progress 0 and 1, interpolated linearly: at progress 0.5 the size is 80 -
     * 48 * 0.5 = 56 dp.
     */
    private val expandedSize: Float = 80f
    private val collapsedSize: Float = 32f
    private var wifiManager: WifiManager? = null
    private var networkInfo: NetworkInfo? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCapabilities: NetworkCapabilities? = null
    /**
     * Holds hex pairs each followed by the colon resource, so it carries a trailing separator that
     * showWifiDetails strips.
     */
    private var macAddress: String = ""

    override fun getLayoutId(): Int = R.layout.activity_wifi_info

    override fun getCompleteListener(): CompleteListener = this

    /**
     * Loads the banner again into the same container that init already filled.
     */
    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.containerLayout))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.containerLayout))
        prepareLayout()
        setUpToolbar()
        setUpOffsetListener()
    }

    private fun setUpToolbar() {
        val titleLabel = findViewById<AppCompatTextView>(ViewIds.tvTitle)
        titleTextSize = titleLabel.textSize // store the expanded title text size in pixels

        val headerLayout = findViewById<AppBarLayout>(ViewIds.appBarLayout)
        // Header height is 9/16 of the screen width in integer math, e.g. 1080 px wide gives 9720
        // / 16 = 607 px.
        headerLayout.layoutParams.height = DeviceUtils.getDisplayMetrics(this).widthPixels * 9 / 16
        headerLayout.requestLayout()

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false)
            ab.setDisplayHomeAsUpEnabled(true)
            ab.title = "WiFi Info"
        }


        wifiManager = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)

        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetwork exists only from M, so below it networkCapabilities stays null; only the Q
        // branch below reads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCapabilities = connectivityManager?.getNetworkCapabilities(
                connectivityManager?.activeNetwork
            )
        }
        networkInfo = connectivityManager?.activeNetworkInfo


        //check connection type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later only the transport decides; a null capabilities object counts as no
            // Wi-Fi.
            if (networkCapabilities != null &&
                networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            ) {
                showWifiInfo()
            } else {
                showNoWifi()
            }
        } else {
            try {
                // Null, not connected or a non-Wi-Fi type all lead to the no-Wi-Fi state, so the
                // else branch is reached only for a connected Wi-Fi network; any exception is
                // swallowed and leaves both views as laid out.
                if (networkInfo == null || !networkInfo!!.isConnected || networkInfo != null &&
                    networkInfo!!.type != ConnectivityManager.TYPE_WIFI
                ) {
                    showNoWifi()
                } else if (networkInfo != null &&
                    networkInfo!!.type == ConnectivityManager.TYPE_WIFI
                ) {
                    showWifiInfo()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Tests the fields captured in setUpToolbar without querying them again, so when called from
     * showNoWifi it takes the same no-Wi-Fi branch and shows the dialog.
     */
    private fun checkWifiConnection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCapabilities != null &&
                networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            ) {
                showWifiInfo()
            } else {
                showNoInternetDialog(
                    this@WifiInfoActivity,
                    getString(R.string.no_wifi_connection)
                )
            }
        } else {
            if (networkInfo == null || !networkInfo!!.isConnected ||
                networkInfo != null && networkInfo!!.type != ConnectivityManager.TYPE_WIFI
            ) {
                showNoInternetDialog(
                    this@WifiInfoActivity,
                    getString(R.string.no_wifi_connection)
                )
            } else if (networkInfo != null &&
                networkInfo!!.type == ConnectivityManager.TYPE_WIFI
            ) {
                showWifiInfo()
            }
        }
    }

    // Builds the hardware address of the first wlan0 interface as colon-terminated hex pairs
    private fun loadMacAddress() {
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            // Cleared first so a repeated call does not append to an earlier result.
            macAddress = ""
            for (ni in interfaces) {
                if (ni.name.equals("wlan0", true)) {
                    // A null hardware address leaves macAddress empty, which the detail view shows
                    // as "-".
                    val hardwareAddress = ni.hardwareAddress ?: return
                    for (i in hardwareAddress.indices) {
                        // Masking with 255 turns the signed byte into 0..255, e.g. byte -1 becomes
                        // 255, "ff"; byte 10 gives "a", padded below to "0a".
                        var string =
                            Integer.toHexString(ni.hardwareAddress[i].toInt() and 255)
                        if (string.length == 1) {
                            string = "0$string"
                        }
                        macAddress = "$macAddress${string}${resources.getString(R.string.colon)}"
                    }
                    // Stops at the first interface named wlan0, compared without regard to case.
                    return
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
    }

    private fun showWifiDetails() {
        val dhcp = wifiManager!!.dhcpInfo
        val wifiInfo = wifiManager!!.connectionInfo
        val ip = wifiInfo.ipAddress
        // The int holds the first octet in its lowest byte: 0x0101A8C0 gives 192.168.1.1. Masking
        // each shift with 0xFF keeps octets in 0..255 even when the sign bit is set.
        val ip_address = "${ip and 0xFF}.${(ip shr 8) and 0xFF}" +
                ".${(ip shr 16) and 0xFF}.${(ip shr 24) and 0xFF}"

        val speed = wifiInfo.linkSpeed.toString()
        val freq = wifiInfo.frequency.toString()

        // Removes every double quote, since the SSID is reported wrapped in quotes.
        val SSID: String = Regex("\"").replace(wifiInfo.ssid, "")

        // Channel number is derived from the frequency in MHz by the helper.
        val wifiChannel = DeviceUtils.getWifiChannel(wifiInfo.frequency)

        val BSSID = wifiInfo.bssid
        val gateway = dhcp.gateway
        val DNS1 = dhcp.dns1
        val DNS2 = dhcp.dns2
        val SERVERADDRESS = dhcp.serverAddress
        // DHCP addresses use the same low-byte-first order as the IP above.
        val gatewayString =
            "${gateway and 0xFF}.${(gateway shr 8) and 0xFF}.${(gateway shr 16) and 0xFF}.${(gateway shr 24) and 0xFF}"
        val DNS1String =
            "${DNS1 and 0xFF}.${(DNS1 shr 8) and 0xFF}.${(DNS1 shr 16) and 0xFF}.${(DNS1 shr 24) and 0xFF}"
        val DNS2String =
            "${DNS2 and 0xFF}.${(DNS2 shr 8) and 0xFF}.${(DNS2 shr 16) and 0xFF}.${(DNS2 shr 24) and 0xFF}"
        val SERVERADDRESSString =
            "${SERVERADDRESS and 0xFF}.${(SERVERADDRESS shr 8) and 0xFF}" +
                    ".${(SERVERADDRESS shr 16) and 0xFF}.${(SERVERADDRESS shr 24) and 0xFF}"

        // Must run before the MAC text is set below, which reads the field it fills.
        loadMacAddress()

        findViewById<AppCompatTextView>(ViewIds.tvFrequency).text =
            resources.getString(R.string.mhz, freq)
        findViewById<AppCompatTextView>(ViewIds.tvChannel).text =
            wifiChannel.toString()
        findViewById<AppCompatTextView>(ViewIds.tvSsid).text = SSID
        // The header title shows the SSID too, so its width feeds the title measurements in the
        // header animation.
        findViewById<AppCompatTextView>(ViewIds.tvTitle).text = SSID
        findViewById<AppCompatTextView>(ViewIds.tvLinkSpeed).text =
            resources.getString(R.string.mbps_value, speed)

        if (wifiManager!!.is5GHzBandSupported())
            findViewById<AppCompatTextView>(ViewIds.tv5GhzBand).text =
                resources.getString(R.string.supported)
        else findViewById<AppCompatTextView>(ViewIds.tv5GhzBand).text =
            resources.getString(R.string.not_supported)

        findViewById<AppCompatTextView>(ViewIds.tvIpAddress).text = ip_address

        // Drops the final character, the separator appended after the last pair, e.g. "aa:bb:"
        // becomes "aa:bb".
        if (macAddress.length > 0)
            findViewById<TextView>(ViewIds.tvMacAddress).text =
                macAddress.substring(0, macAddress.length - 1)
        else findViewById<AppCompatTextView>(ViewIds.tvMacAddress).text = "-"
        findViewById<AppCompatTextView>(ViewIds.tvGateway).text = gatewayString
        findViewById<AppCompatTextView>(ViewIds.tvBssid).text = BSSID
        findViewById<AppCompatTextView>(ViewIds.tvDns1).text = DNS1String
        findViewById<AppCompatTextView>(ViewIds.tvDns2).text = DNS2String
        findViewById<AppCompatTextView>(ViewIds.tvServerAddress).text = SERVERADDRESSString


    }

    private fun showWifiInfo() {
        // Shows the detail list and hides the no-Wi-Fi text before filling the values.
        findViewById<LinearLayout>(ViewIds.llWifiDetails).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvNoWifi).visibility = View.GONE

        showWifiDetails()
    }

    private fun showNoWifi() {
        // Hides the detail list, then checkWifiConnection shows the dialog for the same state.
        findViewById<AppCompatTextView>(ViewIds.tvNoWifi).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.llWifiDetails).visibility = View.GONE
        checkWifiConnection()
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Positions are read only once the window has focus and layout is done; false stores them
        // without applying progress.
        if (!hasFocus) return
        updateHeaderAnimation(false) // update the stored locations
    }

    private fun updateHeaderAnimation(triggerAnimation: Boolean) {
        // offsetListener is set in init, which runs in onCreate before any focus change.
        val offsetProgress = offsetListener!!.progress
        val logoSize = DeviceUtils.dpToPx(expandedSize - (expandedSize - collapsedSize) *
                offsetProgress, this)

        val expandedSizeInPixels = DeviceUtils.dpToPx(expandedSize, this)

        val logoIV = findViewById<AppCompatImageView>(ViewIds.ivLogo)

        val logoLocation = IntArray(2)
        logoIV.getLocationOnScreen(logoLocation)

        // Removes the current translation and the shrink so the stored point is the expanded
        // logo's corner: at density 2 and 56 dp, 160 - 112 = 48 px, so x moves back 24 px and y
        // the full 48 px.
        this.logoLocation[0] = logoLocation[0] - logoIV.translationX -
                ((expandedSizeInPixels - logoSize) / 2f)
        this.logoLocation[1] = logoLocation[1] - logoIV.translationY -
                (expandedSizeInPixels - logoSize)

        val spaceLocation = IntArray(2)
        val expandedSpaceH = findViewById<Space>(ViewIds.spaceLogo)
        expandedSpaceH.getLocationOnScreen(spaceLocation)
        this.spaceLocation[0] = spaceLocation[0].toFloat()
        this.spaceLocation[1] = spaceLocation[1].toFloat()

        val subtitleLocation = IntArray(2)
        val subtitleTV = findViewById<AppCompatTextView>(ViewIds.tvSubtitle)
        subtitleTV.getLocationOnScreen(subtitleLocation)
        this.subtitleLocation[0] = subtitleLocation[0].toFloat()
        this.subtitleLocation[1] = subtitleLocation[1].toFloat()

        val titleTV = findViewById<AppCompatTextView>(ViewIds.tvTitle)
        // Copies the paint so that changing the size for measuring leaves the view alone;
        // textWidth uses the current size, newTextWidth the expanded size.
        val paint = Paint(titleTV.paint)
        val textWidth: Float = DeviceUtils.measureTextWidth(paint, titleTV.text.toString())
        paint.textSize = titleTextSize
        val newTextWidth: Float = DeviceUtils.measureTextWidth(paint, titleTV.text.toString())

        val titleTVLocation = IntArray(2)
        titleTV.getLocationOnScreen(titleTVLocation)
        // When the subtitle is wider than the current title text, half the growth from current to
        // expanded width is subtracted from x; otherwise the x is stored as is.
        if (subtitleTV.width > textWidth) {
            this.titleLocation[0] =
                titleTVLocation[0] - titleTV.translationX - (newTextWidth - textWidth) / 2f
        } else {
            this.titleLocation[0] = titleTVLocation[0] - titleTV.translationX - 0
        }
        this.titleLocation[1] = titleTVLocation[1] - titleTV.translationY

        if (triggerAnimation) {
            // Posted to the main looper so the header update runs after the current pass instead
            // of inside it.
            Handler(Looper.getMainLooper()).post {
                applyOffsetProgress(offsetProgress)
            }
        }
    }

    private fun setUpOffsetListener() {
        // Each offset change forwards its 0..1 progress; state changes are not used.
        offsetListener = object : AppBarOffsetListener() {
            override fun onProgress(
                state: AppBarOffsetListener.OffsetState,
                progress: Float,
            ) {
                applyOffsetProgress(progress)
            }

            override fun onStateChanged(
                appBarLayout: AppBarLayout,
                state: AppBarOffsetListener.OffsetState,
            ) {
            }
        }

        val appBarLayout = findViewById<AppBarLayout>(ViewIds.appBarLayout)
        appBarLayout.addOnOffsetChangedListener(offsetListener)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow acts as back.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Moves and scales the logo and title between their expanded and collapsed positions
    private fun applyOffsetProgress(progress: Float) {
        val logoSize = DeviceUtils.dpToPx(expandedSize - (expandedSize - collapsedSize) *
                progress, this)

        val expandedSizeInPixels = DeviceUtils.dpToPx(expandedSize, this)

        val logoIV = findViewById<AppCompatImageView>(ViewIds.ivLogo)


        // Full horizontal shift from logo to space, less half the shrink so the smaller logo stays
        // centered on its old box; the result is scaled by progress when applied.
        val xOffsetExpandedToCollapsed = spaceLocation[0] - logoLocation[0]
        val xOffset = xOffsetExpandedToCollapsed -
                ((expandedSizeInPixels - logoSize) / 2f)

        val yOffsetExpandedToCollapsed = spaceLocation[1] - logoLocation[1]
        // Vertical shift less the whole shrink, already scaled by progress, so progress 0 gives no
        // move and 1 the full move.
        val yOffset = (yOffsetExpandedToCollapsed - (expandedSizeInPixels - logoSize)) *
                progress

        val layoutParams: ViewGroup.LayoutParams = logoIV.getLayoutParams()
        layoutParams.width = logoSize.roundToInt()
        layoutParams.height = logoSize.roundToInt()
        logoIV.translationX = xOffset * progress
        logoIV.translationY = yOffset

        val expandedTextSize = titleTextSize
        val subtitleTV =
            findViewById<TextView>(ViewIds.tvSubtitle)
        // Linear from the expanded title size to the subtitle's size, e.g. 60 px to 40 px at
        // progress 0.5 gives 50 px.
        val textSize = expandedTextSize - (expandedTextSize - subtitleTV.textSize) *
                progress

        val collapsedTitleTV = findViewById<AppCompatTextView>(ViewIds.tvTitle)
        val paint = Paint(collapsedTitleTV.paint)
        paint.textSize = textSize
        // Width at the interpolated size against the width at the expanded size, used for the same
        // centering correction as in updateHeaderAnimation.
        val textWidth: Float = DeviceUtils.measureTextWidth(paint, collapsedTitleTV.text.toString())
        paint.textSize = expandedTextSize
        val newTextWidth: Float =
            DeviceUtils.measureTextWidth(paint, collapsedTitleTV.text.toString())


        // Treated as right-to-left when either the default locale or the coordinator layout says
        // so.
        val isRTL = (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL
                || findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout)
            .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)


        // In right-to-left layouts the widths are added so the right edges of subtitle and title
        // are aligned instead of the left edges.
        val TitleOffsetExpandedToCollapsed = (subtitleLocation[0]
                + (if (isRTL) subtitleTV.width else 0)
                - (titleLocation[0] + (if (isRTL) collapsedTitleTV.width else 0))
                - (if (subtitleTV.width > textWidth)
            (newTextWidth - textWidth) / 2f
        else 0f))

        val titleXOffset = TitleOffsetExpandedToCollapsed * progress
        val titleYOffset = (subtitleLocation[1] - titleLocation[1]) * progress

        // Pixel units match the size used on the paint above.
        collapsedTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        collapsedTitleTV.translationX = titleXOffset
        collapsedTitleTV.translationY = titleYOffset
    }

    private fun prepareLayout() {
    }

    override fun onClick(v: View?) {
    }
}
