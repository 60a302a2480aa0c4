package app.setting

import app.label.setting.BleRecord
import java.util.Arrays
import java.util.zip.DataFormatException

object SettingsParser {
    @Throws(DataFormatException::class)
    fun parseSettings(bootRegion: BootRegion, storeAddress: Int, settingBytes: ByteArray): DeviceSettings? {
        // The marker check runs before any tag check, so a region with the NFC marker gets
        // ThSetting2 whatever tag it carries.
        if (hasNfcMarker(bootRegion)) {
            return ThSetting2(storeAddress, settingBytes)
        }
        // Tag 12 is tested before tag 13, so a record with both gets ThRecordSetting.
        return if (bootRegion is BleRecord && bootRegion.hasTag12Header()) {
            ThRecordSetting(
                storeAddress,
                settingBytes,
                bootRegion.isVersionAtLeast1201()
            )
        } else if (bootRegion is BleRecord && bootRegion.hasTag13Header()) {
            ThSetting(storeAddress, settingBytes, isDivideHLWarningLabel = bootRegion.hasTag13Header())
        } else ThSetting(storeAddress, settingBytes)
    }

    fun hasNfcMarker(bootRegion: BootRegion): Boolean {
        // Arrays.equals also returns true when both arrays are null.
        return Arrays.equals(bootRegion.getMarkerBytes(), BootRegion.getMagic())
    }

    fun hasBleMarker(bootRegion: BootRegion): Boolean {
        return Arrays.equals(bootRegion.getMarkerBytes(), BleRecord.headerBytes)
    }
}
