/*
 * Robolectric tests for the keys, hardware, motion, display and connectivity tests, each fed with
 * events the way the platform would send them. Sensors are created as shadow sensors and added to
 * the SensorManager, and readings go to every listener registered with it. Each test alternates
 * input with AppHost.passTime, then checks the pass rows from AppHost.resultRows. Several also
 * drive the lifecycle or repeat input, to check that a poll loop, a dialog or a receiver is not
 * duplicated or left behind.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.hardware.fingerprint.FingerprintManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.sm.phonecompatibility.activities.phoneTest.ConnectivityTestActivity
import com.sm.phonecompatibility.activities.phoneTest.DisplayTestActivity
import com.sm.phonecompatibility.activities.phoneTest.HardwareTestActivity
import com.sm.phonecompatibility.activities.phoneTest.MotionTestActivity
import com.sm.phonecompatibility.activities.phoneTest.SensorTestActivity
import app.util.AppFlags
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PhoneTestsKeysHardwareMotionDisplayConnectivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The getter fetches the SensorManager on each use, so it belongs to the current test's
     * application.
     */
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)

    @Before
    fun setUp() = AppHost.start()



    /**
     * Creates a shadow sensor of the given type and adds it to the SensorManager, so the activity
     * under test finds it when it looks up sensors.
     */
    private fun sensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

    /**
     * Builds a reading for one sensor with the given values and the current elapsedRealtimeNanos
     * timestamp. It sends the reading to every listener on the SensorManager and returns it so the
     * caller can keep it.
     */
    private fun send(sensor: Sensor, vararg values: Float): SensorEvent =
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos())
            .build().also { shadowOf(sensorManager).sendSensorEventToListeners(it) }

    /**
     * Volume up, volume down and an unlock pass the three key rows in order; the unlock is sent as
     * ACTION_USER_PRESENT.
     */
    @Test
    fun keysPassOnVolumeUpVolumeDownAndUnlock() {
        val keys = Robolectric.buildActivity(SensorTestActivity::class.java).setup().get()
        keys.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        AppHost.passTime(2)
        assertEquals(app.getString(R.string.click_the_down_volume_button), keys.findViewById<TextView>(R.id.tvInstruction).text.toString())
        keys.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        AppHost.passTime(2)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        AppHost.passTime(2)
        assertEquals(listOf(true, true, true), AppHost.resultRows(keys).map { it.second })
    }

    @Test
    fun hardwareVibratesReadsTheFingerprintThenLightAndProximity() {
        // Vibrate ringer mode, a detected fingerprint reader with one enrolled print, and light
        // and proximity sensors give every hardware step something to test.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        val light = sensor(Sensor.TYPE_LIGHT)
        val proximity = sensor(Sensor.TYPE_PROXIMITY)
        val controller = Robolectric.buildActivity(HardwareTestActivity::class.java).setup()
        val hardware = controller.get()
        // Paused and resumed during the vibration step: the first poll loop stops, a new one runs.
        controller.pause().resume()
        // Two start clicks and two units of time take the screen from vibration to the fingerprint
        // step.
        hardware.findViewById<View>(R.id.llStartTest).performClick()
        hardware.findViewById<View>(R.id.llStartTest).performClick()
        AppHost.passTime(2)
        assertEquals(app.getString(R.string.fingerprint), hardware.findViewById<TextView>(R.id.tvTestName).text.toString())

        fingerprints.authenticationSucceeds()
        AppHost.passTime(1)
        // A light reading of 12 lux passes the light step; four units of time later the proximity
        // step is shown.
        send(light, 12f)
        AppHost.passTime(4)
        assertEquals(app.getString(R.string.proximity_sensor), hardware.findViewById<TextView>(R.id.tvTestName).text.toString())
        // A proximity distance of 0 means something is near, which passes the last step.
        send(proximity, 0f)
        AppHost.passTime(3)
        assertEquals(listOf(app.getString(R.string.vibration) to true, app.getString(R.string.fingerprint) to true,
            app.getString(R.string.light_sensor) to true, app.getString(R.string.proximity_sensor) to true), AppHost.resultRows(hardware))
        // Only one poll loop ran, and it ended with the vibration step.
        assertFalse((AppHost.field(hardware, "pollHandler") as Handler).hasCallbacks(AppHost.field(hardware, "pollRunnable") as Runnable))
    }

    /**
     * A shake on the accelerometer, a rotation on the gyroscope and a heading change on the
     * orientation sensor pass all three rows. A pause and resume beforehand must not stop the
     * listeners.
     */
    @Test
    fun motionPassesAShakeARotationAndATurnAfterAPause() {
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val gyroscope = sensor(Sensor.TYPE_GYROSCOPE)
        @Suppress("DEPRECATION")
        val compass = sensor(Sensor.TYPE_ORIENTATION)
        val controller = Robolectric.buildActivity(MotionTestActivity::class.java).setup()
        controller.pause().resume()
        val motion = controller.get()

        // The shake is timed with the wall clock, as a real shake is.
        send(accelerometer, 20f, 0f, 0f)
        // The readings go from 20 on x, to resting gravity of 9.81 on z, to 60 on x, 150 ms apart,
        // and the screen counts that as a shake.
        Thread.sleep(150)
        send(accelerometer, 0f, 0f, 9.81f)
        Thread.sleep(150)
        send(accelerometer, 60f, 0f, 0f)
        AppHost.passTime(4)
        assertEquals(app.getString(R.string.gyroscope), motion.findViewById<TextView>(R.id.mainTxt).text.toString())
        // A rotation rate of 1 rad/s around z passes the gyroscope step.
        send(gyroscope, 0f, 0f, 1f)
        AppHost.passTime(4)
        val turn = send(compass, 120f, 0f, 0f)
        // After delivery, the first value of the same event is changed from 120 to 60, a 60 degree
        // turn. The step is judged only after five units of time.
        turn.values[0] = 60f
        AppHost.passTime(5)
        assertEquals(listOf(true, true, true), AppHost.resultRows(motion).map { it.second })
    }

    /**
     * With the accelerometer flag set, the screen starts at the gyroscope. With no orientation
     * sensor, its dialog's OK ends the test with the compass row failed.
     */
    @Test
    fun motionWithoutACompassSaysSoOnceAndFinishes() {
        AppFlags.setAccelerometerTested(true)
        val gyroscope = sensor(Sensor.TYPE_GYROSCOPE)
        val motion = Robolectric.buildActivity(MotionTestActivity::class.java).setup().get()
        repeat(3) { send(gyroscope, 0f, 0f, 1f) }
        AppHost.passTime(4)
        // getShownDialogs lists every dialog shown during the test, so a size of 1 means three
        // gyroscope readings opened the not-available dialog only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        AppHost.passTime(3)
        assertEquals(listOf(true, true, false), AppHost.resultRows(motion).map { it.second })
    }

    /**
     * Back from the magnifier step restores the intro. A long drag on the text then passes the
     * single magnifier row, but only once the touch has stopped.
     */
    @Test
    fun displayMagnifiesTheTouchedTextAndBackRestoresTheIntro() {
        val display = Robolectric.buildActivity(DisplayTestActivity::class.java).setup().get()
        display.findViewById<View>(R.id.llStartTest).performClick()
        display.onBackPressed()
        assertEquals(View.VISIBLE, display.findViewById<View>(R.id.x2).visibility)
        display.findViewById<View>(R.id.llStartTest).performClick()
        // The host draws no surfaces, so the framework's Magnifier window can't open here: the
        // touch is followed without it.
        DisplayTestActivity::class.java.getDeclaredField("magnifier").apply { isAccessible = true }.set(display, null)

        val text = display.findViewById<View>(R.id.L2)
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // A drag longer than 3 s is still the same touch: the result waits for it to end.
        for (second in 1..4) {
            AppHost.passTime(1)
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f + second, 10f, 0))
        }
        // No result screen has been started while the drag is still moving.
        assertNull(shadowOf(display).nextStartedActivity)
        AppHost.passTime(4)
        assertEquals(listOf(app.getString(R.string.magnifier) to true), AppHost.resultRows(display))
    }

    /**
     * Wifi is found from a connectivity broadcast, Bluetooth after the enable request, and GPS
     * after it is switched on. All three rows pass, and no receiver stays registered after
     * destroy.
     */
    @Test
    fun connectivityPassesWifiBluetoothAndGpsAndLeavesNoReceiver() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val location = app.getSystemService(LocationManager::class.java)
        // GPS starts off, so the GPS step has to wait for the providers-changed broadcast further
        // down.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = Robolectric.buildActivity(ConnectivityTestActivity::class.java).setup()
        val connectivity = controller.get()
        // The wifi step finishes on an active, connected wifi network together with the
        // connectivity broadcast.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED))
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        AppHost.passTime(1)
        assertEquals(app.getString(R.string.wifi_test_complete), connectivity.findViewById<TextView>(R.id.testMessage).text.toString())

        connectivity.findViewById<View>(R.id.llStartTest).performClick()
        // The start click asks the user to turn Bluetooth on through ACTION_REQUEST_ENABLE,
        // started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(connectivity).nextStartedActivityForResult.intent.action)
        // The adapter is enabled and the STATE_ON broadcast sent, as the system would do after the
        // user agrees.
        BluetoothAdapter.getDefaultAdapter().enable()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        AppHost.passTime(4)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        AppHost.passTime(1)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        AppHost.passTime(3)
        assertEquals(listOf(app.getString(R.string.wifi) to true, app.getString(R.string.bluetooth) to true,
            app.getString(R.string.gps) to true), AppHost.resultRows(connectivity))

        controller.pause().stop().destroy()
        // No registered receiver may be left whose context is this activity.
        assertTrue(shadowOf(app).registeredReceivers.none { it.context === connectivity })
    }
}
