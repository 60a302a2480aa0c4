/*
 * Holds a label configuration as package-private fields with defaults, filled by
 * FragmentConfigBle. toLabelSettingBle copies each field into a BLE V2 builder from the driver's
 * factory, adds a fixed stop mode and a fresh config id, and builds the LabelSetting for the given
 * label.
 */
package com.beldelin.one.demo.config;

import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingFactory;
import com.quadaria.label.driver.label.OutOfEffectException;

import java.io.Serializable;
import java.util.UUID;

public class ThSetting implements Serializable {

    /**
     * Serialized with toJson and passed to the factory together with the label.
     */
    AppendInfo appendInfo = new AppendInfo();

    int delayRecordTime = 0;
    int recordInterval = 1;
    float maxTemp = 0;
    float minTemp = 0;
    int maxHumidity = 0;
    int minHumidity = 0;
    boolean isCbHumidity = false;
    String labelName = null;

    LabelSetting.WarningType isWarningAccumulate = LabelSetting.WarningType.SINGLE;
    int delayWarning = 0;
    boolean isReportWithEn = true;
    boolean isKeepOn = true;
    boolean isButtonBoot = false;
    int delayBootTime = 0;
    boolean isCentigrade = true;
    boolean isOneOffLabel = true;

    short timeZone = 0;

    public LabelSetting toLabelSettingBle(Label label) throws OutOfEffectException {

        LabelSetting.BuilderBleV2 builder = LabelSettingFactory.INSTANCE.bleBuilderV2(label, appendInfo.toJson());
        // Narrowing to short keeps only the low 16 bits, so a delay of 40000 becomes 40000 - 65536
        // = -25536.
        builder.setDelayTime((short) delayRecordTime);
        builder.setSampleInterval((short) recordInterval);
        builder.setTempUpperLower(maxTemp, minTemp);
        builder.setHumidityUpperLower(maxHumidity, minHumidity);
        // The two boot flags are always opposite: button boot true gives (true, false), and false
        // gives (false, true).
        builder.setBootMode(isButtonBoot,!isButtonBoot);
        builder.setStopMode(true,true,false);
        builder.setTempOnly(isCbHumidity);
        // A null name leaves the builder's own label name unchanged.
        if (labelName != null) {
            builder.setLabelName(labelName);
        }
        // A new random id on every call, so two settings built from the same fields still differ.
        builder.setConfigId(UUID.randomUUID());
        builder.setWarningDelay((short) delayWarning);
        builder.setWarningType(isWarningAccumulate);
        builder.isKeepOn(isKeepOn);
        builder.reportLanguage(isReportWithEn ? LabelSetting.ReportLanguage.ENGLISH : LabelSetting.ReportLanguage.CHINESE);
        builder.setBootDelayTime(delayBootTime);
        builder.setReportTimeZone(timeZone);
        builder.setReportCFType(isCentigrade);
        builder.setOneOffLabel(isOneOffLabel);

        return builder.build();
    }

}
