// Replacement for the FingerLock library (not served by any registry here): a small fingerprint
// helper over the platform FingerprintManager, with the members this app calls.
package com.aitorvs.android.fingerlock

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

interface FingerLockResultCallback {
    fun onFingerLockReady()
    fun onFingerLockError(errorCode: Int, throwable: Exception)
    fun onFingerLockAuthenticationSucceeded()
    fun onFingerLockScanning(enrollment: Boolean)
}

object FingerLock {
    const val FINGERPRINT_NOT_SUPPORTED = 0
    const val FINGERPRINT_PERMISSION_DENIED = 1
    const val FINGERPRINT_REGISTRATION_NEEDED = 2
    const val UNRECOVERABLE_VALIDATION_ERROR = 3
    const val FINGERPRINT_UNRECOGNIZED = 5

    /**
     * The callback is the context; it hears onFingerLockReady, or the error that stops it.
     */
    fun initialize(context: Context, keyName: String): FingerLockManager {
        val manager = FingerLockManager(context, context as FingerLockResultCallback)
        Handler(Looper.getMainLooper()).post { manager.checkReady() }
        return manager
    }
}

@Suppress("DEPRECATION")
class FingerLockManager internal constructor(
    private val context: Context,
    private val callback: FingerLockResultCallback
) {
    private var cancellationSignal: CancellationSignal? = null

    private val fingerprintManager: FingerprintManager?
        get() = context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager

    internal fun checkReady() {
        val manager = fingerprintManager
        when {
            manager == null || !manager.isHardwareDetected -> callback.onFingerLockError(
                FingerLock.FINGERPRINT_NOT_SUPPORTED, Exception("Fingerprint is not supported"))
            !manager.hasEnrolledFingerprints() -> callback.onFingerLockError(
                FingerLock.FINGERPRINT_REGISTRATION_NEEDED, Exception("No fingerprint is enrolled"))
            else -> callback.onFingerLockReady()
        }
    }

    /**
     * Listens for one fingerprint; a match ends it.
     */
    fun start() {
        val manager = fingerprintManager ?: return
        stop()
        val signal = CancellationSignal()
        cancellationSignal = signal
        try {
            manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    cancellationSignal = null
                    callback.onFingerLockAuthenticationSucceeded()
                }

                override fun onAuthenticationFailed() {
                    callback.onFingerLockError(FingerLock.FINGERPRINT_UNRECOGNIZED,
                        Exception("Fingerprint not recognized"))
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    callback.onFingerLockError(FingerLock.UNRECOVERABLE_VALIDATION_ERROR,
                        Exception(errString?.toString()))
                }
            }, null)
            callback.onFingerLockScanning(!manager.hasEnrolledFingerprints())
        } catch (e: SecurityException) {
            callback.onFingerLockError(FingerLock.FINGERPRINT_PERMISSION_DENIED, e)
        }
    }

    fun stop() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }
}
