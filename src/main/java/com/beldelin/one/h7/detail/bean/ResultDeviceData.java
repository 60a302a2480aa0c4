package com.beldelin.one.h7.detail.bean;

import com.beldelin.one.h7.common.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of "getData": the readings of a device's sensors, each tagged with the sensor's address.
 */
public class ResultDeviceData extends BaseBean {
    private List<HsBean> hs;

    public List<HsBean> getHs() {
        return hs;
    }

    public void setHs(List<HsBean> hs) {
        this.hs = hs;
    }

    public static class HsBean implements Serializable {
        private String val;
        /** "yyyy/MM/dd HH:mm:ss" */
        private String dateTime;
        private String maddress;

        public String getVal() {
            return val;
        }

        public String getDateTime() {
            return dateTime;
        }

        public String getMaddress() {
            return maddress;
        }
    }
}
