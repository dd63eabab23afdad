package com.sm.phonecompatibility.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.sm.phonecompatibility.R
import e3.CompleteListener
import base.BaseActivity
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {

    private var assetDir = "license"
    private var pathSeparator = "/"

    /**
     * Returns null, so this screen provides no completion callback.
     */
    override fun getCompleteListener(): CompleteListener? {
        return null
    }

    override fun getLayoutId(): Int? {
        return R.layout.comman_activity_webview_all
    }

    private fun init() {

        setUpToolbar()

        // Requires the WebView's layout params to be MarginLayoutParams. The margin values are in
        // pixels.
        val layoutParams = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.setLayoutParams(layoutParams)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        loadUrl()
    }

    private fun loadUrl() {
        val webView = findViewById<WebView>(R.id.wvAll)

        if (webView != null) {
            // Clears cached content so each opening reads the asset afresh.
            webView.clearCache(true)
            webView.settings.setBuiltInZoomControls(true)
            webView.setInitialScale(2)
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true

            try {
                // Only the first listed name is loaded. An IOException from listing is printed,
                // and no page is loaded.
                val list = assets.list(assetDir)

                val fileName = list?.get(0)!!
                webView.loadUrl("file:///android_asset$pathSeparator$assetDir$pathSeparator$fileName")
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        // The toolbar icon acts like the system back action.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }
}
