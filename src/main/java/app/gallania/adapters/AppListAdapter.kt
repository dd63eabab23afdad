/*
 * Shows the device's apps in a RecyclerView, with one count header at position 0 followed by one
 * row per AppInfo in appList, so adapter positions run one ahead of appList indexes. Rows show
 * name, package, icon and version. Tapping a row reads the app's version, target SDK, install and
 * update dates, granted permissions, activities and services from PackageManager and opens
 * AppDetailsActivity with them as extras. createFilter narrows the full list kept in originalList
 * and swaps the result into appList. Each rebind of the header then recounts the shown apps and
 * decides whether the empty-filter view is visible.
 */
package app.gallania.adapters

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sm.phonecompatibility.R
import com.sm.phonecompatibility.activities.deviceInfo.AppDetailsActivity
import logging.LogUtils
import app.models.AppInfo
import app.util.InstalledAppsLister
import app.util.formatWeekdayDate
import java.util.Locale

class AppListAdapter(
    context: Context,
    apps: ArrayList<AppInfo>,
    llFilterEmptyView: LinearLayout
) : RecyclerView.Adapter<AppListAdapter.AppItemViewHolder>() {

    /**
     * The full list that every filter pass searches. It never changes after construction, so
     * clearing the filter can restore it.
     */
    private val originalList: ArrayList<AppInfo>
    private val packageManager: PackageManager?
    private var context: Context
    /**
     * The list currently shown. It starts as the same object as originalList, and each filter
     * result replaces it.
     */
    var appList: ArrayList<AppInfo>
    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder picks a layout by them.
     * Any other value makes onCreateViewHolder throw.
     */
    private val appViewType = 1
    private val headerViewType = 0
    private var appCountText = ""
    private var versionText = ""
    private var installTimeText = ""
    private var updateTimeText = ""
    /**
     * Shown only by the header bind, when a filter leaves no apps.
     */
    private val emptyFilterView: LinearLayout = llFilterEmptyView


    init {
        this.appList = apps
        this.context = context
        packageManager = context.packageManager
        // Both names point to one list here. Filtering later assigns a new list to appList and
        // never touches this one.
        originalList = appList
    }

    /**
     * Returns the package's activity class names, each followed by a newline. It returns the text
     * null when PackageManager is null or the package declares no activities. It returns an empty
     * string when the package is not found.
     */
    private fun getActivityNames(packageName: String): String {
        val sb = StringBuilder()
        try {
            val packageInfo = packageManager?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            val activities = packageInfo?.activities
            if (activities != null) {
                for (activity in activities) {
                    sb.append(activity.name + "\n")
                }
            } else {
                sb.append("null")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    /**
     * Same shape as getActivityNames, but for declared services, and it catches any exception
     * rather than only a missing package.
     */
    private fun getServiceNames(packageName: String): String {
        val sb = StringBuilder()
        try {
            val packageInfo = packageManager?.getPackageInfo(packageName, PackageManager.GET_SERVICES)
            val services = packageInfo?.services
            if (services != null) {
                for (service in services) {
                    sb.append(service?.name + "\n")
                }
            } else {
                sb.append("null")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    /**
     * Returns the requested permissions that are currently granted, one per line. A null
     * PackageManager, a missing package or a package that requests no permissions makes the code
     * throw inside the try, and the result is an empty string.
     */
    private fun getPermissionNames(packageName: String): String {
        val sb = StringBuilder()
        try {
            val p = packageManager?.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            for (i in p?.requestedPermissions?.indices!!) {
                // The flag at index i belongs to the name at index i. For example, a flag of 3 has
                // the GRANTED bit (2) set, so that name is appended, and a flag of 1 does not.
                if (p!!.requestedPermissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                    sb.append(p.requestedPermissions[i] + "\n")
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    /**
     * Open so the header and app holders can both pass through the adapter's single declared
     * holder type.
     */
    open class AppItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class HeaderViewHolder(itemView: View) : AppItemViewHolder(itemView) {
        val appsCountView: TextView = itemView.findViewById(R.id.tvAppsCount)
    }

    private class AppViewHolder(itemView: View) : AppItemViewHolder(itemView) {
        val mainInfoLayout: LinearLayout = itemView.findViewById(R.id.llMainAppsInfo)
        val logoView: ImageView = itemView.findViewById(R.id.ivLogo)
        val apkNameView: TextView = itemView.findViewById(R.id.tvApkName)
        val packageNameView: TextView = itemView.findViewById(R.id.tvPackageName)
        val apkVersionView: TextView = itemView.findViewById(R.id.tvApkVersion)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) headerViewType else appViewType
    }


    /**
     * Filtering runs against originalList, and publishResults replaces appList with the result, so
     * each search starts from the full set rather than from the previous result.
     */
    fun createFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null or empty query returns the untouched full list.
                if (constraint != null && constraint.isNotEmpty()) {
                    val filterList = ArrayList<AppInfo>()

                    for (i in 0 until originalList.size) {
                        // The match ignores case by uppercasing both sides in the default locale,
                        // and it hits on either the package name or the app name. For example,
                        // "note" matches an app named "Notes", because "NOTES" contains "NOTE".
                        if (originalList[i].packageName.uppercase(Locale.getDefault())
                                .contains(constraint.toString().uppercase(Locale.getDefault()))
                            || originalList[i].appName.uppercase(Locale.getDefault())
                                .contains(constraint.toString().uppercase(Locale.getDefault()))
                        ) {
                            filterList.add(originalList[i])
                        }
                    }

                    if (filterList.isEmpty()) {

                    }
                    results.count = filterList.size
                    results.values = filterList

                } else {
                    results.count = originalList.size
                    results.values = originalList

                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the list rather than emptying it, because appList and originalList may
                // be the same object.
                appList = results?.values as ArrayList<AppInfo>
                notifyDataSetChanged()
            }

        }
    }

    // One extra row for the header
    override fun getItemCount(): Int {
        return appList.size + 1
    }

    override fun onBindViewHolder(holder: AppItemViewHolder, position: Int) {
        if (holder is AppViewHolder) {
            // Row 1 is the first app, appList[0], because row 0 is the header.
            val appInfo = appList[position - 1]
            holder.apkNameView.text = appInfo.appName
            holder.packageNameView.text = appInfo.packageName

            // The icon is loaded once per AppInfo and kept on it. Later binds reuse it instead of
            // asking PackageManager again. An app uninstalled since loading has none.
            if (appInfo.icon == null) {
                appInfo.icon = runCatching { context.packageManager.getApplicationIcon(appInfo.packageName) }.getOrNull()
            }

            holder.logoView.setImageDrawable(appInfo.icon)

            // Flag 0 requests only the basic package and application fields. Both stay null for an
            // app uninstalled since loading.
            val packageInfo = runCatching { packageManager?.getPackageInfo(appInfo.packageName, 0) }.getOrNull()
            val applicationInfo = runCatching { packageManager?.getApplicationInfo(appInfo.packageName, 0) }.getOrNull()

            try {
                // A null or empty versionName leaves the version text blank.
                if (!TextUtils.isEmpty(packageInfo?.versionName)) {
                    versionText = String.format("%s", packageInfo?.versionName)
                    installTimeText = formatWeekdayDate(packageInfo?.firstInstallTime).toString()
                    updateTimeText = formatWeekdayDate(packageInfo?.lastUpdateTime).toString()

                    holder.apkVersionView.text = versionText

                } else {
                    // A recycled row must not keep another app's version.
                    holder.apkVersionView.text = ""
                }
            } catch (e: java.lang.Exception) {

            }

            // The version, target SDK and dates come from this bind's lookups. The permission,
            // activity and service lists are queried fresh on every tap.
            holder.mainInfoLayout.setOnClickListener { v ->
                hideKeyboard(context, v)
                val intent = Intent(context, AppDetailsActivity::class.java)
                intent.putExtra("AppName", appInfo.appName)
                intent.putExtra("packageName", appInfo.packageName)
                intent.putExtra("version", packageInfo?.versionName)
                intent.putExtra("target", applicationInfo?.targetSdkVersion)
                intent.putExtra("install_time", formatWeekdayDate(packageInfo?.firstInstallTime).toString())
                intent.putExtra("update_time", formatWeekdayDate(packageInfo?.lastUpdateTime).toString())
                intent.putExtra("permissions", getPermissionNames(appInfo.packageName))
                intent.putExtra("activities", getActivityNames(appInfo.packageName))
                intent.putExtra("services", getServiceNames(appInfo.packageName))
                context.startActivity(intent)
            }
        } else if (holder is HeaderViewHolder) {
            // Every branch shows the same count, the size of appList. Each check builds a new
            // InstalledAppsLister to compare against. Only the last branch, reached when the size
            // matches none of the three counts, can show the empty view.
            val installedApps = appList.size
            if (installedApps == InstalledAppsLister(context).getInstalledApps().size) {
                appCountText = appList.size.toString()
            } else if (installedApps == InstalledAppsLister(context).getSystemApps().size) {
                appCountText = appList.size.toString()
            } else if (installedApps == InstalledAppsLister(context).getNonSystemApps().size) {
                appCountText = appList.size.toString()
            } else {
                appCountText = appList.size.toString()

                if (appList.size == 0) {
                    emptyFilterView.visibility = View.VISIBLE
                } else {
                    emptyFilterView.visibility = View.GONE
                }
            }

            // Any non-empty list hides the empty view, whichever branch ran.
            if (appList.size > 0) {
                emptyFilterView.visibility = View.GONE
            }
            holder.appsCountView.text = "$appCountText Apps"
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType comes from getItemViewType, so position 0 inflates the header layout and every
        // other position inflates the app row.
        return when (viewType) {
            appViewType -> {
                val view = inflater.inflate(R.layout.item_apps, parent, false)
                AppViewHolder(view)
            }
            headerViewType -> {
                val view = inflater.inflate(R.layout.item_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> throw RuntimeException(
                "there is no type that matches the type "
                        + viewType + " + make sure your using types correctly"
            )
        }
    }

    /**
     * A failure is logged rather than thrown, so the click still opens the details screen.
     */
    private fun hideKeyboard(mContext: Context, view: View?) {
        try {
            val inputMethodManager =
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 0 hides the keyboard with no extra conditions. A null view gives a null token.
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            LogUtils.logError("KeyBoardUtil", e.toString())
        }
    }

    private fun isHeaderPosition(position: Int): Boolean {
        return position == 0
    }


}
