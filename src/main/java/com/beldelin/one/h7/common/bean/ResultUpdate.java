package com.beldelin.one.h7.common.bean;

/**
 * Answer of the service method "checkAppLatestVersion": the newest released version, its change
 * log and where its APK is downloaded.
 */
public class ResultUpdate extends BaseBean {
    private String version;
    private String changeLog;
    private String downloadAddress;

    public String getVersion() {
        return version;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public String getDownloadAddress() {
        return downloadAddress;
    }
}
