/*
 * Shows a charge-history screen: on creation, init wires the back button, sets the toolbar title,
 * writes the charging source read from the launching intent, then builds and styles a three-slice
 * pie chart. The activity serves as its own click listener, completion listener and
 * chart-selection listener, and the selection callbacks only write to the log. Each chart setting
 * looks the chart up again by id, so all of them act on the one view from the layout. setData has
 * to run before the final steps that read the chart's data sets back.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.sm.phonecompatibility.R
import e3.CompleteListener
import base.BaseActivity

class ChargeHistoryActivity : BaseActivity(), CompleteListener, View.OnClickListener,
    OnChartValueSelectedListener {


    override fun getLayoutId(): Int {
        return R.layout.activity_charge_history
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Returns this activity as the CompleteListener, so completion reaches onComplete, which has
     * no work to do here.
     */
    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun onComplete() {
    }

    /**
     * Only ivEnd acts, by going back. A null view and any other id, including llPoweredBy, fall
     * into the empty branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            else -> {}
        }
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llPoweredBy)?.setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    private fun init() {
        setupClickListeners()
        setUpToolbar()
        showChargingSource()

        // Values, labels and colors pair up by index. The loop below reads indices 0..2, so each
        // array needs at least three items.
        val value = floatArrayOf(1500f, 500f, 300f)
        val descriptions = arrayOf("Furniture", "Cosmetic", "Food")

        val colors = arrayOf(
            ContextCompat.getColor(this, R.color.color_pie_chart_overcharged),
            ContextCompat.getColor(this, R.color.color_pie_chart_healthy),
            ContextCompat.getColor(this, R.color.color_pie_chart_normal)
        )
        // Each slice is stored as its share of the total. With 1500, 500 and 300 the sum is 2300,
        // which gives about 65.2, 21.7 and 13.0.
        val fullValue = value.sum()
        val entries: MutableList<PieEntry> = java.util.ArrayList()
        val entryColors = java.util.ArrayList<Int>()
        for (i in 0..2) {
            val slicePercentage = value[i] * 100 / fullValue
            entries.add(PieEntry(slicePercentage, descriptions[i]))
            entryColors.add(colors[i])
        }
        val dataSet = PieDataSet(entries, "")
        dataSet.colors = entryColors
        val pieData = PieData(dataSet)
        // The formatter adds a percent sign to each value, which the loop above has already made a
        // percentage.
        pieData.setValueFormatter(PercentFormatter())
        pieData.setDataSet(dataSet)
        // Context.getColor(int) exists only from API 23, so older devices keep the chart's default
        // hole color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            findViewById<PieChart>(R.id.pieChart).setHoleColor(getColor(R.color.color_pie_chart_hole))
        findViewById<PieChart>(R.id.pieChart).rotationAngle = 0F
        findViewById<PieChart>(R.id.pieChart).holeRadius = 30f
        // The hole and the translucent ring use the same radius of 30.
        findViewById<PieChart>(R.id.pieChart).transparentCircleRadius = 30f
        findViewById<PieChart>(R.id.pieChart).legend.isEnabled = false
        findViewById<PieChart>(R.id.pieChart).description.isEnabled = false
        findViewById<PieChart>(R.id.pieChart).setData(pieData)
        findViewById<PieChart>(R.id.pieChart).setCenterTextTypeface(
            ResourcesCompat.getFont(
                this,
                R.font.semibold
            )
        )
        findViewById<PieChart>(R.id.pieChart).centerText = "6"
        findViewById<PieChart>(R.id.pieChart).setCenterTextColor(
            ContextCompat.getColor(
                this,
                R.color.white
            )
        )
        // A negative y offset moves the center text up by 3.
        findViewById<PieChart>(R.id.pieChart).setCenterTextOffset(0f, -3f)
        findViewById<PieChart>(R.id.pieChart).setCenterTextSize(15f)
        findViewById<PieChart>(R.id.pieChart).setRotationEnabled(false)
        // Animates the slices along the Y axis for 1400 ms with ease-in-out easing.
        findViewById<PieChart>(R.id.pieChart).animateY(1400, Easing.EaseInOutQuad)
        // This loop and the entry-label line below both invert the current flag instead of setting
        // a fixed value. The result therefore depends on the state setData left, and running them
        // twice would restore it.
        for (pieDataSet in findViewById<PieChart>(R.id.pieChart).data.dataSets) pieDataSet.setDrawValues(
            !pieDataSet.isDrawValuesEnabled
        )
        findViewById<PieChart>(R.id.pieChart).setDrawEntryLabels(!findViewById<PieChart>(R.id.pieChart).isDrawEntryLabelsEnabled)
        // Forces a redraw so that every change made after setData is shown.
        findViewById<PieChart>(R.id.pieChart).invalidate()
    }


    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvTitle)?.text =
            getString(R.string.charge_history)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
    }


    /**
     * Returns early when no entry is selected. A non-null entry that comes with a null highlight
     * would throw at h!!.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e == null) return

        Log.i(
            "VAL SELECTED",
            "Value: " + e.getY() + ", index: " + h!!.getX()
                    + ", DataSet index: " + h.getDataSetIndex()
        )
    }

    override fun onNothingSelected() {
        Log.i("PieChart", "nothing selected")
    }

    /**
     * A missing "plugged" extra reads as 0. Like any value other than the three BatteryManager
     * constants, it shows the none string.
     */
    private fun showChargingSource() {
        val plugged = intent.getIntExtra("plugged", 0)

        val texts = when (plugged) {
            android.os.BatteryManager.BATTERY_PLUGGED_AC -> R.string.battery_plugged_ac
            android.os.BatteryManager.BATTERY_PLUGGED_USB -> R.string.battery_plugged_usb
            android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS -> R.string.battery_plugged_wireless
            else -> R.string.battery_plugged_none
        }

        // Only this view gets new text. The two views below keep whatever text the layout gave
        // them.
        findViewById<AppCompatTextView>(R.id.tvHighestStart).apply {
            text = getString(texts)
        }

        findViewById<AppCompatTextView>(R.id.tvHighestSubTitle).apply {
            text
        }

        findViewById<AppCompatTextView>(R.id.tvHighestLowestDate).apply {
            text
        }

    }

}
