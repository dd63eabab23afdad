/*
 * Keeps one text file directly under the app's data directory, named by
 * AppFlags.getAdDataFileName(). writeAdData replaces its contents, readAdData returns them as
 * UTF-8 text, and deleteAdData removes the file. IO errors are printed and swallowed, so a missing
 * or unreadable file reads back as an empty string.
 */
package app.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.Writer

fun Context.deleteAdData() {

    val file = File(applicationInfo.dataDir + "/" + AppFlags.getAdDataFileName())

    if (file.exists()) {

        file.delete()
    }
}

fun Context.readAdData(): String {

    var str = ""

    try {

        val adFile =
            File(applicationInfo.dataDir + "/" + AppFlags.getAdDataFileName())

        FileInputStream(adFile).use { stream ->

            val byteArray = ByteArray(stream.available())

            stream.read(byteArray)

            str = String(byteArray, Charsets.UTF_8)
        }

    } catch (e: IOException) {

        e.printStackTrace()
    }

    return str
}

fun Context.writeAdData(mJsonResponse: String) {

    try {

        // FileWriter truncates an existing file, so each write replaces the previous contents
        // rather than appending to them.
        val file: Writer =
            FileWriter(applicationInfo.dataDir + "/" + AppFlags.getAdDataFileName())

        file.use {

            it.write(mJsonResponse)

            it.flush()
        }

    } catch (e: IOException) {

        e.printStackTrace()
    }

}
