/*
 * Fills a device-information screen with build properties, system properties, the Android ID, a
 * summary of the SDK constant name, and a root-detection result. init loads the banner ad, wires
 * the back button, sets the title, then calls showDeviceDetails, which does every read
 * synchronously while the activity is being created. The root check runs three probes in order and
 * stops at the first hit; only the last probe starts a child process. onComplete loads the banner
 * ad into the same container a second time.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.LayoutHelper
import base.BaseActivity
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class DeviceInfoDetailsActivity : BaseActivity(), CompleteListener, View.OnClickListener {


    override fun getLayoutId(): Int {
        return R.layout.activity_device_info_details
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Returns this activity, so completion is delivered to onComplete below.
     */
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

    @SuppressLint("SetTextI18n")
    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlNativeBannerAd))
        setupClickListeners()
        setUpToolbar()
        showDeviceDetails()
    }


    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvTitle)?.text =
            getString(R.string.device_info)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun showDeviceDetails() {

        val release = Build.VERSION.RELEASE


        // Collects the version summary in the form "android : <release> : <constant name> : sdk =
        // <level>".
        val builder = StringBuilder()

        // now append some fields that we want
        builder.append("android : ").append(release)


        // Uses reflection over the public fields of Build.VERSION_CODES to find the constant names
        // that match the running SDK level.
        val fields = Build.VERSION_CODES::class.java.fields


        // Computed once and then reused for both root rows below.
        val is_rooted = isDeviceRooted()

        for (field in fields) {
            var fieldName = field.name

            var fieldValue = -1

            // These constants are static, so getInt ignores the receiver object passed to it. A
            // field that is not an int throws IllegalArgumentException and keeps -1, which never
            // equals SDK_INT.
            try {
                fieldValue = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            // Every field whose value equals SDK_INT is appended, so if two constants share one
            // level, both appear.
            if (fieldValue == Build.VERSION.SDK_INT) {

                builder.append(" : ").append(fieldName).append(" : ").append("sdk = ")
                    .append(fieldValue)
            }
        }

        findViewById<AppCompatTextView>(R.id.tvManufacturerValue).text = Build.MANUFACTURER
        findViewById<AppCompatTextView>(R.id.tvModelValue).text = Build.MODEL
        findViewById<AppCompatTextView>(R.id.tvDeviceValue).text = Build.DEVICE
        findViewById<AppCompatTextView>(R.id.tvBaseBandValue).text = Build.getRadioVersion()
        findViewById<AppCompatTextView>(R.id.tvBuildIDValue).text = Build.VERSION.INCREMENTAL
        findViewById<AppCompatTextView>(R.id.tvHardwareValue).text = Build.HARDWARE
        findViewById<AppCompatTextView>(R.id.tvBoardValue).text = Build.BOARD
        findViewById<AppCompatTextView>(R.id.tvAnDroidIDValue).text = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        findViewById<AppCompatTextView>(R.id.tvOSVersionValue).text = System.getProperty("os.version")
        findViewById<AppCompatTextView>(R.id.tvBuildVersionValue).text = "$builder"
        findViewById<AppCompatTextView>(R.id.tvBuildFingerprintValue).text = Build.FINGERPRINT
        findViewById<AppCompatTextView>(R.id.tvFingerprintValue).text = Build.HOST
        // The same flag drives two rows with different wording: supported or not supported here,
        // yes or no below.
        if (is_rooted) findViewById<AppCompatTextView>(R.id.tvRootAccessValue).text =
            getString(R.string.supported) else findViewById<AppCompatTextView>(R.id.tvRootAccessValue).text =
            getString(R.string.not_supported)
        findViewById<AppCompatTextView>(R.id.tvOSNameValue).text = System.getProperty("os.name")
        findViewById<AppCompatTextView>(R.id.tvOSArchitectureValue).text =
            System.getProperty("os.arch")
        findViewById<AppCompatTextView>(R.id.tvDisplay).text = Build.DISPLAY

        if (is_rooted) findViewById<AppCompatTextView>(R.id.tvIsDeviceRooted).text =
            getString(R.string.yes) else findViewById<AppCompatTextView>(R.id.tvIsDeviceRooted).text =
            getString(R.string.no)
    }

    /**
     * Short-circuits in order: a test-keys build tag skips the file checks, and a found su file
     * skips launching the process.
     */
    private fun isDeviceRooted(): Boolean {
        return hasTestKeys() || hasSuBinary() || canRunWhichSu()
    }

    private fun hasTestKeys(): Boolean {
        val buildTags = Build.TAGS
        // Build.TAGS is checked for null before the substring search.
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun hasSuBinary(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"
        )

        // Returns true at the first path that exists. exists() checks only that the file is
        // present, not whether it can be run.
        for (path in paths) {
            if (File(path).exists()) return true
        }
        return false
    }

    private fun canRunWhichSu(): Boolean {
        var process: Process? = null
        return try {
            // Runs which with su as its argument. Any line of output counts as su being found.
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val input = BufferedReader(InputStreamReader(process.inputStream))
            input.readLine() != null
        } catch (t: Throwable) {
            false
        } finally {
            // Destroys the child process on every path, including after an exception.
            process?.destroy()
        }
    }
}
