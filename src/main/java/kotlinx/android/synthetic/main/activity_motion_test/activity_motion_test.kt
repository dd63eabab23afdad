// The view properties that the removed kotlin-android-extensions plugin generated for activity_motion_test.
package kotlinx.android.synthetic.main.activity_motion_test

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.sm.phonecompatibility.R

/**
 * The cast to the declared type happens at each read: a view with this id that is not a
 * RelativeLayout throws ClassCastException, and a missing one throws NullPointerException.
 */
val Activity.motionLayout: RelativeLayout get() = findViewById(R.id.motionLayout)
/**
 * These two names clash with the same properties in activity_4g_check when both packages are
 * imported without an alias.
 */
val Activity.ivEnd: AppCompatImageView get() = findViewById(R.id.ivEnd)
val Activity.llRootMotion: LinearLayout get() = findViewById(R.id.llRootMotion)
/**
 * Each read performs a fresh findViewById, so a caller that reads one repeatedly can hold it in a
 * local.
 */
val Activity.lottieAccMotionTest: LottieAnimationView get() = findViewById(R.id.lottieAccMotionTest)
val Activity.lottieGyMotionTest: LottieAnimationView get() = findViewById(R.id.lottieGyMotionTest)
val Activity.lottieCompassMotionTest: LottieAnimationView get() = findViewById(R.id.lottieCompassMotionTest)
val Activity.mainTxt: AppCompatTextView get() = findViewById(R.id.mainTxt)
val Activity.commonTxt: AppCompatTextView get() = findViewById(R.id.commonTxt)
val Activity.tvToolbarTitle: AppCompatTextView get() = findViewById(R.id.tvToolbarTitle)
