/*
 * Lists installed packages from PackageManager as AppInfo pairs of package name and label, either
 * all of them or split into system and non-system sets, and looks up icons by package name. Each
 * list call puts a new ArrayList in appList and returns it, so a later call never changes a list
 * returned earlier.
 */
package app.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.sm.phonecompatibility.R
import app.models.AppInfo

class InstalledAppsLister(private val appContext: Context) {

    private lateinit var appList: ArrayList<AppInfo>

    fun getInstalledApps(): ArrayList<AppInfo> {

        val pm = appContext.packageManager

        val packages = pm.getInstalledApplications(0)

        appList = ArrayList()

        for (packageInfo in packages) {

            val appName = pm.getApplicationLabel(packageInfo).toString()

            val appInfo = AppInfo(
                packageName = packageInfo.packageName,
                appName = appName
            )

            appList.add(appInfo)
        }

        return appList
    }

    /**
     * Get App Icon
     */
    fun getAppIcon(packageName: String): Drawable {

        var icon: Drawable

        val pm: PackageManager = appContext.packageManager

        try {

            icon = pm.getApplicationIcon(packageName)

        } catch (e: PackageManager.NameNotFoundException) {

            e.printStackTrace()

            // A package name that is not found gets the app's own launcher icon instead of an
            // exception reaching the caller.
            icon = ContextCompat.getDrawable(appContext, R.mipmap.ic_launcher)!!

        }

        return icon
    }

    /**
     * Get only System apps
     */
    fun getSystemApps(): ArrayList<AppInfo> {

        val pm = appContext.packageManager

        val packages = pm.getInstalledApplications(0)

        appList = ArrayList()

        for (packageInfo in packages) {

            // Infix and binds tighter than >, so this tests the masked bits. An app carrying
            // FLAG_SYSTEM, FLAG_UPDATED_SYSTEM_APP or both counts as a system app.
            if (packageInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {

                val appName = pm.getApplicationLabel(packageInfo).toString()

                val appInfo = AppInfo(
                    packageName = packageInfo.packageName,
                    appName = appName
                )

                appList.add(appInfo)

            }
        }

        return appList
    }

    /**
     * Get only Non-System apps
     */
    fun getNonSystemApps(): ArrayList<AppInfo> {

        val pm = appContext.packageManager

        val packages = pm.getInstalledApplications(0)

        appList = ArrayList()

        for (packageInfo in packages) {

            // This test is the exact complement of the one in getSystemApps, so every package
            // appears in exactly one of the two lists.
            if (packageInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) <= 0) {

                val appName = pm.getApplicationLabel(packageInfo).toString()

                val appInfo = AppInfo(
                    packageName = packageInfo.packageName,
                    appName = appName
                )

                appList.add(appInfo)

            }
        }

        return appList
    }

}
