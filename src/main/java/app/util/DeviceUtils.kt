/*
 * Groups stateless Android helpers in one singleton object: soft-keyboard control, connectivity
 * checks, intents for app settings, the store page and sharing, notification posting,
 * install-source and battery lookups, location-settings prompts, package icon and label lookup,
 * storage discovery, and plain lookup tables. The object keeps no mutable state; its only stored
 * field is the read-only list of known SD-card paths, so calls need no particular order. Storage
 * discovery is a chain: getStoragePath tries the mount table, then a sibling folder of the app's
 * data directory, then getExternalSdPath, which filters getStorageVolumePaths against the emulated
 * path and that fixed list. Many helpers catch exceptions and return a fallback such as "", false,
 * null or 0.0 instead of throwing.
 */
package app.util

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.common.module.storage.AppPref
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.firebase.messaging.FirebaseMessaging
import com.module.R
import com.sm.phonecompatibility.activities.SplashActivity
import logging.LogUtils
import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object DeviceUtils {
    /**
     * A null activity gives a null service, and the cast to InputMethodManager then throws inside
     * the try, so the failure is only logged.
     */
    fun hideKeyboard(activity: FragmentActivity?, view: View?) {
        try {
            val inputMethodManager = activity?.getSystemService(
                Context.INPUT_METHOD_SERVICE
            )
            (inputMethodManager as InputMethodManager).hideSoftInputFromWindow(
                view?.windowToken, 0
            )
        } catch (e: Exception) {
            LogUtils.log("KeyBoardUtil", e.toString())
        }
    }

    /**
     * Returns true only when there is an active network that reports connected or connecting; a
     * missing service, no active network or any exception from the lookup gives false.
     */
    fun isNetworkConnected(context: Context): Boolean {
        var cm: ConnectivityManager? = null
        try {
            // The application context is tried first, and the passed context only if that lookup
            // throws; if both fail, cm stays null and the method falls through to false.
            cm =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e: Exception) {
            try {
                e.printStackTrace()
                try {
                    cm = context
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
                return false
            }
        }
        try {
            if (cm != null) {
                val info = cm.activeNetworkInfo
                return if (info != null) {
                    if (info.isConnectedOrConnecting) {
                        true
                    } else false
                } else false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * True on API 23 and above; getStorageVolumePaths uses it to choose getExternalFilesDirs over
     * the EXTERNAL_STORAGE variable.
     */
    val isMarshmallowOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * The comparison is exact and case-sensitive, so "n/a", "NULL" or a lone space do not count as
     * placeholders.
     */
    fun isPlaceholderValue(value: String?): Boolean {
        return value == null || value == "null" || value == "N/A" || value == "" || value == "[ ]" || value == "[]" || value == "{}"
    }

    /**
     * Returns an empty list, never null, when the folder is null, missing, not a directory or not
     * listable.
     */
    fun listSubFolders(context: Context, folder: File?): List<File> {
        val subFolders: MutableList<File> = ArrayList()
        if (folder == null || !folder.exists() || !folder.isDirectory) {
            return subFolders
        }
        if (folder.listFiles() == null) return subFolders
        for (file in folder.listFiles()!!) {
            if (file.isDirectory) {
                // The filter tests the whole absolute path, not just the name, so listing a folder
                // such as "/storage/emulated" drops every child because each path contains
                // "emulated".
                if (!file.absolutePath.contains("emulated") && !file.absolutePath.contains("self") && !file.absolutePath.contains("sdcard0") && !file.absolutePath.contains(
                        "Private"
                    )
                ) subFolders.add(file)
            }
        }
        // Only directories reach this list, so the first two branches never decide and the order
        // is by name; String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        subFolders.sortWith(Comparator { file1, file2 ->
            if (file1.isDirectory && !file2.isDirectory) {
                return@Comparator -1
            }
            if (!file1.isDirectory && file2.isDirectory) {
                return@Comparator 1
            }
            file1.name.compareTo(file2.name)
        })
        return subFolders
    }

    /**
     * Climbs two levels and returns the first sorted subfolder there; for "/data/user/0/pkg/files"
     * it lists "/data/user/0". It returns "" for a null or missing path or when nothing qualifies.
     */
    private fun getFirstSubFolder(context: Context, path: String?): String {
        if (path != null) {
            val file = File(path)
            if (file.exists() && file.parentFile != null) {
                val parent = file.parentFile
                // listSubFolders runs twice here, once for the emptiness check and once to read
                // the first entry.
                if (listSubFolders(context, parent.parentFile).isNotEmpty()) {
                    return listSubFolders(context, parent.parentFile)[0].absolutePath
                }
            }
        }
        return ""
    }

    @JvmStatic
    fun openAppSettings(activity: Activity, requestCode: Int) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        // A positive request code lets the activity receive the result in onActivityResult; zero
        // or a negative code starts the settings screen without a result.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivity(intent)
        }
    }

    fun openPlayStore(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK is needed when the context is not an activity; NO_HISTORY keeps the store
        // screen off the back stack once the user leaves it.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // Used only when nothing handles the market scheme; this fallback start is not
            // wrapped, so if no browser is present its ActivityNotFoundException reaches the
            // caller.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                )
            )
        }
    }

    fun shareText(context: Context, shareText: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // The store link for this package is appended after two blank lines, so every share
        // carries it below the caller's text.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            shareText + "\n\n" + "https://play.google.com/store/apps/details?id=" + context.packageName
        )
        sendIntent.type = "text/plain"
        context.startActivity(Intent.createChooser(sendIntent, "Share"))
    }

    fun toggleKeyboard(activity: FragmentActivity?, view: View?) {
        // Unlike hideKeyboard there is no try here, so a null activity makes the cast throw out to
        // the caller.
        val inputMethodManager = activity?.getSystemService(
            Context.INPUT_METHOD_SERVICE
        )
        (inputMethodManager as InputMethodManager).toggleSoftInputFromWindow(
            view?.windowToken, InputMethodManager.SHOW_FORCED, 0
        )
    }

    fun showNotification(
        context: Context, channelId: String,
        notificationId: Int, title: String,
        message: String, intent: Intent
    ) {
        val nm = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Request code 0 is reused for every call, and FLAG_ONE_SHOT lets the pending intent fire
        // only once.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationSoundUri = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val defaultNotificationColor = ContextCompat.getColor(
            context, R.color.colorPrimary
        )
        // Channels exist only from API 26; creating a channel whose id already exists does not
        // reset its importance, so later calls with the same id keep the first settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(
                channelId,
                context.getString(com.sm.phonecompatibility.R.string.scheduled_notification),
                importance
            )
            mChannel.description = context
                .getString(com.sm.phonecompatibility.R.string.scheduled_notification)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.BLUE
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            nm.createNotificationChannel(mChannel)
        }
        val mBuilder = NotificationCompat.Builder(
            context, channelId
        )
        mBuilder.setSmallIcon(com.sm.phonecompatibility.R.mipmap.ic_launcher_round)
        mBuilder.setContentTitle(title).setContentText(message)
        mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        mBuilder.setAutoCancel(true)
        mBuilder.setSound(notificationSoundUri)
        // On API 26 and above the channel's settings decide sound, lights and vibration; these
        // builder defaults and the explicit sound matter on older versions.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
        mBuilder.setColor(defaultNotificationColor)
        mBuilder.setContentIntent(pendingIntent)
        nm.notify(notificationId, mBuilder.build())
    }

    /**
     * Matching is by substring, so the two short entries without dots accept any installer name
     * that merely contains them; a null installer name gives false.
     */
    fun isInstalledFromStore(context: Context): Boolean {
        val validStores: MutableList<String> =
            ArrayList(
                listOf(
                    "com.android.vending",
                    "com.google.android.feedback",
                    "com.sec.android.app.samsungapps",
                    "com.realmestore.app",
                    "com.amazon.venezia",
                    "vivo", "xiaomi",
                    "com.heytap.market"
                )
            )
        try {
            val installerPackageName: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val packageManager = context.packageManager
                installerPackageName = packageManager?.getInstallSourceInfo(context.packageName)?.initiatingPackageName
            } else {
                val packageManager = context.packageManager
                installerPackageName = packageManager?.getInstallerPackageName(context.packageName)
            }
            if (installerPackageName != null) {
                for (store in validStores) {
                    if (installerPackageName.contains(store)) {
                        return true
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return false
    }

    /**
     * Reads the "battery.capacity" value of the hidden PowerProfile class by reflection; if either
     * step fails, the result stays Float.MIN_VALUE, the smallest positive float and not a negative
     * number.
     */
    fun getBatteryCapacity(context: Context): Float {
        var capacity = Float.MIN_VALUE
        var mPowerProfile: Any? = null
        try {
            val myClass =
                Class.forName("com.android.internal.os.PowerProfile")
            val constructor =
                myClass.getConstructor(Context::class.java)
            mPowerProfile = constructor.newInstance(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val myClass =
                Class.forName("com.android.internal.os.PowerProfile")
            // When the constructor failed, mPowerProfile is null, invoking the instance method on
            // null throws, and that is caught here.
            capacity = (myClass.getMethod("getAveragePower", String::class.java)
                .invoke(mPowerProfile, "battery.capacity") as Double).toFloat()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return capacity
    }

    fun isWifiConnected(context: Context): Boolean {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // Checks only the type of the active network, not whether it is connected; no active
        // network gives false.
        return info != null && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun getDisplayMetrics(context: Context): DisplayMetrics {
        return context.resources.displayMetrics
    }

    fun dpToPx(dp: Float, context: Context): Float {
        // densityDpi / 160 is the dp scale; at 480 dpi, 10 dp gives 10 × 3 = 30 px.
        return dp * (getDisplayMetrics(context).densityDpi / 160f)
    }

    fun createSplashIntent(context: Context): Intent {
        val splashIntent = Intent(context, SplashActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so the splash
        // screen becomes the only activity in the task.
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        splashIntent.putExtra(AppFlags.getLaunchedFromNotifKey(), true)
        return splashIntent
    }

    fun resetPushToken() {
        val sharedPreferences = AppPref.getInstance().sharedPreferences
        // The flag defaults to false when never stored, so the token is deleted only after this
        // preference has been saved as true.
        val hasAdsRemoved = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (hasAdsRemoved) {
            FirebaseMessaging.getInstance().deleteToken()
        }
    }

    fun requestLocationSettings(activity: Activity?, requestCode: Int) {
        // A null activity leaves the client null, but the activity!! below then throws
        // NullPointerException before any listener is registered.
        val googleApiClient = if (activity != null) GoogleApiClient.Builder(activity).addApi(
            LocationServices.API
        ).build() else null
        googleApiClient?.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Interval 10000 and fastest interval 5000 are fed into the settings check together with
        // high accuracy; setAlwaysShow asks for the dialog without a "never" option.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val result = LocationServices.getSettingsClient(activity!!).checkLocationSettings(
            builder.build()
        )
        // The client is disconnected whatever the outcome; getResult with ApiException rethrows a
        // failed check as that type, and success does nothing further.
        result.addOnCompleteListener { task ->
            googleApiClient?.disconnect()
            try {
                task.getResult(ApiException::class.java)
            } catch (ex: ApiException) {
                when (ex.statusCode) {
                    // Only RESOLUTION_REQUIRED is handled: the system dialog starts and its answer
                    // arrives in the activity's onActivityResult with requestCode. Other status
                    // codes are silently dropped.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        try {
                            //Create resolvable api exception object and ask for user permission
                            val resolvableApiException = ex as ResolvableApiException
                            if (activity != null) {
                                resolvableApiException.startResolutionForResult(
                                    activity,
                                    requestCode
                                )
                            }
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignore the error.
                        } catch (e: ClassCastException) {
                            // Ignore the error.
                        }
                    }
                }
            }
        }
    }

    fun getAppIcon(context: Context, packageName: String?): Drawable? {
        var icon: Drawable? = null
        val pm = context.applicationContext.packageManager
        try {
            // A null packageName makes !! throw inside the try, so it returns null like an unknown
            // package; the stack trace prints only when AppFlags.isDebugMode() is true.
            val applicationInfo =
                pm.getApplicationInfo(packageName!!, 0)
            icon = pm.getApplicationIcon(applicationInfo)
        } catch (e: Exception) {
            if (AppFlags.isDebugMode()) e.printStackTrace()
        }
        return icon
    }

    fun getAppName(context: Context, packageName: String?, isUnabridged: Boolean): String? {
        var name = packageName
        val pm = context.applicationContext.packageManager
        var applicationInfo: ApplicationInfo? = null
        try {
            // Only NameNotFoundException is caught, so a null packageName throws
            // NullPointerException from !! out to the caller.
            applicationInfo = pm.getApplicationInfo(packageName!!, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // For an unknown package the unabridged form returns null, while the other form falls back
        // to the package name; "as" binds before "?:", so the elvis applies to the cast result.
        name = if (isUnabridged) {
            applicationInfo?.let { pm.getApplicationLabel(it).toString() }
        } else {
            applicationInfo?.let { pm.getApplicationLabel(it) } as String?
            ?: packageName
        }
        return name
    }

    fun getAvailableBytes(path: String): Double {
        if (!File(path).exists()) return 0.0
        val stat =
            StatFs(path)
        // Available blocks times block size; a missing path returns 0.0 before StatFs is built.
        return stat.availableBlocksLong.toDouble() * stat.blockSizeLong.toDouble()
    }

    /**
     * Both bounds are today's date with the hour replaced, and their milliseconds keep the current
     * value. If the start hour + 12 reaches 24 or more, the lenient Calendar rolls the end into
     * the next day. Before the start the result is minutes to the start; after it, minutes to the
     * end, which turns negative once the end has passed. With start hour 9, 07:30 gives 90, 15:00
     * gives 360 and 22:00 gives -60.
     */
    fun getMinutesUntilWindow(): Long {
        val now = Calendar.getInstance()
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()
        startTime[Calendar.HOUR_OF_DAY] = AppFlags.getNotificationStartHour()
        startTime[Calendar.MINUTE] = 0
        startTime[Calendar.SECOND] = 0
        endTime[Calendar.HOUR_OF_DAY] = AppFlags.getNotificationStartHour() + 12
        endTime[Calendar.MINUTE] = 0
        endTime[Calendar.SECOND] = 0
        val currentDate = now.time
        val startDate = startTime.time
        val endDate = endTime.time
        val timeUntilStart =
            startDate.time - currentDate.time
        val timeUntilEnd = endDate.time - currentDate.time
        // toMinutes truncates toward zero, so a gap of 89.9 minutes reports 89 and one of -0.5
        // minutes reports 0.
        return TimeUnit.MILLISECONDS.toMinutes(if (timeUntilStart > 0) timeUntilStart else timeUntilEnd)
    }

    fun getDensityBucket(context: Context): String {
        val density = context.resources.displayMetrics.density.toDouble()
        return when {
            // Thresholds are inclusive lower bounds: density 2.625 gives "(xhdpi)", exactly 3.0
            // gives "(xxhdpi)" and 0.75 gives "(ldpi)".
            density >= 4.0 -> "(xxxhdpi)"
            density >= 3.0 -> "(xxhdpi)"
            density >= 2.0 -> "(xhdpi)"
            density >= 1.5 -> "(hdpi)"
            density >= 1.0 -> "(mdpi)"
            else -> "(ldpi)"
        }
    }

    fun listMountedVolumes(context: Context?): ArrayList<String> {
        val listOfVolumes = ArrayList<String>()
        var line = ""
        try {
            // Runs "mount" with stderr merged into stdout, reads all of it, then waits for it to
            // exit. The output is decoded chunk by chunk with the default charset.
            val p =
                ProcessBuilder().command("mount").redirectErrorStream(true).start()
            val b = ByteArray(1024)
            val `is` = p.inputStream
            var count: Int
            while (`is`.read(b).also { count = it } != -1) {
                line += String(b, 0, count)
            }
            `is`.close()
            p.waitFor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If the process failed to start, line is still "" and the loop sees one empty string that
        // matches nothing, so the result is an empty list.
        val lineArr =
            line.split("\n").toTypedArray()
        for (lineStr: String in lineArr) {
            val lineStrLower = lineStr.lowercase(Locale.US)
            // Lines containing "asec" in any case are skipped before the pattern runs.
            if (!lineStrLower.contains("asec")) {
                // A line qualifies only if it mentions vold, one of the listed filesystem types
                // and "rw" after it, in that order and case-insensitively.
                val pattern = Pattern.compile("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")
                val matcher = pattern.matcher(lineStr)
                if (matcher.matches()) {
                    val spaceArr =
                        lineStr.split(" ").toTypedArray()
                    for (spaceStr: String in spaceArr) {
                        if (spaceStr.startsWith("/")) {
                            val spaceStrLower = spaceStr.lowercase(Locale.US)
                            if (!spaceStrLower.contains("vold")) {
                                val slashArr =
                                    spaceStr.split("/").toTypedArray()
                                // Only the last path segment is kept, so a mount point such as
                                // "/mnt/media_rw/1234-ABCD" yields "1234-ABCD"; one line can add
                                // several names.
                                listOfVolumes.add(slashArr[slashArr.size - 1])
                            }
                        }
                    }
                }
            }
        }
        return listOfVolumes
    }

    fun getEmulatedStoragePath(context: Context): String {
        var path = "/storage/emulated/0"
        if (!File(path).exists()) {
            val files = context.filesDir
            // The fallback has its slashes trimmed, so "/data/user/0/pkg/files" becomes
            // "data/user/0/pkg/files" with no leading slash.
            path = files.absolutePath.trim('/')
        }
        return path
    }

    /**
     * Finds a path for the external storage folder.
     */
    fun getStoragePath(context: Context): String {
        var path = ""
        // Each listMountedVolumes call runs the mount command again, so this branch can start it
        // three times; the first volume name is used only when "/storage/<name>" exists.
        if (listMountedVolumes(context).size != 0 && File("/storage/" + listMountedVolumes(
                context
            )[0]).exists()
        ) {

            path = try {
                "/storage/" + listMountedVolumes(context)[0]
            } catch (e: Exception) {
                ""
            }
        } else if (!getFirstSubFolder(context, context.filesDir.path).equals("", true)) {
            // Reached only when the mount table gave no usable volume; the sibling folder comes
            // from getFirstSubFolder, which climbs from the files directory.
            path = getFirstSubFolder(context, context.filesDir.path)
        }
        // The SD-card search runs only when both earlier sources produced nothing.
        if (path.isEmpty()) {
            path = getExternalSdPath(context)
        }
        // Whatever the source, the path is returned only if it exists right now; otherwise the
        // result is "".
        if (path.length > 0 && File(path).exists()) {
            return path
        }
        return ""
    }

    /**
     * Finds the path of the external SD card.
     */
    fun getExternalSdPath(context: Context): String {
        var extSdPath = ""
        // The volume order comes from a HashSet, so the "first" and "last" choices below depend on
        // hash iteration order, not on how the paths were collected.
        val storageVolumes = getStorageVolumePaths(context)
        val possibleExtStorages = ArrayList<String>()

        // Keep the volumes that are not the emulated internal storage
        for (volume: String in storageVolumes) {
            // Recomputed for each volume; it checks the file system every time but gives the same
            // value within one call.
            val emulatedStoragePath = (getEmulatedStoragePath(context))

            if (!(volume == emulatedStoragePath || volume.equals(
                        "/storage/emulated/0", true
                    ))
            ) {
                possibleExtStorages.add(volume)
            }
        }

        // Do a quick check to see if we can find the external SD card
        val pattern = Pattern.compile("^/storage/[A-Za-z0-9]{4}-[A-Za-z0-9]{4}$")
        // The first volume shaped like "/storage/1A2B-3C4D" wins and ends the search.
        for (ext: String in possibleExtStorages) {
            val matcher = pattern.matcher(ext)
            if (matcher.matches()) {
                extSdPath = ext
                break
            }
        }
        if (extSdPath.isEmpty()) {
            // Otherwise, take the first volume that is not one of the known SD card paths
            for (ext: String in possibleExtStorages) {
                // Only the candidate is lowercased before the lookup, so list entries are matched
                // in their stored case.
                if (!sdCardPaths.contains(ext.lowercase())) {
                    extSdPath = ext
                    break
                }
            }
        }

        // Finally, if the external SD card has not been found
        // use /storage/sdcard1
        if (extSdPath.trim('/').isEmpty()) {
            // trim('/') also treats a bare "/" as empty, so that value falls through to this
            // check.
            val sdcard1Path = File("/storage/sdcard1")
            if (sdcard1Path.exists()) {
                return sdcard1Path.absolutePath
            }
            // Try to use the last item in possibleExtStorages
            val lastItem = possibleExtStorages.lastOrNull()
            // After this step extSdPath is empty only when possibleExtStorages itself is empty.
            extSdPath = lastItem ?: ""
        }

        // Try to find a storage device that is in the root
        if (extSdPath.isEmpty()) {
            // Scans /storage for a name shaped like "1A2B-3C4D"; with no break, the last match in
            // listFiles order wins, and any exception leaves the value "".
            val pattern2 = Pattern.compile("^[A-Za-z0-9]{4}-[A-Za-z0-9]{4}$")
            try {
                val storageRoot = File("/storage")
                val storageRootFiles = storageRoot.listFiles()
                if (storageRootFiles != null) {
                    for (file: File in storageRootFiles) {
                        val matcher2 = pattern2.matcher(file.name)
                        if (matcher2.matches()) {
                            extSdPath = "/storage/" + file.name
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return extSdPath
    }

    /**
     * Checked in getExternalSdPath to skip known paths, and used whole as the volume set before
     * API 23 when EXTERNAL_STORAGE is unset.
     */
    private val sdCardPaths = arrayListOf<String>(
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/sdcard1",
            "/sdcard2",
            "/storage/usbdisk0", "/storage/usbdisk1", "/storage/usbdisk2"
    )

    /**
     * Collects the storage volume paths from the environment and the app's storage directories.
     *
     * @return the volume paths with a leading slash and without a trailing one
     */
    fun getStorageVolumePaths(context: Context): Array<String> {
        // A set, so a path reported by both the environment and the directory lookup appears once.
        var newVold: HashSet<String> = HashSet()
        val rawExternalStorage: String? = System.getenv("EXTERNAL_STORAGE")
        val rawSecondaryStoragesStr: String? = System.getenv("SECONDARY_STORAGE")
        val rawEmulatedStorageTarget: String? = System.getenv("EMULATED_STORAGE_TARGET")
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths
            if (isMarshmallowOrLater) {
                val fileList = context.getExternalFilesDirs(null)
                // Null entries, which getExternalFilesDirs returns for volumes that are not
                // available, are dropped before slicing.
                val results: List<String> = fileList.asIterable().mapNotNull { file -> file?.absolutePath }

                for (item: String in results) {
                    // Keeps the text before "Android/data":
                    // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0/".
                    newVold.add(item.substring(0, item.indexOf("Android/data")))
                }
            } else {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    // EXTERNAL_STORAGE undefined; falling back to the known SD card paths
                    newVold.addAll(sdCardPaths)
                } else {
                    newVold.add(rawExternalStorage!!)
                }
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            val lastFolder = context.filesDir.absolutePath
            // Only the last segment of the files directory is tested as an integer; for
            // "/data/user/0/pkg/files" that is "files", so the bare EMULATED_STORAGE_TARGET is
            // added.
            val folders = Pattern.compile("/").split(lastFolder)
            val lastFolderIndex = folders.size - 1
            var isDigit = false
            var lastFolderString = folders[lastFolderIndex]
            try {
                lastFolderString.toInt()
                isDigit = true
            } catch (e: NumberFormatException) {
            }
            if (!isDigit) lastFolderString = ""
            if (TextUtils.isEmpty(lastFolderString)) {
                newVold.add(rawEmulatedStorageTarget!!)
            } else {
                newVold.add(
                    rawEmulatedStorageTarget +
                            File.separator + lastFolderString
                )
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            val pathSeparator = File.pathSeparator
            // File.pathSeparator is ":" on Android, so "/storage/a:/storage/b:" gives two entries,
            // the trailing empty piece being dropped.
            val secondaryStorages = rawSecondaryStoragesStr!!
                .split(pathSeparator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Collections.addAll(newVold, *secondaryStorages)
        }

        // For example, "/storage/emulated/0/" comes back as "/storage/emulated/0".
        return newVold.map {
            "/" + it.trim('/')
        }.toTypedArray()
    }

    /**
     * Gets the total storage size of the volume at the given path.
     *
     * @return the byte value of the storage size
     */
    @Throws(IllegalArgumentException::class)
    fun getTotalBytes(path: String): Double {
        if (!File(path).exists()) return 0.0
        // A missing path returns 0.0; a StatFs IllegalArgumentException is rethrown unchanged, as
        // the @Throws annotation declares.
        return try {
            val stat =
                StatFs(path)
            stat.blockCountLong.toDouble() * stat.blockSizeLong.toDouble()
        } catch (e: IllegalArgumentException) {
            throw e
        }
    }

    fun measureTextWidth(paint: Paint, text: String?): Float {
        return paint.measureText(text)
    }

    fun megabytesToBytes(megaBytes: Int): Double {
        // The product is computed in Int before conversion, so 2048 wraps to -2147483648.0; 2
        // gives 2097152.0.
        return (megaBytes * 1024 * 1024).toDouble()
    }

    fun roundToPowerOfTwoMb(bytes: Double): Double {
        // The input is divided by 1024 and compared with byte counts of whole megabytes; for
        // 3,000,000,000 the quotient 2,929,687.5 lies between 2 and 4 MB worth, so 4194304.0 is
        // returned.
        val bytesInMb = bytes / 1024.0
        return when {
            // Bounds are strict, so a quotient exactly equal to 2, 4, 8 or up to 512 MB worth
            // falls to else and comes back unrounded; above 536870912 it is also returned
            // unchanged.
            bytesInMb < megabytesToBytes(2) -> megabytesToBytes(2)
            bytesInMb > megabytesToBytes(2) && bytesInMb < megabytesToBytes(4) -> megabytesToBytes(4)
            bytesInMb > megabytesToBytes(4) && bytesInMb < megabytesToBytes(8) -> megabytesToBytes(8)
            bytesInMb > megabytesToBytes(8) && bytesInMb < megabytesToBytes(16) -> megabytesToBytes(
                16
            )

            bytesInMb > megabytesToBytes(16) && bytesInMb < megabytesToBytes(32) -> megabytesToBytes(
                32
            )

            bytesInMb > megabytesToBytes(32) && bytesInMb < megabytesToBytes(64) -> megabytesToBytes(
                64
            )

            bytesInMb > megabytesToBytes(64) && bytesInMb < megabytesToBytes(128) -> megabytesToBytes(
                128
            )

            bytesInMb > megabytesToBytes(128) && bytesInMb < megabytesToBytes(256) -> megabytesToBytes(
                256
            )

            bytesInMb > megabytesToBytes(256) && bytesInMb < megabytesToBytes(512) -> megabytesToBytes(
                512
            )

            else -> bytesInMb
        }
    }

    fun getDelayForLevel(profile: Int, currentBatteryLevel: Float, charging: Boolean): Int {
        return when {
            // Charging takes precedence over every profile; for example, profile 2 while charging
            // at 3200 gives 240000 + 480000 = 720000.
            profile == 0 || charging -> when {
                currentBatteryLevel <= 3100 -> 240000 + 60000 * 7
                currentBatteryLevel <= 3300 -> 240000 + 60000 * 8
                currentBatteryLevel <= 3500 -> 240000 + 60000 * 9
                currentBatteryLevel <= 3700 -> 240000 + 60000 * 10
                currentBatteryLevel <= 3900 -> 240000 + 60000 * 11
                else -> 240000 + 60000 * 12
            }

            // Each profile steps by 5000 per 200 above 3100, bounds inclusive: profile 1 at 3300
            // gives 85000, at 3950 gives 105000.
            profile == 1 -> when {
                currentBatteryLevel <= 3100 -> 20000 * 4
                currentBatteryLevel <= 3300 -> 20000 * 4 + 5000
                currentBatteryLevel <= 3500 -> 20000 * 4 + 10000
                currentBatteryLevel <= 3700 -> 20000 * 4 + 15000
                currentBatteryLevel <= 3900 -> 20000 * 4 + 20000
                else -> 20000 * 4 + 25000
            }

            profile == 2 -> when {
                currentBatteryLevel <= 3100 -> 80000 * 2
                currentBatteryLevel <= 3300 -> 80000 * 2 + 5000
                currentBatteryLevel <= 3500 -> 80000 * 2 + 10000
                currentBatteryLevel <= 3700 -> 80000 * 2 + 15000
                currentBatteryLevel <= 3900 -> 80000 * 2 + 20000
                else -> 80000 * 2 + 25000
            }

            // Profile 3 and any other unlisted value fall to else and get the flat 600000
            // regardless of level.
            profile == 4 -> when {
                currentBatteryLevel <= 3100 -> 40000 * 3
                currentBatteryLevel <= 3300 -> 40000 * 3 + 5000
                currentBatteryLevel <= 3500 -> 40000 * 3 + 10000
                currentBatteryLevel <= 3700 -> 40000 * 3 + 15000
                currentBatteryLevel <= 3900 -> 40000 * 3 + 20000
                else -> 40000 * 3 + 25000
            }

            else -> 20000 * 30
        }
    }

    /**
     * Maps an API level to a release label; any level below 1 or above 30 gives "".
     */
    fun getAndroidVersionName(osVersionId: Int): String {
        return when (osVersionId) {
            1 -> "(Android 1.0)"
            2 -> "Petit Four(Android 1.1, API 2)"
            3 -> "Cupcake(Android 1.5, API 3)"
            4 -> "Donut(Android 1.6, API 4)"
            5 -> "Eclair(Android 2, API 5)"
            6 -> "Eclair(Android 2.0.1, API 6)"
            7 -> "Eclair(Android 2.1, API 7)"
            8 -> "Froyo(Android 2.2, API 8)"
            9 -> "Gingerbread(Android 2.3, API 9)"
            10 -> "Gingerbread(Android 2.3.3, API 10)"
            11 -> "Honeycomb(Android 3, API 11)"
            12 -> "Honeycomb(Android 3.1, API 12)"
            13 -> "Honeycomb(Android 3.2, API 13)"
            14 -> "Ice Cream Sandwich(Android 4, API 14)"
            15 -> "Ice Cream Sandwich(Android 4.0.3, API 15)"
            16 -> "Jelly Bean(Android 4.1, API 16)"
            17 -> "Jelly Bean(Android 4.2, API 17)"
            18 -> "Jelly Bean(Android 4.3, API 18)"
            19 -> "KitKat(Android 4.4, API 19)"
            20 -> "KitKat Watch(Android 4.4, API 20)"
            21 -> "Lollipop(Android 5, API 21)"
            22 -> "Lollipop(Android 5.1, API 22)"
            23 -> "Marshmallow(Android 6, API 23)"
            24 -> "Nougat(Android 7, API 24)"
            25 -> "Nougat(Android 7.1.1, API 25)"
            26 -> "Oreo(Android 8, API 26)"
            27 -> "Oreo(Android 8.1, API 27)"
            28 -> "Pie(Android 9, API 28)"
            29 -> "Q(Android 10, API 29)"
            30 -> "R(Android 11, API 30)"
            else -> ""
        }
    }

    /**
     * Maps a centre frequency in MHz to its 802.11 channel in the 2.4 GHz and 5 GHz bands; only
     * the exact listed values match, so for example 5170 or any 6 GHz frequency returns 0.
     */
    fun getWifiChannel(frequency: Int): Int {
        return when (frequency) {
            2412 -> 1
            2417 -> 2
            2422 -> 3
            2427 -> 4
            2432 -> 5
            2437 -> 6
            2442 -> 7
            2447 -> 8
            2452 -> 9
            2457 -> 10
            2462 -> 11
            2467 -> 12
            2472 -> 13
            2484 -> 14
            5180 -> 36
            5200 -> 40
            5220 -> 44
            5240 -> 48
            5260 -> 52
            5280 -> 56
            5300 -> 60
            5320 -> 64
            5500 -> 100
            5520 -> 104
            5540 -> 108
            5560 -> 112
            5580 -> 116
            5600 -> 120
            5620 -> 124
            5640 -> 128
            5660 -> 132
            5680 -> 136
            5700 -> 140
            5745 -> 149
            5765 -> 153
            5785 -> 157
            5805 -> 161
            5825 -> 165
            else -> 0
        }
    }
}
