package com.sm.phonecompatibility.activities.deviceInfo

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import app.fragments.AllAppsFragment
import app.fragments.SystemAppsFragment
import app.fragments.UserAppsFragment
import app.util.DeviceUtils
import app.util.LayoutHelper

import com.sm.phonecompatibility.R

import e3.CompleteListener

import ids.ViewIds

import base.BaseActivity

/**
 * Activity that lists applications in three tabs, each backed by its own fragment.
 *
 * The activity also includes search functionality that filters the list of the
 * currently selected tab based on user input.
 *
 * @see BaseActivity The parent class that provides common functionality
 * @see CompleteListener Interface for handling completion events
 */
class AppInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    // Currently selected tab, defaults to 0 (first tab)
    private var selectedTab = 0

    // Fragment instances for each of the three tabs
    private var userAppsFragment: UserAppsFragment? = null
    /**
     * All three fragments are created once in init() and reused on every tab switch, so each tab
     * always gets back the same fragment instance.
     */
    private var systemAppsFragment: SystemAppsFragment? = null
    private var allAppsFragment: AllAppsFragment? = null

    // Initialize activity and create UI components
    override fun onCreate(savedInstanceState: Bundle?) {
        // init() calls findViewById and this class never calls setContentView, so init() must run
        // after super.onCreate.
        super.onCreate(savedInstanceState)
        // Initialize the fragments and UI components
        init()
    }

    // Called by the base activity on completion
    override fun onComplete() {
        // This repeats the same layout setup that init() performs first.
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlLayoutContainer))
    }

    // Provide reference to completion listener implementation
    override fun getCompleteListener(): CompleteListener = this

    // Provide layout resource ID for this activity
    override fun getLayoutId(): Int = R.layout.activity_app_info

    // Current search text
    private var searchQuery: String = ""

    // Handle back button behavior - closes search if active
    override fun onBackPressed() {
        // If search is visible, close it first instead of exiting activity
        if (findViewById<LinearLayout>(ViewIds.llSearchBar).visibility == View.VISIBLE) {
            // Back closes an open search first; only a second back leaves the activity.
            closeSearch(findViewById<AppCompatEditText>(ViewIds.edtSearch))
        } else {
            super.onBackPressed()
        }
    }

    // Handle click events for UI elements (tabs, search button, etc.)
    override fun onClick(v: View?) {
        // A null view is ignored rather than matched against the ids below.
        if (v == null) return
        when (v.id) {
            // End icon in toolbar is pressed
            R.id.ivEnd -> onBackPressed()
            // First tab is selected
            R.id.item1 -> selectAppTab(v)
            // Second tab is selected
            R.id.item2 -> selectSecondTab(v)
            // Third tab is selected
            R.id.item3 -> selectThirdTab(v)
            // Start search is requested
            R.id.ivSearch -> openSearch(v)
            // Close search is requested
            R.id.ivClose -> closeSearch(v)
        }
    }

    /**
     * Initialize UI components and fragments.
     * Sets up click listeners and initializes fragment instances.
     */
    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlLayoutContainer))
        // Set up click listeners for interactive elements
        setClickListeners()
        // Configure toolbar appearance
        setUpToolbar()

        // Create fragment instances for each tab
        userAppsFragment = UserAppsFragment()
        // All three must be assigned before showDefaultFragment or any tab handler runs, since
        // those dereference them with !!.
        systemAppsFragment = SystemAppsFragment()
        allAppsFragment = AllAppsFragment()

        // Display the default fragment (first tab)
        showDefaultFragment()
    }

    /**
     * Configure the toolbar with proper title and buttons.
     * Makes necessary UI elements visible based on current state.
     */
    private fun setUpToolbar() {
        // Set the title of the activity
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.app_info)
        // Show the end button
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        // Show the search button
        findViewById<AppCompatImageView?>(ViewIds.ivSearch)?.visibility = View.VISIBLE
        // Hide the search input container initially
        findViewById<LinearLayout>(ViewIds.llSearchBar).visibility = View.GONE
    }

    /**
     * Set click listeners for all interactive UI elements.
     * Connects the view clicks to the [onClick] method for centralized handling.
     */
    private fun setClickListeners() {
        // End button in toolbar
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        // Toolbar layout and search button
        findViewById<LinearLayout?>(ViewIds.llToolbarAction)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(ViewIds.ivSearch)?.setOnClickListener(this)
        // Tab items
        findViewById<AppCompatTextView?>(ViewIds.item1)?.setOnClickListener(this)
        findViewById<AppCompatTextView?>(ViewIds.item2)?.setOnClickListener(this)
        findViewById<AppCompatTextView?>(ViewIds.item3)?.setOnClickListener(this)
        // Close search button
        findViewById<AppCompatImageView?>(ViewIds.ivClose)?.setOnClickListener(this)
    }

    /**
     * Display the default fragment when the activity first loads.
     * Shows the first tab by default.
     */
    private fun showDefaultFragment() {
        // Like the tab switches, replace swaps out whatever fragment flAppListing holds, such as
        // one restored after the activity is recreated.
        selectedTab = 0  // First tab is selected
        supportFragmentManager.beginTransaction()
            .replace(R.id.flAppListing, userAppsFragment!!)
            .commit()
    }

    /**
     * Handle user selection of the first tab.
     * Updates UI state and shows the first fragment.
     *
     * @param view The view that triggered this action
     */
    private fun selectAppTab(view: View) {
        // If search is visible, close it before changing tabs
        if (findViewById<LinearLayout>(ViewIds.llSearchBar).visibility == View.VISIBLE) {
            // closeSearch runs while selectedTab still names the old tab. Its "" reset therefore
            // reaches the fragment being left, not the new one.
            closeSearch(view)
        }

        // The index is updated before the fragment swap, so searchCurrentFragment routes later
        // queries to this tab's fragment.
        selectedTab = 0  // Set selected tab index
        // Resetting must come before highlightTab, otherwise the highlight would be cleared again.
        resetTabColors()  // Reset all tabs to unselected state

        // Highlight the selected tab
        val appTextView = findViewById<AppCompatTextView>(ViewIds.item1)
        highlightTab(appTextView)

        // Replace current fragment with the first fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.flAppListing, userAppsFragment!!)
            .commit()
    }

    /**
     * Handle user selection of the second tab.
     * Updates UI state and shows the second fragment.
     *
     * @param view The view that triggered this action
     */
    private fun selectSecondTab(view: View) {
        // If search is visible, close it before changing tabs
        if (findViewById<LinearLayout>(ViewIds.llSearchBar).visibility == View.VISIBLE) {
            closeSearch(view)
        }

        // This follows the same order as selectAppTab: close search on the old tab, then set the
        // index, reset colours, highlight, and replace.
        selectedTab = 1  // Set selected tab index
        resetTabColors()  // Reset all tabs to unselected state

        // Highlight the selected tab
        val systemTextView = findViewById<AppCompatTextView>(ViewIds.item2)
        highlightTab(systemTextView)

        // Replace current fragment with the second fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.flAppListing, systemAppsFragment!!)
            .commit()
    }

    /**
     * Handle user selection of the third tab.
     * Updates UI state and shows the third fragment.
     *
     * @param view The view that triggered this action
     */
    private fun selectThirdTab(view: View) {
        // If search is visible, close it before changing tabs
        if (findViewById<LinearLayout>(ViewIds.llSearchBar).visibility == View.VISIBLE) {
            closeSearch(view)
        }

        // The index must stay in step with searchCurrentFragment, where 2 maps to allAppsFragment.
        selectedTab = 2  // Set selected tab index
        resetTabColors()  // Reset all tabs to unselected state

        // Highlight the selected tab
        val allTextView = findViewById<AppCompatTextView>(ViewIds.item3)
        highlightTab(allTextView)

        // Replace current fragment with the third fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.flAppListing, allAppsFragment!!)
            .commit()
    }

    /**
     * Reset all tabs to their default unselected state.
     * This ensures only the selected tab appears highlighted.
     */
    private fun resetTabColors() {
        // Get references to all tab text views
        val tv1 = findViewById<AppCompatTextView>(ViewIds.item1)
        val tv2 = findViewById<AppCompatTextView>(ViewIds.item2)
        val tv3 = findViewById<AppCompatTextView>(ViewIds.item3)

        // Set all tabs to unselected text color
        tv1.setTextColor(ContextCompat.getColor(this, R.color.color_tab_unselected_text))
        tv2.setTextColor(ContextCompat.getColor(this, R.color.color_tab_unselected_text))
        tv3.setTextColor(ContextCompat.getColor(this, R.color.color_tab_unselected_text))

        // Set all tabs to transparent background
        tv1.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        tv2.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        tv3.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
    }

    /**
     * Highlight the currently selected tab with special color and background.
     *
     * @param textView The TextView representing the tab to highlight
     */
    private fun highlightTab(textView: TextView) {
        // Set text color to the highlighted tab color
        textView.setTextColor(ContextCompat.getColor(this, R.color.color_pie_chart_value))
        // Set background to the selected tab drawable
        textView.background = ContextCompat.getDrawable(this, R.drawable.drawable_tab_back_select)
    }

    /**
     * Open the search interface and prepare for user input.
     * Shows the search bar, hides normal header elements, and opens the keyboard.
     *
     * @param view The view that triggered this action (usually the search button)
     */
    private fun openSearch(view: View) {
        // Show the search bar container
        findViewById<LinearLayout>(ViewIds.llSearchBar).visibility = View.VISIBLE
        // Hide the default toolbar elements
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.GONE
        // While ivEnd is hidden, the back key still leaves search, because onBackPressed calls
        // closeSearch whenever the search bar is visible.
        findViewById<AppCompatImageView>(ViewIds.ivSearch).visibility = View.GONE
        // Clear the title
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = ""

        // Set up the search input field
        findViewById<AppCompatEditText>(ViewIds.edtSearch).run {
            // Focus the search field
            requestFocus()
            // Show the keyboard
            DeviceUtils.toggleKeyboard(this@AppInfoActivity, view)

            // Set up keyboard search action listener
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // On the search key, a value that DeviceUtils.isPlaceholderValue flags closes
                    // the search. Anything else hides the keyboard and filters the current tab.
                    val query = text.toString()

                    // Validate and process the search query
                    if (!DeviceUtils.isPlaceholderValue(query)) {
                        // Hide keyboard and save query
                        DeviceUtils.hideKeyboard(this@AppInfoActivity, view)
                        searchQuery = query
                        // Execute search on current fragment
                        searchCurrentFragment(query)
                    } else {
                        // Close search if query is empty/placeholder
                        closeSearch(view)
                    }
                    // Returning true consumes the search action, so the IME's default handling
                    // does not run. Other actions return false and are left to the default
                    // handling.
                    true  // Event handled
                } else {
                    false  // Event not handled
                }
            }

            // Set up real-time search as user types
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // Ensure cursor is visible during text changes
                    this@AppInfoActivity.findViewById<AppCompatEditText>(ViewIds.edtSearch).isCursorVisible = true
                }

                // This fires on every edit, so filtering is live. It also fires when closeSearch
                // clears the field, giving the current fragment a "" filter before closeSearch
                // sends its own.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Ensure cursor is visible during text changes
                    this@AppInfoActivity.findViewById<AppCompatEditText>(ViewIds.edtSearch).isCursorVisible = true
                    // Get updated search query
                    searchQuery = this@AppInfoActivity.findViewById<AppCompatEditText>(ViewIds.edtSearch).text.toString()
                    // Apply search filter to current fragment
                    searchCurrentFragment(searchQuery)
                }

                override fun afterTextChanged(s: Editable) {
                    // Ensure cursor is visible after text changes
                    this@AppInfoActivity.findViewById<AppCompatEditText>(ViewIds.edtSearch).isCursorVisible = true
                }
            })
        }
    }

    /**
     * Close the search interface and restore normal UI state.
     * Hides the search bar, shows the default header, and closes the keyboard.
     *
     * @param view The view that triggered this action (usually the close button)
     */
    private fun closeSearch(view: View) {
        // Hide the keyboard
        DeviceUtils.hideKeyboard(this, view)
        // Hide the search interface
        findViewById<LinearLayout>(ViewIds.llSearchBar).visibility = View.GONE
        // Show the standard header elements
        findViewById<AppCompatImageView>(ViewIds.ivSearch).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        // Restore the title
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.app_info)
        // Clear search text
        findViewById<AppCompatEditText>(ViewIds.edtSearch).text?.clear()
        // Reset search query
        searchQuery = ""
        // Reset search results in current fragment
        searchCurrentFragment("")
    }

    /**
     * Apply the search query to the currently displayed fragment.
     * Forwards the search request to the appropriate fragment based on the selected tab.
     *
     * @param query The search text to filter items by
     */
    private fun searchCurrentFragment(query: String) {
        // Route the search to the correct fragment based on current tab
        when (selectedTab) {
            // Only indices 0 to 2 are handled. Any other selectedTab value, or a null fragment,
            // makes the search a no-op.
            0 -> userAppsFragment?.filterApps(query)
            1 -> systemAppsFragment?.filterApps(query)
            2 -> allAppsFragment?.filterApps(query)
        }
    }
}
