/*
 * Sizes are chunk multiples: capacity is unitSize times chunkLength and totalSize is count times
 * chunkLength. For example, 4 chunks of 0x200 give 2048.
 */
package label.api

abstract class ChunkedBuffer(
        chunkLength: Int
) : ChunkedBase(chunkLength), Sized {

    abstract val count: Int

    abstract val unitSize: Int

    override val capacity: Int
        get() = unitSize * chunkLength

    val maxSize: Int
        get() = 8388608

    val totalSize: Int
        get() = count * chunkLength
}
