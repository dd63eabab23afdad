package alerts

import android.content.Context
import android.media.RingtoneManager

/**
 * Plays the device's alarm sound once, or its default sound where no alarm sound is set.
 */
class AlertSoundPlayer {
    fun play(context: Context) {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL)
        RingtoneManager.getRingtone(context, uri)?.play()
    }
}
