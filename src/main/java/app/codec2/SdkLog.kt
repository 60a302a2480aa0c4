/*
 * Routes log output to android.util.Log under the "SDK" tag or a caller's tag. Every method first
 * checks debugEnabled, a private val set to false, so as shown none of them writes anything. Byte
 * variants render each array with ByteConverter.bytesToHexString and print the resulting list
 * after the message.
 */
package app.codec2

import android.util.Log

/**
 * 调试日志辅助类.
 */
object SdkLog {
    private const val TAG = "SDK"
    /**
     * Constant switch; turning logging on means changing this value.
     */
    private val debugEnabled = false

    @JvmStatic
    fun debug(msg: String) {
        if (debugEnabled)
            Log.d(TAG, msg)
    }

    @JvmStatic
    fun info(msg: String) {
        if (debugEnabled)
            Log.i(TAG, msg)
    }

    @JvmStatic
    fun warn(msg: String) {
        if (debugEnabled)
            Log.w(TAG, msg)
    }

    @JvmStatic
    fun error(msg: String) {
        if (debugEnabled)
            Log.e(TAG, msg)
    }

    @JvmStatic
    fun errorBytes(msg: String, byteArrays: List<ByteArray>) {
        if (debugEnabled) {
            // The hex conversion runs only inside the guard, so disabled logging does no
            // conversion work.
            val list = byteArrays.map {
                ByteConverter.bytesToHexString(it)
            }.toList()
            Log.e(TAG, "$msg$list")
        }
    }

    @JvmStatic
    fun warnTagged(
        tag: String?,
        msg: String,
    ) {
        if (debugEnabled)
            Log.w(tag, msg)
    }

    @JvmStatic
    fun infoTagged(
        tag: String,
        msg: String,
    ) {
        if (debugEnabled)
            Log.i(tag, msg)
    }

    @JvmStatic
    fun errorTagged(
        tag: String,
        msg: String,
    ) {
        if (debugEnabled)
            Log.e(tag, msg)
    }

    @JvmStatic
    fun infoBytes(
        msg: String,
        byteArrays: List<ByteArray>,
    ) {
        if (debugEnabled) {
            val list = byteArrays.map {
                ByteConverter.bytesToHexString(it)
            }.toList()
            // Goes through info(), which checks the flag again and uses the SDK tag.
            info("$msg$list")
        }
    }

    @JvmStatic
    fun infoHex(
        msg: String,
        bytes: ByteArray,
    ) {
        if (debugEnabled)
            info("$msg${ByteConverter.bytesToHexString(bytes)}")

    }
}
