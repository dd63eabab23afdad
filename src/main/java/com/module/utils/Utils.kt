/*
 * Builds two modal dialogs on any Context and forwards a button click to the caller's listener.
 * Each dialog has a transparent window background and a width of SCREEN_WIDTH minus a tenth. Every
 * call creates and shows a fresh Dialog, and nothing is kept between calls.
 */
package com.module.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.module.R

fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_buy_adfree)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let { window: Window ->
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This is integer division and is the width finally applied; with 1080 it gives 1080 - 108
        // = 972 pixels.
        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        window.attributes = lp
    }
    dialog.setCanceledOnTouchOutside(false)
    // The layout must contain tvCancel and tvBuy, since both results are used without a null
    // check.
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    tvBuy.setOnClickListener {
        // The caller's listener runs while the dialog is still showing, and the dialog is
        // dismissed afterwards.
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.apply {
        setOnClickListener {
            dialog.dismiss()
        }
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_rate_app)
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val rateLater = dialog.findViewById<AppCompatTextView>(R.id.tvLater)
    val rateNow = dialog.findViewById<AppCompatTextView>(R.id.tvRateNow)
    // The back key closes this dialog, but a tap outside it does not.
    dialog.setCancelable(true)
    dialog.window?.let { window ->
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window.attributes)
        window.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
            attributes = lp
        }
    }

    rateLater.setOnClickListener { v: View? ->
        dialog.dismiss()
    }
    rateNow.setOnClickListener {
        // This dialog is dismissed before the caller's listener runs, the reverse of the ad-free
        // dialog's order.
        dialog.dismiss()
        rateNowClickListener.onClick(it)
    }
    dialog.show()
}
