/*
 * Lists hardware sensors, one row per Sensor, showing its name, vendor, readable type, maximum
 * range and power. The row's views are looked up on each bind, and the list is held as given.
 */
package app.gallania.adapters

import android.hardware.Sensor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.sm.phonecompatibility.R
import ids.ViewIds
import java.util.Locale

class SensorAdapter(sensorsList: List<Sensor>) : RecyclerView.Adapter<SensorAdapter.SensorViewHolder>() {
    private val sensors: List<Sensor>


    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sensors, parent, false)
        return SensorViewHolder(v)
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val currentSensor = sensors[position]
        var type: String? = "-"
        // Type strings look like "android.sensor.xxx"
        val typeSplitList = currentSensor.stringType.split("sensor.")
        // Everything after "sensor." has its underscores turned into spaces and is uppercased, so
        // "android.sensor.step_counter" becomes "STEP COUNTER". A type string without "sensor." is
        // shown unchanged.
        type = try {
            if (typeSplitList.size > 1) {
                typeSplitList[1].replace("_", " ").uppercase(Locale.getDefault())
            } else {
                typeSplitList[0]
            }
        } catch (e: Exception) {
            "-"
        }
        // An empty type string, or one ending in "sensor.", is shown as "-".
        if (type!!.isEmpty()) type = "-"
        var view: View = holder.itemView
        view.findViewById<AppCompatTextView>(ViewIds.tvSensorName).text = currentSensor.name
        view.findViewById<AppCompatTextView>(ViewIds.tvVendor).text = "vendor : " + currentSensor.vendor
        view.findViewById<AppCompatTextView>(ViewIds.tvType).text = "Type : " + type
        view.findViewById<AppCompatTextView>(ViewIds.tvMaximumRange).text = "Maximum Range : " + currentSensor.maximumRange
        // Shows the value Sensor.power reports, with the mA unit appended.
        view.findViewById<AppCompatTextView>(ViewIds.tvPower).text = "Power : " + currentSensor.power + "mA"
    }

    override fun getItemCount(): Int {
        return sensors.size
    }

    init {
        sensors = sensorsList
    }
}
