package app.core

/**
 * The empty parameter and result of the app-list loading tasks.
 */
class VoidResult private constructor() {
    companion object {
        val instance = VoidResult()
    }
}
