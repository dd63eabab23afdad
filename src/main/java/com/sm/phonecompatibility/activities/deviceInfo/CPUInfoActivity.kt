/*
 * Shows a CPU details screen: processor and hardware names parsed from /proc/cpuinfo, supported
 * ABIs, core count, 32/64-bit architecture, core 0's frequency range, GPU strings kept in AppPref,
 * and a CPU usage percentage refreshed every five seconds. onCreate calls init, which loads the
 * banner, wires the toolbar, creates the main-thread Handler, and only then calls collectCpuInfo,
 * because that method posts the usage Runnable through the handler. collectCpuInfo sets cpuCount
 * before showFrequencyRange reads it, then fills the text views. onDestroy removes the same
 * Runnable instance so the five-second repost chain stops with the activity.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.util.CpuInfoReader
import app.util.IntBufferSet
import app.util.LayoutHelper
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.Locale
import java.util.regex.Pattern

class CPUInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Set from the cpuN directory count in collectCpuInfo; it bounds the per-core loop in
     * showFrequencyRange.
     */
    private var cpuCount: Int = 0
    /**
     * Filled in core order by showFrequencyRange, so index i holds core i's value in kHz, or 0
     * when the file could not be read.
     */
    private val minFreqs = ArrayList<Int>() // Minimum frequencies for each core
    private val maxFreqs = ArrayList<Int>() // Maximum frequencies for each core
    private var mainHandler: Handler? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_cpu_info
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    /**
     * The listener returned here is the one whose onComplete loads the banner into rlContainer
     * again.
     */
    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun collectCpuInfo(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap<String, String>()

        // Dump /proc/cpuinfo through cat
        try {
            val process = ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start()
            val inputStream = process.inputStream
            val bytes = ByteArray(1024)
            var statContent = ""

            while (inputStream.read(bytes) != -1) {
                println(String(bytes, Charsets.UTF_8))
                statContent += String(bytes, Charsets.UTF_8)
            }
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Get the number of CPU cores
        cpuCount = (File("/sys/devices/system/cpu/")
            .listFiles { file -> isCpuDirectory(file) }?.size ?: 1)
        // cpuCount must already be set here, since showFrequencyRange loops from 0 until cpuCount.
        showFrequencyRange(IntBufferSet(cpuCount))

        var abisBuffer = StringBuffer()
        var abis32Buffer = StringBuffer()
        try {
            val K_ABIS = Build.SUPPORTED_ABIS
            val K_ABIS_32_BITS = Build.SUPPORTED_32_BIT_ABIS

            for (name32 in K_ABIS_32_BITS) {
                abis32Buffer.append(name32)
            }
            for (name in K_ABIS) {
                abisBuffer.append(name)
                abisBuffer.append(", ")
            }

        } catch (t: IOException) {
            t.printStackTrace()
        }
        // Any entry in SUPPORTED_64_BIT_ABIS counts as 64 Bit; an empty array means 32 Bit.
        val architecture = if (Build.SUPPORTED_64_BIT_ABIS.size != 0) "64 Bit" else "32 Bit"

        try {
            val raf = RandomAccessFile("/proc/stat", "r")
            var load = raf.readLine()
            while (load != null) {
                load = raf.readLine()
            }
            raf.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        // Display information in UI
        findViewById<AppCompatTextView>(ViewIds.tvCpuSummary).text = CpuInfoReader().getCpuFrequencySummary(this)
        findViewById<AppCompatTextView>(ViewIds.tvProcessor).text = getProcessorName()
        findViewById<AppCompatTextView>(ViewIds.tvHardware).text = getHardwareName()
        // Drops the trailing separator, e.g. "arm64-v8a, armeabi-v7a, " trims to "arm64-v8a,
        // armeabi-v7a," and losing the last character gives "arm64-v8a, armeabi-v7a".
        findViewById<AppCompatTextView>(ViewIds.tvAbis).text = abisBuffer.substring(0, abisBuffer.trim().length - 1)
        findViewById<AppCompatTextView>(ViewIds.tvCores).text = cpuCount.toString()
        findViewById<AppCompatTextView>(ViewIds.tvArchitecture).text = architecture

        // Starts the usage refresh at once; if mainHandler were still null the call would be
        // skipped and the usage field would never fill.
        mainHandler?.post(cpuUsageUpdater)
        return map
    }

    private fun showPreferenceValues() {
        try {
            // Each key falls back to an empty string, and any exception below is swallowed,
            // leaving the views as they were.
            val vendor =
                AppPref.getInstance().getSharedPreferences().getString("VENDOR", "")
            val renderer =
                AppPref.getInstance().getSharedPreferences().getString("RENDERER", "")
            val version =
                AppPref.getInstance().getSharedPreferences().getString("VERSION", "")
            findViewById<AppCompatTextView>(ViewIds.tvRenderer).text = renderer
            findViewById<AppCompatTextView>(ViewIds.tvVersion).text = version
            findViewById<AppCompatTextView>(ViewIds.tvVendor).text = vendor
        } catch ( e: Exception) {
        }
    }

    // Get hardware name from /proc/cpuinfo
    private fun getHardwareName(): String {
        // Returns Build.HARDWARE when /proc/cpuinfo is absent or when no segment mentions
        // hardware, because every non-matching segment resets parses to it.
        var lines: Array<String> = arrayOf()
        var parses = ""
        try {
            val stringBuilder = StringBuilder()
            if (!File("/proc/cpuinfo").exists()) {
                return Build.HARDWARE
            } else {
                try {
                    val br =
                        BufferedReader(FileReader(File("/proc/cpuinfo")))
                    var aLine: String?
                    while ((br.readLine().also { aLine = it }) != null) {
                        // The sentinel marks where each line ended, so a value cut out after a
                        // colon stops at its own line.
                        stringBuilder.append(aLine + "phoneCompatibility")
                    }
                    br.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                val parse = stringBuilder.toString()
                // Splitting on ":" leaves each key in the tail of one segment and its value at the
                // head of the next, e.g. "Hardware\t" then " ABCphoneCompatibility...", from which
                // substring(1, sentinel) yields "ABC".
                lines = Regex(":").split(parse, 0).toTypedArray()
                for (i in lines.indices) {
                    val key = lines[i].lowercase(Locale.getDefault())
                    if (key.contains("hardware")) {
                        parses =
                            lines[i + 1].substring(1, lines[i + 1].indexOf("phoneCompatibility"))
                        break
                    } else {
                        parses = Build.HARDWARE
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return parses
    }

    /**
     * The outer catch returns an empty string; the second block only falls back and never fails
     * outright.
     */
    private fun getProcessorName(): String {
        var lines: Array<String> = arrayOf()
        var parses = ""
        try {
            val stringBuilder = StringBuilder()
            if (!File("/proc/cpuinfo").exists()) {
                return Build.BOARD
            } else {
                try {
                    val br =
                        BufferedReader(FileReader(File("/proc/cpuinfo")))
                    var aLine: String?
                    while ((br.readLine().also { aLine = it }) != null) {
                        stringBuilder.append(aLine + "phoneCompatibility")
                    }
                    br.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                val parse = stringBuilder.toString()
                lines = Regex(":").split(parse, 0).toTypedArray()
                for (i in lines.indices) {
                    val key = lines[i].lowercase(Locale.getDefault())
                    // The first match is usually a "processor : 0" index line, giving "0", which
                    // is why that value triggers the model name search below.
                    if (key.contains("processor")) {
                        parses =
                            lines[i + 1].substring(1, lines[i + 1].indexOf("phoneCompatibility"))
                        break
                    }
                }
            }
        } catch (e: Exception) {
            return ""
        }

        return try {
            if (parses == "0" || parses == "") {
                for (i in lines.indices) {
                    // This check is case-sensitive, unlike the lowercase processor check above.
                    if (lines[i].contains("model name")) {
                        parses =
                            lines[i + 1].substring(1, lines[i + 1].indexOf("phoneCompatibility"))
                        break
                    }
                }
            }
            // Build.BOARD is the last resort when neither key gave a usable value.
            if (parses == "" || parses == "0") {
                parses = Build.BOARD
            }

            parses
        } catch (e: Exception) {
            parses
        }

    }
    /**
     * Kept in a field so onDestroy can remove this exact instance from the handler.
     */
    private var cpuUsageUpdater: Runnable = object : Runnable {
        override fun run() {
            val dir = File("/sys/devices/system/cpu/")

            var totalFreq = 0.0
            var totalCurFreq = 0.0
            var coreCount = 0


            val listFiles = dir.listFiles()
            // Every entry is tried, not only cpuN; entries without the two cpufreq files throw and
            // are skipped by the empty catch.
            for (file in listFiles) {
                try {
                    val maxFreqFile = File(file.absolutePath + "/cpufreq/cpuinfo_max_freq")
                    val curFreqFile = File(file.absolutePath + "/cpufreq/scaling_cur_freq")

                    val maxFreqStr =
                        BufferedReader(FileReader(maxFreqFile)).use { it.readLine() }
                    val curFreqStr =
                        BufferedReader(FileReader(curFreqFile)).use { it.readLine() }
                    if (maxFreqStr != "" && curFreqStr != "") {
                        totalFreq += maxFreqStr.toDouble()
                        totalCurFreq += curFreqStr.toDouble()
                        coreCount++
                    }
                } catch (e: java.lang.Exception) {
                }
            }
            val maxFreq = totalFreq / coreCount
            val currentFreq = totalCurFreq / coreCount
            // The percentage is the average current frequency over the average maximum, e.g.
            // current values 1000000 and 900000 against maxima 2000000 and 1800000 give 950000 /
            // 1900000 * 100 = 50 %.
            val usage = currentFreq / maxFreq * 100

            findViewById<AppCompatTextView>(ViewIds.tvCpuUsage).text = "${usage.toInt()} %"

            // Reschedules itself every 5000 ms on the main looper until onDestroy removes it.
            mainHandler!!.postDelayed(this, 5000)
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llAction)?.setOnClickListener(this)
    }


    // Method to read an integer from a file
    private fun readIntFromFile(path: String): Int {
        // A missing file, a null first line or non-numeric text all end in the catch, so callers
        // see 0.
        return try {
            BufferedReader(
                InputStreamReader(
                    FileInputStream(path)
                ), 1000
            ).use { reader ->
                val freqStr = reader.readLine()
                freqStr.toInt()
            }
        } catch (e: Exception) {
            0
        }
    }

    private fun showFrequencyRange(frequencies: IntBufferSet) {
        for (i in 0 until cpuCount) {
            frequencies.getMinFrequencies()[i] = getMinFrequency(i)
            frequencies.getMaxFrequencies()[i] = getMaxFrequency(i)


            minFreqs.add(frequencies.getMinFrequencies()[i])
            maxFreqs.add(frequencies.getMaxFrequencies()[i])
        }

        // Only core 0's values are shown, so cores with other limits do not affect the range.
        val overallMin = minFreqs.get(0)
        val overallMax = maxFreqs.get(0)

        // Sysfs cpufreq values are in kHz, so integer division gives MHz, e.g. 300000 becomes 300
        // and 1804800 becomes 1804.
        val minFreqMHz = overallMin / 1000
        val maxFreqMHz = overallMax / 1000

        findViewById<AppCompatTextView>(ViewIds.tvFrequencyRange).text = "$minFreqMHz MHz - $maxFreqMHz MHz"
    }

    // Method to get the maximum frequency for a core
    private fun getMaxFrequency(core: Int): Int {
        val path = "/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_max_freq"
        return readIntFromFile(path)
    }

    // Method to get the minimum frequency for a core
    private fun getMinFrequency(core: Int): Int {
        val path = "/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_min_freq"
        return readIntFromFile(path)
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
        setClickListeners()
        setUpToolbar()
        // Must come before collectCpuInfo, which posts through this handler.
        mainHandler = Handler(Looper.getMainLooper())
        collectCpuInfo()
        showPreferenceValues()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.cpu_info)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }

    companion object {

        // Helper function to check if the file name matches the CPU pattern like "cpu0", "cpu1"
        private fun isCpuDirectory(file: File): Boolean {
            // Pattern.matches needs the whole name to match, so cpu0 and cpu12 count but cpufreq
            // and cpuidle do not.
            return Pattern.matches("cpu[0-9]+", file.name)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler?.removeCallbacks(cpuUsageUpdater)
    }
}
