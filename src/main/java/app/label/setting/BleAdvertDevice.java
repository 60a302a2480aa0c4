/*
 * Turns one BLE advertisement payload into the label readings exposed through AdapterBle. The
 * constructor stores the name, address, RSSI and raw bytes, then parseAdvertisement reads the high
 * nibble of byte 16 and hands the bytes to parseBasicData, parseSensorData or parseExtendedData.
 * Each of these fills the shared fields that the getters return unchanged. Only the raw bytes and
 * identity fields go into a Parcel, and the Parcel constructor runs parseAdvertisement again, so
 * every derived field is rebuilt from rawData rather than serialized. Fields a parser does not
 * touch keep their Java defaults; for example, the custom limits stay 0 outside parseSensorData.
 */
package app.label.setting;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadaria.label.driver.label.FirmwareInfo;
import com.quadaria.label.driver.label.ble.AdapterBle;

import app.codec2.ByteConverter;
import app.codec2.FloatRounder;
import app.codec2.HexTimeCodec;
import app.label.LabelId;
import label.api.PropertyBitsHolder;

/**
 * 使用广播包解析方案
 */
public class BleAdvertDevice implements AdapterBle {
    /**
     * Rebuilds instances through the protected Parcel constructor, which parses the stored
     * advertisement bytes again.
     */
    public static final Parcelable.Creator<BleAdvertDevice> CREATOR = new Parcelable.Creator<BleAdvertDevice>() {
        @Override
        public BleAdvertDevice createFromParcel(Parcel source) {
            return new BleAdvertDevice(source);
        }

        @Override
        public BleAdvertDevice[] newArray(int size) {
            return new BleAdvertDevice[size];
        }
    };
    private final String address;
    private boolean parcelFlag = false;
    private String name;
    private int rssi;
    /**
     * Kept undecoded so writeToParcel can send the bytes and the receiving side can parse them
     * again.
     */
    private byte[] rawData;
    /**
     * 电池电压
     */
    private float power = 0F;
    /**
     * 温度报警上限
     */
    private float labelTempUp;
    /**
     * 温度报警下限
     */
    private float labelTempDown;
    /**
     * 标签id
     */
    private String labelId;
    /**
     * 温度
     */
    private Float temp;
    /**
     * 湿度
     */
    private Integer rh;
    /**
     * Set from byte 26 equalling 0xa0 in the basic and extended layouts, and from the top three
     * bits of byte 10 in the sensor layout.
     */
    private boolean tempNormal;
    /**
     * Set from byte 27 equalling 0x50 in the basic and extended layouts, and from the top three
     * bits of byte 10 in the sensor layout.
     */
    private boolean rhNormal;
    /**
     * 标签状态
     */
    private byte labelStatus;
    /**
     * Basic and extended layouts set this for status byte 0x55 or 0xff; the sensor layout sets it
     * only when the top two bits of byte 11 are 0x80.
     */
    private boolean recording;
    private boolean oneOffLabel;
    private boolean unusedLabel;
    private boolean hasBootButton;
    /**
     * The four custom limits are written only by parseSensorData; every other layout leaves them
     * at 0.
     */
    private float customTempUp;
    private float customTempDown;
    private int customRhUp;
    private int customRhDown;
    private FirmwareInfo.SensorType sensorType;
    /**
     * lcd设备
     */
    private boolean lcdDevice=false;

    /**
     * 已解析
     */
    private boolean parsed=false;

    /**
     * 可加装外接探头设备
     */
    private boolean attachableExternalSensor=false;

