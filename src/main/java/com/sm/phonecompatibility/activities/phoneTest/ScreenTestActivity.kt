/*
 * Runs a two-stage screen check: a touch test in a separate activity, then a brightness test where
 * a slider writes the system brightness setting. The persisted touch-tested flag decides which
 * stage a tap on start launches, and which label and animation show. The write-settings permission
 * gates the brightness stage. Both the touch activity and the permission page return through
 * onActivityResult. After the slider is released, a delayed callback sets the test flags and opens
 * the result screen once, and the level last read in showBrightness is written back on back press
 * or onStop if the slider changed it.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.AppFlags
import app.util.showTwoOptionsIconDialog
import app.util.LayoutHelper
import ids.ViewIds
import base.BaseActivity

class ScreenTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Raw system brightness on the setting's 0..255 scale, reread by showBrightness on every
     * onResume, so it holds the level seen at the latest resume; restoreBrightness writes this
     * value back.
     */
    private var currentBrightness = 0
    /**
     * Set only after a slider write succeeds; it gates both navigateToResult and the brightness
     * restore in onBackPressed and onStop.
     */
    private var brightnessChanged = false
    /**
     * Lets navigateToResult run its body at most once per activity instance.
     */
    private var testCompleted = false

    /**
     * The two request codes tell onActivityResult whether it is returning from the touch test or
     * from the write-settings page.
     */
    private val touchTestRequestCode = 50
    private val writeSettingsRequestCode = 51

    override fun getLayoutId(): Int = R.layout.activity_screen_test
    /**
     * Hands this activity to the base class as its CompleteListener, so that callback arrives in
     * onComplete below.
     */
    override fun getCompleteListener(): CompleteListener = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onComplete() {
        // Loads the banner into the same container init already filled on create.
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
    }

    // ---------------- INIT ----------------

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
        setClickListeners()
        setUpToolbar()
        val pref = AppPref.getInstance().sharedPreferences
        // A stored 0, which is also the default when the key is absent, selects the light
        // animation files; any other value selects the other pair.
        val changeMode = pref.getInt("change_mode", 0)
        if (changeMode == 0) {
            findViewById<LottieAnimationView>(ViewIds.lavScreenTest).setAnimation("screen_test_light.json")
            findViewById<LottieAnimationView>(ViewIds.lavBrightness).setAnimation("brightness_light.json")
        } else {
            findViewById<LottieAnimationView>(ViewIds.lavScreenTest).setAnimation("screen_test.json")
            findViewById<LottieAnimationView>(ViewIds.lavBrightness).setAnimation("brightness.json")
        }
        // Once the touch test has passed, the screen opens in brightness-only mode; otherwise it
        // shows the touch animation and label, and the brightness animation keeps its layout
        // visibility.
        if (AppFlags.isTouchTested()) {
            findViewById<LottieAnimationView>(ViewIds.lavScreenTest).visibility = View.INVISIBLE
            findViewById<LottieAnimationView>(ViewIds.lavBrightness).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvTestType).text = getString(R.string.brightness_only)
        } else {
            findViewById<LottieAnimationView>(ViewIds.lavScreenTest).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvTestType).text = getString(R.string.touch_screen)
        }
    }

    private fun setUpToolbar() {
        // The safe calls skip toolbar views that this layout does not contain, instead of
        // throwing.
        findViewById<TextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.screen_test)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llStartTest)?.setOnClickListener(this)
    }

    // ---------------- CLICK ----------------

    override fun onClick(v: View?) {
        // A null view or any other id falls through with no action.
        when (v?.id) {

            R.id.llStartTest -> onStartTestClicked()

            R.id.ivEnd -> onBackPressed()
        }
    }

    // ---------------- START TEST ----------------

    private fun onStartTestClicked() {
        // Three cases: touch not yet passed launches TouchScreenActivity for a result; touch
        // passed with permission reveals the slider at once; touch passed without permission asks
        // for it first.
        if (!AppFlags.isTouchTested()) {
            val intent = Intent(this, TouchScreenActivity::class.java)
            startActivityForResult(intent, touchTestRequestCode)
        } else if (canWriteSettings()) {
            // If already have settings permission, start brightness test directly
            findViewById<LinearLayout>(ViewIds.llStartTest).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.llBrightness).visibility = View.VISIBLE
            findViewById<AppCompatSeekBar>(ViewIds.sbBrightness).visibility = View.VISIBLE
            showBrightness()
        } else {
            // Request WRITE_SETTINGS permission
            requestWriteSettingsPermission()
        }
    }

    private fun canWriteSettings(): Boolean {
        // Settings.System.canWrite exists from API 23; below that the permission is granted at
        // install, so the check returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(this)
        } else {
            true // No runtime permission needed below Marshmallow
        }
    }

    private fun requestWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The positive button opens the system permission page, and the negative one leaves
            // the start button in place so the user can tap again. Below API 23 nothing is shown,
            // but canWriteSettings returns true there, so this path is not reached.
            showTwoOptionsIconDialog(this, { openWriteSettings(it) },
                    { ignoreClick(it) }, getString(R.string.setting_permission_text), getString(R.string.ok), getString(R.string.cancel), R.drawable.ic_phone_test)
        }
    }

    private fun ignoreClick(it: View) {

    }

    private fun openWriteSettings(it: View) {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        // The package URI opens the permission page for this app only. The result arrives with
        // writeSettingsRequestCode whether or not access was granted, so onActivityResult checks
        // canWrite again.
        intent.data = Uri.parse("package:$packageName")
        startActivityForResult(intent, writeSettingsRequestCode)
    }

    // ---------------- BRIGHTNESS ----------------

    private fun showBrightness() {
        // Stays 0 if the setting cannot be read, so the slider then starts at 0 and the value text
        // is left unchanged.
        var currentBrightnessPercentage = 0
        try {
            currentBrightness = Settings.System.getInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS
            )
            // Example: a raw value of 128 gives 128 / 255 = 0.502, then 50.2, which truncates to
            // 50 on screen.
            currentBrightnessPercentage =
                    ((currentBrightness / 255.0f) * 100).toInt()
            findViewById<AppCompatTextView>(ViewIds.tvBrightnessValue).text =
                    currentBrightnessPercentage.toString()
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        // This also runs on every onResume, and setting a new listener replaces the previous one,
        // so only one listener is active at a time.
        findViewById<AppCompatSeekBar>(ViewIds.sbBrightness).apply {
            max = 100
            progress = currentBrightnessPercentage
            setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {

                // Holds the latest slider value; only the value at release is written to the
                // system setting, while intermediate values just update the label.
                private var selectedValue = 0

                override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                ) {
                    // This can also fire when progress is set in code with fromUser false, which
                    // updates selectedValue and the label the same way.
                    selectedValue = progress
                    this@ScreenTestActivity.findViewById<AppCompatTextView>(ViewIds.tvBrightnessValue)
                            .text = progress.toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                // Example: 50 gives 50 * 255 / 100 = 127 by integer division, so a level read as
                // 128 comes back as 127; 100 maps to 255 and 0 maps to 0.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    try {
                        // The slider shows a percentage, the setting uses 0..255
                        Settings.System.putInt(
                                contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS,
                                selectedValue * 255 / 100
                        )
                        // If putInt throws, the flag stays unset and no navigation is posted.
                        brightnessChanged = true
                        // Open the result screen after a short delay
                        Handler(Looper.getMainLooper()).postDelayed({
                            navigateToResult()
                        }, 800)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Writes through the application context's resolver; any failure is printed and swallowed,
     * leaving brightness as it was.
     */
    private fun restoreBrightness(value: Int) {
        try {
            Settings.System.putInt(
                    applicationContext.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    value
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ---------------- ACTIVITY RESULT ----------------

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for every returned result, before either branch is chosen.
        BaseActivity.setAppOpenAdAllowed(false)

        // A cancelled touch test, or any result other than RESULT_OK, leaves the flag unset and
        // the screen unchanged.
        if (requestCode == touchTestRequestCode && resultCode == RESULT_OK) {
            // Touch test done -> move to brightness-only mode
            AppFlags.setTouchTested(true)
            findViewById<LottieAnimationView>(ViewIds.lavScreenTest).visibility = View.INVISIBLE
            findViewById<LottieAnimationView>(ViewIds.lavBrightness).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvTestType).text =
                    getString(R.string.brightness_only)
            // The start button stays visible, so the next tap takes the brightness branch of
            // onStartTestClicked.
            findViewById<LinearLayout>(ViewIds.llStartTest).visibility = View.VISIBLE

        } else if (requestCode == writeSettingsRequestCode) {
            // User returned from Settings permission page
            if (canWriteSettings()) {
                // Permission granted! Start the brightness test
                findViewById<LinearLayout>(ViewIds.llStartTest).visibility = View.GONE
                // If the user came back without granting access, this block is skipped and the
                // start button stays for another try.
                findViewById<LinearLayout>(ViewIds.llBrightness).visibility = View.VISIBLE
                findViewById<AppCompatSeekBar>(ViewIds.sbBrightness).visibility = View.VISIBLE
                showBrightness()
            }
        }
    }

    // ---------------- SAVE RESULT ----------------

    /**
     * Marks the screen test as done and opens the result screen
     * once the brightness was changed after the touch test.
     */
    private fun navigateToResult() {
        // All three checks must hold, so a second delayed callback, or a run started without the
        // touch test passing, does nothing.
        if (brightnessChanged && AppFlags.isTouchTested() && !testCompleted) {
            AppFlags.setBrightnessTested(true)      // Brightness test done
            brightnessChanged = true
            AppFlags.setTouchTested(true)           // Touch test done
            AppFlags.setScreenTested(true)          // Overall screen test flag
            testCompleted = true  // Prevent double-navigation

            // The "activity name" extra carries the title string the result screen receives.
            val intent = Intent(this, TestResultActivity::class.java)
            intent.putExtra("activity name", getString(R.string.Screen_test_result))
            startActivity(intent)
            // Finishing removes this screen, so back from the result screen does not return here;
            // onStop then restores brightness because brightnessChanged is set.
            finish()
        }
    }

    // ---------------- BACK ----------------

    override fun onBackPressed() {
        // Leaving after a slider change still marks the brightness test done and puts back the
        // level last read.
        if (brightnessChanged) {
            AppFlags.setBrightnessTested(true)
            restoreBrightness(currentBrightness)
        }
        super.onBackPressed()
    }

    // ---------------- LIFECYCLE ----------------

    override fun onResume() {
        // This runs even before the brightness stage is revealed, so the slider and value text are
        // prepared while their containers may still be hidden, and currentBrightness is refreshed
        // each time.
        super.onResume()
        // Refresh the brightness value and the slider
        showBrightness()
    }

    override fun onStop() {
        super.onStop()
        // This also runs after the activity finishes via navigateToResult; with no slider change,
        // brightness is left untouched.
        if (brightnessChanged) {
            restoreBrightness(currentBrightness)
        }
    }
}
