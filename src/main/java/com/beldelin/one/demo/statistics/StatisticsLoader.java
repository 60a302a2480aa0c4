/*
 * Reads the temperature and humidity samples stored on each label that the label driver reports,
 * gives every sample a timestamp, and hands the results to a display screen. loadLabels fetches
 * the label list through a callback, and for each label loadStatistics starts a worker thread that
 * runs the synchronized load method. load reads the label's BLE settings and picks a path from
 * MainActivity's recording flag and status. On two of its paths it cuts the samples into chunks
 * (5000, 5000, then the rest), each in two timestamp variants, and stores them as JSON in
 * MainActivity's shared-preferences editor under keys data1 to data6. It then starts MainActivity2
 * or MainActivity1 with the settings as extras. All results pass through static fields, so each
 * load call replaces what the previous one left there.
 */
package com.beldelin.one.demo.statistics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.beldelin.one.App;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.MainActivity1;
import com.beldelin.one.demo.MainActivity2;
import com.beldelin.one.demo.config.AppendInfo;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.entry.Devadd;
import com.beldelin.one.entry.HttpBleDevAddRequest;
import com.beldelin.one.utils.StringUtil;
import com.google.gson.Gson;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelManager;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.ThValues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Has no instance state: callers read temps, the six lists, set and temponly from the static
 * fields after a load has run.
 */
public class StatisticsLoader {
    /**
     * Temperatures from the most recent load on either list-building path, in Celsius or
     * Fahrenheit according to the label's isCentigrade setting.
     */
    public static float[] temps;
    /**
     * Holds samples 0 to 4999 with timestamps from getDateToString and is saved as data1; list1
     * takes samples 5000 to 9999 (data2), and list2 takes sample 10000 onward (data3).
     */
    public static List<Devadd> list = new ArrayList<Devadd>();
    public static List<Devadd> list1 = new ArrayList<Devadd>();
    public static List<Devadd> list2 = new ArrayList<Devadd>();
    /**
     * Holds the same samples as list, list1 and list2, but timestamped by getDateToString1 plus
     * the StringUtil.xialing correction; they are saved as data4, data5 and data6.
     */
    public static List<Devadd> list3 = new ArrayList<Devadd>();
    public static List<Devadd> list4 = new ArrayList<Devadd>();
    public static List<Devadd> list5 = new ArrayList<Devadd>();
    /**
     * Hour value from which getDateToString1 subtracts the report zone; it starts at 8 and load
     * replaces it with StringUtil.shiqus() before any timestamp is built.
     */
    public static int shiqus=8;
    /**
     * Chunk indicator: 0 for fewer than 5000 samples, 1 for 5000 to 9999, and 2 for 10000 or more;
     * it tells the next screen which data keys this run wrote.
     */
    public static int set =0;
    /**
     * Copied from ThValues.isTempOnly on every load and passed on as the temponly extra.
     */
    public static boolean temponly=true;
    public static ProgressDialog leConnProgressDialog = null;
    /**
     * Asks the label driver for its labels, and the callback starts one loadStatistics thread per
     * label. Because load is synchronized, those threads run one after another in no fixed order,
     * and the last one to finish decides the stored data.
     */
    public static void loadLabels() {
        LabelDriver.INSTANCE.getLabelManager().getLabelList(new LabelManager.LoadLabelsCallback() {
                    @Override
                    public void onLoadLabels(List<? extends Label> labelList) {
                        Lg.i("getMinHumidity= " + labelList.size());
                        for(Label label : labelList){
                            loadStatistics(label);
                        }
                    }

                    // Only logs: when no labels are available, nothing is loaded and no screen is
                    // opened.
                    @Override
                    public void onDataNotAvailable() {
                        Lg.i("无此标签");
                    }
                });
    }