    /**
     * A null device name is stored as "". Parsing runs here, so the getters are populated as soon
     * as construction ends. The basic and extended layouts read up to index 28, so a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public BleAdvertDevice(BluetoothDevice device,  int rssi, byte[] rawData) {
        String deviceName = device.getName();
        this.name=deviceName==null?"":deviceName;
        this.address = device.getAddress();
        this.rssi = rssi;
        this.rawData = rawData;
        parseAdvertisement(rawData);
    }

    /**
     * 按广播包类型(rawData[16]高4位)选择解析方式
     */
    void parseAdvertisement(byte[] rawData) {
        // The right shift sign-extends the byte, and the mask keeps only the four type bits: 0x41
        // gives 4 and 0xF3 gives 0xF.
        int optionsA = ((rawData[16] >> 4) & 0xf);
        if (optionsA == 0xf || optionsA == 0) {
            //原始广播包
            parseBasicData(rawData);
        } else if (optionsA == 0x4) {
            parseSensorData(rawData,false);
            parseLcdFlag(rawData);
        } else if (optionsA == 0x3) {
            parseSensorData(rawData,true);
        } else if (optionsA == 0x1 || optionsA == 0x2) {
            // Types 1 and 2 differ only in how the label id is formatted inside parseExtendedData.
            parseExtendedData(rawData, optionsA);
        }else {
            // Any nibble not listed above is also parsed with the extended layout.
            parseExtendedData(rawData, optionsA);
        }
        // The parsed flag is set only for types 0, 0xf and 1.
        if(optionsA == 0x0 || optionsA == 0xf || optionsA == 0x1){
            parsed=true;
        }
    }

