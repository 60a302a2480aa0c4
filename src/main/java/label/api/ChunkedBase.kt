/*
 * Base for chunked transfers with 0x200 chunks by default, a lazily built ScsiCommandWrapper and
 * headerSize fixed at 13.
 */
package label.api

import app.transfer.ScsiCommandWrapper

abstract class ChunkedBase(
        val chunkLength: Int = 0x200
) : AbstractProtocol() {

    val helper: ScsiCommandWrapper by lazy {
        ScsiCommandWrapper(this)
    }

    val headerSize: Int = 13

    abstract val capacity: Int

}
