/*
 * Talks to the app's web service and downloads files over HttpURLConnection with 15-second connect
 * and read timeouts. The get overloads build a query URL from the merged parameters, post sends a
 * JSON body, and both go through request, which returns the answer text or null. parse turns that
 * text into the asked type with Gson, again null on any failure, so callers test for null rather
 * than catch exceptions. executGet runs a typed get on its own thread and broadcasts the result,
 * and downloadFile streams to disk, reporting percentages.
 */
package com.beldelin.one.h7.utils;

import android.content.Context;
import android.content.Intent;

import com.beldelin.one.App;
import com.beldelin.one.h7.common.bean.BaseBean;
import com.beldelin.one.h7.common.bean.User;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the app's web service: a method name is a path under the base address, read with GET
 * (parameters in the query) or written with POST (a JSON body); answers are JSON.
 */
public class NetUtils {

    /**
     * downloadFile calls this with 0 to 99 while copying and with 100 once, after the file is
     * closed.
     */
    public interface IProgressListener {
        void onProgressChanged(int progress);
    }

    /** The service's base address; its one setting is the system property "netutils.base". */
    public static String getBaseUrl() {
        // Method names are appended directly, so the base must end with "/".
        return System.getProperty("netutils.base", "https://api.beldelin.example/app/");
    }

    /** The answer's text, or null when the service can't be reached or refuses. */
    public static String get(String method, Map<String, Object> params, boolean withBaseParams) {
        // Base parameters go in first, so a caller's parameter with the same key replaces them
        // (the later putAll wins).
        Map<String, Object> all = new HashMap<>();
        if (withBaseParams) {
            all.putAll(getDataBaseMap());
        }
        if (params != null) {
            all.putAll(params);
        }
        // Entries with null values are skipped, so the null credentials of a missing user never
        // reach the query; keys and values are URL-encoded ("a b" becomes "a+b"), and their order
        // is the HashMap's, not the caller's.
        StringBuilder url = new StringBuilder(getBaseUrl()).append(method);
        char separator = '?';
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getValue() != null) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
                separator = '&';
            }
        }
        // A null body makes request send a GET.
        return request(url.toString(), null);
    }

    public static <T> T get(String method, Map<String, Object> params, Class<T> type) {
        // This overload never adds the base parameters; the result is null when the request or the
        // parsing fails.
        return parse(get(method, params, false), type);
    }

    public static <T> T post(String method, String json, Class<T> type) {
        return parse(request(getBaseUrl() + method, json), type);
    }

    /** Runs get on a worker thread and sends its result to BaseNetActivity as "brocast_data_callback". */
    public static void executGet(final Context context, final int code, final String method, final HashMap<String, Object> params, final Class<? extends BaseBean> type) {
        // The network call blocks, so it runs on a fresh thread; a null result is still broadcast,
        // so the receiver hears of every request, and setPackage keeps the broadcast inside this
        // app.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BaseBean result = get(method, params, type);
                Intent intent = new Intent("brocast_data_callback").setPackage(context.getPackageName());
                intent.putExtra("extra_code", code);
                intent.putExtra("extra_model", result);
                context.sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * The service reports success as state "0"; null or any other text gives false.
     */
    public static boolean isSuccess(String state) {
        return "0".equals(state);
    }

    public static HashMap<String, Object> getParamsMap(String account, String psw) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("username", account);
        map.put("password", psw);
        return map;
    }

    /** A null user (nobody signed in) gives a map without credentials. */
    public static HashMap<String, Object> getParamsMap(User user) {
        return user == null ? getParamsMap(null, null) : getParamsMap(user.getUsername(), user.getPsw());
    }

    /** The signed-in user and this phone, sent with every upload. */
    public static HashMap<String, Object> getDataBaseMap() {
        // With nobody signed in the credentials are null and get drops them.
        HashMap<String, Object> map = getParamsMap(App.getInstance().getUser_2());
        map.put("phone_model", LocalDeviceUtils.model);
        map.put("os_version", LocalDeviceUtils.osVersion);
        map.put("phone_mac", LocalDeviceUtils.macAddress);
        return map;
    }

    /** Saves url as dir/name, telling the listener the percentage done as it goes. */
    public static void downloadFile(String url, String name, String dir, IProgressListener listener) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // A non-200 answer throws before the file is opened, so no empty file is left.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        // This is -1 when the server sends no length; progress then stays 0 until the final 100.
        long total = connection.getContentLengthLong();
        long done = 0;
        int last = -1;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // done * 100 is a long, so large files don't overflow; e.g. 500 of 2000 bytes
                // gives 25.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                // Only changed values are reported, and 100 is held back so it comes once, after
                // the loop.
                if (progress != last && progress < 100) {
                    listener.onProgressChanged(progress);
                    last = progress;
                }
            }
        }
        listener.onProgressChanged(100);
    }

    /**
     * Sends a POST when json is given, otherwise a GET, and decodes the body as UTF-8. The logs
     * cut the URL at its first '?', so the query, which can hold the username and password, is
     * left out.
     */
    private static String request(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body must be written before getResponseCode, which is what sends the
                // request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.logE("NetUtils " + url.split("\\?", 2)[0] + ": HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            LogUtil.logE("NetUtils " + url.split("\\?", 2)[0] + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null returns.
                connection.disconnect();
            }
        }
    }

    private static <T> T parse(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged in full and ends as null, like a failed request.
            LogUtil.logE("NetUtils: not a " + type.getSimpleName() + ": " + json);
            return null;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected; it is wrapped to keep encode
            // free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
