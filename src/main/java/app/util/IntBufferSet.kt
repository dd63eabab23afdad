package app.util

class IntBufferSet(bufferSize:Int) {
    private val first: IntArray = IntArray(bufferSize)
    private val second: IntArray = IntArray(bufferSize)
    private val third: IntArray = IntArray(bufferSize)

    /**
     * This returns the live array, so writes by callers change this set.
     */
    fun getThird(): IntArray = third

    fun getSecond(): IntArray = second
}
