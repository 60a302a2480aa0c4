/*
 * Reading helpers: big-endian value of an array's last two bytes, and Celsius-to-Fahrenheit
 * conversion for any type other than CENTIGRADE.
 */
package app.codec

import com.quadaria.label.driver.label.ThValues

fun ByteArray.lastTwoBytesToInt(): Int {
    if (isEmpty()) return 0
    if(size<2){
        return last().toInt() and 0xFF
    }
    // E.g. an array ending 0x01, 0x2C gives 256 + 44 = 300.
    return (this[size - 2].toInt() shl 8) + (this[size - 1].toInt() and 0xFF) // 高字节左移8位 + 低字节
}

fun Float.convertTemperature(type: ThValues.Type): Float {
    if(type == ThValues.Type.CENTIGRADE){
        return this
    }else{
        return (32 + this * 1.8).toFloat()
    }
}
