/*
 * Runs a touch-screen check in which the user scratches over a ScratchImageView. Once the reveal
 * percent reaches 0.88, the activity records a pass in AppFlags, returns RESULT_OK with its
 * launching intent and finishes. init wires the close icon, sets the toolbar title and attaches
 * the reveal listener. Leaving through the close icon records nothing and sets no result.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.util.AppFlags
import com.cooltechworks.views.ScratchImageView
import com.sm.phonecompatibility.R
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity

class TouchScreenActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_touch_screen
    }

    private fun init() {
        setUpClickListeners()
        setUpToolbar()
        setUpScratchReveal()
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
    }

    /**
     * Guards the 0.88 branch so the flag, setResult and finish run only once, even though percent
     * callbacks keep arriving while the user scratches.
     */
    var isRevealed = false

    private fun setUpScratchReveal() {
        findViewById<ScratchImageView>(ViewIds.ivCamera).setStrokeWidth(20)
        findViewById<ScratchImageView>(ViewIds.ivCamera).setRevealListener(object : ScratchImageView.IRevealListener {
            override fun onRevealPercentChangedListener(siv: ScratchImageView?, percent: Float) {
                // Example: 0.5 only hides the instruction, 0.9 marks a pass and finishes, and a
                // later 0.95 is ignored because isRevealed is already true.
                if (percent >= 0.88f && !isRevealed) {
                    isRevealed = true
                    AppFlags.setTouchScreenWorking(true)

                    setResult(RESULT_OK, intent)
                    finish()
                }
                // Runs on every percent change, so the instruction disappears as soon as
                // scratching starts.
                findViewById<AppCompatTextView>(ViewIds.tvInstruction).visibility =
                    View.GONE
            }

            override fun onRevealed(iv: ScratchImageView) {
                if (iv.isRevealed) {
                    // This is a second path to the same pass flag. It never writes false, so a
                    // not-revealed callback leaves the flag unchanged.
                    AppFlags.setTouchScreenWorking(true)
                }
            }
        })
    }


    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolTitle)
            ?.text = getString(R.string.touch_screen)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }


    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    override fun onComplete() {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
