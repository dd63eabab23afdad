/*
 * Shows the services text from the hosting activity's intent when the view is inflated, or a
 * no-data label in its place.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sm.phonecompatibility.R
import ids.ViewIds

class ServicesFragment : Fragment() {
    val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_services, container, false)
        bindStatusText(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    private fun bindStatusText(root: View) {
        // Null extras give null here, which is not "null", so the else branch runs and sets the
        // text to null.
        val services = requireActivity().intent.extras?.getString("services", "")
        // Only the literal text "null" picks the no-data label; each branch toggles both views so
        // one stays visible.
        if (services == "null") {
            root.findViewById<TextView>(ViewIds.tvNoData)?.visibility = View.VISIBLE
            root.findViewById<TextView>(ViewIds.tvServices)?.visibility = View.GONE
        } else {
            root.findViewById<TextView>(ViewIds.tvNoData)?.visibility = View.GONE
            root.findViewById<TextView>(ViewIds.tvServices)?.visibility = View.VISIBLE
            root.findViewById<TextView>(ViewIds.tvServices).text = services
        }
    }
}
