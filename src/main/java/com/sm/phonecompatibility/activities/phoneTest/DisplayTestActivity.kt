/*
 * Runs a display test in which the user touches a text view to magnify it. On API 29 and up a
 * platform Magnifier follows the finger; below that, a two-finger pinch resizes the text. Each
 * handled touch resets a shared main-thread handler's 3-second task, so the result screen opens
 * only after touching stops. Tapping start hides the intro views and shows the test area. Back
 * from the test area restores the intro views instead of leaving, and onDestroy removes any
 * pending task.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Magnifier
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.AppFlags
import app.util.LayoutHelper
import ids.ViewIds
import base.BaseActivity
import x2.MagnifierHelper
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Every handled touch removes the pending result task and posts it again, so it runs only 3 s
 * after the last touch. The `finished` flag in navigateToResult limits navigation to a single run.
 */
class DisplayTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Stays null below API 29, so the touch code reaches it only through safe calls.
     */
    private var magnifier: Magnifier? = null // set up in startMagnifier
    /**
     * Finger spacing in pixels recorded when the second finger lands; pinch changes are measured
     * against it.
     */
    private var lastPinchDistance = 0
    /**
     * Pixels of pinch change that double or halve the zoom.
     */
    private val pinchSensitivity = 200f      // how fast zoom grows

    /**
     * The result task navigates only after this is true, so a timeout without any qualifying touch
     * does nothing.
     */
    private var hasTouched = false
    private var finished = false

    private var zoomScale = 1f    // current zoom factor
    /**
     * Set from zoomScale when a pinch starts, so each pinch builds on the previous zoom.
     */
    private var startScale = 0f     // zoom at start of pinch
    private val handler = Handler(Looper.getMainLooper())
    private val showResultTask = Runnable {
        // After 3 seconds of no interaction, finish and go to result
        navigateToResult(this)
    }
    /**
     * Truncates to whole pixels. For example, pointers at (0,0) and (30,40) give 50. The caller
     * must ensure two pointers exist.
     */
    private fun pointerDistance(event: MotionEvent): Int {
        val dx = (event.getX(0) - event.getX(1)).toInt()
        val dy = (event.getY(0) - event.getY(1)).toInt().toDouble()
        return sqrt(dx * dx + dy * dy).toInt()
    }

    override fun getLayoutId(): Int = R.layout.activity_display_test

    override fun getCompleteListener(): CompleteListener = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onBackPressed() {
        // Cancels the pending result so backing out never opens the result screen later.
        handler.removeCallbacks(showResultTask)
        // When the intro container is hidden the user is in the test area, so the views are
        // swapped back instead of closing the activity.
        if (findViewById<RelativeLayout>(ViewIds.g1).visibility == View.GONE) {
            findViewById<RelativeLayout>(ViewIds.g1).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.x2).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.P0).visibility = View.VISIBLE
            findViewById<RelativeLayout>(ViewIds.f1).visibility = View.GONE
        } else super.onBackPressed()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.ivEnd) onBackPressed()
        else if (v?.id == R.id.llStartTest) {
            findViewById<RelativeLayout>(ViewIds.g1).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.x2).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.P0).visibility = View.GONE
            // Shows the test area before the magnifier is set up on the text view inside it.
            findViewById<RelativeLayout>(ViewIds.f1).visibility = View.VISIBLE
            startMagnifier()
        }
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById(ViewIds.d1))
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById(ViewIds.d1))

        bindClickListeners()
        setUpToolbar()
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llStartTest)?.setOnClickListener(this)
    }

    private fun setUpToolbar() {
        findViewById<TextView>(ViewIds.t3)?.text = getString(R.string.display_test)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        val appPref = AppPref.getInstance()
        val currentMode = appPref.sharedPreferences.getInt("change_mode", 0)
        if (currentMode == 0)
            // A stored mode of 0 picks the light animation, and any other value picks the other
            // one.
            findViewById<LottieAnimationView>(ViewIds.c).setAnimation("magnifier_light.json")
        else
        findViewById<LottieAnimationView>(ViewIds.c).setAnimation("magnification.json")
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun startMagnifier() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findViewById<AppCompatTextView>(ViewIds.L2).text = getString(R.string.magnify_text_above_oreo)
                // Zoom, elevation and corner radius are fixed here, and the magnifier is anchored
                // to the same text view that receives touches.
                magnifier = Magnifier.Builder(findViewById(ViewIds.L2))
                    .setInitialZoom(2f)
                    .setElevation(10f)
                    .setCornerRadius(15f)
                    .build()
            } else {
                findViewById<AppCompatTextView>(ViewIds.L2).text = getString(R.string.magnify_text_below_oreo)
            }

            val textRect = Rect()
            val location = IntArray(2)

            // Posted so the screen position is read after layout. Until it runs, location stays
            // [0,0].
            findViewById<AppCompatTextView>(ViewIds.L2).post {
                storeTextLocation(textRect, location)
            }

            findViewById<AppCompatTextView>(ViewIds.L2).setOnTouchListener { _: View, event: MotionEvent ->
                onMagnifierTouch(location, event)
            }
        } catch (e: Exception) {
            findViewById<AppCompatTextView>(ViewIds.L2).text = getString(R.string.magnification_is_not_supported)
        }
    }

    private fun storeTextLocation(
        textRect: Rect,
        location: IntArray
    ) {
        findViewById<AppCompatTextView>(ViewIds.L2).getDrawingRect(textRect)
        findViewById<AppCompatTextView>(ViewIds.L2).getLocationOnScreen(location)
        // Moves the view's local drawing rect into screen coordinates using the position just
        // read.
        textRect.offset(location[0], location[1])
    }

    private fun onMagnifierTouch(
        location: IntArray,
        event: MotionEvent
    ): Boolean {
        // Removes any pending task first, so only one delayed result is ever queued.
        handler.removeCallbacks(showResultTask)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // Raw coordinates minus the view's screen origin give view-local positions for
                    // the magnifier.
                    val contentX = event.rawX - location[0]
                    val contentY = event.rawY - location[1]
                    magnifier?.let {
                        // Passes the touch point as the source, and a window point raised by a
                        // third of the view's top screen offset.
                        MagnifierHelper.show(it, contentX, contentY, contentX, contentY - location[1] / 3f)
                    }
                    hasTouched = true
                }
                MotionEvent.ACTION_UP -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        magnifier?.dismiss()
                    }
                    // Returns right after posting, so the shared post at the end of the method is
                    // not reached twice.
                    handler.postDelayed(showResultTask, 3000)
                    return true
                }
            }
        } else {
            if (event.pointerCount == 2) {
                // Masking the action strips the pointer index, so a second finger going down is
                // recognized whichever pointer it is.
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    // second finger just went down
                    lastPinchDistance = pointerDistance(event)
                    startScale = zoomScale
                } else {
                    // MOVE with two fingers down
                    val newDistance = pointerDistance(event)
                    val deltaDistance = (newDistance - lastPinchDistance).toFloat()

                    // Exponential scaling (pinch in decreases size, out increases)
                    val scaleFactor = 2.0.pow((deltaDistance / pinchSensitivity).toDouble()).toFloat()
                    // Clamped to 0.1–1024. Starting from 1 with +400 px gives 4.
                    zoomScale = (startScale * scaleFactor)
                        .coerceAtLeast(0.1f)
                        .coerceAtMost(1024f)

                    // The Kotlin property setter takes scaled pixels, so zoom 4 gives 19 sp.
                    findViewById<AppCompatTextView>(ViewIds.L2).textSize = 15 + zoomScale
                }
                hasTouched = true
            }
        }

        // Every touch below API 29 restarts the timer, including single-finger ones, even though
        // those do not set hasTouched.
        handler.postDelayed(showResultTask, 3000)
        return true
    }

    override fun onDestroy() {
        handler.removeCallbacks(showResultTask)
        super.onDestroy()
    }

    private fun navigateToResult(activity: DisplayTestActivity) {
        // The finished flag stops a second run from starting a duplicate result screen.
        if (activity.hasTouched && !activity.finished) {
            activity.finished = true
            AppFlags.setDisplayTested(true)
            AppFlags.setMagnifierWorking(true)

            val i = Intent(activity, TestResultActivity::class.java)
                .putExtra("activity name", activity.getString(R.string.display_test_result))
            activity.startActivity(i)
            activity.finish()
        }
    }
}
