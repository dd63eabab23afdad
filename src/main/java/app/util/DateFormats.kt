/*
 * Converts between epoch milliseconds and display strings using the device's default locale. Most
 * functions return an empty string or zero instead of throwing.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun formatDate(time: Long?): String {

    val format = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())

    return try {
        // A null time passes null to format, which throws, and the catch turns that into an empty
        // string.
        format.format(
            time?.let { Date(it) }
        )
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun parseDate(dateStr: String?): Long {

    val format = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())

    var date = 0L

    try {

        // Unmatched text leaves date at 0L, so a failed parse cannot be told apart from the epoch.
        date = format.parse(dateStr).time

    } catch (e: java.lang.Exception) {


    }

    return date
}

fun formatUpdateDate(updateDate: String): String {

    val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    // There is no try here, so text that Date(String) cannot read throws IllegalArgumentException
    // to the caller.
    val date = Date(updateDate)

    return formatter.format(date)
}

fun formatDuration(time: Long): String {

    val format = SimpleDateFormat("mm:ss", Locale.getDefault())

    // UTC keeps the zone offset out, so 125000 ms prints 02:05. Minutes wrap past an hour, so
    // 3725000 ms also prints 02:05.
    format.timeZone = TimeZone.getTimeZone("UTC")

    return try {

        format.format(
            Date(time)
        )
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun formatWeekdayDate(time: Long?): Any {

    val date = time?.let { Date(it) }

    val format = SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault())

    return date?.let { format.format(it) } ?: ""
}
