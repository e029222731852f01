/*
 * Fixed-capacity ring buffer: add writes at writeIndex and wraps around, overwriting the oldest
 * entry once count reaches maxSize. Reads map logical positions, oldest first, onto the array.
 */
package nl.solvitec.jdbc

class MaxSizeArray<T>(private val maxSize: Int) {
    init {
        require(maxSize > 0) { "maxSize must be > 0" }
    }

    private val elements: Array<Any?> = arrayOfNulls(maxSize)
    var count = 0
        private set
    private var writeIndex = 0

    @Synchronized
    fun add(element: T) {
        elements[writeIndex] = element
        // With maxSize 3, after four adds writeIndex is 1 and count stays 3, so slot 1 holds the
        // oldest element.
        writeIndex = (writeIndex + 1) % maxSize
        if (count < maxSize) count++
    }

    @Suppress("UNCHECKED_CAST")
    fun get(index: Int): T {
        // Negative indexes count back from the newest, so get(-1) is the most recent element.
        val actualIndex = if (index < 0) count + index else index
        if(full())
            // When full, the oldest element sits at writeIndex, so logical position 0 maps there.
            return elements[(actualIndex + writeIndex + maxSize) % maxSize] as T
        else
            return elements[(actualIndex + maxSize) % maxSize] as T
    }

    @Suppress("UNCHECKED_CAST")
    fun elements(): List<T> {
        val result = ArrayList<T>(count)
        for(i in 0..<count) {
            val index: Int
            if (count == maxSize) {
                index = (writeIndex + i) % maxSize
            } else {
                index = i
            }
            result.add(elements[index] as T)
        }
        return result
    }


    fun clear() {
        for(i in elements.indices) {
            elements[i] = null
        }
        count = 0
        writeIndex = 0
    }

    fun full(): Boolean = count == maxSize

    @Suppress("UNCHECKED_CAST")
    fun oldest(): T? {
        return if(full())
            elements[writeIndex] as T
        else if(count > 0)
            elements[0] as T
        else
            null
    }

    fun first(): T? = oldest()

    fun last(): T? = if (count > 0) get(-1) else null
}
