package base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.util.AppOpenAdManager
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.PermissionHelper
import billing.BillingClientStandIn
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.application.BaseApplication
import com.sm.phonecompatibility.datalayers.serverad.OnAdLoaded
import consent.ConsentStandIn
import e3.CompleteListener

/**
 * Every screen's base: it sets the content from [getLayoutId], owns the billing, consent and
 * app-open ad set-up, and tells [getCompleteListener] once that set-up is done.
 */
abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * True once the whole app went to the background; the next resumed screen then shows the
         * app-open ad. Screens clear it when they come back from a screen they opened themselves.
         */
        private var appOpenAdAllowed = false

        @JvmStatic
        fun setAppOpenAdAllowed(allowed: Boolean) {
            appOpenAdAllowed = allowed
        }
    }

    val requestCodeForPermission = 1001

    private var loadingView: ProgressBar? = null

    protected abstract fun getLayoutId(): Int?

    /**
     * A null listener means this screen gets no completion callback.
     */
    protected abstract fun getCompleteListener(): CompleteListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLayoutId()?.let { setContentView(it) }
        // The set-up is finished once the subclass's onCreate has run, so the listener sees its
        // views and stored values.
        Handler(Looper.getMainLooper()).post {
            if (!isFinishing) getCompleteListener()?.onComplete()
        }
    }

    override fun onResume() {
        super.onResume()
        AppOpenAdManager.getInstance(BaseApplication.instance)?.showAd(
            DeviceUtils.isNetworkConnected(this), LayoutHelper.isAdEnabled(), appOpenAdAllowed
        )
        appOpenAdAllowed = false
    }

    fun launchActivity(intent: Intent) {
        startActivity(intent)
    }

    /**
     * The permissions the app asks for at its start.
     */
    fun getPermissions(): Array<String> = arrayOf(Manifest.permission.READ_PHONE_STATE)

    fun requestPermissionsSafe() {
        PermissionHelper.requestPermissions(this, getPermissions(), requestCodeForPermission)
    }

    /**
     * Asks the store which purchases this user holds and stores the answer.
     */
    fun initBilling() {
        BillingClientStandIn.queryPurchases(::storePurchase)
    }

    /**
     * Starts the ad-free purchase; a completed purchase removes the ads.
     */
    fun proceedAfterAdFree() {
        BillingClientStandIn.launchPurchase(this) { purchased, pending ->
            storePurchase(purchased, pending)
            getCompleteListener()?.onComplete()
        }
    }

    private fun storePurchase(purchased: Boolean, pending: Boolean) {
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", purchased)
        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", pending)
    }

    fun showConsentForm() {
        ConsentStandIn.showPrivacyOptionsForm(this) { shown ->
            if (!shown) showToast("No consent form is available", false)
            getCompleteListener()?.onComplete()
        }
    }

    /**
     * The server-ad hand-off: the home screen is told whether a server ad was loaded.
     */
    fun showHome(activity: Activity) {
        (activity as? OnAdLoaded)?.adLoad(false)
    }

    fun showToast(message: String, long: Boolean) {
        Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun setLoading(loading: Boolean) {
        if (loading && loadingView == null) {
            loadingView = ProgressBar(this).also {
                addContentView(it, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            }
        } else if (!loading) {
            loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            loadingView = null
        }
    }
}
