/*
 * Checks whether the phone's current data network is LTE, NR, or IWLAN on versions above Android
 * 10, and reports whether the model supports VoLTE or that no SIM is inserted. onCreate calls
 * init, which wires click listeners and then setUpToolbar. setUpToolbar reads the network type and
 * active subscriptions into fields, shows the loading animations and starts LoadingTask. After a
 * fixed three-second background wait, LoadingTask's onPostExecute calls refreshResult on the main
 * thread, which replaces the loading views with the success or failure panel. On success, llStart
 * offers to open the system radio info screen.
 */
package com.sm.phonecompatibility.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import androidx.core.content.ContextCompat
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import app.util.LayoutHelper
import app.util.showTwoOptionsIconDialog
import base.BaseActivity
import e3.CompleteListener
import kotlinx.android.synthetic.main.activity_4g_check.*
import java.util.ArrayList

class FourGCheckActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    private var telephonyManager: TelephonyManager? = null
    /**
     * Read once in setUpToolbar and compared in updateResultView against the LTE, NR and IWLAN
     * constants.
     */
    private var networkType:Int = 0
    private var subscriptionInfoList: List<SubscriptionInfo>? = ArrayList()
    private var subscriptionCount: Int = 0
    /**
     * Set to 1 when at least one active subscription exists, or when the API is below 22.
     * Otherwise it is 0. It only chooses which failure message is shown.
     */
    private var hasSim:Int = 0

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_4g_check
    }

    @SuppressLint("SetTextI18n")
    private fun updateResultView() {
        llResult.visibility = View.VISIBLE

        /**
         * True when android version is newer than 10 (Q) and the
         * network type is IWLAN.
         * */
        val isIwlanAboveQ = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && networkType == TelephonyManager.NETWORK_TYPE_IWLAN

        // Failure branch. Any other type, such as HSPA, or IWLAN on Android 10 or lower, ends up
        // here.
        if ((networkType != TelephonyManager.NETWORK_TYPE_LTE) && networkType != TelephonyManager.NETWORK_TYPE_NR && !isIwlanAboveQ) {
            if (hasSim == 1) {
                tvResultMessage.text = Build.MODEL + " " + getString(R.string.not_supported_volte)
            } else {
                tvResultMessage.text = getString(R.string.you_have_not_inserted_sim_card)
            }
            llSuccess.visibility = View.GONE

            lottieLoading.visibility = View.GONE
            lottieProgress.visibility = View.GONE

            lottieResult.visibility = View.VISIBLE

            lottieResult.setAnimation("sad.json")
            lottieResult.playAnimation()

            tvResultTitle.text = getString(R.string.sorry)
        } else {
            llSuccess.visibility = View.VISIBLE

            lottieLoading.visibility = View.GONE
            lottieProgress.visibility = View.GONE

            lottieResult.visibility = View.GONE

            tvResultMessage.text = Build.MODEL + " " + getString(R.string.support_volte)

            tvResultTitle.text = getString(R.string.congratulation)

            // llStart is only made visible on this success path, so the radio-info shortcut is
            // offered only when the network check passes.
            llStart.visibility = View.VISIBLE
        }
    }

    private fun refreshResult() {
        updateResultView()
    }

    inner class LoadingTask : AsyncTask<String, Void, String>() {
        /**
         * The delay only paces the loading animation. The result comes from fields set before
         * execute, so the null return is ignored.
         */
        override fun doInBackground(vararg params: String): String? {
            try {
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return null
        }

        /**
         * Runs on the main thread, which allows refreshResult to touch views.
         */
        override fun onPostExecute(s: String?) {
            refreshResult()
        }
    }

    /**
     * Tries an explicit component whose package differs before and from Android 11 (R). If that
     * throws, it falls back to a shell am start. The toast appears only if exec itself throws.
     */
    private fun openRadioInfo() {
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                intent.setClassName("com.android.settings", "com.android.settings.RadioInfo")
            } else {
                intent.setClassName(
                    "com.android.phone",
                    "com.android.phone.settings.RadioInfo"
                )
            }
            startActivity(intent)
        } catch (e2: Exception) {
            try {
                Runtime.getRuntime().exec("am start --user 0 -n com.android.settings/.RadioInfo")
            } catch (e1: Exception) {
                showToast("Sorry, this method is not compatible with your device", true)
            }
        }
    }

    private fun setClickListeners() {
        this.ivEnd?.setOnClickListener(this)
        this.llStart?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            // Yes runs openRadioInfo. The No callback is empty.
            R.id.llStart -> showTwoOptionsIconDialog(
                this@FourGCheckActivity,
                {
                    openRadioInfo()
                },
                {
                },
                getString(R.string.phone_info_msg),
                getString(R.string.yes),
                getString(R.string.no),
                R.drawable.ic_4g_check
            )
        }
    }

    /**
     * Callback for the listener returned by getCompleteListener. It repeats the same banner and
     * interstitial loading that init does.
     */
    override fun onComplete() {
        LayoutHelper.loadBannerAd(this@FourGCheckActivity, mainPanel)
        LayoutHelper.loadInterstitialAd(this@FourGCheckActivity)
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this@FourGCheckActivity, mainPanel)
        LayoutHelper.loadInterstitialAd(this@FourGCheckActivity)

        setClickListeners()

        setUpToolbar()
    }

    private fun setUpToolbar() {
        tvToolbarTitle?.text = getString(R.string.fourg_check)
        ivEnd?.visibility = View.VISIBLE
        // A stored mode of 0 selects the light loading animation. Any other value selects the
        // default one.
        val mode = AppPref.getInstance().sharedPreferences.getInt(
            "change_mode",
            0
        )
        if (mode == 0) {
            lottieLoading.setAnimation("loading_light.json")
        } else {
            lottieLoading.setAnimation("loading.json")
        }

        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        networkType = telephonyManager!!.networkType

        // The subscription API exists from API 22 (LOLLIPOP_MR1). Below that, a SIM is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val localSubscriptionManager =
                SubscriptionManager.from(this)
            // Without READ_PHONE_STATE the method returns here, before the loading views are shown
            // and before LoadingTask starts, so updateResultView is not reached.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Null and empty lists both give hasSim 0. For example, two active SIMs give a count
            // of 2 and hasSim 1.
            subscriptionInfoList = localSubscriptionManager.activeSubscriptionInfoList
            if (subscriptionInfoList != null) {
                subscriptionCount = subscriptionInfoList!!.size
                if (subscriptionCount > 0) {
                    hasSim = 1
                } else {
                    hasSim = 0
                }
            } else {
                hasSim = 0
            }
        } else {
            hasSim = 1
        }

        llSuccess.visibility = View.GONE

        lottieLoading.visibility = View.VISIBLE
        lottieProgress.visibility = View.VISIBLE

        // The string argument is not read by doInBackground.
        LoadingTask().execute("")
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        LayoutHelper.showInterstitialAd(this@FourGCheckActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
