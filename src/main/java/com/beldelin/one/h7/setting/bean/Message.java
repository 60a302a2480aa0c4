/*
 * An ORMLite row for one alert; the fields have only setters, and ORMLite writes and reads them
 * through the annotated fields.
 */
package com.beldelin.one.h7.setting.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A device alert kept by MessageDao; listed newest "time" first.
 */
@DatabaseTable(tableName = "tb_message")
public class Message {
    /**
     * ORMLite assigns the id on insert; until then it stays 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String alert;
    @DatabaseField
    private String deviceNumber;
    @DatabaseField(columnName = "time")
    private Date time;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
