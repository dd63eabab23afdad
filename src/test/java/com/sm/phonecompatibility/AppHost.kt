package com.sm.phonecompatibility

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import app.util.AppFlags
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.airbnb.lottie.LottieAnimationView
import com.sm.phonecompatibility.activities.phoneTest.TestResultActivity
import org.junit.Assert.assertEquals
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What a device does before the app's screens run and Robolectric leaves out: it starts the
 * manifest's androidx.startup provider (WorkManager, the process lifecycle).
 */
object AppHost {
    fun start() {
        // A new process: the in-memory test flags start false again.
        AppFlags::class.java.declaredFields
            .filter { it.type == Boolean::class.javaPrimitiveType && !java.lang.reflect.Modifier.isFinal(it.modifiers) }
            .forEach { it.isAccessible = true; it.setBoolean(AppFlags, false) }
        Robolectric.setupContentProvider(
            ProcessLifecycleOwnerInitializer::class.java, "com.sm.phonecompatibility.lifecycle-process"
        )
        // The real package manager loads each app's icon; Robolectric's knows only icons it is given.
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        packageManager.getInstalledApplications(0).forEach {
            shadowOf(packageManager).setApplicationIcon(it.packageName, ColorDrawable(Color.BLUE))
        }
        Robolectric.setupContentProvider(
            InitializationProvider::class.java, "com.sm.phonecompatibility.androidx-startup"
        )
    }

    /** Lets the main looper's clock run, as time passes on a device. */
    fun passTime(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** A screen's private field, for state that nothing on the screen shows. */
    fun field(activity: Activity, name: String): Any? =
        activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** The Lottie asset a view was given. */
    fun animation(view: LottieAnimationView): String? =
        LottieAnimationView::class.java.getDeclaredField("animationName").let { it.isAccessible = true; it.get(view) as String? }

    /** Follows a test to the result screen it opened: that screen's row titles, each with passed (true) or failed. */
    fun resultRows(test: Activity): List<Pair<String, Boolean>> {
        val intent = shadowOf(test).nextStartedActivity
        assertEquals(TestResultActivity::class.java.name, intent.component?.className)
        val result = Robolectric.buildActivity(TestResultActivity::class.java, intent).setup().get()
        return listOf(R.id.tvTest1 to R.id.viewV2, R.id.tvTest2 to R.id.viewV3, R.id.tvTest3 to R.id.viewV4, R.id.tvTest4 to R.id.viewV5)
            .filter { (title, _) -> result.findViewById<View>(title).isShown && result.findViewById<TextView>(title).text.isNotEmpty() }
            .map { (title, anim) -> result.findViewById<TextView>(title).text.toString() to
                    (animation(result.findViewById(anim)) == "process_success.json") }
    }
}
