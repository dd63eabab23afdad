/*
 * Runs a staged connectivity check: Wi-Fi is watched passively through a connectivity broadcast,
 * Bluetooth is then switched on, and GPS is checked last before the result screen opens. Progress
 * lives in AppFlags, so setUpToolbar can resume at the Bluetooth or GPS stage when the screen is
 * created again. Three broadcast receivers drive the moves between stages. Each is tracked in
 * registeredReceivers so that it is unregistered at most once. Two main-thread handlers delay the
 * step from Bluetooth to GPS and from GPS to the result screen, and onBackPressed cancels both.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import app.util.AppFlags
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.NetworkChecker
import app.util.PermissionHelper
import app.util.showLocationConfirmationDialog
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity

class ConnectivityTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Latches the first TURNING_ON or ON broadcast. The adapter usually sends both, and without
     * the latch the next step would be posted twice.
     */
    private var bluetoothStateChanged = false
    /**
     * Passed to DeviceUtils.requestLocationSettings and matched again in onActivityResult.
     */
    private val requestLocationCode = 3
    private val nextStepHandler = Handler(Looper.getMainLooper())
    private val finishHandler = Handler(Looper.getMainLooper())
    private var gpsStatus: String? = null
    /**
     * Request code for the runtime BLUETOOTH_CONNECT request, matched in
     * onRequestPermissionsResult.
     */
    private val bluetoothPermissionRequestCode = 21
    private val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT
    )
    /**
     * Set by scheduleFinish so finishRunnable is posted at most once, even when several GPS paths
     * reach it.
     */
    private var checkScheduled = false
    /**
     * Receivers that are currently registered. register adds to it and unregister removes from it,
     * so onDestroy can pass all three receivers without unregistering one twice, which Android
     * rejects with IllegalArgumentException.
     */
    private val registeredReceivers = HashSet<BroadcastReceiver>()

    /**
     * A null receiver, such as connectivityReceiver after startBluetoothTest clears it, is still
     * passed to registerReceiver but is never tracked.
     */
    private fun register(receiver: BroadcastReceiver?, filter: IntentFilter) {
        registerReceiver(receiver, filter)
        receiver?.let { registeredReceivers.add(it) }
    }

    /**
     * Receivers are unregistered from this context, where they were registered, and only once.
     */
    private fun unregister(receiver: BroadcastReceiver?) {
        if (receiver != null && registeredReceivers.remove(receiver)) unregisterReceiver(receiver)
    }

    /**
     * Reached from gpsReceiver on a provider change and from onActivityResult after the location
     * settings screen returns OK. When GPS is on, it records success, drops gpsReceiver and
     * schedules the finish; otherwise it keeps waiting for the next broadcast.
     */
    private fun handleGpsState(context: Context) {
        if (isGpsEnabled(context)) {
            markGpsOn()
            onGpsReady()
        } else {
            gpsStatus = "Gps off"
        }
    }

    /**
     * Receives the result of the system enable-Bluetooth prompt. Only a cancel is handled here, by
     * offering the prompt again or leaving via back. An accepted prompt advances the test through
     * bluetoothStateReceiver.
     */
    private var enableBluetoothLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_CANCELED) {
                showBluetoothPermissionDialog(
                    "Enabled Bluetooth",
                    "Enable bluetooth for check to working bluetooth functionality or not."
                )
            }
        }

    /**
     * Runs on return from the app details screen. It clears loading and retries the Bluetooth
     * stage only if the permission is now granted; otherwise the screen stays where it was.
     */
    private val appSettingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult<Intent, ActivityResult>(
        ActivityResultContracts.StartActivityForResult(),
    ) { _ ->
        setLoading(false)
        if (PermissionHelper.hasPermissions(this, bluetoothPermissions)) {
            startBluetoothTest()
        }
    }

    private fun requestBluetoothEnable() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        enableBluetoothLauncher.launch(enableBtIntent)
    }

    private fun showBluetoothPermissionDialog(title: String, message: String) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this,
            title,
            message,
            { _ ->
                requestBluetoothEnable()
            },
            { _ -> onBackPressed() },
            R.drawable.ic_bluetooth
        )
    }

    /**
     * The positive action opens app settings when shouldShowRationale is false, because a runtime
     * request would then show no prompt; otherwise it asks again. The negative action does
     * nothing, which leaves the Bluetooth stage waiting.
     */
    private fun showNearbyDevicesDialog(title: String, message: String) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this,
            title,
            message,
            { _ ->
                if (!PermissionHelper.shouldShowRationale(this, bluetoothPermissions)) {
                    // Open the app settings so the permission can be granted there
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.setData(Uri.parse("package:${this.packageName}"))
                    appSettingsLauncher.launch(intent)
                } else {
                    // Request the permission again
                    PermissionHelper.requestPermissions(
                        this,
                        bluetoothPermissions,
                        bluetoothPermissionRequestCode
                    )
                }
            },
            {}, R.drawable.ic_nearby
        )
    }

    private var bluetoothStateReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ERROR is the fallback when the extra is missing, and it matches neither accepted
            // state, so such broadcasts are ignored.
            val state: Int =
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if ((state == (BluetoothAdapter.STATE_TURNING_ON) || state == (BluetoothAdapter.STATE_ON))) {
                    if (!bluetoothStateChanged) {
                        bluetoothStateChanged = true
                        scheduleNextStep()
                    }
                }
            }
        }
    }

    /**
     * Runs 3 s after Bluetooth is on or found absent. The Bluetooth flag must be set first,
     * because startGpsTest returns early without it.
     */
    private val nextStepRunnable = Runnable {
        AppFlags.setBluetoothTested(true)
        findViewById<LinearLayout>(ViewIds.startTestLayout).visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.wifiAnimation).visibility = View.INVISIBLE
        startGpsTest()
    }

    /**
     * Compares the exact message text from NetworkChecker, so any other status leaves Wi-Fi
     * untested. Setting test-started means a later recreation resumes at the Bluetooth stage.
     */
    private var connectivityReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                val statusCode: String =
                    NetworkChecker().getNetworkStatusMessage(context).toString()
                if ((statusCode == "Wifi is connected")) {
                    findViewById<AppCompatTextView>(ViewIds.testMessage).text =
                        getString(R.string.wifi_test_complete)
                    AppFlags.setWifiTested(true)
                    AppFlags.setTestStarted(true)
                }
            }
        }
    }

    private var gpsReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleGpsState(context)
        }
    }

    /**
     * Runs 2 s after both Bluetooth and GPS are tested. It sets every stage flag, opens
     * TestResultActivity with a title extra, then finishes so back does not return here.
     */
    private val finishRunnable = Runnable {
        if (!AppFlags.isWifiTested()) {
            AppFlags.setWifiTested(false)
        } else if (AppFlags.isWifiTested()) {
            AppFlags.setWifiTested(true)
        }
        if (!AppFlags.isGpsWorking()) {
            AppFlags.setGpsWorking(false)
        } else if (AppFlags.isGpsWorking()) {
            AppFlags.setGpsWorking(true)
        }
        AppFlags.setBluetoothTested(true)
        AppFlags.setGpsTested(true)
        AppFlags.setConnectivityTested(true)
        AppFlags.setTestStarted(true)
        val finishIntent =
            Intent(this@ConnectivityTestActivity, TestResultActivity::class.java).putExtra(
                "activity name",
                getString(R.string.connectivity_test_result)
            )
        startActivity(finishIntent)
        finish()
    }

    /**
     * Called from onCreate. setUpToolbar, the last step, also decides which stage to resume.
     */
    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rootLayout))
        setupClickListeners()
        setUpToolbar()
    }

    private fun startGpsTest() {
        // Runs only after the Bluetooth stage and only until GPS is tested, so a repeat call does
        // nothing.
        if (!AppFlags.isBluetoothTested() || AppFlags.isGpsTested()) return

        //disable Bluetooth
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            // Turns Bluetooth off before the GPS stage begins.
            bluetoothAdapter.disable()
        }

        findViewById<LottieAnimationView>(ViewIds.wifiAnimation).visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(ViewIds.bluetoothAnimation).visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(ViewIds.gpsAnimation).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.testTitle).text = getString(R.string.gps)
        findViewById<AppCompatTextView>(ViewIds.testMessage).text = getString(R.string.location_sample)

        // Dropped so that disabling the adapter, or any later change, cannot reach it. The field
        // is kept, and onDestroy's unregister becomes a no-op through the set.
        if (bluetoothStateReceiver != null) {
            unregister(bluetoothStateReceiver)
        }
        checkGpsState()
    }

    /**
     * If GPS is already on, the finish is scheduled directly. Otherwise confirming the dialog
     * opens location settings, with the result handled in onActivityResult, and declining skips
     * the stage. gpsReceiver is registered in both dialog cases, so turning location on by any
     * route also completes the stage.
     */
    private fun checkGpsState() {
        if (isGpsEnabled(this)) {
            markGpsOn()
            scheduleFinish()
        } else {
            showLocationConfirmationDialog(
                this,
                { _ ->
                    DeviceUtils.requestLocationSettings(this, requestLocationCode)
                }, { _ ->
                    skipGpsTest()
                }
            )

            register(gpsReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        }
    }

    /**
     * Shared end of the GPS stage for both success and skip.
     */
    private fun onGpsReady() {
        if (gpsReceiver != null) {
            unregister(gpsReceiver)
        }
        scheduleFinish()
    }

    private fun scheduleFinish() {
        // Both flags are needed. For example, Bluetooth is set by nextStepRunnable and GPS by
        // skipGpsTest, giving one post 2 s later; a fresh, unstarted screen returns here without
        // posting.
        if (!AppFlags.isBluetoothTested() || !AppFlags.isGpsTested() || checkScheduled) return
        checkScheduled = true
        finishHandler.postDelayed(finishRunnable, 2000)
    }

    /**
     * Entered from the Start click, a resume, a permission grant or a return from app settings;
     * the guard stops it after Bluetooth is tested.
     */
    private fun startBluetoothTest() {
        if (AppFlags.isBluetoothTested()) return

        findViewById<LottieAnimationView>(ViewIds.wifiAnimation).visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(ViewIds.bluetoothAnimation).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.startTestLayout).visibility = View.GONE
        findViewById<AppCompatTextView>(ViewIds.testTitle).text = getString(R.string.bluetooth)
        findViewById<AppCompatTextView>(ViewIds.testMessage).text = getString(R.string.bluetooth_sample)

        // Wi-Fi watching ends when the Bluetooth stage starts. The field is nulled, so later
        // register calls pass null and track nothing.
        if (connectivityReceiver != null) {
            unregister(connectivityReceiver)
            connectivityReceiver = null
        }

        // Without an adapter the test still moves to GPS after the delay, with Bluetooth counted
        // as tested.
        if (bluetoothAdapter == null) {
            showToast("Device does not support Bluetooth", true)
            scheduleNextStep()
            return
        }

        // Below Android 12 no runtime permission exists for this, so the permission check applies
        // only from S onward.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || PermissionHelper.hasPermissions(
                this,
                bluetoothPermissions
            )
        ) {
            if (!bluetoothAdapter.isEnabled) {
                // Registered before the adapter is turned on, by the system prompt or by enable(),
                // so that the adapter turning on advances the test.
                register(
                    bluetoothStateReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                )
                // From Android 12 the system prompt is used; older versions switch the adapter on
                // directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    requestBluetoothEnable()
                } else {
                    bluetoothAdapter.enable()
                }
            } else {
                // Already on, so the test advances without waiting for a broadcast.
                scheduleNextStep()
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                bluetoothPermissions,
                bluetoothPermissionRequestCode
            )
        }
    }

    private fun registerConnectivityReceiver() {
        // Registered only while Wi-Fi is untested.
        if (!AppFlags.isWifiTested()) {
            register(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.toolbarTitle)?.text = getString(R.string.connectivity_test)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        // A stored mode of 0 picks the light animation files; any other value picks the dark ones.
        val themeMode = AppPref.instance.sharedPreferences.getInt("change_mode", 0)
        if (themeMode == 0) {
            findViewById<LottieAnimationView>(ViewIds.wifiAnimation).setAnimation("wifi_light.json")
            findViewById<LottieAnimationView>(ViewIds.bluetoothAnimation)
                .setAnimation("bluetooth_light.json")
            findViewById<LottieAnimationView>(ViewIds.gpsAnimation).setAnimation("gps_light.json")
        } else {
            findViewById<LottieAnimationView>(ViewIds.wifiAnimation).setAnimation("wifi.json")
            findViewById<LottieAnimationView>(ViewIds.bluetoothAnimation).setAnimation("bluetooth.json")
            findViewById<LottieAnimationView>(ViewIds.gpsAnimation).setAnimation("gps.json")
        }
        // Resume rules: started with nothing tested goes to Bluetooth; Bluetooth tested but GPS
        // not goes to the GPS stage; every other case goes to scheduleFinish, which posts only
        // when both are tested.
        if (AppFlags.isTestStarted() && !AppFlags.isBluetoothTested() && !AppFlags.isGpsTested())
            startBluetoothTest()
        else if (AppFlags.isTestStarted() && AppFlags.isBluetoothTested() && !AppFlags.isGpsTested()) {
            AppFlags.setBluetoothTested(true)
            findViewById<LinearLayout>(ViewIds.startTestLayout).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.wifiAnimation).visibility = View.INVISIBLE
            startGpsTest()
        } else {
            scheduleFinish()
        }
        registerConnectivityReceiver()
    }

    /**
     * Used by both success paths, the check when the stage opens and the broadcast or settings
     * return.
     */
    private fun markGpsOn() {
        gpsStatus = "Gps on"
        AppFlags.setGpsWorking(true)
        AppFlags.setGpsTested(true)
        findViewById<AppCompatTextView>(ViewIds.testMessage).text = getString(R.string.gps_test_complete)
    }

    private fun scheduleNextStep() {
        // Each call posts another run. Repeats on the receiver path are limited only by the
        // bluetoothStateChanged latch.
        nextStepHandler.postDelayed(nextStepRunnable, 3000)
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llStartTest)?.setOnClickListener(this)
    }

    private fun isGpsEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Marks GPS tested without marking it working, then ends the stage like a success.
     */
    private fun skipGpsTest() {
        AppFlags.setGpsTested(true)
        onGpsReady()
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_connectivity_test
    }

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    /**
     * Reloads the banner when the base class reports completion.
     */
    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById(ViewIds.rootLayout))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Below Android 12 this screen may have turned Bluetooth on itself with enable(), so it is
        // turned off again on exit.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                bluetoothAdapter.disable()
            }
        }
        // Only the receivers still registered are unregistered.
        unregister(connectivityReceiver)
        unregister(bluetoothStateReceiver)
        unregister(gpsReceiver)
    }

    /**
     * Loading is cleared for every result. Only the location request is handled: OK rechecks the
     * real GPS state, and any other result skips the stage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setLoading(false)
        if (requestCode == requestLocationCode) {
            if (resultCode == RESULT_OK) {
                handleGpsState(this)
            } else {
                skipGpsTest()
            }
        }
    }

    /**
     * Cancels the pending runnables so the GPS stage or the result screen does not start after
     * leaving, and clears the GPS-working flag.
     */
    override fun onBackPressed() {
        nextStepHandler.removeCallbacks(nextStepRunnable)
        finishHandler.removeCallbacks(finishRunnable)
        AppFlags.setGpsWorking(false)
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()

            R.id.llStartTest -> {
                AppFlags.setTestStarted(true)
                startBluetoothTest()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, an empty result from a cancelled request or a different request code all show
        // the rationale dialog instead.
        if (requestCode == bluetoothPermissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBluetoothTest()
        } else {
            showNearbyDevicesDialog(
                "NearBy Devices",
                "Allow this permission for find nearby devices without this permission not work connectivity."
            )
        }
    }
}
