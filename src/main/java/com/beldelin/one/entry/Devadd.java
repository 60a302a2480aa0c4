/*
 * Holds one reading as three strings: humidity, timestamp and temperature. HttpBleDevAddRequest
 * carries a list of these.
 */
package com.beldelin.one.entry;

public class Devadd {
    /**
     * The values are kept as text with no parsing or validation, and each one is null until set.
     */
    String Humidity;
    String TimeStamp;

    public String getHumidity() {
        return Humidity;
    }

    public void setHumidity(String humidity) {
        Humidity = humidity;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    public String getTemperature() {
        return Temperature;
    }

    public void setTemperature(String temperature) {
        Temperature = temperature;
    }

    String Temperature;
}
