/*
 * Measures gaps between recorded timestamps, starting from the moment the instance is created.
 */
package app.codec2

class TimeIntervalRecorder {
    private val startTime = System.currentTimeMillis()
    private val timestamps = mutableListOf<Long>()

    /**
     * E.g. start 1000 with timestamps 1200 and 1500 gives [200, 300]; no timestamps gives an empty
     * list.
     */
    fun getIntervals(): List<Long> {
        val intervals = mutableListOf<Long>()
        var lastTimestamp = startTime

        for (timestamp in timestamps) {
            val interval = timestamp - lastTimestamp
            intervals.add(interval)
            lastTimestamp = timestamp
        }

        return intervals
    }

    override fun toString(): String {
        return getIntervals().map { "${it}ms" }.toList().toString()
    }

}
