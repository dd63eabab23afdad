package com.sm.phonecompatibility.service

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import database.NotificationDatabaseHelper
import org.json.JSONObject

/**
 * Once the user allows this app as a notification listener, every posted and removed
 * notification is stored in the log, and the open log screen is told to reload.
 */
class NotificationLogService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        store(NotificationDatabaseHelper.TABLE_POSTED, sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        store(NotificationDatabaseHelper.TABLE_REMOVED, sbn)
    }

    private fun store(table: String, sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        val content = JSONObject()
            .put("packageName", sbn.packageName)
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
            .put("systemTime", System.currentTimeMillis())
        NotificationDatabaseHelper(this).use { it.insert(table, content.toString()) }
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_UPDATE))
    }

    companion object {
        const val ACTION_UPDATE = "com.sm.phonecompatibility.service.update"
    }
}
