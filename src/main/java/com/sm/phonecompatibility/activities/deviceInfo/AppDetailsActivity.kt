package com.sm.phonecompatibility.activities.deviceInfo

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import app.gallania.adapters.TabPagerAdapter
import app.util.DeviceUtils
import app.util.InstalledAppsLister

import com.google.android.material.tabs.TabLayout
import com.sm.phonecompatibility.R

import e3.CompleteListener

import ids.ViewIds

import base.BaseActivity

import helpers.DimenUtils

/**
 * Activity that displays details about an installed application.
 *
 * The app's name, icon, version, target Android version, install time and update time
 * are read from the intent extras and shown in the header, while further details are
 * shown in tabs of a [ViewPager] driven by a [TabPagerAdapter].
 *
 * @see BaseActivity The parent class providing common functionality for all activities
 * @see CompleteListener Interface for completion callback handling
 * @see TabLayout.OnTabSelectedListener Interface for tab selection events
 */
class AppDetailsActivity : BaseActivity(), CompleteListener,
    View.OnClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Called when the activity is being created.
     * Initializes the activity and sets up the UI components.
     *
     * @param savedInstanceState Previous state data, if activity is being recreated after destruction
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // This class never calls setContentView, so the views init() looks up must already be
        // inflated by super.onCreate; init() has to stay after this call.
        super.onCreate(savedInstanceState)
        // Initialize UI and attach listeners
        init()
    }

    /**
     * Provides the completion listener of this activity.
     *
     * @return The completion listener instance
     */
    override fun getCompleteListener(): CompleteListener = this

    /**
     * Handles [CompleteListener.onComplete] callback.
     * Currently not used but required by the [CompleteListener] interface.
     */
    override fun onComplete() {}

    /**
     * Provides the resource ID for this activity's layout.
     *
     * @return The layout resource ID
     */
    override fun getLayoutId(): Int = R.layout.activity_app_details

    /**
     * Initializes the activity by setting up the click listeners, the toolbar and the tab layout.
     */
    private fun init() {
        setupCloseButton()
        // Set up the toolbar with app information
        setUpToolbar()
        // Configure the tab layout and viewpager
        setupTabLayout()
    }

    /**
     * Configures the tab layout and its associated viewpager.
     * Sets up the pager adapter with the number of tabs and
     * adds visual styling to the tab dividers.
     */
    private fun setupTabLayout() {
        // Get the fragment manager for creating pager adapter
        val fragmentManager: FragmentManager = supportFragmentManager
        // tabCount is read before setupWithViewPager, so the page count equals the tabs declared
        // in the layout. setupWithViewPager then removes those tabs and rebuilds them from the
        // adapter.
        val tl: TabLayout = findViewById(ViewIds.tabLayout)

        // Create and set up the pager adapter
        val tabPagerAdapter = TabPagerAdapter(fragmentManager, tl.tabCount)
        val viewPager = findViewById<ViewPager>(ViewIds.viewPager)
        // The adapter is set before the TabLayout is linked, so setupWithViewPager can build the
        // tabs from it right away.
        viewPager.adapter = tabPagerAdapter

        // Connect the tab layout to the viewpager and set the tab selection listener
        tl.setupWithViewPager(viewPager)
        // This replaces only a listener set earlier through setOnTabSelectedListener. The pager
        // link added by setupWithViewPager stays attached, so tab clicks still move the pager.
        tl.setOnTabSelectedListener(this)

        // Add dividers between tabs for better visual separation
        val layout = tl.getChildAt(0) as LinearLayout
        // The cast assumes the TabLayout's first child is its tab strip; any other type throws
        // ClassCastException. Middle-only dividers appear between tabs, never before the first tab
        // or after the last.
        layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val drawable = GradientDrawable()
        drawable.setColor(Color.RED)
        // In a horizontal strip, only the drawable's width (1 px here) sets the divider thickness.
        // Its length is the strip height minus dividerPadding at each end.
        drawable.setSize(1, DimenUtils.dpToPx(0.1))
        layout.dividerDrawable = drawable
        // This is raw pixels, not dp. 40 px is cut from both the top and the bottom, so each
        // divider is 80 px shorter than the strip.
        layout.dividerPadding = 40
    }

    /**
     * Registers this activity as click listener of the end icon in the toolbar.
     */
    private fun setupCloseButton() {
        // The lookup is nullable: if the layout has no ivEnd, no listener is attached and nothing
        // fails.
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
    }

    /**
     * Configures the toolbar with app information.
     * Extracts app details from the intent extras and updates UI elements accordingly.
     */
    private fun setUpToolbar() {
        // Extract app information from intent
        val bundle = intent.extras
        // A missing bundle or a missing key yields "" or 0. Keys are case-sensitive and must match
        // the sender's exactly, including "AppName".
        val packageName = bundle?.getString("packageName", "") ?: ""
        val appName = bundle?.getString("AppName", "") ?: ""
        val version = bundle?.getString("version", "") ?: ""
        val targetSdkVersion = bundle?.getInt("target", 0) ?: 0
        val installDate = bundle?.getString("install_time") ?: ""
        val updateDate = bundle?.getString("update_time") ?: ""

        // Get app icon
        val iconDrawable = InstalledAppsLister(this).getAppIcon(packageName)
        // targetSdkVersion is 0 when the "target" extra is absent, and that 0 is passed through
        // unchanged.
        val androidVersionName = DeviceUtils.getAndroidVersionName(targetSdkVersion)

        // Update UI elements with app information
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = appName
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        // Unlike the nullable lookups above, these views must exist in the layout; a missing one
        // throws when its property is set.
        findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(iconDrawable)
        findViewById<AppCompatTextView>(ViewIds.tvVersion).text = version
        findViewById<AppCompatTextView>(ViewIds.tvTargetVersion).text = androidVersionName
        findViewById<AppCompatTextView>(ViewIds.tvInstallTime).text = installDate
        findViewById<AppCompatTextView>(ViewIds.tvUpdateTime).text = updateDate
    }

    /**
     * Handles click events for toolbar buttons.
     *
     * @param v The view that was clicked
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // This matches R.id.ivEnd, while the listener was attached through ViewIds.ivEnd. Both
            // must resolve to the same id for the close icon to act as back.
            R.id.ivEnd -> onBackPressed()
        }
    }

    /**
     * Called when a tab is selected.
     * Currently not handling any special actions.
     *
     * @param tab The selected tab
     */
    override fun onTabSelected(tab: TabLayout.Tab) {}

    /**
     * Called when a tab is unselected.
     * Currently not handling any special actions.
     *
     * @param tab The unselected tab
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {}

    /**
     * Called when a tab is reselected.
     * Ensures the viewpager shows the correct page.
     *
     * @param tab The reselected tab
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
        // If the pager already shows this page, setting it again leaves the pager where it is.
        findViewById<ViewPager>(ViewIds.viewPager).currentItem = tab.position
    }
}
