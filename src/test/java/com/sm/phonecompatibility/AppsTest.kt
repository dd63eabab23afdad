/*
 * Checks the installed-apps screens against three packages registered with Robolectric's package
 * manager: a user app with a version, a user app without one and a system app. Each test builds
 * AppInfoActivity and waits out its background loading through rows(). It then reads the tvApkName
 * labels of the laid-out list with names(). The tests cover the user, system and all-apps tabs,
 * search and closing it, opening a row's details, and binding AppListAdapter rows directly.
 */
package com.sm.phonecompatibility

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.gallania.adapters.AppListAdapter
import app.models.AppInfo
import com.google.android.material.tabs.TabLayout
import com.sm.phonecompatibility.activities.deviceInfo.AppDetailsActivity
import com.sm.phonecompatibility.activities.deviceInfo.AppInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The FLAG_SYSTEM bit, set only when system is true, decides which tab the package is expected
     * in. A null version gives a package with no versionName. Every package requests the camera
     * permission as granted and gets a plain ColorDrawable icon.
     */
    private fun install(packageName: String, label: String, system: Boolean, version: String?) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            versionName = version
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                targetSdkVersion = 29
            }
            requestedPermissions = arrayOf("android.permission.CAMERA")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        shadowOf(app.packageManager).installPackage(info)
        shadowOf(app.packageManager).setApplicationIcon(packageName, ColorDrawable(0))
    }

    @Before
    fun setUp() {
        AppHost.start()
        install("com.example.camera", "Camera Plus", false, "2.1")
        install("com.example.notes", "Notes", false, null)
        install("android.system.clock", "Clock", true, "1.0")
    }

    /**
     * Returns the list in the most recently added fragment, trying the user, system and all-apps
     * ids in that order. Ten rounds of AppHost.passTime(1) plus a 100 ms real sleep give the
     * background work about a second. The fixed 480 by 4000 px layout makes RecyclerView bind its
     * rows; without it, findViewHolderForAdapterPosition returns null.
     */
    private fun rows(activity: AppInfoActivity): RecyclerView {
        // The lists load and filter on background threads.
        repeat(10) { AppHost.passTime(1); Thread.sleep(100) }
        val list = activity.supportFragmentManager.fragments.last().requireView()
            .let { root -> listOf(R.id.rvUserApps, R.id.rvSystemApps, R.id.rvAllApps).firstNotNullOf { root.findViewById<RecyclerView>(it) } }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return list
    }

    /**
     * Reads labels from adapter position 1 up, because position 0 is not an app row: the adapter
     * test below shows position 1 binding the first AppInfo. The !! fails for any row outside the
     * laid-out height.
     */
    private fun names(list: RecyclerView) = (1 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvApkName).text.toString() }

    @Test
    fun theTabsListUserSystemAndAllApps() {
        // Recreated, as after a rotation: the restored list is replaced, not overlaid.
        val screen = Robolectric.buildActivity(AppInfoActivity::class.java).setup().recreate().get()
        assertEquals(1, screen.supportFragmentManager.fragments.count { it.id == R.id.flAppListing })
        // The user tab also lists the app under test by its app_name. The all-apps tab then holds
        // 4 rows: these three plus Clock.
        assertEquals(setOf(app.getString(R.string.app_name), "Camera Plus", "Notes"), names(rows(screen)).toSet())
        screen.findViewById<View>(R.id.item2).performClick()
        assertEquals(listOf("Clock"), names(rows(screen)))
        screen.findViewById<View>(R.id.item3).performClick()
        assertEquals(4, names(rows(screen)).size)
    }

    @Test
    fun searchFiltersTheCurrentTabAndCloseClearsIt() {
        val screen = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()
        rows(screen)
        screen.findViewById<View>(R.id.ivSearch).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llSearchBar).visibility)
        // "CAM" is expected to match "Camera Plus", so the filter ignores case.
        screen.findViewById<AppCompatEditText>(R.id.edtSearch).setText("CAM")
        assertEquals(listOf("Camera Plus"), names(rows(screen)))
        // Back closes the search bar and clears the query, so the user tab returns to its 3 rows.
        screen.onBackPressed()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llSearchBar).visibility)
        assertEquals(3, names(rows(screen)).size)
    }

    @Test
    fun aRowOpensItsDetailsWithTheirTabs() {
        val screen = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()
        val list = rows(screen)
        // Finds the row by its label, since the list order is not asserted.
        val position = (1 until list.adapter!!.itemCount).first {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvApkName).text == "Camera Plus" }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(AppDetailsActivity::class.java.name, intent.component?.className)

        val details = Robolectric.buildActivity(AppDetailsActivity::class.java, intent).setup().get()
        assertEquals("2.1", details.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals(3, details.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        val pager = details.findViewById<ViewPager>(R.id.viewPager)
        // The pager creates its fragments only after a measure and layout. After
        // AppHost.passTime(1), the first tab's tvPermissions must hold the single permission
        // install() requested.
        pager.measure(0, 0); pager.layout(0, 0, 480, 800)
        AppHost.passTime(1)
        assertEquals("android.permission.CAMERA", details.supportFragmentManager.fragments.first().requireView()
            .findViewById<TextView>(R.id.tvPermissions).text.toString().trim())
    }

    @Test
    fun aRecycledRowShowsNoVersionForAnAppWithoutOne() {
        val activity = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()
        // Binds rows directly, without the screen's loading. Position 1 shows the first AppInfo
        // and position 2 the second, both on the same view holder.
        val adapter = AppListAdapter(activity, arrayListOf(AppInfo("com.example.camera", "Camera Plus"),
            AppInfo("com.example.notes", "Notes")), LinearLayout(activity))
        val row = adapter.onCreateViewHolder(FrameLayout(activity), 1)
        adapter.onBindViewHolder(row, 1)
        assertEquals("2.1", row.itemView.findViewById<TextView>(R.id.tvApkVersion).text.toString())
        adapter.onBindViewHolder(row, 2)
        // The same holder, rebound for Notes, which has no versionName, must blank the "2.1" left
        // from Camera Plus.
        assertEquals("", row.itemView.findViewById<TextView>(R.id.tvApkVersion).text.toString())

        // An app uninstalled after the list loaded still binds, and its row still opens.
        val gone = AppListAdapter(activity, arrayListOf(AppInfo("com.example.gone", "Gone")), LinearLayout(activity))
        gone.onBindViewHolder(row, 1)
        assertEquals("", row.itemView.findViewById<TextView>(R.id.tvApkVersion).text.toString())
        row.itemView.performClick()
        // For the missing package, the started intent still carries install_time, as an empty
        // string.
        assertEquals("", shadowOf(activity).nextStartedActivity.getStringExtra("install_time"))
    }
}
