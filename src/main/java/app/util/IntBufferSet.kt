/*
 * Holds fixed-size int arrays of per-slot minimum and maximum frequencies.
 */
package app.util

class IntBufferSet(bufferSize:Int) {
    private val first: IntArray = IntArray(bufferSize)
    private val minFrequencies: IntArray = IntArray(bufferSize)
    private val maxFrequencies: IntArray = IntArray(bufferSize)

    /**
     * Returns the live array rather than a copy, so a caller's writes change this set's contents.
     */
    fun getMaxFrequencies(): IntArray = maxFrequencies

    fun getMinFrequencies(): IntArray = minFrequencies
}
