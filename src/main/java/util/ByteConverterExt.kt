/*
 * Extension functions that forward to the same-named ByteConverter methods, so byte arrays,
 * strings and numbers can call those conversions as receiver methods.
 */
package util

import app.codec2.ByteConverter

fun ByteArray.bytesToHexString(): String = ByteConverter.bytesToHexString(this)
fun ByteArray.percentDecodeBytes(): String? = ByteConverter.percentDecodeBytes(this)
fun String.urlEncodeToBytes(): ByteArray? = ByteConverter.urlEncodeToBytes(this)
fun Int.intToBytesBE(): ByteArray = ByteConverter.intToBytesBE(this)
fun Short.shortToBytesBE(): ByteArray = ByteConverter.shortToBytesBE(this)
