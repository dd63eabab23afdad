/*
 * Holds the app's shared switches in one Kotlin object. Most are boolean results of hardware
 * checks, each with a setter that overwrites it and a getter that reads it back; the rest are a
 * few fixed settings. Every caller in the process sees the same values, because the object has a
 * single instance. Setters do no validation, and no flag is derived from another, so callers must
 * set related flags, such as a Tested flag and its Passed or Working partner, in whatever order
 * their logic needs.
 */
package app.util

object AppFlags {

/**
 * Every flag in this file is process-wide state held only in memory. Each starts false
 * and returns to false whenever the process restarts, because nothing here persists it.
 */
private var cameraTested = false
private var frontCameraPassed = false
private var rearCameraPassed = false
private var flashPassed = false
private var soundTested = false
private var soundTestAttempted = false
private var speakerTested = false
private var microphoneTested = false
private var portsTested = false
private var chargingPortTested = false
private var headsetPortTested = false
private var screenTested = false
private var touchTested = false
private var flagN = false
private var touchScreenWorking = false
private var brightnessTested = false
private var sensorTested = false
private var appOpenAdSuppressed = false
private var bluetoothTested = false
private var gpsTested = false
private var gpsWorking = false
private var firstRunShown = false

/**
 * All three functions in AdDataStore join this bare name to the app data directory. Changing it
 * leaves any file written under the old name in place, where deleteAdData no longer finds it.
 */
private var adDataFileName = "adDataFile"
/**
 * No setter exists for this key, so getLaunchedFromNotifKey returns this same string for the life
 * of the process.
 */
private var launchedFromNotifKey = "launchedFromNotif"

/**
 * Declared as a val set to false, so isDebugMode always returns false and nothing can switch it on
 * at run time.
 */
private val debugMode = false
/**
 * The hour of the day at which the daily reminder window opens; it closes twelve hours later.
 */
private val notificationStartHour = 9

/**
 * The flags below follow the same rules as the flags above: they are in memory only, start false,
 * and are not persisted.
 */
private var volumeUpTested = false
private var volumeDownTested = false
private var powerButtonTested = false
private var hardwareTested = false
private var vibrationTested = false
private var vibrationPassed = false
private var fingerprintTested = false
private var fingerprintPassed = false
private var lightSensorTested = false
private var lightSensorPassed = false
private var proximityTested = false
private var proximityPassed = false
private var motionTested = false
private var accelerometerTested = false
private var gyroscopeTested = false
private var gyroscopeWorking = false
private var compassTested = false
private var compassWorking = false
private var displayTested = false
private var magnifierWorking = false
private var connectivityTested = false
private var testStarted = false
private var wifiTested = false


/**
 * Setters here only assign. They never reset or update other flags, so marking the camera as
 * tested leaves frontCameraPassed, rearCameraPassed and flashPassed as they were.
 */
fun setCameraTested(pDecision: Boolean) {
    cameraTested = pDecision
}

fun isCameraTested(): Boolean {
    return cameraTested
}

fun setFrontCameraPassed(pDecision: Boolean) {
    frontCameraPassed = pDecision
}

fun isFrontCameraPassed(): Boolean {
    return frontCameraPassed
}

fun setRearCameraPassed(pDecision: Boolean) {
    rearCameraPassed = pDecision
}

fun isRearCameraPassed(): Boolean {
    return rearCameraPassed
}

fun setFlashPassed(pDecision: Boolean) {
    flashPassed = pDecision
}

fun isFlashPassed(): Boolean {
    return flashPassed
}

fun setSoundTested(pDecision: Boolean) {
    soundTested = pDecision
}

fun isSoundTested(): Boolean {
    return soundTested
}

/**
 * soundTestAttempted and soundTested are independent, so setting one does not change the other.
 */
fun setSoundTestAttempted(pDecision: Boolean) {
    soundTestAttempted = pDecision
}

fun isSoundTestAttempted(): Boolean {
    return soundTestAttempted
}

fun setSpeakerTested(pDecision: Boolean) {
    speakerTested = pDecision
}

fun isSpeakerTested(): Boolean {
    return speakerTested
}

fun setMicrophoneTested(pDecision: Boolean) {
    microphoneTested = pDecision
}

fun isMicrophoneTested(): Boolean {
    return microphoneTested
}

fun setPortsTested(pDecision: Boolean) {
    portsTested = pDecision
}

fun isPortsTested(): Boolean {
    return portsTested
}

fun setChargingPortTested(pDecision: Boolean) {
    chargingPortTested = pDecision
}

fun isChargingPortTested(): Boolean {
    return chargingPortTested
}

fun setHeadsetPortTested(pDecision: Boolean) {
    headsetPortTested = pDecision
}

fun isHeadsetPortTested(): Boolean {
    return headsetPortTested
}

fun setScreenTested(pDecision: Boolean) {
    screenTested = pDecision
}

fun isScreenTested(): Boolean {
    return screenTested
}

fun setTouchTested(pDecision: Boolean) {
    touchTested = pDecision
}

fun isTouchTested(): Boolean {
    return touchTested
}

/**
 * Stores and returns flagN like every other setter here; no other field is linked to it.
 */
fun setFlagN(pDecision: Boolean) {
    flagN = pDecision
}

fun isFlagN(): Boolean {
    return flagN
}

/**
 * touchScreenWorking and touchTested are separate booleans, so a result can be recorded while
 * touchTested is still false. This object does not prevent that.
 */
fun setTouchScreenWorking(pDecision: Boolean) {
    touchScreenWorking = pDecision
}

fun isTouchScreenWorking(): Boolean {
    return touchScreenWorking
}

fun setBrightnessTested(pDecision: Boolean) {
    brightnessTested = pDecision
}

fun isBrightnessTested(): Boolean {
    return brightnessTested
}

fun setSensorTested(pDecision: Boolean) {
    sensorTested = pDecision
}

fun isSensorTested(): Boolean {
    return sensorTested
}

/**
 * Stored only here. AppOpenAdManager.showAd decides only from its three arguments and does not
 * read this flag, so callers must check isAppOpenAdSuppressed and pass the result in themselves.
 */
fun setAppOpenAdSuppressed(pDecision: Boolean) {
    appOpenAdSuppressed = pDecision
}

fun isAppOpenAdSuppressed(): Boolean {
    return appOpenAdSuppressed
}

fun getAdDataFileName(): String {
    return adDataFileName
}

fun getLaunchedFromNotifKey(): String {
    return launchedFromNotifKey
}

fun isDebugMode(): Boolean = debugMode

/**
 * Callers always get 9. It is a val with no setter, so the reminder window cannot be moved at run
 * time.
 */
fun getNotificationStartHour(): Int = notificationStartHour

/**
 * Takes pValue instead of pDecision, but it behaves like every other setter: a plain assignment
 * with no side effects.
 */
fun setVolumeUpTested(pValue: Boolean) {
    volumeUpTested = pValue
}

fun isVolumeUpTested(): Boolean {
    return volumeUpTested
}

fun setVolumeDownTested(pDecision: Boolean) {
    volumeDownTested = pDecision
}

fun isVolumeDownTested(): Boolean {
    return volumeDownTested
}

fun setPowerButtonTested(pValue: Boolean) {
    powerButtonTested = pValue
}

fun isPowerButtonTested(): Boolean {
    return powerButtonTested
}

/**
 * hardwareTested is separate from volumeUpTested, volumeDownTested and powerButtonTested. Setting
 * those never updates it, so a caller must set it explicitly.
 */
fun setHardwareTested(pDecision: Boolean) {
    hardwareTested = pDecision
}

fun isHardwareTested(): Boolean {
    return hardwareTested
}

/**
 * Each Tested and Passed pair, here and for fingerprint, light sensor and proximity, is set
 * separately. A passed result can therefore exist while its tested flag is still false.
 */
fun setVibrationTested(pDecision: Boolean) {
    vibrationTested = pDecision
}

fun isVibrationTested(): Boolean {
    return vibrationTested
}

fun setVibrationPassed(pDecision: Boolean) {
    vibrationPassed = pDecision
}

fun isVibrationPassed(): Boolean {
    return vibrationPassed
}

fun setFingerprintTested(pDecision: Boolean) {
    fingerprintTested = pDecision
}

fun isFingerprintTested(): Boolean {
    return fingerprintTested
}

fun setFingerprintPassed(pDecision: Boolean) {
    fingerprintPassed = pDecision
}

fun isFingerprintPassed(): Boolean {
    return fingerprintPassed
}

fun setLightSensorTested(pDecision: Boolean) {
    lightSensorTested = pDecision
}

fun isLightSensorTested(): Boolean {
    return lightSensorTested
}

fun setLightSensorPassed(pDecision: Boolean) {
    lightSensorPassed = pDecision
}

fun isLightSensorPassed(): Boolean {
    return lightSensorPassed
}

fun setProximityTested(pDecision: Boolean) {
    proximityTested = pDecision
}

fun isProximityTested(): Boolean {
    return proximityTested
}

fun setProximityPassed(pDecision: Boolean) {
    proximityPassed = pDecision
}

fun isProximityPassed(): Boolean {
    return proximityPassed
}

/**
 * motionTested is not computed from accelerometerTested or gyroscopeTested; each of the three
 * reads back only as it was last set.
 */
fun setMotionTested(pDecision: Boolean) {
    motionTested = pDecision
}

fun isMotionTested(): Boolean {
    return motionTested
}

fun setAccelerometerTested(pDecision: Boolean) {
    accelerometerTested = pDecision
}

fun isAccelerometerTested(): Boolean {
    return accelerometerTested
}

fun setGyroscopeTested(pDecision: Boolean) {
    gyroscopeTested = pDecision
}

fun isGyroscopeTested(): Boolean {
    return gyroscopeTested
}

fun setGyroscopeWorking(pDecision: Boolean) {
    gyroscopeWorking = pDecision
}

fun isGyroscopeWorking(): Boolean {
    return gyroscopeWorking
}

fun setCompassTested(pDecision: Boolean) {
    compassTested = pDecision
}

fun isCompassTested(): Boolean {
    return compassTested
}

fun setCompassWorking(pDecision: Boolean) {
    compassWorking = pDecision
}

fun isCompassWorking(): Boolean {
    return compassWorking
}

fun setDisplayTested(pDecision: Boolean) {
    displayTested = pDecision
}

fun isDisplayTested(): Boolean {
    return displayTested
}

fun setMagnifierWorking(pDecision: Boolean) {
    magnifierWorking = pDecision
}

fun isMagnifierWorking(): Boolean {
    return magnifierWorking
}

fun setConnectivityTested(pDecision: Boolean) {
    connectivityTested = pDecision
}

fun isConnectivityTested(): Boolean {
    return connectivityTested
}

/**
 * testStarted is not linked to any individual test flag. Setting it to false clears none of them,
 * so starting a new run means resetting each flag the run depends on.
 */
fun setTestStarted(pDecision: Boolean) {
    testStarted = pDecision
}

fun isTestStarted(): Boolean {
    return testStarted
}

fun setWifiTested(pDecision: Boolean) {
    wifiTested = pDecision
}

fun isWifiTested(): Boolean {
    return wifiTested
}

fun setBluetoothTested(pDecision: Boolean) {
    bluetoothTested = pDecision
}

fun isBluetoothTested(): Boolean {
    return bluetoothTested
}

fun setGpsTested(pDecision: Boolean) {
    gpsTested = pDecision
}

fun isGpsTested(): Boolean {
    return gpsTested
}

fun setGpsWorking(pDecision: Boolean) {
    gpsWorking = pDecision
}

fun isGpsWorking(): Boolean {
    return gpsWorking
}

fun setFirstRunShown(pDecision: Boolean) {
    firstRunShown = pDecision
}

fun isFirstRunShown(): Boolean {
    return firstRunShown
}
}
