// The view properties that the removed kotlin-android-extensions plugin generated for activity_demo.
package kotlinx.android.synthetic.main.activity_demo

import android.app.Activity
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sm.phonecompatibility.R

/**
 * Each read repeats the findViewById lookup. On a screen whose layout lacks the id, the non-null
 * type makes the read throw NullPointerException.
 */
val Activity.tvNavigate: AppCompatTextView get() = findViewById(R.id.tvNavigate)
val Activity.tvSkip: AppCompatTextView get() = findViewById(R.id.tvSkip)
val Activity.imgLogo: ImageView get() = findViewById(R.id.imgLogo)
val Activity.tvDescription: AppCompatTextView get() = findViewById(R.id.tvDescription)
val Activity.tvBuy: AppCompatTextView get() = findViewById(R.id.tvBuy)
