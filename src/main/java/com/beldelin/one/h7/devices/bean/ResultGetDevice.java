package com.beldelin.one.h7.devices.bean;

import android.content.Context;

import com.beldelin.one.h7.common.bean.BaseBean;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * A logger as the web service lists it: its number and name, the last update, its state and the
 * latest reading of each sensor. BleDevice, the logger seen over BLE, extends it.
 */
public class ResultGetDevice extends BaseBean {
    public String type;
    public String state;
    private String deviceNumber;
    private String name;
    protected String updateTime;
    private String isOffline = "0";
    private List<RsBean> temperature;
    private RsBean humidity;
    private RsBean battery;

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getIsOffline() {
        return isOffline;
    }

    public List<RsBean> getTemperature() {
        return temperature;
    }

    public RsBean getHumidity() {
        return humidity;
    }

    public RsBean getBattery() {
        return battery;
    }

    /** A sensor in state "1" is outside its limits. */
    public boolean isWarning() {
        if (humidity != null && "1".equals(humidity.getState())) {
            return true;
        }
        if (temperature != null) {
            for (RsBean bean : temperature) {
                if ("1".equals(bean.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isNormal() {
        return !isWarning();
    }

    public String getWorkStatusStr(Context context) {
        return state;
    }

    public ResultGetDevice copyDevice() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), getClass());
    }

    /**
     * One sensor: its reading and limits as numeric text, whether it is offline or in warning
     * ("1"), and the sensor's address and name.
     */
    public static class RsBean implements Serializable {
        private String data;
        private String max;
        private String min;
        private String isOffline;
        private String state;
        private String maddress;
        private String bname;

        public String getData() {
            return data;
        }

        public String getMax() {
            return max;
        }

        public String getMin() {
            return min;
        }

        public String getIsOffline() {
            return isOffline;
        }

        public String getState() {
            return state;
        }

        public String getMaddress() {
            return maddress;
        }

        public String getBname() {
            return bname;
        }
    }
}
