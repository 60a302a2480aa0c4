/*
 * Holds five string fields of shipping details and converts them to and from JSON with Gson, using
 * short keys in the JSON text.
 */
package com.beldelin.one.demo.config;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppendInfo implements Serializable {
    /**
     * Each field starts as an empty string, so a key missing from parsed JSON keeps that value.
     * For example, sender is read and written under the key ser.
     */
    @SerializedName("wbNB")
    String wbNumber = "";
    @SerializedName("boxNB")
    String boxNB = "";
    @SerializedName("pIntro")
    String produceIntro = "";
    @SerializedName("ser")
    String sender = "";
    @SerializedName("rer")
    String receiver = "";

    /**
     * Package-private, so only classes in this package can produce the JSON form.
     */
    String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON for this class.
     */
    public static AppendInfo fromJson(String json) {
        try {
            return new Gson().fromJson(json, AppendInfo.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public String getWbNumber() {
        return wbNumber;
    }

    public void setWbNumber(String wbNumber) {
        this.wbNumber = wbNumber;
    }

    public String getBoxNB() {
        return boxNB;
    }

    public void setBoxNB(String boxNB) {
        this.boxNB = boxNB;
    }

    public String getProduceIntro() {
        return produceIntro;
    }

    public void setProduceIntro(String produceIntro) {
        this.produceIntro = produceIntro;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}
