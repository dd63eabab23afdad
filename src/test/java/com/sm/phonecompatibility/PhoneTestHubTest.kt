/*
 * Robolectric tests for three screens: the hub that launches each phone test, the result screen
 * that reads pass flags from AppFlags, and the sensor list. Before each test, setUp calls
 * AppHost.start(). Screens are then built through Robolectric's setup(), which runs create, start
 * and resume. The hub tests find out which screen opened by reading the shadow's started-activity
 * queue. The result tests set their AppFlags before building the screen, because the screen reads
 * the flags while it is built.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppFlags
import com.sm.phonecompatibility.activities.PhoneTestActivity
import com.sm.phonecompatibility.activities.phoneTest.CameraTestActivity
import com.sm.phonecompatibility.activities.phoneTest.SoundTestActivity
import com.sm.phonecompatibility.activities.phoneTest.TestResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PhoneTestHubTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.start()

    private fun hub() = Robolectric.buildActivity(PhoneTestActivity::class.java).setup().get()

    /**
     * Returns the class name of the next queued started activity, or null when nothing was
     * started; reading an entry takes it off the queue.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * A test with no pass flag opens at once. The camera test asks for CAMERA first, and after a
     * denial the rationale dialog's OK sends the user to the app's details settings.
     */
    @Test
    fun aTestNotYetRunOpensAndTheCameraAsksFirst() {
        val hub = hub()
        hub.findViewById<View>(R.id.llSound).performClick()
        assertEquals(SoundTestActivity::class.java.name, started(hub))

        hub.findViewById<View>(R.id.llCamera).performClick()
        val request = shadowOf(hub).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denial is delivered directly, as the system prompt would deliver it, so the hub
        // shows its rationale dialog.
        hub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        val settings = shadowOf(hub).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The settings screen returns result code 0, yet the hub opens the camera test, so it goes
        // on once the permission is granted.
        shadowOf(hub).receiveResult(settings.intent, 0, null)
        assertEquals(CameraTestActivity::class.java.name, started(hub))
    }

    /**
     * With all four camera flags set, a click asks before rerunning. Cancel leaves the flags and
     * opens nothing; OK clears every flag and opens the camera test.
     */
    @Test
    fun retestClearsTheTestsFlagsAndOpensItAgain() {
        // CAMERA is granted up front so no permission request comes first, and the first dialog is
        // the retest prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppFlags.setCameraTested(true); AppFlags.setFrontCameraPassed(true)
        AppFlags.setRearCameraPassed(true); AppFlags.setFlashPassed(true)
        val hub = hub()
        hub.findViewById<View>(R.id.llCamera).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        assertNull(started(hub))
        assertTrue(AppFlags.isCameraTested())

        hub.findViewById<View>(R.id.llCamera).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertEquals(CameraTestActivity::class.java.name, started(hub))
        assertFalse(AppFlags.isCameraTested() || AppFlags.isFrontCameraPassed() ||
            AppFlags.isRearCameraPassed() || AppFlags.isFlashPassed())
    }


    /**
     * Builds the result screen with a title string under the "activity name" extra; the screen
     * picks its rows from that title, as the two cases below show.
     */
    private fun result(name: Int): TestResultActivity = Robolectric.buildActivity(TestResultActivity::class.java,
        Intent(app, TestResultActivity::class.java).putExtra("activity name", app.getString(name))).setup().get()

    @Test
    fun resultScreenShowsEachTestsRowsFromItsFlags() {
        // Three sensor-test flags are set, yet the expected animations show row 2 passing while
        // row 4 and the overall result fail.
        AppFlags.setSensorTested(true); AppFlags.setVolumeUpTested(true); AppFlags.setVolumeDownTested(true)
        var screen = result(R.string.Sensor_test_result)
        assertEquals(app.getString(R.string.Sensor_test_result), screen.findViewById<TextView>(R.id.tvToolTitle).text.toString())
        assertEquals("process_success.json", AppHost.animation(screen.findViewById(R.id.viewV2)))
        assertEquals("process_failed.json", AppHost.animation(screen.findViewById(R.id.viewV4)))
        assertEquals("process_failed.json", AppHost.animation(screen.findViewById(R.id.viewRes)))

        // With the display flags set, the second slot shows the magnifier row, the first row is
        // hidden and the overall result passes.
        AppFlags.setDisplayTested(true); AppFlags.setMagnifierWorking(true)
        screen = result(R.string.display_test_result)
        assertEquals(app.getString(R.string.magnifier), screen.findViewById<TextView>(R.id.tvTest2).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llT1).visibility)
        assertEquals("process_success.json", AppHost.animation(screen.findViewById(R.id.viewRes)))

        screen.findViewById<View>(R.id.llDoneTest).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun sensorListShowsEverySensor() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val list = Robolectric.buildActivity(com.sm.phonecompatibility.activities.phoneTest.SensorListingActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.sensor_available, "2"), list.findViewById<TextView>(R.id.tvSensorCount).text.toString())
        val rows = list.findViewById<RecyclerView>(R.id.rvSensors)
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // before a row is looked up.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        assertEquals(2, rows.adapter!!.itemCount)
        // Position 1 is the light sensor, the second one added, and its row prints the type name
        // after "Type : ".
        val row = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Type : LIGHT", row.findViewById<TextView>(R.id.tvType).text.toString())
    }
}
