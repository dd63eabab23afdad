/*
 * Builds a per-core maximum-frequency summary. It reads cpufreq/cpuinfo_max_freq under each entry
 * of /sys/devices/system/cpu, converts the kHz value to GHz text, and counts how many cores share
 * each speed.
 */
package app.util

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Collections
import java.util.Locale

class CpuInfoReader() {

    @Suppress("DEPRECATION")
    private fun resolveLocale(context: Context): Locale =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales.get(
            0
        ) else context.resources.configuration.locale

    fun getCpuFrequencySummary(context: Context): String {

        val text = StringBuilder()

        val cpuInfo = java.util.ArrayList<String>()
        val cpuDir = File("/sys/devices/system/cpu/")
        val files = cpuDir.listFiles()

        files?.forEach { file ->
            try {
                val reader =
                    BufferedReader(FileReader(File("${file.absolutePath}/cpufreq/cpuinfo_max_freq")))
                val freq = reader.readLine()
                if (freq != "") {
                    // Example: 1804800 / 1,000,000 = 1.8048, formatted as 1.80, or as 1,80 in a
                    // locale with a decimal comma. The formatted string, not the number, is what
                    // gets grouped later.
                    cpuInfo.add(
                        String.format(
                            resolveLocale(context), "%.2f", freq.toDouble() / 1_000_000
                        )
                    )
                }
                reader.close()
            } catch (ioe: IOException) {

            }
        }

        val uniqueSet = HashSet(cpuInfo)
        for (temp in uniqueSet) {
            text.append(Collections.frequency(cpuInfo, temp))
            text.append(" x ")
            text.append(temp)
            text.append(" GHz")
            text.append("\n")
        }

        return text.toString().trim { it <= ' ' }
    }
}
