package com.beldelin.one.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.beldelin.one.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text helpers shared by the screens: time-zone texts, the record web page's address and
 * parameters, files for export and download and the intent that opens them.
 */
public class StringUtil {
    /** Base of the record web page ("/#/details?..." follows). */
    public static String address = "http://mp.example";

    /** Whole hours of the phone's standard time zone offset, e.g. 8 for China. */
    public static int shiqus() {
        return TimeZone.getDefault().getRawOffset() / 3600000;
    }

    /** Time zone id of a whole-hour offset, e.g. 8 gives "GMT+08:00". */
    public static String time(int hours) {
        return String.format(Locale.US, "GMT%+03d:00", hours);
    }

    /** Offset as the CSV header writes it, e.g. 8 gives "UTC+8", -5 gives "UTC-5". */
    public static String shiqus1(int hours) {
        return "UTC" + (hours >= 0 ? "+" : "") + hours;
    }

    /** The picker's label (time_zone_*) of an offset in hours given as text; null stays null. */
    public static String shiqu(String hours) {
        if (hours == null) {
            return null;
        }
        int h = Integer.parseInt(hours.trim());
        String name = h == 0 ? "time_zone_zero" : (h > 0 ? "time_zone_east_" + h : "time_zone_west_" + (-h));
        Context context = App.getmContext();
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** The record page's "lg" parameter: "cn" for Chinese, "en" for all else. */
    public static String language(String language) {
        return "zh".equals(language) ? "cn" : "en";
    }

    /** The Wi-Fi hardware address, or Android's stand-in 02:00:00:00:00:00 where it is hidden. */
    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return text.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /** The app's own download folder, which needs no storage permission. */
    public static String getSafeDownloadDirectory() {
        return App.getmContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /** Writes the lines to path (folders made as needed); false if the file can't be written. */
    public static boolean exportCsv(String path, List<String> lines) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                out.write(line);
                out.write("\r\n");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** An intent that opens the file in a viewer for its type (pdf, csv, ...), shared through the app's FileProvider. */
    public static Intent getWordFileIntent(String path) {
        Context context = App.getmContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        String name = path.toLowerCase(Locale.US);
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".csv") ? "text/csv"
                : name.endsWith(".doc") || name.endsWith(".docx") ? "application/msword" : "*/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Battery text of a label's voltage (AdapterBle.power, volts) for the scan list: 0% at 2.6 V
     * and 100% at 3.0 V, the range LabelPowerUtil's icons span, e.g. 2.9 gives "75%".
     */
    public static String percent(float power) {
        int percent = Math.round((power - 2.6f) / 0.4f * 100);
        return Math.max(0, Math.min(100, percent)) + "%";
    }

    /** The same for the temperature and humidity models (B4, B6); no other scale is known for them. */
    public static String percent4(float power) {
        return percent(power);
    }

    /**
     * The daylight-saving shift in ms (e.g. 3600000) of the phone's time zone at a time written
     * "yyyy-MM-dd HH:mm:ss", 0 outside daylight saving or for text that does not parse.
     */
    public static long xialing(String time) {
        TimeZone zone = TimeZone.getDefault();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        try {
            return zone.inDaylightTime(format.parse(time)) ? zone.getDSTSavings() : 0;
        } catch (ParseException e) {
            return 0;
        }
    }
}
