// The view properties that the removed kotlin-android-extensions plugin generated for activity_4g_check.
package kotlinx.android.synthetic.main.activity_4g_check

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.sm.phonecompatibility.R

/**
 * Every property here looks its view up again through the Activity's findViewById on each read.
 * Because the types are non-null, a read throws NullPointerException when the current layout has
 * no view with that id.
 */
val Activity.llResult: LinearLayout get() = findViewById(R.id.llResult)
val Activity.tvResultMessage: AppCompatTextView get() = findViewById(R.id.tvResultMessage)
val Activity.llSuccess: LinearLayout get() = findViewById(R.id.llSuccess)
val Activity.lottieLoading: LottieAnimationView get() = findViewById(R.id.lottieLoading)
val Activity.lottieProgress: LottieAnimationView get() = findViewById(R.id.lottieProgress)
val Activity.lottieResult: LottieAnimationView get() = findViewById(R.id.lottieResult)
val Activity.tvResultTitle: AppCompatTextView get() = findViewById(R.id.tvResultTitle)
val Activity.llStart: LinearLayout get() = findViewById(R.id.llStart)
/**
 * ivEnd and tvToolbarTitle are also declared in the activity_motion_test package, so a file that
 * imports both sets must alias one of them.
 */
val Activity.ivEnd: AppCompatImageView get() = findViewById(R.id.ivEnd)
val Activity.tvToolbarTitle: AppCompatTextView get() = findViewById(R.id.tvToolbarTitle)
val Activity.mainPanel: RelativeLayout get() = findViewById(R.id.mainPanel)
