/*
 * Exposes a temperature and, when present, a humidity parsed from a sensor record and logged.
 */
package label.api

import app.codec2.ByteConverter
import app.codec2.SdkLog

/**
 * 获取打标机当前的温度与湿度
 */
interface SensorSource {
    val reading: TemperatureReading?

    class TemperatureReading(recordBytes: ByteArray) {
        // The offset is subtracted and the result divided by 100, so a read value of 7185 gives
        // 25.0.
        private val temperature: Float = (ByteConverter.readShortBE(recordBytes, 1) - 4685) / 100f
        private var humidity: Float? = null

        init {
            // Humidity stays null if byte 3 or byte 4 is zero, byte 3 is 0xFF, or byte 4 is 0xFE.
            val includesHumidity = !(
                    recordBytes[3].toInt() == 0 ||
                            recordBytes[4].toInt() == 0 ||
                            recordBytes[3] == (-1).toByte() ||
                            recordBytes[4] == (-2).toByte()
                    )
            if (includesHumidity) {
                humidity = ByteConverter.readShortBE(recordBytes, 3) / 100f
            }
            SdkLog.info("cur temp= $temperature, rh= $humidity")
        }
    }
}
