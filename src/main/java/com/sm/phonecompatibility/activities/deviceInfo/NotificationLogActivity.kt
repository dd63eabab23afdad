/*
 * Lists logged notifications and lets the user wipe the log. The list is rebuilt by updateAdapter
 * on creation, on swipe-to-refresh, on each resume, and whenever a local broadcast with
 * NotificationLogService.ACTION_UPDATE arrives. The receiver for that broadcast is created in
 * setUpRecyclerView during onCreate, registered in onResume and unregistered in onPause, so
 * updates are only received while the screen is in front. Clearing drops and recreates both
 * notification tables, then sends that same broadcast, which rebuilds the list and shows the empty
 * state.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.common.module.view.CustomRecyclerView
import com.sm.phonecompatibility.R
import com.sm.phonecompatibility.service.NotificationLogService

import app.gallania.adapters.NotificationAdapter
import app.util.LayoutHelper
import app.util.showTwoOptionsIconDialog

import database.NotificationDatabaseHelper
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity

class NotificationLogActivity : BaseActivity(), CompleteListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private var updateReceiver: BroadcastReceiver? = null

    protected override fun getLayoutId(): Int? = R.layout.activity_notification_log

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    protected override fun getCompleteListener() : CompleteListener = this

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAdContainer))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            // Asks for confirmation first. The positive callback clears the log, and the negative
            // one does nothing.
            R.id.ivDelete -> showTwoOptionsIconDialog(
                this,
                { view -> onClearConfirmed(view) },
                { view -> onClearCancelled(view) },
                getString(R.string.delete_notification_log),
                getString(R.string.clear),
                getString(R.string.cancel),
                R.drawable.ic_device_info
            )
        }
    }

    // D A T A B A S E


    private fun clearNotificationLogs() {
        try {
            // Dropping and recreating each table empties it while keeping the same two-column
            // schema.
            val db = NotificationDatabaseHelper(this).writableDatabase
            db.execSQL("DROP TABLE IF EXISTS notifications_posted")
            db.execSQL("CREATE TABLE notifications_posted (_id INTEGER PRIMARY KEY,content TEXT)")
            db.execSQL("DROP TABLE IF EXISTS notifications_removed")
            db.execSQL("CREATE TABLE notifications_removed (_id INTEGER PRIMARY KEY,content TEXT)")
            db.close()
            val intent = Intent()
            intent.action = NotificationLogService.ACTION_UPDATE
            // While this activity is resumed, its own updateReceiver gets this broadcast and
            // rebuilds the list, now empty.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

            // Any exception in the database work skips this line, so the delete icon stays
            // visible.
            findViewById<AppCompatImageView>(ViewIds.ivDelete)?.visibility = View.GONE

        } catch (e: Exception) {
        }
    }


    // M E T H O D S

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivDelete)?.setOnClickListener(this)
    }

    private var adapter: NotificationAdapter? = null
    private var dbHelper: NotificationDatabaseHelper? = null


    private fun setUpRecyclerView() {
        try {
            dbHelper = NotificationDatabaseHelper(this)
        } catch (e: Exception) {
        }

        // Kept in a field because onResume and onPause must register and unregister the same
        // instance.
        updateReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateAdapter()
            }
        }
        adapter = NotificationAdapter(this)

        findViewById<CustomRecyclerView>(ViewIds.rvNotificationLog).adapter = adapter
    }

    private fun setUpEmptyView() {
        findViewById<CustomRecyclerView>(ViewIds.rvNotificationLog)?.setEmptyView(findViewById<View>(R.id.llEmptyViewMain))
        // Shows a loading message until updateAdapter replaces it with the list or the empty-log
        // text.
        findViewById<CustomRecyclerView>(ViewIds.rvNotificationLog)?.setEmptyData(getString(R.string.loading), true)
    }


    private fun updateAdapter() {
        // A new adapter is built on every refresh, and its itemCount decides between the empty
        // message and showing the delete icon.
        val notificationAdapter = NotificationAdapter(this)

        findViewById<CustomRecyclerView>(ViewIds.rvNotificationLog).adapter = notificationAdapter

        // With no items, the delete icon is left as it was: hidden by setUpToolbar or by a clear.
        if (notificationAdapter.itemCount == 0) {
            findViewById<CustomRecyclerView>(ViewIds.rvNotificationLog)?.setEmptyData(getString(R.string.empty_log_file), false)
        } else {
            findViewById<AppCompatImageView>(ViewIds.ivDelete)?.visibility = View.VISIBLE
        }

    }


    private fun onClearConfirmed(view: View) = clearNotificationLogs()
    private fun onClearCancelled(view: View) {}


    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAdContainer))
        setUpClickListeners()
        setUpToolbar()
        // setUpToolbar has already filled the list through updateAdapter; this then swaps in
        // another fresh adapter, and onResume rebuilds it again.
        setUpRecyclerView()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.notification_log)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivDelete)?.visibility = View.GONE

        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent)
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)

        setUpEmptyView()
        updateAdapter()
    }

    override fun onRefresh() {
        updateAdapter()
        // The reload above runs synchronously, so the spinner can stop right away.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.also { it.isRefreshing = false }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(NotificationLogService.ACTION_UPDATE)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // The !! relies on setUpRecyclerView having created the receiver in onCreate, which always
        // runs before onResume.
        localBroadcastManager.registerReceiver(updateReceiver!!, filter)
        // Reloads on every resume to catch changes broadcast while the receiver was unregistered.
        updateAdapter()
    }

    override fun onPause() {
        // Unregistered before super.onPause so no update reaches the list once the screen leaves
        // the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver!!)
        super.onPause()
    }

}
