/*
 * Lists the apps returned by InstalledAppsLister.getNonSystemApps in a recycler view, loading them
 * off the main thread each time the view is created. An AsyncTask shows a loading message in
 * onPreExecute, swaps the apps field in doInBackground, then in onPostExecute builds the adapter
 * over that list and attaches it. filterApps is ignored until that adapter exists.
 */
package app.fragments

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.gallania.adapters.AppListAdapter
import app.util.InstalledAppsLister
import com.common.module.view.CustomRecyclerView
import com.module.R
import app.models.AppInfo
import app.core.VoidResult
import ids.ViewIds

class UserAppsFragment : Fragment() {
    private var rootView: View? = null
    /**
     * Replaced wholesale by the background load instead of filled in place; the adapter is given
     * whichever list is current when onPostExecute runs.
     */
    private var apps = ArrayList<AppInfo>()
    private var adapter: AppListAdapter? = null
    val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(com.sm.phonecompatibility.R.layout.fragment_user, container, false)
        loadApps()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    private fun loadApps() {
        executeAppLoad()
    }

    @SuppressLint("StaticFieldLeak")
    inner class UserAppsLoadTask : AsyncTask<VoidResult, Void, VoidResult>() {

        override fun onPreExecute() {
            super.onPreExecute()
            bindEmptyViews()
        }

        override fun doInBackground(vararg params: VoidResult): VoidResult {
            loadInBackground(*params)
            return VoidResult.instance
        }

        override fun onPostExecute(result: VoidResult?) {
            super.onPostExecute(result)
            // Leaves early if the fragment is detached, since getString and requireActivity below
            // need a context.
            if (context == null) return

            rootView?.let { root ->
                root.findViewById<CustomRecyclerView>(ViewIds.rvUserApps)
                    ?.setEmptyData(getString(com.sm.phonecompatibility.R.string.no_app_found), false)
            }

            // Goes through Fragment.view, so a failed lookup returns here with no adapter set,
            // leaving the recycler on the no-app message.
            val layout = findCachedView(ViewIds.llFilterEmptyView) as? LinearLayout ?: return
            adapter = AppListAdapter(requireActivity(), apps, layout)
            rootView?.findViewById<CustomRecyclerView>(ViewIds.rvUserApps)?.adapter = adapter
        }

        fun loadInBackground(vararg params: VoidResult) {
            if (context != null) {
                this@UserAppsFragment.apps = InstalledAppsLister(context!!).getNonSystemApps()
            }
        }
    }

    private fun executeAppLoad() {
        val task = UserAppsLoadTask()
        task.execute()
    }

    private fun bindEmptyViews() {
        // The empty view id comes from com.module.R, whereas the layout and strings come from the
        // app's own R.
        rootView?.findViewById<CustomRecyclerView>(ViewIds.rvUserApps)
            ?.setEmptyView(rootView?.findViewById<View>(R.id.llEmptyViewMain))
        rootView?.findViewById<CustomRecyclerView>(ViewIds.rvUserApps)
            ?.setEmptyData(getString(com.sm.phonecompatibility.R.string.loading), true)
    }

    fun filterApps(query: String) {
        adapter?.createFilter()?.filter(query)
    }

    // Finds a view under the fragment's root and remembers it by id
    fun findCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            // getOrPut is inline, so this return leaves findCachedView with null and stores
            // nothing; the next call looks the id up again.
            view?.findViewById(viewId) ?: return null
        }
    }
}
