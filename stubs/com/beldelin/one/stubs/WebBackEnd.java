package com.beldelin.one.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's web back ends, which can't be had here: NetUtils' service (reached at
 * the "netutils.base" setting, see netUtilsBase), the bridge hosts' /api/Ble/... uploads, and the
 * mp hosts' record page and PDF. stubs/hosts points those host names at 127.0.0.1, where this
 * server listens on loopback (an ephemeral port, or a configured one such as 80 for the fixed
 * http:// URLs; listenTls, e.g. on 443, for the fixed https:// URLs, with the self-signed certificate
 * of stubs/webbackend.p12 for all of stubs/hosts' names, which the run's JVM trusts: pom.xml's
 * javax.net.ssl.trustStore).
 * A POST stores its body under its path and answers as those services do: {"ResponseCode":"0x0001"}
 * under /api/ when the body is a JSON object ("0x0002" when not), {"state":"0"} elsewhere. A GET
 * answers the newest body stored under its path (404 when none), a plain stand-in PDF for .pdf
 * and /api/home/pdf paths, and a short HTML page listing what was stored for "/".
 * It also holds the devices' records (record): "getData" answers a device's records of the
 * sensors (maddress) and time range (startTime, endTime) asked, oldest first.
 */
public class WebBackEnd {
    private final Map<String, List<String>> stored = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> records = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    /** Starts listening on 127.0.0.1:port (0 for an ephemeral port) and returns the port. */
    public int listen(int port) throws IOException {
        return start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** Starts listening with TLS on 127.0.0.1:port, as the run's trust store (stubs/webbackend.p12), and returns the port. */
    public int listenTls(int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS"); // Robolectric's Conscrypt, as for the app's client
            tls.init(keyManagers.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return start(server);
    }

    private int start(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "WebBackEnd");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** NetUtils' base address for a back end listening on port. */
    public static String netUtilsBase(int port) {
        return "http://api.beldelin.example:" + port + "/app/";
    }

    /** The bodies posted to path, oldest first. */
    public List<String> posted(String path) {
        return stored.getOrDefault(path, Collections.emptyList());
    }

    /** The device's sensor maddress read val at dateTime ("yyyy/MM/dd HH:mm:ss"). */
    public void record(String deviceNumber, String maddress, String dateTime, String val) {
        records.computeIfAbsent(deviceNumber, d -> Collections.synchronizedList(new ArrayList<>()))
                .add(new String[]{maddress, dateTime, val});
    }

    /** For each path posted to, how many bodies it got. */
    public Map<String, Integer> received() {
        Map<String, Integer> counts = new java.util.TreeMap<>();
        stored.forEach((path, bodies) -> counts.put(path, bodies.size()));
        return counts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            stored.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(body);
            String answer = path.startsWith("/api/")
                    ? "{\"ResponseCode\":\"" + (isJsonObject(body) ? "0x0001" : "0x0002") + "\"}"
                    : "{\"state\":\"0\"}";
            reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".pdf") || path.startsWith("/api/home/pdf")) {
            reply(exchange, 200, "application/pdf", pdf("Stand-in report " + path));
        } else if (path.endsWith("/getData")) {
            reply(exchange, 200, "application/json", data(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Stand-in records</h1><ul>");
            for (Map.Entry<String, List<String>> entry : stored.entrySet()) {
                page.append("<li>").append(entry.getKey()).append(": ").append(entry.getValue().size()).append("</li>");
            }
            reply(exchange, 200, "text/html", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            List<String> bodies = stored.get(path);
            if (bodies == null || bodies.isEmpty()) {
                reply(exchange, 404, "text/plain", "nothing stored".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json", bodies.get(bodies.size() - 1).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** getData's answer: {"state":"0","hs":[{"val","dateTime","maddress"}...]}. */
    private String data(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        SimpleDateFormat asked = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat held = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        List<String> sensors = java.util.Arrays.asList(params.getOrDefault("maddress", "").split(","));
        List<String[]> found = new ArrayList<>();
        try {
            Date start = asked.parse(params.get("startTime"));
            Date end = asked.parse(params.get("endTime"));
            for (String[] r : records.getOrDefault(params.get("deviceNumber"), Collections.emptyList())) {
                Date time = held.parse(r[1]);
                if (sensors.contains(r[0]) && !time.before(start) && !time.after(end)) {
                    found.add(r);
                }
            }
        } catch (ParseException e) {
            return "{\"state\":\"1\"}";
        }
        found.sort(Comparator.comparing(r -> r[1]));
        JsonArray hs = new JsonArray();
        for (String[] r : found) {
            JsonObject row = new JsonObject();
            row.addProperty("val", r[2]);
            row.addProperty("dateTime", r[1]);
            row.addProperty("maddress", r[0]);
            hs.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("state", "0");
        answer.add("hs", hs);
        return answer.toString();
    }

    private static boolean isJsonObject(String text) {
        try {
            return JsonParser.parseString(text).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
