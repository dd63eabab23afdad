/*
 * Robolectric tests that walk the camera, sound, ports and screen tests through their steps on
 * shadowed hardware and check the pass rows each test reports. Each test first sets up the
 * platform shadows it needs: features, cameras, media, broadcasts or settings. It then builds the
 * activity and alternates clicks or broadcasts with AppHost.passTime. Results come back from
 * AppHost.resultRows as pairs of row title and pass flag. Several tests also drive the lifecycle
 * controller to check that the camera, the recorder, receivers and brightness are let go or put
 * back.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.util.AppFlags
import com.google.android.cameraview.CameraView
import com.sm.phonecompatibility.activities.phoneTest.CameraTestActivity
import com.sm.phonecompatibility.activities.phoneTest.PortsTestActivity
import com.sm.phonecompatibility.activities.phoneTest.ScreenTestActivity
import com.sm.phonecompatibility.activities.phoneTest.SoundTestActivity
import com.sm.phonecompatibility.activities.phoneTest.TouchScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PhoneTestsCameraSoundPortsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.start()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()



    /**
     * With a front lens and a flash, the flow goes front picture, rear picture, then torch on and
     * off, and all three rows pass.
     */
    @Test
    fun cameraTakesAFrontAndARearPictureThenTurnsTheTorchOnAndOff() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val cameraManager = app.getSystemService(CameraManager::class.java)
        // Camera id "0" is the one whose torch mode is checked once the flash step starts.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val camera = Robolectric.buildActivity(CameraTestActivity::class.java).setup().get()
        AppHost.passTime(1)

        click(camera, R.id.llStartTest)
        click(camera, R.id.takePicture)
        AppHost.passTime(1)
        assertEquals(app.getString(R.string.rear_camera), text(camera, R.id.tvStepTitle))
        click(camera, R.id.llStartTest)
        click(camera, R.id.takePicture)
        AppHost.passTime(1)
        assertEquals(app.getString(R.string.flash), text(camera, R.id.tvStepTitle))

        click(camera, R.id.llStartTest)
        // The first click on the flash step turns the torch on for camera "0"; the next click ends
        // the step.
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        click(camera, R.id.llStartTest)
        AppHost.passTime(2)
        assertEquals(listOf(app.getString(R.string.front_camera) to true, app.getString(R.string.rear_camera) to true,
            app.getString(R.string.flash) to true), AppHost.resultRows(camera))
    }

    /**
     * Without FEATURE_CAMERA_FRONT, the first start shows the not-available dialog and a second
     * start goes on to the rear picture. The flow still ends with three rows.
     */
    @Test
    fun cameraWithoutAFrontLensGoesOnToTheRearAndTheFlash() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val controller = Robolectric.buildActivity(CameraTestActivity::class.java).setup()
        val camera = controller.get()
        AppHost.passTime(1)
        click(camera, R.id.llStartTest)
        assertEquals(app.getString(R.string.sorry_front_camera_not_available),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMsg).text.toString())
        click(camera, R.id.llStartTest)

        // Sent to the background, the screen lets the camera go, and takes it back on return.
        val events = mutableListOf<String>()
        camera.findViewById<CameraView>(R.id.cameraView).addCallback(object : CameraView.Callback() {
            override fun onCameraOpened(cameraView: CameraView) { events += "opened" }
            override fun onCameraClosed(cameraView: CameraView) { events += "closed" }
        })
        controller.pause().stop().restart().resume()
        AppHost.passTime(1)
        assertEquals(listOf("closed", "opened"), events)

        click(camera, R.id.takePicture)
        AppHost.passTime(1)
        assertEquals(app.getString(R.string.flash), text(camera, R.id.tvStepTitle))
        click(camera, R.id.llStartTest)
        click(camera, R.id.llStartTest)
        AppHost.passTime(2)
        // Three rows are expected even though no front picture was taken.
        assertEquals(3, AppHost.resultRows(camera).size)
    }

    /**
     * The tone is played, then a recording is made and played back. Both players are gone
     * afterwards, and the speaker and microphone rows pass.
     */
    @Test
    fun soundPlaysTheToneThenRecordsAndPlaysItBack() {
        // Every media source reports a 1000 ms length with no preparation delay, so the tone and
        // the playback end within the time passed below.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val sound = Robolectric.buildActivity(SoundTestActivity::class.java).setup().get()
        click(sound, R.id.llStartTest)
        AppHost.passTime(2)
        assertEquals(View.VISIBLE, sound.findViewById<View>(R.id.llRecordLayer).visibility)
        // The tone's player field is null once the tone has finished, so the player is not held
        // after its step.
        assertNull(AppHost.field(sound, "testPlayer"))

        click(sound, R.id.cbRecordStartStop)
        assertEquals(app.getString(R.string.stop), text(sound, R.id.cbRecordStartStop))
        AppHost.passTime(3)
        click(sound, R.id.cbRecordStartStop)
        assertEquals(app.getString(R.string.record), text(sound, R.id.cbRecordStartStop))
        click(sound, R.id.cbPlayPause)
        AppHost.passTime(2)
        assertNull(AppHost.field(sound, "recordingPlayer"))
        assertEquals(listOf(app.getString(R.string.speaker) to true, app.getString(R.string.microphone) to true),
            AppHost.resultRows(sound))
    }

    /**
     * With the speaker flag already set, recording can start at once. Destroying the screen
     * mid-recording must leave the MediaRecorder released.
     */
    @Test
    fun soundClosedWhileRecordingLetsTheMicrophoneGo() {
        AppFlags.setSpeakerTested(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(SoundTestActivity::class.java).setup()
        click(controller.get(), R.id.cbRecordStartStop)
        // The recorder is read by reflection right after recording starts, so its state can still
        // be checked after the activity is gone.
        val recorder = AppHost.field(controller.get(), "recorder") as MediaRecorder
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadow.extract<ShadowMediaRecorder>(recorder).state)
    }

    /**
     * A USB charger is reported first, then a wired headset, and both rows pass.
     */
    @Test
    fun portsPassTheChargerThenTheHeadset() {
        val ports = Robolectric.buildActivity(PortsTestActivity::class.java).setup().get()
        // A plugged value of 2 is BatteryManager.BATTERY_PLUGGED_USB, which the screen shows as a
        // USB connection. The broadcast is sticky, like the system's battery broadcast.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2))
        AppHost.passTime(1)
        assertEquals(app.getString(R.string.usb_connected), text(ports, R.id.tvChargingStatus))
        click(ports, R.id.llNextTest)
        @Suppress("DEPRECATION")
        app.getSystemService(AudioManager::class.java).isWiredHeadsetOn = true
        // The headset broadcast carries no extras; only the AudioManager flag set just above says
        // a headset is in.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG))
        AppHost.passTime(3)
        assertEquals(listOf(app.getString(R.string.usb_host) to true, app.getString(R.string.handsfree) to true),
            AppHost.resultRows(ports))
    }

    /**
     * Leaving with back after both ports are found, but before the delayed result, must start
     * nothing and leave no receiver registered for this activity.
     */
    @Test
    fun portsLeftByBackBeforeTheResultOpensNothingAndKeepNoReceiver() {
        val controller = Robolectric.buildActivity(PortsTestActivity::class.java).setup()
        val ports = controller.get()
        // 1 is BatteryManager.BATTERY_PLUGGED_AC, a charger rather than USB, and the flow still
        // moves on.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1))
        AppHost.passTime(1)
        click(ports, R.id.llNextTest)
        @Suppress("DEPRECATION")
        app.getSystemService(AudioManager::class.java).isWiredHeadsetOn = true
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG))
        AppHost.passTime(1)
        ports.onBackPressed()
        controller.pause().stop().destroy()
        // Time passes after destroy, so any result still pending would have started by now.
        AppHost.passTime(3)
        assertNull(shadowOf(ports).nextStartedActivity)
        assertTrue(shadowOf(app).registeredReceivers.none { it.context === ports })
    }

    /**
     * The touch screen card is scratched first, then the brightness slider is moved. When the
     * screen stops, it puts the old brightness back.
     */
    @Test
    fun screenScratchesTheCardThenChangesTheBrightnessAndRestoresIt() {
        // The starting brightness of 200 is the value the screen must put back when it stops.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        val controller = Robolectric.buildActivity(ScreenTestActivity::class.java).setup()
        val screen = controller.get()
        click(screen, R.id.llStartTest)
        val touchIntent = shadowOf(screen).nextStartedActivityForResult

        // The touch screen is built from the intent the screen test started for a result, so its
        // result can be fed back afterwards.
        val touch = Robolectric.buildActivity(TouchScreenActivity::class.java, touchIntent.intent).setup().get()
        val card = touch.findViewById<View>(R.id.ivCamera)
        card.layout(0, 0, 400, 400)
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Twenty-one rows, from y 0 to 400 in steps of 20, are each touched at x 0 and x 400.
        // These 42 moves sweep the whole 400 by 400 card, which is enough for the card to finish
        // with RESULT_OK.
        for (y in 0..400 step 20) for (x in listOf(0f, 400f)) {
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
        }
        assertTrue(touch.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(touch).resultCode)

        // The OK result is handed back directly, and the screen test moves on to its
        // brightness-only step.
        shadowOf(screen).receiveResult(touchIntent.intent, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.brightness_only), text(screen, R.id.tvTestType))
        click(screen, R.id.llStartTest)
        val slider = screen.findViewById<SeekBar>(R.id.sbBrightness)
        slider.progress = 40
        val listener = shadowOf(slider).onSeekBarChangeListener
        listener.onStopTrackingTouch(slider)
        // When the touch ends, 40 on the slider becomes 102: 40 percent of the 0 to 255 brightness
        // range, since 255 × 40 / 100 = 102.
        assertEquals(102, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        AppHost.passTime(1)
        controller.pause().stop()
        // Stopping the screen restores the brightness read at the start, 200.
        assertEquals(200, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(listOf(true, true), AppHost.resultRows(screen).map { it.second })
    }
}
