/*
 * Loads the page named by the url extra into a web view, whose client keeps followed links inside
 * the view instead of handing them to another app.
 */
package com.common.module.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.sm.phonecompatibility.R

/**
 * Shows the privacy policy page given in the "url" extra.
 */
class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        val webView = findViewById<WebView>(R.id.wvPrivacy)
        webView.webViewClient = WebViewClient()
        // A missing extra leaves the view blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
