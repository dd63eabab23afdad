/*
 * Shows the permissions text from the hosting activity's intent when the view is inflated, or a
 * no-data label when there is none.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.sm.phonecompatibility.R
import ids.ViewIds

class PermissionsFragment : Fragment() {
    val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_permissions, container, false)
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
        // A key missing from present extras returns the "" default and so shows the no-data label,
        // but null extras give null, which takes the else branch.
        val permissions = requireActivity().intent.extras?.getString("permissions", "")

        // Each branch sets both views so only one of the pair is visible.
        if (permissions == "") {
            root.findViewById<AppCompatTextView>(ViewIds.tvNoData)?.visibility = View.VISIBLE
            root.findViewById<AppCompatTextView>(ViewIds.tvPermissions)?.visibility = View.GONE
        } else {
            root.findViewById<AppCompatTextView>(ViewIds.tvNoData)?.visibility = View.GONE
            root.findViewById<AppCompatTextView>(ViewIds.tvPermissions)?.visibility = View.VISIBLE
            root.findViewById<AppCompatTextView>(ViewIds.tvPermissions).text = permissions
        }
    }
}
