/*
 * Shows an exit confirmation screen. Yes closes the whole task with finishAffinity. No and the
 * back key both set result code 123 with an empty Intent and finish only this activity. Each
 * button label gets an emoji built from a Unicode code point.
 */
package com.module.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.module.R

class ExitActivity : AppCompatActivity() {
    private val sad = 0x1F61E
    private val happy = 0x1F60A

    /**
     * Code points above 0xFFFF, as both fields here are, become a two-char surrogate pair through
     * toChars.
     */
    private fun getEmojiByUnicode(unicode: Int): String {
        return String(Character.toChars(unicode))
    }

    private fun initView() {
        findViewById<AppCompatTextView>(R.id.btnNo)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatTextView>(R.id.btnYes)?.setOnClickListener {
            finishAffinity()
        }
    }

    override fun onBackPressed() {
        setResult(123, Intent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        initView()
        findViewById<AppCompatTextView>(R.id.btnYes)?.let {
            it.text = getString(R.string.yes) + " " + getEmojiByUnicode(sad)
        }
        findViewById<AppCompatTextView>(R.id.btnNo)?.let {
            it.text = getString(R.string.no) + " " + getEmojiByUnicode(happy)
        }
    }
}
