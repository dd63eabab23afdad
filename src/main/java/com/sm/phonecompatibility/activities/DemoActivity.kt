/*
 * Shows a promotional screen filled from stored ad data: the logo, description and button labels
 * all come from its changeStatus section. The navigate button opens changeStatus.playStoreUrl,
 * skip moves on to MainActivity, and back closes the whole task. init fills adDataResponse before
 * it attaches the listeners, so no click can reach it uninitialised.
 */
package com.sm.phonecompatibility.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import app.util.readAdData
import com.google.gson.Gson
import com.sm.phonecompatibility.R
import e3.CompleteListener
import kotlinx.android.synthetic.main.activity_demo.*
import base.BaseActivity

class DemoActivity : BaseActivity(),
        View.OnClickListener{
    private lateinit var adDataResponse: AdDataResponse
    override fun getLayoutId(): Int? {
        return R.layout.activity_demo
    }

    override fun getCompleteListener(): CompleteListener? = null

    private fun openUrl(url: String?) {
        // A null url opens nothing; otherwise the system picks an app to handle the ACTION_VIEW
        // intent.
        url?.apply {
            Intent(Intent.ACTION_VIEW).let {
                it.data = Uri.parse(url)
                startActivity(it)
            }
        }
    }

    private fun openMainActivity(){
        val intent = Intent(this@DemoActivity, MainActivity::class.java)
        // The comeFromDemo extra is set, and finish removes this screen so that back from
        // MainActivity does not return here.
        intent.putExtra("comeFromDemo",true)
        startActivity(intent)
        finish()
    }

    private fun setClickListeners() {
        tvNavigate.setOnClickListener(this)
        tvSkip.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // The file must hold JSON for AdDataResponse. A missing or empty file gives an empty one.
        val data = Gson().fromJson(readAdData(), AdDataResponse::class.java)
        adDataResponse = data ?: AdDataResponse()
        val changeStatus = adDataResponse.changeStatus
        try {
            // Glide errors are caught and printed, so a bad logo still lets the rest of the screen
            // load.
            Glide.with(this@DemoActivity).load(changeStatus?.appLogo).into(imgLogo)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        tvDescription?.text = changeStatus?.description
        // Button text may hold two labels separated by "##"
        val parts: Array<String>? = changeStatus?.buttonText?.let { it.split("##".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray() }
        // For example "Buy##Open" puts "Buy" on tvBuy and "Open" on tvNavigate. "Open", "A##B##C"
        // and "A##" (whose trailing empty part is dropped) all put the whole raw string on
        // tvNavigate.
        if (parts != null && parts.size == 2) {
            tvBuy?.text = parts[0]
            tvNavigate?.text = parts[1]
        } else {
            tvNavigate?.text = changeStatus?.buttonText
        }
        setClickListeners()
    }

    override fun onBackPressed() {
        finishAffinity()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNavigate -> {
                val changeStatus = adDataResponse.changeStatus
                openUrl(changeStatus?.playStoreUrl)
            }
            R.id.tvSkip -> {
                openMainActivity()
            }
        }
    }
}
