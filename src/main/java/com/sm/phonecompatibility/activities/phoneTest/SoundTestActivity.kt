/*
 * Runs a two-step sound check. First it plays a bundled test clip through the media stream. Then
 * it records up to 30 seconds from the microphone and plays the recording back. A tap on the start
 * area plays the clip only when media volume is above zero; when the clip finishes, the speaker
 * step is marked in AppFlags and the record controls appear. The record checkbox needs the
 * RECORD_AUDIO permission and writes a 3GPP file to recordingPath, and the play checkbox replays
 * that file with a countdown driven by a main-thread Handler. Once both the speaker and microphone
 * flags are set, the result screen opens once and this screen finishes.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R

import app.util.AppFlags
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.PermissionHelper
import app.util.formatDuration
import app.util.showTwoOptionsIconDialog

import e3.CompleteListener

import base.BaseActivity

import java.io.IOException

class SoundTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    /**
     * Player for the bundled test clip; it is created for each playback and set back to null once
     * released, so null means no clip is loaded.
     */
    private var testPlayer: MediaPlayer? = null
    /**
     * True from the start of startRecording until stopRecorder releases the recorder;
     * resetRecordUi uses it to choose between ending a capture and discarding a playback player.
     */
    private var recording = false
    /**
     * Set once the recording has started playing back and never cleared, so onBackPressed can tell
     * that the microphone step was attempted.
     */
    private var playbackStarted = false
    private var recorder: MediaRecorder? = null
    /**
     * Player for the captured file, separate from testPlayer; progressUpdater keeps rescheduling
     * only while this is non-null.
     */
    private var recordingPlayer: MediaPlayer? = null
    private lateinit var audioManager: AudioManager
    private lateinit var recordingPath: String
    /**
     * Length of the recording and current playback point, both in milliseconds as reported by
     * MediaPlayer.
     */
    private var duration: Long = 0
    private var position: Long = 0
    /**
     * Makes openResultIfComplete launch the result screen at most once, even if both completion
     * paths reach it.
     */
    private var resultOpened = false

    private val recordPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    private val rationalePermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * Used both for the runtime permission request and for the app-settings launch, so either
     * result is recognised by comparing against this value.
     */
    private val requestCode = 10

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reads the playback position every 100 ms and shows the time left; for a 5000 ms recording at
     * position 1200 it shows formatDuration(3800). A negative remaining value leaves the text
     * unchanged.
     */
    private val progressUpdater = object : Runnable {
        @SuppressLint("DefaultLocale")
        override fun run() {
            recordingPlayer?.let { player ->
                position = player.currentPosition.toLong()
                val remaining = duration - position
                findViewById<AppCompatTextView>(R.id.recordTimer)?.takeIf { remaining >= 0 }?.text = formatDuration(remaining)
                // The next run is posted only inside let, so the loop ends by itself once
                // resetControls releases recordingPlayer and sets it to null.
                handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Shows a chronometer counting from zero while the recorder captures, and ends the capture at
     * the 30 second limit.
     */
    private fun startRecordTimer() {
        showSpeakerOnAnimation()

        findViewById<Chronometer>(R.id.recordChrono).apply {
            visibility = View.VISIBLE
            base = SystemClock.elapsedRealtime()
            start()
            // Recording is stopped after 30 seconds
            setOnChronometerTickListener {
                // Ticks come about once a second, so the limit is caught on the first tick at or
                // past 30000 ms after base.
                if (SystemClock.elapsedRealtime() - it.base >= 30000L) {
                    showToast("Record limit", true)
                    stopRecordTimer()
                    resetRecordUi()
                    // toggle only flips the checked state without firing the click listener, which
                    // brings the checkbox back in line with the capture that resetRecordUi just
                    // ended.
                    this@SoundTestActivity.findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop).toggle()
                }
            }
        }
    }

    private fun startPlaybackTimer() {
        findViewById<AppCompatTextView>(R.id.recordTimer).visibility = View.VISIBLE
        // Both values are read from the player, so this must run after it is prepared and started;
        // the first progress update follows 100 ms later.
        duration = recordingPlayer?.duration!!.toLong()
        position = recordingPlayer?.currentPosition!!.toLong()
        handler.postDelayed(progressUpdater, 100L)
    }

    private fun showSpeakerOffIcon() {
        findViewById<LottieAnimationView>(R.id.volOff).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.volOn).visibility = View.INVISIBLE
    }

    private fun stopRecordTimer() {
        findViewById<Chronometer>(R.id.recordChrono)?.apply {
            visibility = View.GONE
            this@SoundTestActivity.findViewById<AppCompatTextView>(R.id.recordTimer).visibility = View.INVISIBLE
            stop()
            this@SoundTestActivity.findViewById<LottieAnimationView>(R.id.animMic).visibility = View.VISIBLE
        }
    }

    /**
     * During a capture, ends it and swaps the record layer for the playback controls; otherwise it
     * only releases any playback player.
     */
    private fun resetRecordUi() {
        if (recording) {
            findViewById<LinearLayout>(R.id.llTestPlayPause).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llRecordLayer).visibility = View.GONE
            findViewById<AppCompatCheckBox>(R.id.cbPlayPause).isEnabled = true
            findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop).text = getString(R.string.record)
            // stopRecorder resets recording to false, so a later call to this method takes the
            // else branch.
            stopRecorder()
            stopRecordTimer()
        } else {
            recordingPlayer?.apply {
                release()
                recordingPlayer = null
            }
        }
    }

    private fun stopRecorder() {
        // Does nothing when no recorder exists, so onBackPressed, onDestroy and the start failure
        // path can all call it without checking.
        recorder?.apply {
            // stop throws when nothing was captured yet, as on a stop right after the start.
            try {
                stop()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            // release and the null reset run even when stop threw, so the microphone is freed in
            // every case.
            release()
            recorder = null
            recording = false
        }
    }

    private fun isMediaVolumeOn(): Boolean {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
    }

    private fun showRecordingState() {
        AppFlags.setSpeakerTested(true)
        findViewById<LottieAnimationView>(R.id.animMic).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llStartTest).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRecordLayer).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMicrophone).text = getString(R.string.microphone)
    }

    /**
     * Both the test clip and the recording call this when they complete, so whichever step
     * finishes second opens the result screen.
     */
    private fun openResultIfComplete() {
        if (AppFlags.isSpeakerTested() && AppFlags.isMicrophoneTested() && !resultOpened) {
            AppFlags.setSpeakerTested(true)
            AppFlags.setMicrophoneTested(true)
            AppFlags.setSoundTested(true)
            AppFlags.setSoundTestAttempted(true)
            resultOpened = true
            startActivity(Intent(this, TestResultActivity::class.java).putExtra("activity name", getString(R.string.sound_test_result)))
            finish()
        }
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.main))
        bindClickListeners()
        setUpToolbar()

        val pref = AppPref.getInstance().getSharedPreferences()
        // A stored value of 0 selects the light animation assets; any other value selects the dark
        // ones.
        val mode = pref.getInt("change_mode", 0)

        if (mode == 0) {
            // Light Theme Animations
            findViewById<LottieAnimationView>(R.id.volOff).setAnimation("speaker_off_light.json")
            findViewById<LottieAnimationView>(R.id.volOn).setAnimation("Speaker_on_light.json")
            findViewById<LottieAnimationView>(R.id.animMic).setAnimation("microphone_light.json")
        } else {
            // Dark Theme Animations
            findViewById<LottieAnimationView>(R.id.volOff).setAnimation("speaker_off_dark.json")
            findViewById<LottieAnimationView>(R.id.volOn).setAnimation("speaker_on_dark.json")
            findViewById<LottieAnimationView>(R.id.animMic).setAnimation("microphone.json")
        }

        // If the speaker step is already marked in AppFlags, the screen goes straight to the
        // record controls.
        if (AppFlags.isSpeakerTested()) {
            showRecordingState()
        }

        // The file is named by the current time in milliseconds inside the app's private files
        // directory; every capture on this screen writes to that same path.
        recordingPath = filesDir.absolutePath + "/" + System.currentTimeMillis()
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
    }

    private fun stopTestSound() {
        showSpeakerOffIcon()
        try {
            // stop is called only on a playing player, and a finished one is released too.
            // IllegalStateException from a player in the wrong state is logged and ignored.
            testPlayer?.apply {
                if (isPlaying) stop()
                release()
                testPlayer = null
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the play and record checkboxes to idle and hides the countdown, then frees the
     * playback player, which also ends the progressUpdater loop.
     */
    private fun resetControls() {
        findViewById<AppCompatCheckBox>(R.id.cbPlayPause)?.takeIf { it.text != null }?.setText(getString(R.string.play))
        findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop)?.isEnabled = true
        findViewById<AppCompatTextView>(R.id.recordTimer)?.visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.animMic)?.takeIf { it.visibility == View.VISIBLE }?.visibility = View.VISIBLE

        try {
            // A player that is still playing is stopped; a finished one is only released.
            recordingPlayer?.apply {
                if (isPlaying) stop()
                release()
                recordingPlayer = null
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Plays test.mp3 from assets after releasing any earlier test player; its completion moves the
     * screen to the microphone step the first time.
     */
    private fun playTestSound() {
        try {
            // The asset is opened first, so a missing file throws IOException before the current
            // player is touched.
            val assetFileDescriptor = assets.openFd("test.mp3")
            stopTestSound()
            showSpeakerOnAnimation()

            testPlayer = MediaPlayer()
            testPlayer!!.apply {
                setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset, assetFileDescriptor.length)
                // The descriptor is closed once setDataSource has it; prepare is the synchronous
                // variant, so start follows only when the clip is ready.
                assetFileDescriptor.close()
                prepare()
                setOnCompletionListener {
                    stopTestSound()
                    // Only the first completion changes the screen; later replays just switch back
                    // to the speaker-off icon.
                    if (!AppFlags.isSpeakerTested()) {
                        showRecordingState()
                        openResultIfComplete()
                    }
                }
                start()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Each of these views routes to onClick, which dispatches on the view id.
     */
    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llStartTest)?.setOnClickListener(this)
        findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop)?.setOnClickListener(this)
        findViewById<AppCompatCheckBox>(R.id.cbPlayPause)?.setOnClickListener(this)
    }

    /**
     * Recording is disabled while the file plays, because both use recordingPath, and the button
     * label changes to pause.
     */
    private fun playRecording() {
        resetControls()
        findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop).isEnabled = false
        findViewById<LinearLayout>(R.id.llRecordLayer).visibility = View.GONE
        findViewById<AppCompatCheckBox>(R.id.cbPlayPause).setText(R.string.pause)

        // setDataSource and prepare can throw IOException, which togglePlayback catches.
        recordingPlayer = MediaPlayer()
        recordingPlayer!!.apply {
            setDataSource(recordingPath)
            prepare()
            start()
        }
        playbackStarted = true
        showSpeakerOnAnimation()
        startPlaybackTimer()
        // When playback ends on its own, the play box is unchecked and the player freed; the first
        // such completion also marks the microphone step and may open the result screen.
        recordingPlayer!!.setOnCompletionListener { player ->
            if (!player.isPlaying) {
                findViewById<AppCompatCheckBox>(R.id.cbPlayPause).isChecked = false
                resetControls()
                if (!AppFlags.isMicrophoneTested()) {
                    findViewById<AppCompatCheckBox>(R.id.cbPlayPause).setText(R.string.done)
                    AppFlags.setMicrophoneTested(true)
                    openResultIfComplete()
                }
            }
        }
    }

    private fun startRecording() {
        // Set before anything can throw, so the failure path and resetRecordUi both see a capture
        // in progress.
        recording = true
        findViewById<AppCompatCheckBox>(R.id.cbPlayPause).isEnabled = false

        try {
            recorder = MediaRecorder()
            // MediaRecorder expects this order: audio source, then output format, then file and
            // encoder, then prepare before start.
            recorder!!.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setOutputFile(recordingPath)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                prepare()
                start()
            }
            startRecordTimer()
            findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop).text = getString(R.string.stop)
        } catch (e: Exception) {
            e.printStackTrace()
            resetControls()
            // The recorder could not start: it is released, and the controls are as before.
            stopRecorder()
            recording = false
            findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop).isChecked = false
            findViewById<AppCompatCheckBox>(R.id.cbPlayPause).isEnabled = true
        }
    }

    /**
     * The checkbox has already flipped when the click arrives, so checked starts playback and
     * unchecked means the user stopped it early; stopping early still completes the microphone
     * step.
     */
    private fun togglePlayback() {
        if (findViewById<AppCompatCheckBox>(R.id.cbPlayPause).isChecked) {
            try {
                playRecording()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            resetControls()
            if (!AppFlags.isMicrophoneTested()) {
                AppFlags.setMicrophoneTested(true)
                openResultIfComplete()
            }
        }
    }

    private fun toggleRecording() {
        // Runs first so that any playback of the previous file stops before a new capture writes
        // to the same path.
        resetControls()
        // As with playback, the checked state after the tap decides between starting and ending a
        // capture.
        if (findViewById<AppCompatCheckBox>(R.id.cbRecordStartStop).isChecked) {
            try {
                startRecording()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            resetRecordUi()
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvHeadings)?.text = getString(R.string.sound_test)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
    }

    private fun showVolumeDialog() {
        // OK only closes the dialog; cancel leaves the screen through onBackPressed.
        showTwoOptionsIconDialog(this, {}, { onBackPressed() }, getString(R.string.media_volume_is_off), getString(R.string.ok), getString(R.string.cancel), R.drawable.ic_phone_test)
    }

    /**
     * Replaces any open permission dialog. When shouldShowRationale is false, the positive button
     * opens app settings with requestCode so the outcome comes back through onActivityResult;
     * otherwise it requests the permission again.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, message: String, permissions: Array<String>) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(this, title, message, {
            if (!PermissionHelper.shouldShowRationale(this, permissions)) {
                DeviceUtils.openAppSettings(this, requestCode)
            } else {
                PermissionHelper.requestPermissions(this, permissions, requestCode)
            }
        }, {}, R.drawable.ic_phone_test)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sound_test
    }

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    private fun showSpeakerOnAnimation() {
        findViewById<LottieAnimationView>(R.id.volOff).visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(R.id.volOn).apply {
            visibility = View.VISIBLE
            playAnimation()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setAppOpenAdAllowed(false)
        // The record checkbox still holds the state left by the tap that asked for permission, so
        // toggleRecording now acts on that tap.
        if (requestCode == this.requestCode && PermissionHelper.hasPermissions(this, recordPermissions)) {
            toggleRecording()
        }
    }

    /**
     * super runs first, then the players and recorder are released; if playback started but the
     * microphone step was not marked, the sound test is flagged as attempted.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        stopTestSound()
        resetControls()
        stopRecorder()

        // Recording was played back but the microphone test was not finished
        if (!AppFlags.isMicrophoneTested() && playbackStarted) {
            AppFlags.setSoundTestAttempted(true)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llStartTest -> {
                // A zero STREAM_MUSIC volume shows the volume dialog instead of playing the clip.
                if (isMediaVolumeOn()) {
                    playTestSound()
                } else {
                    showVolumeDialog()
                }
            }
            R.id.cbRecordStartStop -> {
                // Without the permission the tap is held back: the request result, or a return
                // from settings, calls toggleRecording later.
                if (PermissionHelper.hasPermissions(this, recordPermissions)) {
                    toggleRecording()
                } else {
                    PermissionHelper.requestPermissions(this, recordPermissions, requestCode)
                }
            }
            R.id.cbPlayPause -> {
                togglePlayback()
            }
        }
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.main))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Releases both players and the recorder and removes any pending progress update so it cannot
     * run after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        resetControls()
        stopTestSound()
        stopRecorder()
        handler.removeCallbacks(progressUpdater)
    }

    /**
     * The result counts only when every entry is granted, and an empty result array triggers
     * nothing. For one permission answered as denied, the granted count of 0 differs from 1, so
     * the rationale dialog appears if the permission is still missing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.requestCode) {
            val grantedPermissions = ArrayList<String>()
            grantResults.indices.forEach {
                if (grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[it])
                }
            }
            if (grantedPermissions.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    toggleRecording()
                }
            } else if (!PermissionHelper.hasPermissions(this, rationalePermissions)) {
                val audioPermission = getString(R.string.audio_permission)
                val audioPermissionAlertMsg = getString(R.string.audio_permission_alert_msg)
                showPermissionRationale(requestCode, audioPermission, audioPermissionAlertMsg, rationalePermissions)
            }
        }
    }
}
