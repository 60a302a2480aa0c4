/*
 * Steps through requests: next advances, reset restarts, and isDone and isFirst report the
 * position.
 */
package label.api

interface Cursor {
    @Throws(CloneNotSupportedException::class)
    fun buildRequest(): ByteArray
    val isDone: Boolean
    val isFirst: Boolean
    fun reset()
    fun next()
}
