package e3

/**
 * Told by [base.BaseActivity] when the ad, consent and billing set-up it owns is done.
 */
interface CompleteListener {
    fun onComplete()
}
