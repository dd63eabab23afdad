package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sm.phonecompatibility.R

/**
 * A vertical list that shows its empty view, with a loading or empty text, while it has no rows.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var loading = false

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    init {
        layoutManager = LinearLayoutManager(context)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    /**
     * The text the empty view shows; while loading the empty view stays up whatever the rows.
     */
    fun setEmptyData(text: String, isLoading: Boolean) {
        loading = isLoading
        emptyView?.findViewById<TextView>(R.id.tvEmptyText)?.text = text
        updateEmptyView()
    }

    private fun updateEmptyView() {
        val empty = loading || (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty && emptyView != null) View.GONE else View.VISIBLE
    }
}
