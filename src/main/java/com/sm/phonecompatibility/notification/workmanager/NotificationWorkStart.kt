/*
 * Runs as WorkManager work and posts one notification through DeviceUtils, titled with the app
 * name and using the scheduled_notification text, which opens the splash intent when tapped. It
 * returns success every time, so WorkManager never retries a run. Every run uses the same channel
 * and notification id.
 */
package com.sm.phonecompatibility.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.DeviceUtils
import com.sm.phonecompatibility.R

/**
 * The scheduled reminder: it posts one notification that opens the app at its splash screen.
 */
class NotificationWorkStart(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        DeviceUtils.showNotification(
            applicationContext, CHANNEL_ID, NOTIFICATION_ID,
            applicationContext.getString(R.string.app_name),
            applicationContext.getString(R.string.scheduled_notification),
            DeviceUtils.createSplashIntent(applicationContext)
        )
        return Result.success()
    }

    companion object {
        const val CHANNEL_ID = "scheduled_notification"
        const val NOTIFICATION_ID = 101
    }
}
