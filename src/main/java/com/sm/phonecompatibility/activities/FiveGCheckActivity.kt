/*
 * Shows whether the device is on a 5G (NR) network, after a fixed loading animation. setUpToolbar
 * reads the current network type and derives a SIM status from active subscriptions. It then shows
 * the loading animations and starts LoadingTask, which waits three seconds off the main thread
 * before showResultViews picks a success or failure layout from those two stored values. From the
 * success layout, the start row opens a dialog that can launch the hidden radio-info settings
 * screen.
 */
package com.sm.phonecompatibility.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.LayoutHelper
import app.util.showTwoOptionsIconDialog
import ids.ViewIds
import base.BaseActivity

class FiveGCheckActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Held only so networkType can be read during setup; nothing else uses it.
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * Read once at setup, so the result shows the network in use at that moment, not the
     * hardware's capability. A 5G-capable phone on LTE takes the failure branch.
     */
    private var networkType: Int = 0
    private var subscriptionCount: Int = 0
    /**
     * 1 means at least one active SIM, or assumed present below API 22; 0 means none found. It
     * only chooses the failure message.
     */
    private var simStatus: Int = 0
    private var subscriptionInfoList: List<SubscriptionInfo>? = ArrayList()

    override fun getLayoutId() = R.layout.activity_5g_check

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getCompleteListener(): CompleteListener
        = this

    override fun onBackPressed() {
        super.onBackPressed()
        LayoutHelper.showInterstitialAd(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llStart -> {
                showTwoOptionsIconDialog(
                    this,
                    { onRadioInfoAllow() },
                    { onRadioInfoCancel() },
                    getString(R.string.phone_info_msg),
                    getString(R.string.yes),
                    getString(R.string.no),
                    R.drawable.ic_5g_check
                )
            }
        }
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        LayoutHelper.loadInterstitialAd(this)
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        LayoutHelper.loadInterstitialAd(this)
        setClickListeners()
        setUpToolbar()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.fiveg_check)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        val change_mode =
            AppPref.getInstance().sharedPreferences.getInt("change_mode", 0)
        if (change_mode == 0) {
            findViewById<LottieAnimationView>(ViewIds.lottieLoading).setAnimation("loading_light.json")
        } else {
            findViewById<LottieAnimationView>(ViewIds.lottieLoading).setAnimation("loading.json")
        }
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        networkType = telephonyManager!!.networkType
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val subscriptionManager = SubscriptionManager.from(this)
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without READ_PHONE_STATE, this return skips the SIM lookup and the rest of the
                // setup below.
                return
            }
            subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
            if (subscriptionInfoList != null) {
                subscriptionCount = subscriptionInfoList!!.size
                // Example: two active SIMs give a count of 2 and status 1. An empty list gives 0.
                simStatus = if (subscriptionCount <= 0) 0 else 1
            } else {
                simStatus = 0
            }
        } else {
            // Below API 22 the subscription API is not used, and a SIM is assumed.
            simStatus = 1
        }
        findViewById<LinearLayout>(ViewIds.llSupported).visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.lottieLoading).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(ViewIds.lottieScanning).visibility = View.VISIBLE
        // The string argument is ignored by doInBackground.
        LoadingTask().execute("")
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llStart)?.setOnClickListener(this)
    }

    inner class LoadingTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String? {
            try {
                // The delay only keeps the loading animations visible; no check runs in the
                // background.
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            // onPostExecute runs on the main thread, so the views can be changed here.
            refreshResults()
        }
    }

    private fun refreshResults() {
        showResultViews()
    }

    private fun showResultViews() {
        findViewById<LinearLayout>(ViewIds.llResult).visibility = View.VISIBLE
        // Only the NR network type counts as supported. Any other type, including LTE, takes the
        // failure branch.
        if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
            findViewById<LinearLayout>(ViewIds.llSupported).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(ViewIds.lottieLoading).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lottieScanning).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lottieSad).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvResultMessage).text =
                Build.MODEL + " " + getString(R.string.support_5g_network)
            findViewById<AppCompatTextView>(ViewIds.tvResultTitle).text =
                getString(R.string.congratulation)
            // The start row is made visible only in the success layout, so the radio-info dialog
            // can only be reached after a positive result.
            findViewById<LinearLayout>(ViewIds.llStart).visibility = View.VISIBLE
        } else {
            // The failure message depends on simStatus: with a SIM it names the model as not
            // supporting NR, and without one it asks for a SIM.
            if (simStatus == 1) {
                findViewById<AppCompatTextView>(ViewIds.tvResultMessage).text =
                    Build.MODEL + " " + getString(R.string.not_supported_nr)
            } else {
                findViewById<AppCompatTextView>(ViewIds.tvResultMessage).text =
                    getString(R.string.you_have_not_inserted_sim_card)
            }
            findViewById<LinearLayout>(ViewIds.llSupported).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lottieLoading).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lottieScanning).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lottieSad).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(ViewIds.lottieSad).setAnimation("sad.json")
            findViewById<LottieAnimationView>(ViewIds.lottieSad).playAnimation()
            findViewById<AppCompatTextView>(ViewIds.tvResultTitle).text =
                getString(R.string.sorry)
        }
    }

    private fun openRadioInfo() {
        try {
            val i = Intent(Intent.ACTION_MAIN)
            // Up to Android 10 the radio-info screen is addressed in the settings package; on
            // later versions it is addressed in the phone package.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                i.setClassName("com.android.settings", "com.android.settings.RadioInfo")
            } else {
                i.setClassName(
                    "com.android.phone",
                    "com.android.phone.settings.RadioInfo"
                )
            }
            this.startActivity(i)
        } catch (e: Exception) {
            try {
                // If the explicit intent throws, it tries the shell am command as a fallback. If
                // that throws too, a toast is shown.
                Runtime.getRuntime().exec("am start --user 0 -n com.android.settings/.RadioInfo")
            } catch (e2: Exception) {
                this.showToast(
                    "Sorry, this method is not compatible with your device",
                    true
                )
            }
        }
    }

    private fun onRadioInfoAllow() {
        openRadioInfo()
    }

    /**
     * Empty callback: answering no only closes the dialog.
     */
    private fun onRadioInfoCancel() {

    }

}
