/*
 * Wraps a native library that decodes temperature and humidity readings from raw bytes and
 * computes statistics and limit checks on the results. The static block loads the library when the
 * class is initialised, and get() hands out one shared instance. Every other method is native, so
 * how each one treats lengths, limits, types and empty arrays is set by the library, not by this
 * class.
 */
package com.quadaria.label.driver.jni;

import app.codec2.SdkLog;

public class THDecoder {
    /**
     * Holds the single instance; it stays null until the first call to get().
     */
    private static THDecoder thDecoder;

    static {
        try {
            System.loadLibrary("th-decoder");
        }catch (Exception e){
            SdkLog.error("Load decode temp humidity jni library exception");
        }
    }

    /**
     * Private, so instances can only come from get().
     */
    private THDecoder(){
    }

    /**
     * Being synchronized makes the null check and the creation one step, so two threads making the
     * first call at the same time still share one instance.
     */
    public  static synchronized THDecoder get(){
        if(thDecoder == null){
            thDecoder = new THDecoder();
        }
        return thDecoder;
    }

    public native float[] decodeTemp(byte[] data,float multiplicator,float offset,int length,int type);

    public native float[] decodeTempFahrenheit(byte[] data,float multiplicator,float offset,int length,int type);

    public native float[] decodeHumidity(byte[] data,float multiplicator,float offset,int length);


    public native int[] decodeHumidityInt(byte[] data,float multiplicator,float offset,int length);

    public native float[] toFahrenheit(float[] data);

    public native float min(float[] data, int length);

    public native float max(float[] data, int length);

    public native float average(float[] data);

    public native int minInt(int[] data, int length);

    public native int maxInt(int[] data, int length);

    public native float averageInt(int[] data);

    public native int minPosition(float[] data, int length, int element);

    public native int maxPosition(float[] data, int length, int element);


    public native int[] overLimitInt(int[] data, int length, int limit);
    public native int[] underLimitInt(int[] data, int length, int limit);

    public native float[] overLimitFCount(float[] data, int length, float limit);

    public native float[] underLimitFCount(float[] data, int length, float limit);

    public native int minPositionInt(int[] data, int length, int element);

    public native int maxPositionInt(int[] data, int length, int element);

    public native int[] outsideLimitFCount(float[] data, int length, float lowLimit, float topLimit);

    public native int[] outsideLimitFCount2(float[] data, float[] dataType, int length, float humLowLimit, float humTopLimit,float tempLowLimit, float tempTopLimit);

    public native float mtk(float[] data);
}
