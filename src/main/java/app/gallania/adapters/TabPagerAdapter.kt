/*
 * Gives a view pager its page count from the caller, a newly built fragment for each position, and
 * a title for each position. Only the visible page's fragment is resumed.
 */
package app.gallania.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.fragments.ActivitiesFragment
import app.fragments.PermissionsFragment
import app.fragments.ServicesFragment

/**
 * The app details tabs: permissions, activities and services, one page per tab.
 */
class TabPagerAdapter(fragmentManager: FragmentManager, private val tabCount: Int) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles = arrayOf("Permissions", "Activities", "Services")

    override fun getCount(): Int = tabCount

    /**
     * Any position past 1 yields the services page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> PermissionsFragment()
        1 -> ActivitiesFragment()
        else -> ServicesFragment()
    }

    /**
     * Titles follow getItem's order, so positions must lie in 0 to 2.
     */
    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
