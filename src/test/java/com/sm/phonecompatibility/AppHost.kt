package com.sm.phonecompatibility

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import app.util.AppFlags
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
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
}
