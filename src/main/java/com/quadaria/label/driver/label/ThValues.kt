/*
 * Describes read-only access to a label's recorded temperature and humidity values, with
 * temperatures in Celsius or Fahrenheit and humidity as both int and float arrays. The nested
 * external interfaces add a container of records keyed by position, where the position also maps
 * to a record time, and the container supports first and last lookups per measurement type.
 */
package com.quadaria.label.driver.label

import java.util.Calendar

interface ThValues {
    val tempValueAmount: Int
    /**
     * Callers that pass no type get Celsius.
     */
    fun getTempValues(type: Type = Type.CENTIGRADE): FloatArray
    val humidityValueAmount: Int
    val humidityValues: IntArray
    val humidityValuesF: FloatArray
    fun lastModified(): Long
    val isTempOnly: Boolean

    enum class Type {
        CENTIGRADE,
        FAHRENHEIT
    }

    enum class Precision(val value: Int) {
        PRECISION_1F(1),
        PRECISION_2F(2)
    }

    interface ThValuesExternal : ThValues {
        fun getThValuesExtContainer(type: Type = Type.CENTIGRADE): ThValuesExtContainer?
    }

    interface ThValuesExtContainer {
        val isAttached: Boolean
        val isHadTemp: Boolean
        val isHadHums: Boolean
        val temps: FloatArray
        val humidities: FloatArray
        /**
         * Each entry's position ties it to getRecordTime and to getExternalThValue.
         */
        val thValues: List<ThValueExternal>
        fun getRecordTime(position: Int): Calendar
        fun getFirstRecord(type: ThValueExternal.Type): ThValueExternal?
        fun getLastRecord(type: ThValueExternal.Type): ThValueExternal?
    }

    interface ThValueExternal {
        val temp: Float?
        val humidity:Float?
        val position: Int

        enum class Type(val type: Int) {
            TEMP(0),
            HUMIDITY(1)
        }
    }

    companion object {
        @Deprecated("此属性将要别丢弃，计算本次读取的记录组数改为直接从LabelSettingReadEvent获取")
        const val TEMP_HUMIDITY_STRUCTURE = 4
        @Deprecated("此属性将要别丢弃，计算本次读取的记录组数改为直接从LabelSettingReadEvent获取")
        const val TEMP_ONLY_STRUCTURE = 4
    }
}
