/*
 * Finds the seven views of one notification log row once, when the holder is built, so binding
 * only has to set their content. The non-null types make construction throw if the row layout
 * lacks any of these ids.
 */
package models

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sm.phonecompatibility.R

/**
 * One notification log row.
 */
class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val container: View = view.findViewById(R.id.llItemContainer)
    val iconView: ImageView = view.findViewById(R.id.ivIcon)
    val appLabelView: TextView = view.findViewById(R.id.tvAppLabel)
    val timeOfDayView: TextView = view.findViewById(R.id.tvTimeOfDay)
    val bodyView: TextView = view.findViewById(R.id.tvBody)
    val rawJsonView: TextView = view.findViewById(R.id.tvRawJson)
    val timeTextView: TextView = view.findViewById(R.id.tvDate)
}
