/*
 * Adds an abstract variant flag to the chunked buffer base.
 */
package label.api

abstract class ChunkedVariant(
        chunkLength: Int
) : ChunkedBuffer(chunkLength){

    abstract val isVariant: Boolean
}
