/*
 * Shows the device's RAM usage and its internal and SD-card storage on one screen. On creation,
 * init loads a banner ad, wires the close button and toolbar, creates a main-thread Handler and
 * calls refreshStorageInfo, which starts memoryUpdater and fills the storage views once.
 * memoryUpdater re-posts itself on the shared handler every four seconds, so the RAM figures keep
 * refreshing while the storage figures do not. onDestroy removes the pending callback to end that
 * loop. The handler must exist before refreshStorageInfo runs; otherwise the null-safe post is
 * skipped and the RAM loop never starts.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar

import com.github.lzyzsd.circleprogress.ArcProgress
import com.sm.phonecompatibility.R

import app.util.DeviceUtils
import app.util.LayoutHelper

import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity

import java.text.DecimalFormat

class MemoryInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    private val decimalFormat = DecimalFormat("#.##")

    /**
     * Reads ActivityManager.MemoryInfo on each run, shows the share of RAM in use, then schedules
     * itself again.
     */
    private val memoryUpdater = object : Runnable {
        override fun run() {
            val actManager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            actManager.getMemoryInfo(memInfo)

            // Integer division by 1,048,576 turns bytes into whole megabytes, dropping the
            // remainder.
            val availableMemory = memInfo.availMem / 0x100000L
            val totalMemory = (memInfo.totalMem / 1048576.0).toInt()

            // This is the used share, not the free one. For example, with 3800 MB total and 1520
            // MB available: (3800 - 1520) * 100 / 3800 = 228000 / 3800 = 60, in integer
            // arithmetic.
            val percentAvail = (totalMemory - availableMemory.toDouble()).toInt() * 100 / totalMemory

            val arcProgress = findViewById<ArcProgress>(ViewIds.arcRamUsage)
            arcProgress.setProgress(percentAvail)
            findViewById<AppCompatTextView>(ViewIds.tvRamUsage).setText(percentAvail.toString() + " %")

            // Re-posting from inside run keeps the loop going until onDestroy calls
            // removeCallbacks with this same object.
            handler!!.postDelayed(this, 4000)
        }
    }
    private var handler: Handler?  = null

    protected override fun getLayoutId(): Int? = R.layout.activity_memory_info

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onComplete() {
        val mainContainer = findViewById<FrameLayout>(ViewIds.flNativeAd)
        LayoutHelper.loadBannerAd(this, mainContainer)
    }

    /**
     * Only ivEnd is handled. Clicks on llMemoryInfo, which is also registered, match no branch and
     * do nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    /**
     * Supplies this activity as the CompleteListener, so onComplete is what answers that callback.
     */
    protected override fun getCompleteListener() : CompleteListener = this

    // M E T H O D S

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llMemoryInfo)?.setOnClickListener(this)

    }

    private fun refreshStorageInfo() {
        val isExternalAvailable = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        //updates the RAM usage every 4 sec
        handler?.post(memoryUpdater)

        showInternalStorage(this)

        // When external storage is not mounted, the SD-card block keeps whatever visibility the
        // layout gives it.
        if (isExternalAvailable) {
            val storagePath = DeviceUtils.getStoragePath(this)
            // An empty path from getStoragePath is taken to mean there is no SD card, and the
            // block is hidden.
            if (storagePath != "") {
                findViewById<LinearLayout>(ViewIds.llSdCard).visibility = View.VISIBLE
                showSdCardStorage(storagePath)
            } else {
                findViewById<LinearLayout>(ViewIds.llSdCard).visibility = View.GONE
            }
        }
    }


    private fun showInternalStorage(context: Context) {
        val totalSpaceInternal = DeviceUtils.getTotalBytes(context.filesDir.path)
        val availableSpaceInternal = DeviceUtils.getAvailableBytes(context.filesDir.path)
        // The value from roundToPowerOfTwoMb is divided by 1024 twice and then shown as GB.
        val totalSpaceInGBInternal = DeviceUtils.roundToPowerOfTwoMb(totalSpaceInternal) / 1024.0 / 1024.0
        val availableSpaceInMbInternal = availableSpaceInternal / 1024.0 / 1024.0
        val availableSpaceInGBInternal = availableSpaceInternal / 1024.0 / 1024.0 / 1024.0
        // Free space under 1024 MB is shown in MB, otherwise in GB. For example, 800 MB gives "800
        // MB", and 5,368,709,120 bytes gives "5 GB".
        val storageInternalVal =
            if (availableSpaceInMbInternal < 1024) "${decimalFormat.format(availableSpaceInMbInternal)} MB"
            else "${decimalFormat.format(availableSpaceInGBInternal)} GB"
        val usedStorageGBInternal = totalSpaceInGBInternal - availableSpaceInGBInternal
        val usedStorageInternal = decimalFormat.format(usedStorageGBInternal)
        findViewById<AppCompatTextView>(ViewIds.tvInternalUsed).text =
            "$usedStorageInternal/${totalSpaceInGBInternal} GB"
        findViewById<AppCompatTextView>(ViewIds.tvInternalAvailable).text = "Available $storageInternalVal"
        // Progress is the used share of the total, truncated to an int. For example, 40 used of 64
        // gives 62.
        findViewById<ContentLoadingProgressBar>(ViewIds.pbInternal).progress =
            (usedStorageGBInternal * 100 / totalSpaceInGBInternal).toInt()
    }

    private fun showSdCardStorage(sDCardDir: String) {
        try {
            val totalSpaceSdCard = DeviceUtils.getTotalBytes(sDCardDir)
            val availableSpaceSdCard = DeviceUtils.getAvailableBytes(sDCardDir)
            val totalSpaceInGBSdCard = DeviceUtils.roundToPowerOfTwoMb(totalSpaceSdCard) / 1024.0 / 1024.0
            val availableSpaceInMbSdCard = availableSpaceSdCard / 1024.0 / 1024.0
            val availableSpaceInGBSdCard = availableSpaceInMbSdCard / 1024.0
            val storageSdCardVal =
                if (availableSpaceInMbSdCard < 1024) "${decimalFormat.format(availableSpaceInMbSdCard)} MB"
                else "${decimalFormat.format(availableSpaceInGBSdCard)} GB"
            val usedStorageGBSdCard = totalSpaceInGBSdCard - availableSpaceInGBSdCard
            val usedStorageSdCard = decimalFormat.format(usedStorageGBSdCard)
            findViewById<AppCompatTextView>(ViewIds.tvSdCardUsed).text =
                "$usedStorageSdCard/${totalSpaceInGBSdCard} GB"
            findViewById<AppCompatTextView>(ViewIds.tvSdCardAvailable).text = "Available $storageSdCardVal"
            findViewById<ContentLoadingProgressBar>(ViewIds.pbSdCard).progress =
                (usedStorageGBSdCard * 100 / totalSpaceInGBSdCard).toInt()
        } catch (e: IllegalArgumentException) {
            throw e
        }
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<FrameLayout>(ViewIds.flNativeAd))

        setUpClickListeners()
        setUpToolbar()

        // Created before refreshStorageInfo so that its first post of memoryUpdater takes effect.
        this.handler = Handler(Looper.getMainLooper())
        refreshStorageInfo()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.memory_info)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacks(memoryUpdater)
    }

}
