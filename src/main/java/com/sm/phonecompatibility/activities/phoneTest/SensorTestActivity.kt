/*
 * Guides the user through pressing volume up, then volume down, then the power button, and records
 * each step in AppFlags so a reopened screen resumes at the first untested step. Key presses in
 * onKeyDown and unlock broadcasts in ScreenStateReceiver set their flag after a short delay and
 * then call checkAndScheduleResult. Once all three flags are set, that method posts one delayed
 * hop to TestResultActivity. The scheduled flag, the shared handler and finishRunnable tie that
 * hop to this instance so that back can cancel it. The receiver is registered only once the power
 * step is reached and is dropped in onDestroy.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import app.util.AppFlags
import app.util.LayoutHelper
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity

class SensorTestActivity : BaseActivity(), CompleteListener,
    View.OnClickListener {
    /**
     * Non-null only while the power step waits for an unlock; kept so a second registration or
     * onDestroy can unregister it.
     */
    private var screenReceiver: ScreenStateReceiver? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once the result hop is posted, so repeated calls from key and unlock callbacks post it
     * only once per instance.
     */
    private var scheduled = false
    /**
     * Held in a field so onBackPressed can remove this exact runnable from the handler.
     */
    private val finishRunnable = Runnable { navigateToResult() }

    private fun checkAndScheduleResult() {
        // A key or unlock callback that runs after back has left the screen schedules nothing.
        if (AppFlags.isSensorTested() || isFinishing) return
        // Example: an unlock at t = 0 sets the power flag, runs this check at 500 ms, and the
        // result screen opens at about 1500 ms.
        if (AppFlags.isVolumeUpTested() && AppFlags.isVolumeDownTested() && AppFlags.isPowerButtonTested() && !scheduled) {
            scheduled = true
            handler.postDelayed(finishRunnable, 1000)
        }
    }

    private fun navigateToResult() {
        // Setting all four flags, the sensor flag included, makes every later
        // checkAndScheduleResult return early, so a stray callback cannot start a second result
        // screen.
        AppFlags.setSensorTested(true)
        AppFlags.setVolumeUpTested(true)
        AppFlags.setVolumeDownTested(true)
        AppFlags.setPowerButtonTested(true)

        val i = Intent(this, TestResultActivity::class.java)
            .putExtra("activity name", getString(R.string.Sensor_test_result))
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
        finish()
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llContainer)?.setOnClickListener(this)
    }

    override fun getLayoutId(): Int? = R.layout.activity_sensor_test

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlLayout))
        setUpClickListeners()
        setUpToolbar()
        val prefs = AppPref.getInstance().getSharedPreferences()
        // A stored 0 selects the light animation set; any other value selects the second set.
        val changeMode = prefs.getInt("change_mode", 0)

        if (changeMode == 0) {
            findViewById<LottieAnimationView>(ViewIds.lavVolumeUp).setAnimation("button_up_light.json")
            findViewById<LottieAnimationView>(ViewIds.lavVolumeDown).setAnimation("button_down_light.json")
            findViewById<LottieAnimationView>(ViewIds.lavLock).setAnimation("lock_light.json")
        } else {
            findViewById<LottieAnimationView>(ViewIds.lavVolumeUp).setAnimation("button_volume_up.json")
            findViewById<LottieAnimationView>(ViewIds.lavVolumeDown).setAnimation("button_volume_down.json")
            findViewById<LottieAnimationView>(ViewIds.lavLock).setAnimation("lock.json")
        }


            // Resumes a half-finished run from the stored flags. Only volume up done shows the
            // volume down step. Up and down done shows the power step and registers the receiver
            // again, because the unlock is what completes that step. Any other mix of flags leaves
            // the layout's starting state.
            if (AppFlags.isVolumeUpTested() && !AppFlags.isVolumeDownTested() && !AppFlags.isPowerButtonTested()) {
                showVolumeDownStep()
            }  else if (AppFlags.isVolumeUpTested() && AppFlags.isVolumeDownTested() && !AppFlags.isPowerButtonTested()) {
                showPowerOffStep()
                registerScreenReceiver()
            }



    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.sensor_test)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }

    override fun getCompleteListener(): CompleteListener = this

    override fun onBackPressed() {
        super.onBackPressed()
        // Removes a pending result hop from the shared handler. The delayed key and unlock
        // callbacks use their own handlers, and only the isFinishing check keeps them from
        // scheduling.
        handler.removeCallbacks(finishRunnable)
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlLayout))
    }

    private fun showVolumeDownStep() {
        findViewById<LottieAnimationView>(ViewIds.lavVolumeUp).setVisibility(View.INVISIBLE)
        findViewById<LottieAnimationView>(ViewIds.lavVolumeDown).setVisibility(View.VISIBLE)
        findViewById<AppCompatTextView>(ViewIds.tvInstruction).text =
            getString(R.string.click_the_down_volume_button)
    }

    private fun showPowerOffStep() {
        findViewById<LottieAnimationView>(ViewIds.lavVolumeUp).setVisibility(View.INVISIBLE)
        findViewById<LottieAnimationView>(ViewIds.lavVolumeDown).setVisibility(View.INVISIBLE)
        findViewById<LottieAnimationView>(ViewIds.lavLock).setVisibility(View.VISIBLE)

        findViewById<AppCompatTextView>(ViewIds.tvInstruction).text =
            getString(R.string.click_the_power_off_button)
    }

    private fun registerScreenReceiver() {
        // drop an earlier registration so it is not leaked
        screenReceiver?.let { unregisterReceiver(it) }
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        val receiver = ScreenStateReceiver()
        screenReceiver = receiver
        registerReceiver(receiver, filter)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        try {
            // The flag is set only when the 1500 ms delay ends, so the step view changes then too;
            // super.onKeyDown below still receives the key.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !AppFlags.isVolumeUpTested()) {
                Handler(Looper.getMainLooper()).postDelayed({
                    AppFlags.setVolumeUpTested(true)

                    showVolumeDownStep()
                    checkAndScheduleResult()
                }, 1500)
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !AppFlags.isVolumeDownTested()) {
                Handler(Looper.getMainLooper()).postDelayed({
                    AppFlags.setVolumeDownTested(true)

                    showPowerOffStep()
                    checkAndScheduleResult()

                }, 1500)
                // Registered at once rather than inside the delayed block, so an unlock during the
                // 1500 ms wait is still caught.
                registerScreenReceiver()


            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        val receiver = screenReceiver
        if (receiver != null) {
            // Clearing the field after unregistering keeps a later registerScreenReceiver from
            // unregistering the same receiver twice.
            unregisterReceiver(receiver)
            screenReceiver = null
        }
    }

    inner class ScreenStateReceiver : BroadcastReceiver() {
        private var screenOn = true

        override fun onReceive(context: Context, intent: Intent) {
            // Screen on and off only update screenOn; only ACTION_USER_PRESENT, sent when the
            // device is unlocked, completes the power step.
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                screenOn = false
            } else if (intent.action == Intent.ACTION_SCREEN_ON) {
                screenOn = true
            } else if (intent.action == Intent.ACTION_USER_PRESENT && !AppFlags.isPowerButtonTested()) {
                // The flag is set at once, but the check waits 500 ms; checkAndScheduleResult then
                // adds its own 1000 ms before the result screen opens.
                AppFlags.setPowerButtonTested(true)

                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    checkAndScheduleResult()
                }, 500)
            }
        }
    }

}
