/*
 * Picks and constructs the concrete builder for a label, whether USB, NFC or one of the BLE
 * variants, each built from the label and a text value. getBleBuilder chooses among the BLE
 * builders from flags on the label, and every BLE path returns a BuilderBleV2 or a subtype.
 */
package com.quadaria.label.driver.label

import com.quadaria.label.driver.label.LabelSetting.BuilderBle
import com.quadaria.label.driver.label.LabelSetting.BuilderBleExternal
import com.quadaria.label.driver.label.LabelSetting.BuilderBleRecycle
import com.quadaria.label.driver.label.LabelSetting.BuilderBleV2
import com.quadaria.label.driver.label.LabelSetting.BuilderNfc
import com.quadaria.label.driver.label.LabelSetting.BuilderUsb
import app.nfc.NfcLabelSettingBuilder
import app.label.setting.LabelSettingBuilder
import app.label.setting.RecycleLabelSettingBuilder
import app.label.usb.UsbLabelSettingBuilder

object LabelSettingFactory {
    @Throws(OutOfEffectException::class)
    fun bleBuilder(label: Label, text: String): BuilderBle {
        // Passes 1 where bleBuilderV2 passes 2 to the same LabelSettingBuilder constructor.
        return LabelSettingBuilder(label, text, 1)
    }

    @Throws(OutOfEffectException::class)
    fun bleBuilderV2(label: Label, text: String): BuilderBleV2 {
        return LabelSettingBuilder(label, text, 2)
    }

    @Throws(OutOfEffectException::class)
    fun bleExternalSensorBuilder(label: Label, text: String): BuilderBleExternal {
        val externalBuilder = LabelSettingBuilder(
            label,
            text,
            2,
            true
        )
        // Both external temperature and humidity start enabled, so a caller must call
        // setExternalSensor again to turn either off.
        externalBuilder.setExternalSensor(true, true);
        return externalBuilder
    }

    @Throws(OutOfEffectException::class)
    fun bleRecyclableBuilder(label: Label, text: String): BuilderBleRecycle {
        return RecycleLabelSettingBuilder(
            label,
            text,
            2,
            true
        )
    }

    @Throws(OutOfEffectException::class)
    fun getBleBuilder(label: Label, text: String): BuilderBleV2 {
        // Recyclable is tested first, so a label that is both recyclable and external-sensor
        // capable gets the recyclable builder, which does not offer setExternalSensor.
        return when {
            label.isRecyclableLabel -> bleRecyclableBuilder(label, text)
            label.isAttachableExternalSensorLabel -> bleExternalSensorBuilder(label, text)
            else -> bleBuilderV2(label, text)
        }
    }

    /**
     * Unlike the other factory methods, this declares no OutOfEffectException.
     */
    fun nfcBuilder(label: Label, text: String): BuilderNfc {
        return NfcLabelSettingBuilder(label, text)
    }

    @Throws(OutOfEffectException::class)
    fun usbBuilder(label: Label, text: String): BuilderUsb {
        return UsbLabelSettingBuilder(label, text)
    }
}
