/*
 * Shows how many sensors the device reports and lists them. init loads the banner, wires the end
 * icon to back navigation and sets up the toolbar, which in turn calls loadSensors. loadSensors
 * asks SensorManager for every sensor type, writes the count into a formatted string and hands the
 * list to SensorAdapter on the recycler view.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.LayoutHelper
import app.gallania.adapters.SensorAdapter
import ids.ViewIds
import base.BaseActivity

class SensorListingActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    private var sensorManager: SensorManager? = null
    private var sensorAdapter: SensorAdapter? = null
    private var sensorNames: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Used by the base class to inflate this screen's layout.
     */
    protected override fun getLayoutId() = R.layout.activity_sensor_listing

    /**
     * Returns itself so the base class's completion callback arrives in onComplete.
     */
    override fun getCompleteListener() = this

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
        setClickListeners()
        setUpToolbar()
    }

    private fun setUpToolbar() {
        val toolbarTitle = findViewById<TextView>(ViewIds.tvToolbarTitle)
        toolbarTitle?.text = getString(R.string.sensors)
        val endImageView = findViewById<AppCompatImageView>(ViewIds.ivEnd)
        endImageView?.visibility = View.VISIBLE
        // Sensor loading is triggered from toolbar setup, so it runs once per onCreate, after the
        // click listener is set.
        loadSensors()
    }

    private fun setClickListeners() {
        val endImageView = findViewById<AppCompatImageView>(ViewIds.ivEnd)
        endImageView?.setOnClickListener(this)
    }

    override fun onComplete() {
        // Reloads the banner into the container that init already filled.
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
    }

    private fun loadSensors() {
        sensorNames = ArrayList()
        sensorManager =
            getSystemService(SENSOR_SERVICE) as SensorManager //gives access to sensors of phone
        // TYPE_ALL asks for sensors of every type; an empty list gives a count of "0" and an empty
        // adapter.
        val sensorList: List<Sensor> =
            sensorManager!!.getSensorList(Sensor.TYPE_ALL) //list of available sensors
        // The count is passed as text into the formatted string resource.
        findViewById<AppCompatTextView>(ViewIds.tvSensorCount).text =
            getString(R.string.sensor_available, sensorList.size.toString())

        sensorAdapter = SensorAdapter(sensorList)
        findViewById<CustomRecyclerView>(ViewIds.rvSensors).adapter = sensorAdapter
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The end icon acts as the back button.
            R.id.ivEnd -> onBackPressed()
        }
    }
}
