/*
 * Stores one sensor sample as an ORMLite row in tb_bledata and decodes samples from device bytes.
 * parseLiveData reads one timestamped reading with optional humidity. parseBleData turns a block
 * of two-byte readings into beans that carry only a temperature value.
 */
package com.beldelin.one.h7.ble.bean;

import com.beldelin.one.h7.ble.BlePackUtils;
import com.beldelin.one.h7.common.bean.BaseBean;
import com.beldelin.one.h7.utils.AppUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "tb_bledata")
public class BleDataBean extends BaseBean {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public int index;
    @DatabaseField()
    public Date startdatatime;
    /**
     * Unique, so the database rejects a second row with the same timestamp.
     */
    @DatabaseField(unique = true)
    public Date datatime;
    @DatabaseField()
    public float data;
    @DatabaseField()
    public float min;
    @DatabaseField()
    public float max;
    /**
     * The humidity fields have no DatabaseField annotation, so they are not stored in the table.
     */
    public float humidity;
    public float humMin;
    public float humMax;
    @DatabaseField
    public boolean istem=true;
    @DatabaseField
    private String time;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStartdatatime() {
        return startdatatime;
    }

    public void setStartdatatime(Date startdatatime) {
        this.startdatatime = startdatatime;
    }

    public Date getDatatime() {
        return datatime;
    }

    public void setDatatime(Date datatime) {
        this.datatime = datatime;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public boolean isIstem() {
        return istem;
    }

    public void setIstem(boolean istem) {
        this.istem = istem;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Expects six time bytes, then a temperature whole byte and hundredths byte, then a humidity
     * pair in the same form when hasHum is set.
     */
    public static BleDataBean parseLiveData(byte[] data,boolean hasHum){
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        String time = BlePackUtils.parseTime(byteBuffer, false);
        byte tem = byteBuffer.get();
        byte temP = byteBuffer.get();

        float temFloat = AppUtils.getTemHeight(tem) + 0.01f * temP;

        BleDataBean beanTmp= new BleDataBean();
        beanTmp.setData(temFloat);
        beanTmp.setTime(time);

        if(hasHum){
            byte hum = byteBuffer.get();
            byte humP = byteBuffer.get();
            float humFloat = AppUtils.getTemHeight(hum) + 0.01f * humP;
            beanTmp.humidity=humFloat;
        }

        // Parses the formatted string back into a Date. If parsing fails, the stack trace is
        // printed and datatime stays null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            beanTmp.datatime=format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return beanTmp;
    }

    /**
     * Each reading takes two bytes and an odd trailing byte is ignored, so five bytes give two
     * beans. Only data is set; time and datatime stay null.
     */
    public static BleDataBean[] parseBleData(byte[] bArr){
        int length = bArr.length/2;
        BleDataBean[] datas = new BleDataBean[length];
        ByteBuffer byteBuffer = ByteBuffer.wrap(bArr);
        for (int i = 0; i < length; i++) {
            byte tem = byteBuffer.get();
            byte temP = byteBuffer.get();
            float temFloat=0;
            int temH = AppUtils.getTemHeight(tem);
            // A negative whole part (sign bit set) subtracts the fraction, so -3 with 25 gives -3.25.
            if(tem>=0){
                temFloat = temH + 0.01f * temP;
            }else{
                temFloat = temH - 0.01f * temP;
            }
            BleDataBean beanTmp= new BleDataBean();
            beanTmp.setData(temFloat);
            datas[i]=beanTmp;
        }
        return datas;
    }

    @Override
    public String toString() {
        return "BleDataBean{" +
                "time='" + time + '\'' +
                ", data=" + data +
                ", humidity=" + humidity+
                '}';
    }
}
