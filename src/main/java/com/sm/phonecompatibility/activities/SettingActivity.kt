/*
 * Runs the settings screen: a list of rows for theme, sharing, rating, update check, privacy
 * policy, licenses, consent and ad-free purchase, each routed through one onClick switch on the
 * clicked view's id. State comes from shared preferences: "change_mode" holds the theme, and the
 * "REMOVE_ADS_KEY", "IS_FROM_PLAY_STORE", "EEA_USER" and "IS_PURCHASE_PENDING" flags decide which
 * rows and ads appear. onCreate runs init, which sets up the toolbar and visibility, loads ads and
 * only then attaches listeners. onComplete re-reads the ad-removal flag to hide ad-related views
 * or reload ads, and shows a pending dialog while a purchase is pending.
 */
package com.sm.phonecompatibility.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.phonecompatibility.R
import ids.ViewIds
import e3.CompleteListener
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.showBuyAdFreePendingDialog
import app.util.showInternetConnectionDialog
import app.util.showThemeChooserDialog
import app.util.showDialogForCheckUpdate

class SettingActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Supplies this activity as the CompleteListener, so completions reported through it arrive in
     * onComplete below.
     */
    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_settings
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The interstitial is requested after the superclass back handling has already started
        // closing the screen.
        LayoutHelper.showInterstitialAd(this)
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens; ids not listed
     * here are also ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llShareApp -> DeviceUtils.shareText(
                this@SettingActivity,
                getString(R.string.share_app_message)
            )
            R.id.llAppTheme -> showThemeModeDialog()
            R.id.llRateApp -> showRateAppDialog(
                View.OnClickListener {
                    DeviceUtils.openPlayStore(this@SettingActivity)
                })
            R.id.llCheckUpdate -> showDialogForCheckUpdate()
            R.id.llPrivacy -> openPrivacyPolicy()
            R.id.llLicenses -> openLicenses()
            R.id.llConsent -> handleConsent()
            R.id.llInApp -> showBuyAdFreeDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        LayoutHelper.loadInterstitialAd(this)
        findViewById<View>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.settings)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)

        // The stored mode defaults to 0 when unset, so a fresh install shows the light label; any
        // nonzero value shows the dark label.
        val changeThemMode: Int = AppPref.instance!!.getSharedPreferences().getInt("change_mode", 0)

        if (changeThemMode == 0) {
            findViewById<AppCompatTextView>(ViewIds.tvThemeMode).text = resources.getString(R.string.light_mode)
        } else {
            findViewById<AppCompatTextView>(ViewIds.tvThemeMode).text = resources.getString(R.string.dark_mode)
        }

        // Consent and in-app rows are only shown to Play Store installs that still have ads
        if (AppPref.instance!!.getSharedPreferences().getBoolean("REMOVE_ADS_KEY", false)
            || !AppPref.instance!!.getSharedPreferences().getBoolean(
                "IS_FROM_PLAY_STORE",
                false
            )
        ) {
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llInApp)?.visibility = View.GONE
        }

        // This check is separate from the one above, so the consent row survives only if ads are
        // not removed, the install is from the Play Store and the user is in the EEA; the in-app
        // row needs just the first two.
        if (!AppPref.instance!!.getSharedPreferences().getBoolean("EEA_USER", false)
        ) {
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
        }
        LayoutHelper.loadBannerAd(this, findViewById(ViewIds.rlAds))
        // Listeners are attached last; rows hidden above still get one but cannot be tapped, and
        // the safe calls skip views that are absent.
        setClickListeners()
    }

    private fun showThemeModeDialog() {
        val currentMode: Int = AppPref.instance!!.getSharedPreferences().getInt("change_mode", 0)

        // which indexes the theme_mode array; only 0 and 1 are handled, so any other index leaves
        // the dialog open. For example, with currentMode 1, picking 0 calls applyThemeMode(0).
        showThemeChooserDialog(resources.getStringArray(R.array.theme_mode), currentMode) { dialogInterface, which ->
            when (which) {
                0 -> {
                    // Picking the mode already in use only closes the dialog, so night mode is not
                    // set again and nothing is re-saved.
                    if (currentMode == 0) {
                        dialogInterface.cancel()
                        return@showThemeChooserDialog
                    }
                    applyThemeMode(0, dialogInterface)
                }
                1 -> {
                    if (currentMode == 1) {
                        dialogInterface.cancel()
                        return@showThemeChooserDialog
                    }
                    applyThemeMode(1, dialogInterface)
                }
            }
        }
    }

    private fun applyThemeMode(mode: Int, dialog: DialogInterface) {
        // The fade is set before the night mode changes, because AppCompat may recreate the
        // activity once the default night mode switches.
        window.setWindowAnimations(R.style.WindowAnimationFadeInOut)

        when (mode) {
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        // Mode 0 maps to MODE_NIGHT_NO and 1 to MODE_NIGHT_YES; the stored value is what init and
        // showThemeModeDialog read back.
        saveThemeMode(mode)
        dialog.cancel()
    }

    private fun saveThemeMode(mode: Int) {
        AppPref.instance!!.setValue("change_mode", mode)
    }

    override fun onComplete() {

        // If ads are removed, the banner container and consent row are hidden; otherwise both ad
        // types are loaded again.
        if(AppPref.instance!!.getSharedPreferences().getBoolean("REMOVE_ADS_KEY",false)){
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llConsent)?.visibility = View.GONE
        } else {
            LayoutHelper.loadBannerAd(this, findViewById(ViewIds.rlAds))
            LayoutHelper.loadInterstitialAd(this)
        }

        if(AppPref.instance!!.getSharedPreferences().getBoolean("REMOVE_ADS_KEY",false)){
            findViewById<LinearLayout>(ViewIds.llInApp)?.visibility = View.GONE
        }

        // The pending-purchase dialog does not depend on the ad-removal flag, so it can appear in
        // either branch above.
        if(AppPref.instance!!.getSharedPreferences().getBoolean("IS_PURCHASE_PENDING",false))
        {
            showBuyAdFreePendingDialog(this)
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCheckUpdate)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llLicenses)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPrivacy)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llConsent)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llRateApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llShareApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llInApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llAppTheme)?.setOnClickListener(this)
    }

    private fun openLicenses() {
        val iLicenses = Intent(this, LicenseDetailActivity::class.java)
        launchActivity(iLicenses)
    }

    private fun launchPrivacyPolicy() {
        val privacyIntent = Intent(this, PrivacyPolicyActivity::class.java)
        // The policy page address is passed as the "url" string extra.
        privacyIntent.putExtra("url", "http://policy.example:8081/consent/policy/app")
        startActivity(privacyIntent)
    }

    private fun handleConsent() {
        // Consent needs a connection; if ads were already removed, the row is hidden instead of
        // showing the form.
        if (DeviceUtils.isNetworkConnected(this)) {
            val removeAds = AppPref.instance!!.getSharedPreferences().getBoolean("REMOVE_ADS_KEY", false)
            if (!removeAds) {
                showConsentForm()
            } else {
                findViewById<LinearLayout>(ViewIds.llConsent).visibility = View.GONE
            }
        } else showInternetConnectionDialog()
    }

    private fun showBuyAdFreeDialog() {
        // proceedAfterAdFree runs only from the purchase dialog's click listener, and only after
        // the connection check passes.
        if (DeviceUtils.isNetworkConnected(this)) showDialogBuyAdFree(
            View.OnClickListener {
                proceedAfterAdFree()
            })
        else showInternetConnectionDialog()
    }

    private fun openPrivacyPolicy() {
        // As with consent and purchase, the policy page opens only with a connection; otherwise
        // the connection dialog is shown.
        if (DeviceUtils.isNetworkConnected(this)) launchPrivacyPolicy()
        else showInternetConnectionDialog()
    }

}