    /**
     * Runs load on a new thread, so reading the samples, formatting thousands of dates and
     * committing preferences stay off the caller's thread.
     */
    public static void loadStatistics(Label label){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper, which Android requires before a Handler can be
                // created on that thread; every call gets a fresh thread, so prepare runs only
                // once per thread.
                Looper.prepare();
                StatisticsLoader.load(label);
            }
        }).start();
    }

    /**
     * Synchronized on the class so that threads started by loadLabels cannot interleave their
     * writes to temps, set, temponly, the six lists and the shared preferences editor.
     */
    private static synchronized void load(Label label){
        final LabelSetting.LabelSettingBle labelSettingBle = (LabelSetting.LabelSettingBle) label.getLabelSetting();
        // A label without settings returns here before any shared state is touched, so the data
        // from the previous load stay in place.
        if(labelSettingBle == null){
            Lg.i("标签未配置，无统计数据");
            return;
        }
        Lg.i("----------打印配置信息--------------");
        Lg.i("ceshi111:labelId= " + label.getId());
        Lg.i("ceshi111:getMaxHumidity= " + labelSettingBle.getMaxHumidity());
        Lg.i("ceshi111:getMinHumidity= " + labelSettingBle.getMinHumidity());
        Lg.i("ceshi111:getMaxTemp= " + labelSettingBle.getMaxTemp());
        Lg.i("ceshi111:getMinTemp= " + labelSettingBle.getMinTemp());
        Lg.i("ceshi111:sensorType= " + labelSettingBle.getSensorType());
        Lg.i("ceshi111:getText= " + labelSettingBle.getText());
        //解析标签文本中的附加信息
        final AppendInfo appInfo = AppendInfo.fromJson(labelSettingBle.getText());
        // AppendInfo.fromJson may yield null, so every later use of appInfo falls back to an empty
        // string.
        Lg.i("ceshi111:append info produceIntro= " + (appInfo == null ? "" : appInfo.getProduceIntro()));
        Lg.i("ceshi111:getBootTime= " + labelSettingBle.getBootTime());
        Lg.i("ceshi111:getBootTime= " + labelSettingBle.getBootTime().getTimeInMillis());
        Lg.i("ceshi111:delay record time= " + (int) labelSettingBle.getSampleInterval());
        Lg.i("ceshi111:delay record time= " + labelSettingBle.getWarningType());


        Lg.i("ceshi111:delay record time= " + labelSettingBle.getDelayTime());
        Lg.i("ceshi111:delay boot time= " + labelSettingBle.getBootDelayTime());
        Lg.i("ceshi111:report time zone= " + (int) labelSettingBle.getReportTimeZone());
        Lg.i("ceshi111:Boot mode= " + labelSettingBle.getBootMode().toString());
        Lg.i("ceshi111:isReportCentigrade= " + labelSettingBle.isCentigrade());
        Lg.i("ceshi111:isOneOffLabel= " + labelSettingBle.isOneOffLabel());
        Lg.i("ceshi111:isTempOnly= " + (labelSettingBle.getThAttribute() == LabelSetting.THAttribute.TEMP));

        Lg.i("ceshi111:isOneOffLabel= " + (appInfo == null ? "" : appInfo.getBoxNB()));
        // thValues carries the raw samples; the unit conversion happens when getTempValues is
        // called with a Type below.
        final ThValues thValues = labelSettingBle.getThValues();
        Lg.i("ceshi111:isTempOnly= " + thValues.isTempOnly());
        // Set before the branch, so the MainActivity1 path below also passes this run's value.
        temponly=thValues.isTempOnly();
        Log.i("ceshi666","ceshi6666:"+(int) MainActivity.status);
          // Three paths follow. When not recording and status is not -52: status 51 builds the
          // lists and opens MainActivity2, and any other status opens MainActivity1 without
          // building lists. When recording, or when status is -52, the outer else builds the same
          // lists and opens MainActivity2.
          if (!MainActivity.isrecording&&MainActivity.status!=-52) {
            Log.i("temphum","ceshi111:11111111111111:51");
            if (MainActivity.status==51){
            if (labelSettingBle.isCentigrade()) {
                // The unit is chosen from the label's own setting, so temps and the timestamps
                // below match what the label reports.
                temps = thValues.getTempValues(ThValues.Type.CENTIGRADE);
            } else {
                temps = thValues.getTempValues(ThValues.Type.FAHRENHEIT);
            }
            // hums may be null, and each use below is guarded. When it is present, it is indexed
            // with the same i as temps, so it needs at least as many entries as temps.
            int[] hums = thValues.getHumidityValues();
            Lg.i("ceshi111:tempValueAmount= " + thValues.getHumidityValueAmount());

            /**温度值列表**/
             if(temps!=null){
                 StringBuilder sb = new StringBuilder();
                 sb.append("temps= ");
                 for (float f : temps) {
                     sb.append(f);
                     sb.append(",");
                 }
                 Lg.i(sb.toString());
             }
            // All six lists are cleared before filling, so that entries from an earlier label or
            // run cannot carry over into this run's chunks.
            list.clear();
            list1.clear();
            list2.clear();
            list3.clear();
            list4.clear();
            list5.clear();
            Log.i("temphum", "ceshi111:" + temps.length);
                // Must run before the loops, because getDateToString1 reads this static value for
                // every sample.
                shiqus = StringUtil.shiqus();
                // Boot time in epoch milliseconds; sample i is placed at bootTime + sampleInterval
                // × i × 60000 ms.
                long time=labelSettingBle.getBootTime().getTimeInMillis();
           //每5000条数据分成一组
                if (temps.length<5000){//不分表
                    set=0;
                    for(int i=0;i<temps.length;i++){
                        //data1
                        Devadd in = new Devadd();
                        // Values are stored as strings by concatenation, so 23.5f becomes "23.5"
                        // and a humidity of 60 becomes "60".
                        in.setTemperature(""+temps[i]);
                        if (hums!=null){
                            in.setHumidity(""+hums[i]);}
                        // Minute offset of sample i in milliseconds, which the next line scales by
                        // the sample interval. Example: i = 3 and an interval of 5 give 180000 × 5
                        // = 900000 ms, which is 15 minutes after boot.
                        long afterDate = i *60*1000L;
                        // getDateToString shifts the instant by (8 − report zone) hours and then
                        // formats it.
                        in.setTimeStamp(getDateToString(labelSettingBle.getSampleInterval()*afterDate+time, labelSettingBle.getReportTimeZone()));
                        list.add(in);
                        //data4
                        Devadd inds = new Devadd();
                        inds.setTemperature(""+temps[i]);
                        if (hums!=null){
                            inds.setHumidity(""+hums[i]);}
                        //data4 的时间额外加上 StringUtil.xialing 给出的修正
                        inds.setTimeStamp(getDateToString1(labelSettingBle.getSampleInterval()*afterDate+time+StringUtil.xialing(getDateToString1(afterDate*labelSettingBle.getSampleInterval()+time, labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                        list3.add(inds);
                    }

                }else if (temps.length>=5000&&temps.length<10000){
                    // Indexes below 5000 go to list and list3; all others go to list1 and list4.
                    set=1;
                    for(int i=0;i<temps.length;i++){
                        if (i<5000){
                            //data1
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(labelSettingBle.getSampleInterval()*afterDate+time, labelSettingBle.getReportTimeZone()));
                            list.add(in);
                            //data4
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(labelSettingBle.getSampleInterval()*afterDate+time+StringUtil.xialing(getDateToString1(afterDate*labelSettingBle.getSampleInterval()+time, labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list3.add(inds);
                        }else {
                            //data2
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(labelSettingBle.getSampleInterval()*afterDate+time, labelSettingBle.getReportTimeZone()));
                            list1.add(in);
                            //data5
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(labelSettingBle.getSampleInterval()*afterDate+time+StringUtil.xialing(getDateToString1(afterDate*labelSettingBle.getSampleInterval()+time, labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list4.add(inds);
                        }
                    }
                }else if (temps.length>=10000) {
                    // The third chunk takes every sample from index 10000 on with no upper bound;
                    // for example, 23000 samples put 13000 entries each into list2 and list5.
                    set=2;
                    for(int i=0;i<temps.length;i++){
                        if (i<5000){
                            //data1
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(labelSettingBle.getSampleInterval()*afterDate+time, labelSettingBle.getReportTimeZone()));
                            list.add(in);
                            //data4
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(labelSettingBle.getSampleInterval()*afterDate+time+StringUtil.xialing(getDateToString1(afterDate*labelSettingBle.getSampleInterval()+time, labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list3.add(inds);
                        }else if (i>=5000&&i<10000){
                            //data2
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(labelSettingBle.getSampleInterval()*afterDate+time, labelSettingBle.getReportTimeZone()));
                            list1.add(in);
                            //data5
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(labelSettingBle.getSampleInterval()*afterDate+time+StringUtil.xialing(getDateToString1(afterDate*labelSettingBle.getSampleInterval()+time, labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list4.add(inds);
                        }else{//>=10000
                            //data3
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(labelSettingBle.getSampleInterval()*afterDate+time, labelSettingBle.getReportTimeZone()));
                            list2.add(in);
                            //data6
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(labelSettingBle.getSampleInterval()*afterDate+time+StringUtil.xialing(getDateToString1(afterDate*labelSettingBle.getSampleInterval()+time, labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list5.add(inds);
                        }
                    }

                }


            Log.i("temphum", "ceshi111:" + list.size());
            Log.i("temphum", "ceshi111:" + list1.size());
            Log.i("temphum", "ceshi111:" + list2.size());

            // Numeric settings travel as strings, with several cast to int first, while set,
            // temponly and temp_type travel as an int and booleans.
            final Intent intent = new Intent(App.getmContext(), MainActivity2.class);
            intent.putExtra("labelid", MainActivity.device_id);
            intent.putExtra("set", set);
            intent.putExtra("temponly", temponly);
            intent.putExtra("name", MainActivity.device_id);
            intent.putExtra("interval", ""+(int) labelSettingBle.getSampleInterval());
            intent.putExtra("max_temp", ""+labelSettingBle.getMaxTemp());
            intent.putExtra("min_temp", ""+labelSettingBle.getMinTemp());
            intent.putExtra("max_hum", ""+(int) labelSettingBle.getMaxHumidity());
            intent.putExtra("min_hum", ""+(int) labelSettingBle.getMinHumidity());
            intent.putExtra("open_delay", ""+labelSettingBle.getDelayTime());
            intent.putExtra("baojing_delay", ""+(int) labelSettingBle.getWarningDelay());
            intent.putExtra("baojing_type", ""+labelSettingBle.getWarningType());
            intent.putExtra("open_type", ""+labelSettingBle.getBootMode());
            intent.putExtra("temp_type", (labelSettingBle.isCentigrade()));
            intent.putExtra("shiqu", ""+(int) labelSettingBle.getReportTimeZone());
            // Container, pallet, sender, receiver and description come from the label text's
            // appended info, or become empty strings when it is absent.
            intent.putExtra("jizhuang", ""+(appInfo == null ? "" : appInfo.getBoxNB()));
            intent.putExtra("tuopan", ""+(appInfo == null ? "" : appInfo.getWbNumber()));
            intent.putExtra("send", ""+(appInfo == null ? "" : appInfo.getSender()));
            intent.putExtra("receive", ""+(appInfo == null ? "" : appInfo.getReceiver()));
            intent.putExtra("descrip", ""+(appInfo == null ? "" : appInfo.getProduceIntro()));
            // Only the keys for chunks built in this run are written. For set 0, data2, data3,
            // data5 and data6 keep whatever was stored before, so the set extra is what tells
            // which keys belong to this run.
            if (set==0){
                MainActivity.sharedit.putString("data1",zifuchuan(list));
                MainActivity.sharedit.putString("data4",zifuchuan(list3));
                // commit writes synchronously on this worker thread, so the data are stored before
                // the activity is started below and can read them.
                MainActivity.sharedit.commit();
            }else if (set==1){
                MainActivity.sharedit.putString("data1",zifuchuan(list));
                MainActivity.sharedit.putString("data2",zifuchuan(list1));
                MainActivity.sharedit.putString("data4",zifuchuan(list3));
                MainActivity.sharedit.putString("data5",zifuchuan(list4));
                MainActivity.sharedit.commit();
            }else if (set==2){
                MainActivity.sharedit.putString("data1",zifuchuan(list));
                MainActivity.sharedit.putString("data2",zifuchuan(list1));
                MainActivity.sharedit.putString("data3",zifuchuan(list2));
                MainActivity.sharedit.putString("data4",zifuchuan(list3));
                MainActivity.sharedit.putString("data5",zifuchuan(list4));
                MainActivity.sharedit.putString("data6",zifuchuan(list5));
                MainActivity.sharedit.commit();
            }
            // Needed because the activity is started from the application context rather than from
            // an Activity, which Android refuses without NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getmContext().startActivity(intent);
        }else {
                // This path opens MainActivity1 with the same setting extras, but it builds no
                // lists and writes no preferences. The set extra here is whatever an earlier load
                // left in the static field, or 0 if none ran.
                Log.i("temphum", "ceshi111:11111111111111:51");
                int[] hums = thValues.getHumidityValues();
                final Intent intent = new Intent(App.getmContext(), MainActivity1.class);
                intent.putExtra("labelid", MainActivity.device_id);
                intent.putExtra("set", set);
                intent.putExtra("temponly", temponly);
                intent.putExtra("name", MainActivity.device_id);
                intent.putExtra("interval", ""+(int) labelSettingBle.getSampleInterval());
                intent.putExtra("max_temp", ""+labelSettingBle.getMaxTemp());
                intent.putExtra("min_temp", ""+labelSettingBle.getMinTemp());
                intent.putExtra("max_hum", ""+(int) labelSettingBle.getMaxHumidity());
                intent.putExtra("min_hum", ""+(int) labelSettingBle.getMinHumidity());
                intent.putExtra("open_delay", ""+labelSettingBle.getDelayTime());
                intent.putExtra("baojing_delay", ""+(int) labelSettingBle.getWarningDelay());
                intent.putExtra("baojing_type", ""+labelSettingBle.getWarningType());
                intent.putExtra("open_type", ""+labelSettingBle.getBootMode());
                intent.putExtra("temp_type", (labelSettingBle.isCentigrade()));
                intent.putExtra("shiqu", ""+(int) labelSettingBle.getReportTimeZone());
                intent.putExtra("jizhuang", ""+(appInfo == null ? "" : appInfo.getBoxNB()));
                intent.putExtra("tuopan", ""+(appInfo == null ? "" : appInfo.getWbNumber()));
                intent.putExtra("send", ""+(appInfo == null ? "" : appInfo.getSender()));
                intent.putExtra("receive", ""+(appInfo == null ? "" : appInfo.getReceiver()));
                intent.putExtra("descrip", ""+(appInfo == null ? "" : appInfo.getProduceIntro()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getmContext().startActivity(intent);
            }
        }else{

                // Reached while recording or when status is -52: the same chunking and storing as
                // the status-51 path, leading to MainActivity2.
                Log.i("temphum","ceshi111:111111111111112");
                if (labelSettingBle.isCentigrade()) {
                    temps = thValues.getTempValues(ThValues.Type.CENTIGRADE);
                } else {
                    temps = thValues.getTempValues(ThValues.Type.FAHRENHEIT);
                }
                int[] hums = thValues.getHumidityValues();
                Lg.i("ceshi111:isTempOnly=1 " + temps.length);
                Lg.i("ceshi111:isTempOnly=2 " + hums);
                /**温度值列表**/
                if(temps!=null){
                    StringBuilder sb = new StringBuilder();
                    sb.append("temps= ");
                    for (float f : temps) {
                        sb.append(f);
                        sb.append(",");
                    }
                    Lg.i(sb.toString());
                }
                // Cleared for the same reason as on the other path: without this, the lists would
                // accumulate across labels and runs.
                list.clear();
                list1.clear();
                list2.clear();
                list3.clear();
                list4.clear();
                list5.clear();
                // Assigned before the loops for the same reason as above: getDateToString1 reads
                // it for each sample.
                shiqus = StringUtil.shiqus();
                // A boxed Long here; it is unboxed in the arithmetic below, which gives the same
                // instants as the other path, with the terms only in a different order.
                Long time=labelSettingBle.getBootTime().getTimeInMillis();
                // Same thresholds as above: fewer than 5000 samples give one chunk per timestamp
                // variant and set 0.
                if (temps.length<5000){//不分表
                    set=0;
                    for(int i=0;i<temps.length;i++) {
                        //data1
                        Devadd in = new Devadd();
                        in.setTemperature(""+temps[i]);
                        if (hums!=null){
                            in.setHumidity(""+hums[i]);}
                        long afterDate = i *60*1000L;//第i个采样点的分钟偏移，乘以采样间隔后加到开机时间上
                        in.setTimeStamp(getDateToString(time+labelSettingBle.getSampleInterval()*afterDate, labelSettingBle.getReportTimeZone()));
                        list.add(in);
                        //data4
                        Devadd inds = new Devadd();
                        inds.setTemperature(""+temps[i]);
                        if (hums!=null){
                            inds.setHumidity(""+hums[i]);}
                        //data4 的时间额外加上 StringUtil.xialing 给出的修正
                        inds.setTimeStamp(getDateToString1(time+labelSettingBle.getSampleInterval()*afterDate+StringUtil.xialing(getDateToString1(time+afterDate*labelSettingBle.getSampleInterval(), labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                        list3.add(inds);
                    }

            }else if (temps.length>=5000&&temps.length<10000) {
                    // From 5000 to 9999 samples, the first 5000 go to list and list3 and the rest
                    // to list1 and list4.
                    set=1;
                    for(int i=0;i<temps.length;i++) {
                        if (i<5000){
                            //data1
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            // Same instant as on the other path: bootTime + interval × i minutes,
                            // shifted by (8 − report zone) hours inside getDateToString.
                            in.setTimeStamp(getDateToString(time+labelSettingBle.getSampleInterval()*afterDate, labelSettingBle.getReportTimeZone()));
                            list.add(in);
                            //data4
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            // The correction is worked out from the uncorrected formatted time and
                            // then added, in milliseconds, before the final formatting.
                            inds.setTimeStamp(getDateToString1(time+labelSettingBle.getSampleInterval()*afterDate+StringUtil.xialing(getDateToString1(time+afterDate*labelSettingBle.getSampleInterval(), labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list3.add(inds);
                        }else{
                            //data2
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(time+labelSettingBle.getSampleInterval()*afterDate, labelSettingBle.getReportTimeZone()));
                            list1.add(in);
                            //data5
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(time+labelSettingBle.getSampleInterval()*afterDate+StringUtil.xialing(getDateToString1(time+afterDate*labelSettingBle.getSampleInterval(), labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list4.add(inds);
                        }
                    }

            }else if (temps.length>=10000) {
                    // From 10000 samples on, indexes from 10000 up go to list2 and list5, whatever
                    // the total.
                    set=2;
                    for(int i=0;i<temps.length;i++) {
                        if (i<5000){
                            //data1
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(time+labelSettingBle.getSampleInterval()*afterDate, labelSettingBle.getReportTimeZone()));
                            list.add(in);
                            //data4
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(time+labelSettingBle.getSampleInterval()*afterDate+StringUtil.xialing(getDateToString1(time+afterDate*labelSettingBle.getSampleInterval(), labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list3.add(inds);
                        }else if (i>=5000&&i<10000){
                            //data2
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(time+labelSettingBle.getSampleInterval()*afterDate, labelSettingBle.getReportTimeZone()));
                            list1.add(in);
                            //data5
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(time+labelSettingBle.getSampleInterval()*afterDate+StringUtil.xialing(getDateToString1(time+afterDate*labelSettingBle.getSampleInterval(), labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list4.add(inds);
                        }else{//>=10000
                            //data3
                            Devadd in = new Devadd();
                            in.setTemperature(""+temps[i]);
                            if (hums!=null){
                                in.setHumidity(""+hums[i]);}
                            long afterDate = i *60*1000L;
                            in.setTimeStamp(getDateToString(time+labelSettingBle.getSampleInterval()*afterDate, labelSettingBle.getReportTimeZone()));
                            list2.add(in);
                            //data6
                            Devadd inds = new Devadd();
                            inds.setTemperature(""+temps[i]);
                            if (hums!=null){
                                inds.setHumidity(""+hums[i]);}
                            inds.setTimeStamp(getDateToString1(time+labelSettingBle.getSampleInterval()*afterDate+StringUtil.xialing(getDateToString1(time+afterDate*labelSettingBle.getSampleInterval(), labelSettingBle.getReportTimeZone())), labelSettingBle.getReportTimeZone()));
                            list5.add(inds);
                        }
                    }

            }

                // Only the sizes of the getDateToString chunks are logged; list3 to list5 have the
                // same sizes as list to list2.
                Log.i("temphum", "ceshi111:" + list.size());
                Log.i("temphum", "ceshi111:" + list1.size());
                Log.i("temphum", "ceshi111:" + list2.size());

            // Same extras as on the status-51 path, so MainActivity2 receives one layout whichever
            // path built the data.
            final Intent intent = new Intent(App.getmContext(), MainActivity2.class);
            intent.putExtra("labelid", MainActivity.device_id);
            intent.putExtra("set", set);
            intent.putExtra("temponly", temponly);
            intent.putExtra("name", MainActivity.device_id);
            intent.putExtra("interval", ""+(int) labelSettingBle.getSampleInterval());
            intent.putExtra("max_temp", ""+labelSettingBle.getMaxTemp());
            intent.putExtra("min_temp", ""+labelSettingBle.getMinTemp());
            intent.putExtra("max_hum", ""+(int) labelSettingBle.getMaxHumidity());
            intent.putExtra("min_hum", ""+(int) labelSettingBle.getMinHumidity());
            intent.putExtra("open_delay", ""+labelSettingBle.getDelayTime());
            intent.putExtra("baojing_delay", ""+(int) labelSettingBle.getWarningDelay());
            intent.putExtra("baojing_type", ""+labelSettingBle.getWarningType());
            intent.putExtra("open_type", ""+labelSettingBle.getBootMode());
            intent.putExtra("temp_type", (labelSettingBle.isCentigrade()));
            intent.putExtra("shiqu", ""+(int) labelSettingBle.getReportTimeZone());
            intent.putExtra("jizhuang", ""+(appInfo == null ? "" : appInfo.getBoxNB()));
            intent.putExtra("tuopan", ""+(appInfo == null ? "" : appInfo.getWbNumber()));
            intent.putExtra("send", ""+(appInfo == null ? "" : appInfo.getSender()));
            intent.putExtra("receive", ""+(appInfo == null ? "" : appInfo.getReceiver()));
            intent.putExtra("descrip", ""+(appInfo == null ? "" : appInfo.getProduceIntro()));
            // As above, only this run's chunk keys are overwritten, and set tells the reader how
            // many are current.
            if (set==0){
                MainActivity.sharedit.putString("data1",zifuchuan(list));
                MainActivity.sharedit.putString("data4",zifuchuan(list3));
                MainActivity.sharedit.commit();
            }else if (set==1){
                MainActivity.sharedit.putString("data1",zifuchuan(list));
                MainActivity.sharedit.putString("data2",zifuchuan(list1));
                MainActivity.sharedit.putString("data4",zifuchuan(list3));
                MainActivity.sharedit.putString("data5",zifuchuan(list4));
                MainActivity.sharedit.commit();
            }else if (set==2){
                MainActivity.sharedit.putString("data1",zifuchuan(list));
                MainActivity.sharedit.putString("data2",zifuchuan(list1));
                MainActivity.sharedit.putString("data3",zifuchuan(list2));
                MainActivity.sharedit.putString("data4",zifuchuan(list3));
                MainActivity.sharedit.putString("data5",zifuchuan(list4));
                MainActivity.sharedit.putString("data6",zifuchuan(list5));
                // The synchronous commit completes before the activity below is launched.
                MainActivity.sharedit.commit();
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started from the application context, which is why NEW_TASK is set on the line above.
        App.getmContext().startActivity(intent);
        }
    }
    //把获取的数据data封装成Json字符串
    public static String zifuchuan(List data){
        // Wraps one chunk in a request object together with fixed literal account fields, the
        // device number, and an empty time zone and email, then serializes it. The stored
        // preference strings are therefore complete request JSON, not bare sample arrays.
        HttpBleDevAddRequest devAddRequest = new HttpBleDevAddRequest();
        devAddRequest.setDevData(data);
        devAddRequest.setUserName("admin");
        devAddRequest.setPass("admin");
        devAddRequest.setSignature("example");
        // MainActivity.device_id is read at the moment of serialization, so every chunk of one
        // load carries the same device number only if that field does not change during the load.
        devAddRequest.setDeviceNo(MainActivity.device_id);
        devAddRequest.setTimeZone("");
        devAddRequest.setEmail("");
        String sb =getJsonStringByEntity(devAddRequest);
        return sb;
    }
    /**
     * 获取输入的实体对象，以Json字符串格式输出。
     *
     * @param obj -
     *            泛型，要操作的实体对象。
     * @return String -
     *         返回实体对象的Json字符串格式。
     */
	public static String getJsonStringByEntity(Object obj) {
		// Builds a default Gson each call, so fields of the object graph are written by
		// reflection, and null fields are left out by default.
		Gson gson = new Gson();
		String jsonStr = gson.toJson(obj);
		return jsonStr;
	}
    /**
     * 根据时区转化时间
     */
    public static String getDateToString(long lDate,short shiqus) {
        // Hour shift from the report zone to a base of 8. Example: a report zone of 0 gives 8, so
        // 8 × 3600 × 1000 = 28800000 ms is added.
        int geshiqu =8-shiqus;
        // The shift is computed in int arithmetic before it is added to the long; it stays exact
        // for shifts up to about ±596 hours.
        Date date = new Date(lDate + geshiqu * 3600 * 1000);
        // A new formatter per call, because SimpleDateFormat is not thread-safe and these methods
        // run on worker threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The shifted instant is rendered in the zone whose ID StringUtil.time(8) returns,
        // whatever the device's default zone is.
        sdf.setTimeZone(TimeZone.getTimeZone(StringUtil.time(8)));
        String date1=sdf.format(date);

        return date1;
    }
    /**
     * 根据时区转化时间
     */
    public static String getDateToString1(long lDate,short shiqus) {

        // Qualified with the class name because the parameter shiqus shadows the static field.
        // Example: a static value of 8 and a report zone of 5 give a shift of 3 hours.
        int geshiqu =StatisticsLoader.shiqus-shiqus;
        // Same int arithmetic as in getDateToString: the shift is exact as long as the static
        // value and the zone stay within normal hour ranges.
        Date date = new Date(lDate + geshiqu * 3600 * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatted in the same zone as getDateToString, so the two variants differ only by their
        // hour shift and, for the data4 to data6 chunks, the xialing correction.
        sdf.setTimeZone(TimeZone.getTimeZone(StringUtil.time(8)));
        String date1=sdf.format(date);

        return date1;
    }

}