    /**
     * lcd标签为6
     */
    void parseLcdFlag(byte[] rawData) {
        // Takes bits 5..3 of byte 11. This runs only for type 4, so lcdDevice stays false in every
        // other layout.
        int deviceType = (rawData[11] >> 3) & 0x7;
        this.lcdDevice= deviceType==0x6;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public float getCustomRhWorkLimitedDown() {
        return customRhDown;
    }

    @Override
    public float getCustomRhWorkLimitedUp() {
        return customRhUp;
    }

    @Override
    public float getCustomTempWorkLimitedDown() {
        return customTempDown;
    }

    @Override
    public float getCustomTempWorkLimitedUp() {
        return customTempUp;
    }

    @Override
    public String getLabelId() {
        return labelId;
    }

    @Override
    public byte getLabelStatus() {
        return labelStatus;
    }

    @Override
    public float getLabelTempWorkLimitedDown() {
        return labelTempDown;
    }

    @Override
    public float getLabelTempWorkLimitedUp() {
        return labelTempUp;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float getPower() {
        return power;
    }

    @Override
    public Integer getRh() {
        return rh;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public Float getTemp() {
        return temp;
    }

    @Override
    public boolean isAttachableExternalSensor() {
        return attachableExternalSensor;
    }

    @Override
    public boolean isHasBootButton() {
        return hasBootButton;
    }

    @Override
    public boolean isLcdDevice() {
        return lcdDevice;
    }

    @Override
    public boolean isOneOffLabel() {
        return oneOffLabel;
    }

    @Override
    public boolean isRecordingStatus() {
        return recording;
    }

    @Override
    public boolean isRhNormal() {
        return rhNormal;
    }

    @Override
    public boolean isTempNormal() {
        return tempNormal;
    }

    @Override
    public boolean isUnusedLabel() {
        return unusedLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.name);
        // The write order must match the read order in the Parcel constructor: address, name,
        // bytes, rssi, flag.
        dest.writeByteArray(this.rawData);
        dest.writeInt(this.rssi);
        dest.writeByte(parcelFlag ? (byte) 1 : (byte) 0);
    }

    @Override
    public FirmwareInfo.SensorType getSensorType() {
        return sensorType;
    }

    private void parseBasicData(byte[] rawData) {
        //board id 24bit
        byte[] bytes = new byte[3];
        System.arraycopy(rawData, 9, bytes, 0, 3);
        // The basic layout takes its label id from the three bytes at indices 9..11.
        labelId = HexTimeCodec.bytesToHexTrimmed(bytes, 0);
        byte temp = rawData[26];
        byte rh = rawData[27];
        // Two 0xFF bytes mean no battery reading, so power is 0. Otherwise the big-endian 16-bit
        // value is divided by 100, e.g. 0x01 0x2C gives 300, which becomes 3.00.
        if (rawData[16] == (byte) 0xFF && rawData[17] == (byte) 0xFF) {
            power = 0;
        } else {
            //电池电量
            power=((ByteConverter.readShortBE(rawData, 16) & 0xffff) / 100F);
        }
        byte status = rawData[28];
        this.labelStatus=status;
        // The whole status byte is stored as labelStatus; only 0x55 and 0xff count as recording.
        if (status == (byte) 0x55 || status==(byte)0xff) {
            recording = true;
        } else {
            recording = false;
        }
        tempNormal=temp == (byte) 0xa0;
        rhNormal=rh == (byte)0x50;

        byte flag = rawData[24];
        // Byte 24 gives the label flags: 0xc3 means one-off and in use, 0xc0 means one-off and
        // unused, and anything else means not one-off and unused.
        if (flag == (byte) 0xc3) {
            oneOffLabel = true;
            unusedLabel = false;
        } else if (flag == (byte) 0xc0) {
            oneOffLabel = true;
            unusedLabel = true;
        } else {
            oneOffLabel = false;
            unusedLabel = true;
        }
        sensorType = readSensorType(rawData[10]);
        hasBootButton=new PropertyBitsHolder.ShortPropertyBits(rawData[11]).hasFlag();
        // This layout carries no alarm range, so fixed limits of 80 and -40 are used.
        labelTempUp = 80F;
        labelTempDown = -40F;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, then re-derives every parsed
     * field from rawData.
     */
    protected BleAdvertDevice(Parcel in) {
        this.address = in.readString();
        this.name = in.readString();
        this.rawData = in.createByteArray();
        this.rssi = in.readInt();
        this.parcelFlag = in.readByte() != 0;
        //解析广播数据
        parseAdvertisement(rawData);
    }

    private void parseExtendedData(byte[] rawData, int optionsA) {
        //board id-40bit
        byte[] bytes = new byte[5];
        // The id is the five bytes at 18..22. Type 2 formats them as a composite id, and every
        // other type uses plain hex.
        System.arraycopy(rawData, 18, bytes, 0, 5);
        if (optionsA == 0x2) {
            labelId = LabelId.Companion.formatCompositeId(bytes);
        } else {
            labelId = HexTimeCodec.bytesToHex(bytes, 0);
        }
        byte temp = rawData[26];
        byte rh = rawData[27];

        // Masking with 0xfff drops the upper nibble of byte 16, which holds the layout type. For
        // example, 0x11 0xF4 gives 0x1F4 = 500, which becomes 5.00.
        if (rawData[16] == (byte) 0xFF && rawData[17] == (byte) 0xFF) {
            power = 0;
        } else {
            //电池电量
            power = ((ByteConverter.readShortBE(rawData, 16) & 0xfff) / 100F);
        }
        byte status = rawData[28];
        this.labelStatus=status;
        if (status == (byte) 0x55 || status==(byte)0xff) {
            recording = true;
        } else {
            recording = false;
        }
        tempNormal=temp == (byte) 0xa0;
        rhNormal=rh == (byte)0x50;
        byte flag = rawData[24];

        if (flag == (byte) 0xc3) {
            oneOffLabel = true;
            unusedLabel = false;
        } else if (flag == (byte) 0xc0) {
            oneOffLabel = true;
            unusedLabel = true;
        } else {
            oneOffLabel = false;
            unusedLabel = true;
        }
        sensorType = readSensorType(rawData[10]);
        hasBootButton=new PropertyBitsHolder.ShortPropertyBits(rawData[11]).hasFlag();
        // A cleared bit 4 in byte 11 marks a label that can take an external sensor.
        attachableExternalSensor=((rawData[11] & (byte)0x10)!=(byte)0x10);
        byte tempAlarmRange = rawData[9];
        // The high nibble times 10 is the upper limit; the low three bits times 10 are the lower
        // limit, with bit 3 as the sign. For example, 0x8A gives 80 and -20, while 0xff falls back
        // to 80 and -40.
        if (tempAlarmRange == (byte) 0xff) {
            labelTempUp = 80F;
            labelTempDown = -40F;
        } else {
            labelTempUp = ((tempAlarmRange >> 4) & 0xf) * 10;
            labelTempDown = ((tempAlarmRange & 0x7) * 10) * (((tempAlarmRange & 0x8) > 0) ? -1F : 1F);
        }
        if (rawData[12] == (byte)0xFF && rawData[13] == (byte)0xFF) {
            //温度未解析
            this.temp=null;
        } else {
            // Subtracts an offset of 4685 and divides by 100, so a raw 6000 gives 13.15.
            float measureTemp = (ByteConverter.readShortBE(rawData, 12) - 4685) / 100F;
            this.temp = measureTemp;
        }
        if (rawData[14] == (byte)0xFF && rawData[15] == (byte)0xFF) {
            this.rh = null;
        } else {
            // A raw 5000 gives 50.00, which FloatRounder turns into the integer 50.
            float measureRh = (ByteConverter.readShortBE(rawData, 14)) / 100F;
            int rh1 = FloatRounder.roundToInt(measureRh);
            this.rh = rh1;
        }
    }

    /**
     * Used by the basic and extended layouts with byte 10; isPlain maps to TEMP_RH and everything
     * else maps to TEMP.
     */
    private FirmwareInfo.SensorType readSensorType(byte flag) {
        PropertyBitsHolder.PropertyBits bits = new PropertyBitsHolder.PropertyBits(flag);
        if (bits.isPlain()) {
            return FirmwareInfo.SensorType.TEMP_RH;
        } else {
            return FirmwareInfo.SensorType.TEMP;
        }
    }

    /**
     * Decodes the packed sensor layout from bytes 9..24. originTemp is true only for type 3, and
     * it changes how negative temperatures are converted.
     */
    void parseSensorData(byte[] rawData,boolean originTemp) {
        byte tempAlarmRange = rawData[9];
        if (tempAlarmRange == (byte) 0xff) {
            labelTempUp = 80F;
            labelTempDown = -40F;
        } else {
            labelTempUp = ((tempAlarmRange >> 4) & 0xf) * 10;
            labelTempDown =  ((tempAlarmRange & 0x7) * 10) * (((tempAlarmRange & 0x8) > 0) ? -1F : 1F);
        }
        byte alarm0 = rawData[10];
        // Splits byte 10 into bits 7..5 (normal flags), bits 4..3 (label kind) and bits 2..0
        // (sensor type).
        byte tempAlarmA=(byte)(alarm0&0xe0);
        byte tempAlarmB=(byte)(alarm0&0x18);
        byte tempAlarmC=(byte)(alarm0&0x7);
        // Values 0x20, 0x40 and 0x60 match no branch, so both flags keep their previous values
        // (false on a new instance).
        if ((tempAlarmA) == (byte) 0x80 || (tempAlarmA) == 0x00) {
            this.tempNormal=true;
            this.rhNormal=true;
        }else if ((tempAlarmA) == (byte) 0xE0) {
            this.tempNormal=false;
            this.rhNormal=false;
        }else if ((tempAlarmA) == (byte) 0xC0) {
            this.tempNormal=false;
            this.rhNormal=true;
        }else if ((tempAlarmA) == (byte) 0xA0) {
            this.tempNormal=true;
            this.rhNormal=false;
        }
        if (tempAlarmB == (byte) 0x18) {
            this.oneOffLabel=false;
            this.unusedLabel=false;
        }else if((tempAlarmB) == (byte) 0x10){
            this.oneOffLabel=false;
            this.unusedLabel=true;
        }else if((tempAlarmB) == (byte) 0x8){
            this.oneOffLabel=true;
            this.unusedLabel=true;
        }else {
            this.oneOffLabel=true;
            this.unusedLabel=false;
        }
        if(tempAlarmC==0x6){
            this.sensorType=FirmwareInfo.SensorType.TEMP;
        }else {
            this.sensorType=FirmwareInfo.SensorType.TEMP_RH;
        }
        // Only the top two bits of byte 11 are used, and each pattern is translated to a
        // labelStatus code. Only 0x80 means recording.
        byte status = (byte)(rawData[11] & (byte) 0xc0);
        if (status == (byte) 0x00) {
            this.labelStatus=(byte)0xaa;
            recording = false;
        } else if (status == (byte)0x40) {
            this.labelStatus=0x33;
            recording = false;
        } else if (status == (byte) 0x80) {
            this.labelStatus=0x55;
            recording = true;
        } else {
            this.labelStatus=(byte)0xcc;
            recording = false;
        }
        // The boot button is present when the low three bits of byte 11 equal 6.
        this.hasBootButton=(byte)(rawData[11]&(byte)0x7)==0x6;

        // Bytes 12..15 are read as one int: bit 31 is the temperature sign, bits 30..21 are
        // temperature tenths, bits 20..14 are humidity, bits 13..7 are the custom RH upper limit
        // and bits 6..0 are the custom RH lower limit.
        int measureTemp = ByteConverter.readIntBE(rawData, 12);
        int tempSign= (rawData[12] & (byte) 0x80) == (byte) 0x80 ? -1 : 1;
        // All ten temperature bits set means no reading.
        if ((measureTemp & 0x7FE00000) == 0x7FE00000) {
            //温度未解析
            this.temp=null;
        } else {
            // The ten-bit value 253 gives 25.3, negated when bit 7 of byte 12 is set.
            this.temp = ((measureTemp & 0x7FE00000) >> 21) / 10F * tempSign;
            // For type 3, a negative reading is converted by subtracting it from -41.4. For
            // example, -5.0 becomes -41.4 + 5.0 = -36.4 before rounding.
            if(tempSign<0 && originTemp){
                float previousTemp = this.temp;
                float roundTemp = FloatRounder.roundTemperature(-41.4F - previousTemp);
                this.temp=roundTemp;
            }
        }
        // All seven humidity bits set means no reading; otherwise 0x0C8000 shifted right by 14
        // gives 50.
        int measureRh = measureTemp & 0x1FC000;
        if (measureRh == 0x1FC000) {
            this.rh=null;
        } else {
            this.rh = measureRh >> 14;
        }
        // Seven bits allow up to 127, so both custom RH limits are capped at 100.
        this.customRhUp = (measureTemp & 0x3F80) >> 7;
        if (customRhUp > 100) {
            customRhUp = 100;
        }
        this.customRhDown = (measureTemp & 0x7F);
        if (customRhDown > 100) {
            customRhDown = 100;
        }
        //电池电量
        if (rawData[16] == (byte) 0xFF && rawData[17] == (byte) 0xFF) {
            power = 0;
        } else {
            power = ((ByteConverter.readShortBE(rawData, 16) & 0xfff) / 100F);
        }
        byte[] bytes = new byte[5];
        System.arraycopy(rawData, 18, bytes, 0, 5);
        this.labelId = LabelId.Companion.formatPrefixedId(bytes);
        // Bytes 23 and 24 are sign-magnitude: bit 7 is the sign and the low seven bits are the
        // value, so 0xB2 gives -50.
        int customTempUpSign = (rawData[23] & (byte) 0x80) == (byte) 0x80 ? -1 : 1;
        int customTempDownSign = (rawData[24] & (byte) 0x80) == (byte) 0x80 ? -1 : 1;
        this.customTempUp = (rawData[23] & 0x7f) * customTempUpSign;
        // An out-of-range upper limit is replaced by 80; the lower limit below it is replaced by
        // -40, so the -50 example becomes -40.
        if (customTempUp > 80F || customTempUp < -40F) {
            customTempUp = 80;
        }
        this.customTempDown = (rawData[24] & 0x7f) * customTempDownSign;
        if (customTempDown > 80F || customTempDown < -40F) {
            customTempDown = -40F;
        }
    }
}
