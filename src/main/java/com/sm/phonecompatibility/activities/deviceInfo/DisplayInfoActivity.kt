/*
 * Gathers display facts and writes them into text views: resolution, density, physical diagonal,
 * size class, refresh rate, HDR types, brightness, font scale, orientation and screen timeout.
 * init loads the banner ad, wires the back button, sets the title and runs showDisplayDetails
 * once. The four string fields are written and read only inside showDisplayDetails. HDR rows are
 * hidden on API levels that lack the display calls they need, and onComplete loads the banner ad
 * into the same container again.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.DeviceUtils
import app.util.LayoutHelper
import base.BaseActivity
import java.text.DecimalFormat
import java.text.Format

class DisplayInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    /**
     * Set from the current configuration in showDisplayDetails and stays empty until that runs.
     */
    private var orientation = ""
    private var brightnessMode = ""
    /**
     * Stays empty for size classes other than small, normal and large, such as extra large or
     * undefined.
     */
    private var screenSize = ""
    /**
     * Filled only on API 26 and up. On 24 and 25 it stays empty, and its row is hidden.
     */
    private var hdrSupport = ""


    override fun getLayoutId(): Int {
        return R.layout.activity_display_info
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlNativeBannerAd))

    }

    /**
     * Only ivEnd acts, by going back. A null view and any other id are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            else -> {}
        }
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)

    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("SetTextI18n", "DiscouragedApi")
    private fun showDisplayDetails() {
        // "#.#" keeps at most one decimal place and drops a trailing zero. "#" rounds to a whole
        // number.
        val decimalFormat = DecimalFormat("#.#")
        val numberFormat: Format = DecimalFormat("#")
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Display pixel
        val height = dm.heightPixels + getNavigationBarHeight()
        val width = dm.widthPixels

        // Display dpi
        val density = numberFormat.format(160 * dm.density)
        val dpi = DeviceUtils.getDensityBucket(this)
        // Display inches
        val inches =
            Math.sqrt((Math.pow((width / dm.xdpi).toDouble(), 2.0) + Math.pow(
                (height / dm.ydpi).toDouble(),
                2.0
            )))
        val stringInches = decimalFormat.format(inches)
        val cm = decimalFormat.format(inches * 2.54)

        // Masks screenLayout down to its size bits. Extra large and undefined match none of the
        // branches, so screenSize keeps its previous value.
        if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenSize = "Large screen"
        } else if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            screenSize = "Normal screen"
        } else if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            screenSize = "Small screen"
        }

        val display = (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
        // Rounds by formatting and then parsing back. 59.94 becomes "59.9" and then 59.9, while
        // 60.0 becomes "60" and is shown as "60.0 Hz". Format and parse use the same locale, so
        // the parse reads exactly what was written.
        var refreshRate = decimalFormat.format(display.refreshRate)
        val refresh = decimalFormat.parse(refreshRate)!!.toDouble()
        val hdr_display = StringBuilder()
        // HDR capabilities need API 24. Below that, both HDR rows are hidden and hdr_display stays
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val supportedHdrTypes = display.hdrCapabilities.supportedHdrTypes

            if (supportedHdrTypes != null && supportedHdrTypes.isNotEmpty()) {
                for (eachCapability in supportedHdrTypes) {
                    // Types 1, 2 and 3 are the Display.HdrCapabilities constants for Dolby Vision,
                    // HDR10 and HLG; any other type adds nothing. Each label ends with ", ", which
                    // is trimmed before display.
                    when (eachCapability) {

                        1 -> hdr_display.append("Dolby Vision, ")
                        2 -> hdr_display.append("HDR10, ")
                        3 -> hdr_display.append("HLG, ")
                    }
                }
            } else {
                hdr_display.append("None, ")
            }

            // The supported / not supported row is filled only on API 26 and up. On 24 and 25 it
            // is hidden, while the row listing the types stays visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hdrSupport =
                    if (supportedHdrTypes != null && supportedHdrTypes.isNotEmpty()) "Supported" else "Not Supported"
            } else {
                findViewById<LinearLayout>(R.id.llHDR).visibility = View.GONE
                findViewById<View>(R.id.viewHDR).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.llHDR).visibility = View.GONE
            findViewById<View>(R.id.viewHDR).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llHDR10).visibility = View.GONE
            findViewById<View>(R.id.viewHDR10).visibility = View.GONE
        }

        val fontSize = resources.configuration.fontScale

        orientation =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "Landscape" else "Portrait"

        // Brightness Mode
        brightnessMode = if (Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            ) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        ) "Manual" else "Adaptive"

        // Brightness Level
        val brightness = (Settings.System.getInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS
        ) / 255.0f * 100).toInt()
        //Screen Timeout
        val screenOff = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT).toLong() / 1000
        findViewById<AppCompatTextView>(R.id.tvResolution).text = "$width x $height Pixels" // Display
        findViewById<AppCompatTextView>(R.id.tvDensity).text = "$density dpi $dpi" // Display
        findViewById<AppCompatTextView>(R.id.tvPhysicalSize).text =
            "$stringInches inches ($cm cm)" // Display
        findViewById<AppCompatTextView>(R.id.tvScreenSize).text = screenSize // Display
        findViewById<AppCompatTextView>(R.id.tvRefreshRate).text = "$refresh Hz" // Display
        findViewById<AppCompatTextView>(R.id.tvBrightnessLevel).text = "$brightness%" // Mode
        findViewById<AppCompatTextView>(R.id.tvBrightnessMode).text = brightnessMode // Mode
        findViewById<AppCompatTextView>(R.id.tvFontSize).text = fontSize.toString() // Mode
        findViewById<AppCompatTextView>(R.id.tvOrientation).text = orientation // Mode
        findViewById<AppCompatTextView>(R.id.tvScreenTimeout).text = "$screenOff Seconds" // Mode
        findViewById<AppCompatTextView>(R.id.tvHDR).text = hdrSupport // Mode
        // Cuts off the trailing ", ". When hdr_display is empty (below API 24, or only unknown
        // types), the end index is negative and substring throws. The catch then leaves the row
        // with its layout text.
        try {
            findViewById<AppCompatTextView>(R.id.tvHDR10).text =
                hdr_display.toString().substring(0, hdr_display.toString().length - 2) // Mode
        } catch (_: Exception) {
        }
    }

    /**
     * Reuses one DisplayMetrics twice: first for the height the app can use, then for the full
     * physical height from getRealMetrics. The difference is returned as the bar height, or 0 when
     * the real height is not larger.
     */
    private fun getNavigationBarHeight(): Int {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val usableHeight = dm.heightPixels
        windowManager.defaultDisplay.getRealMetrics(dm)
        val realHeight = dm.heightPixels
        return if (realHeight > usableHeight) realHeight - usableHeight else 0
    }

    /**
     * The banner ad is requested here and again in onComplete, into the same container.
     */
    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlNativeBannerAd))
        setupClickListeners()
        setUpToolbar()
        showDisplayDetails()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvTitle)?.text =
            getString(R.string.display_info)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE

    }


}
