/*
 * Holds one batch of float rows in a nested list, together with a long timestamp and an int jg,
 * each stored and returned as given.
 */
package com.beldelin.one.h7.detail.bean;

import java.util.ArrayList;

public class ResultBleData {
    private ArrayList<ArrayList<Float>> data;
    private long timestamps;
    private int jg;

    public long getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long timestamps) {
        this.timestamps = timestamps;
    }

    public int getJg() {
        return jg;
    }

    public void setJg(int jg) {
        this.jg = jg;
    }

    public ArrayList<ArrayList<Float>> getData() {
        return data;
    }

    public void setData(ArrayList<ArrayList<Float>> data) {
        this.data = data;
    }
}
