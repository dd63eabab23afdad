/*
 * Pages through posted notifications stored in the notifications_posted table, newest first. Each
 * one becomes a row with the app's icon, label, time and body, and the first row of each date also
 * shows a date line. Each page reads up to 20 rows with _id below a given id. The first page loads
 * in the constructor, and each later page loads when the last row is bound. Parsing each row's
 * JSON into a NotificationItem also fills the per-package icon cache that binding reads. Loading
 * stops for good once a page adds no rows.
 */
package app.gallania.adapters

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sm.phonecompatibility.R
import database.NotificationDatabaseHelper
import models.NotificationViewHolder
import app.util.DeviceUtils
import java.text.DateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class NotificationAdapter(context: Activity) : RecyclerView.Adapter<NotificationViewHolder>() {

    private val activity: Activity = context
    private val dateFormat: DateFormat
    private val notificationItems: ArrayList<NotificationItem>
    /**
     * Keyed by package name. A package whose icon lookup gave null is still stored, so its icon is
     * not looked up again and binding falls back to the launcher icon.
     */
    private val iconCache: HashMap<String?, Drawable?>
    private val mainHandler: Handler
    /**
     * Cleared by loadNotifications after a page adds nothing. Every later call then returns at
     * once.
     */
    private var hasMoreItems: Boolean = true
    /**
     * Date text of the last item added. It carries across pages, so a date line is not repeated
     * where one page ends and the next begins.
     */
    private var lastTimeText: String?
    private inner class NotificationItem(context: Context,val id:Long,json: String) {

        // visible becomes true only after the JSON parses. If parsing throws JSONException, the
        // other fields stay null, rawJson keeps the content, and the date line stays hidden.
        var visible: Boolean = false
        var packageName: String? = null
        var appLabel: String? = null
        var rawJson: String? = json
        var body: String? = null
        var timeText: String? = null
        var timeOfDay: String? = null

    // A missing packageName makes getString throw, which leaves the item unparsed. A missing title
    // or text reads as an empty string, so both missing gives "\n", which trims to an empty body
    // and makes the row show the raw JSON.
    init {
            try {
                val obj = JSONObject(json)
                packageName = obj.getString("packageName")
                appLabel = DeviceUtils.getAppName(context,packageName, false)

                this.rawJson = json;

                // Title and text body might have whitespaces or newlines at start or end.
                val title = obj.optString("title")
                val text = obj.optString("text")
                val content = "$title\n$text"
                this.body = content.trim()

                // Uses containsKey rather than a null check, so each package is looked up only
                // once per adapter.
                if(!iconCache.containsKey(packageName))
                {
                    iconCache[packageName] = DeviceUtils.getAppIcon(context,packageName)
                }


                // A missing systemTime reads as 0 and is formatted as the epoch. The date uses a
                // medium format in the default locale and the time of day a short format.
                timeText =  dateFormat.format(obj.optLong("systemTime"))
                timeOfDay =  DateFormat.getTimeInstance(DateFormat.SHORT).format(obj.optLong("systemTime"))
                visible = true
            } catch (e: JSONException) {
            }
        }
    }

    private fun loadNotifications(maxId: Long) {
        if (!hasMoreItems) {
            return
        }

        // The size before this page. If the size is unchanged afterwards, there is nothing older
        // to load.
        val initialCount = itemCount

        try {
            val helper: SQLiteOpenHelper = NotificationDatabaseHelper(activity)
            val db = helper.readableDatabase

            var c: Cursor? = null

            // Keyset paging: rows with _id below maxId, highest first, at most 20. For example, a
            // page holding ids 100 down to 81 leads to the next call with maxId 81.
            c = db.query("notifications_posted",arrayOf("_id",
                "content"),"_id < ?", arrayOf(""+maxId), null, null, "_id DESC","20")
            if (c != null) {

                var hasItems = c.moveToFirst()
                if(hasItems){
                    val count = c.count
                    for (i in 0 until count) {
                        val notificationItem = NotificationItem(activity,c.getLong(0),c.getString(1))
                        // Only the first item of each date shows the date line
                        if(lastTimeText == notificationItem.timeText)
                        {
                            notificationItem.visible = false
                        }
                        lastTimeText = notificationItem.timeText
                        notificationItems.add(notificationItem)
                        c.moveToNext()
                    }
                }
                c.close()
            }

            db.close()
            helper.close()
        } catch (e: Exception) {
        }

        // This also covers a query that threw, since the exception is swallowed and nothing is
        // added.
        if (initialCount == itemCount) {
            hasMoreItems = false
        }
        if (itemCount > Int.MAX_VALUE) {
            hasMoreItems = false
        }

        // Queues the notify on the main looper, so when the load is called from onBindViewHolder,
        // the notify runs after the bind returns rather than inside it.
        mainHandler.post { notifyDataSetChanged() }
    }

    /**
     * The fields used by NotificationItem and loadNotifications are assigned here before the first
     * load. Calling the load earlier would reach them unset.
     */
    init {
        this.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        notificationItems = java.util.ArrayList<NotificationItem>()
        iconCache = HashMap()
        mainHandler = Handler(Looper.getMainLooper())
        lastTimeText = ""
        loadNotifications(Int.MAX_VALUE.toLong())
    }

    override fun getItemCount(): Int {
        return notificationItems.size
    }

    private fun onItemClicked(view: View) {
    }

    override fun onBindViewHolder(vh: NotificationViewHolder, position: Int) {

        val notificationItem = notificationItems.get(position)

        // Falls back to the launcher icon when the package was never cached, when its lookup gave
        // null, or when the item did not parse.
        if(iconCache.containsKey(notificationItem.packageName) && (iconCache.get(notificationItem.packageName)!=null)){
            vh.iconView.setImageDrawable(iconCache.get(notificationItem.packageName))
        }else{
            vh.iconView.setImageResource(R.mipmap.ic_launcher)
        }

        vh.container.tag = notificationItem.id.toString() + ""
        vh.appLabelView.text = notificationItem.appLabel
        vh.timeOfDayView.text = notificationItem.timeOfDay

        val body = notificationItem.body

        // An empty title and text, or content that did not parse, shows the raw JSON instead.
        if (body.isNullOrEmpty()) {
            vh.bodyView.visibility = View.GONE
            vh.rawJsonView.visibility = View.VISIBLE
            vh.rawJsonView.text = notificationItem.rawJson
        } else {
            vh.rawJsonView.visibility = View.GONE
            vh.bodyView.visibility = View.VISIBLE
            vh.bodyView.text = notificationItem.body
        }
        if(notificationItem.visible)
        {
            vh.timeTextView.visibility = View.VISIBLE
            vh.timeTextView.text = notificationItem.timeText
        }else{
            vh.timeTextView.visibility = View.GONE
        }
        // The id passed is this row's id, the smallest loaded so far, so the next query returns
        // only older rows.
        if (position == itemCount - 1) {
            // Reached bottom of list
            loadNotifications(notificationItem.id)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_browse, parent, false)
        val vh = NotificationViewHolder(view)
        vh.container.setOnClickListener { view -> onItemClicked(view) }

        return vh
    }

    companion object
}
