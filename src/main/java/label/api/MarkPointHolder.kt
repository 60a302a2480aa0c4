/*
 * Exposes mark point data, whose raw payload may be null.
 */
package label.api

/**
 * 获取打标机当前的 MarkPoints
 */
interface MarkPointHolder {
    val markPoints: MarkPointData?

    interface MarkPointData {
        val payload: ByteArray?
    }
}
