package app.label.setting

import app.codec2.ByteConverter
import app.label.LabelImpl
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException

/**
 * Builder of the setting of a recyclable BLE label: a RecycleLabelSetting, set like any BLE V2
 * setting. recyclable is the flag the factory passes, always true.
 */
class RecycleLabelSettingBuilder @Throws(OutOfEffectException::class) constructor(
    label: Label,
    text: String,
    type: Int,
    recyclable: Boolean
) : LabelSettingBuilder(
    RecycleLabelSetting(label as LabelImpl, ByteConverter.charsToBytes(text), type.toShort(), firstPage(label)),
    text
), LabelSetting.BuilderBleRecycle
