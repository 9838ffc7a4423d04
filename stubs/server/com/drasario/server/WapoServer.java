/*
 * Stands in for the app's backend and the outside hosts it calls (see Backend): one in-process server on
 * 127.0.0.1:443 (TLS, self-signed certificate for localhost) and 127.0.0.1:80 (plain), the same routes on both.
 * Static helpers reach the running server through /__wapo/ control requests, so they work from any class loader
 * (Robolectric loads test classes into its own sandbox).
 */
package com.drasario.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WapoServer {
    /** Keystore (and trust store) made by keytool when missing, relative to the project root. */
    public static final String KEYSTORE = "target/localhost.p12";
    public static final String PASSWORD = "changeit";
    /** A point near the seeded people (central London): give the device this location. */
    public static final double LAT = 51.5074, LON = -0.1278;
    /** The seeded account the tests may adopt as the device's own (prefs: account id, udid, kUdidSecure). */
    public static final int TEST_ID = 16000100;
    public static final String TEST_UDID = "test-device-udid", TEST_UDID_SECURE = "test-secure-udid";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static Backend backend;
    private static volatile int holdUploadsMs;

    private WapoServer() {}

    /** Starts the server unless one already answers in this JVM; idempotent. */
    public static synchronized void start() {
        if (http != null || "wapo".equals(control("ping"))) return;
        try {
            SSLContext tls = tls();
            backend = new Backend();
            backend.reset();
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "wapo-server");
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", WapoServer::handle);
                s.setExecutor(pool);
            }
            // started from a daemon thread so that the dispatcher threads are daemons too
            Thread starter = new Thread(() -> { http.start(); https.start(); });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("server stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (http == null && https == null) { control("stop"); return; }
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        http = https = null;
        backend = null;
    }

    /** Restores the seeded state (accounts, messages, tracks; uploads dropped). */
    public static void reset() { control("reset"); }

    public static void setBanned(int accountId, boolean banned) { control("ban?uid=" + accountId + "&banned=" + banned); }

    public static void setClosed(boolean closed) { control("closed?closed=" + closed); }

    /** Keeps each upload waiting this long before it is answered (until reset), so that a test can cancel it. */
    public static void holdUploads(int ms) { control("hold?ms=" + ms); }

    /** The whole state as JSON (field names of Backend's classes), for assertions. */
    public static String state() { return control("state"); }

    private static String control(String cmd) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/__wapo/" + cmd).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String last = path.substring(path.lastIndexOf('/') + 1);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean head = ex.getRequestMethod().equals("HEAD");
            if (path.startsWith("/__wapo/")) {
                send(ex, 200, "text/plain", control(last, p).getBytes(StandardCharsets.UTF_8), false);
            } else if (ex.getRequestMethod().equals("POST") && type.startsWith("multipart/")) {
                Thread.sleep(holdUploadsMs);
                json(ex, backend.upload(p, part(body, type)));
            } else if (last.matches("(?i).+\\.(jpg|jpeg|png|gif|mov|mp4)")) {
                int dot = last.lastIndexOf('.');
                String ext = last.substring(dot + 1).toLowerCase();
                boolean video = ext.equals("mov") || ext.equals("mp4");
                Object file = backend.storage(last.substring(0, dot), video);
                byte[] data = file instanceof byte[] ? (byte[]) file : file != null ? image(last) : null;
                String mime = video ? "video/" + (ext.equals("mov") ? "quicktime" : "mp4") : "image/jpeg";
                if (data == null) send(ex, 404, "text/plain", new byte[0], head);
                else send(ex, 200, mime, data, head);
            } else if (last.endsWith(".aspx")) {
                send(ex, 200, "text/html; charset=utf-8", backend.faq().getBytes(StandardCharsets.UTF_8), head);
            } else {
                Object answer = backend.call(last, path, p, new String(body, StandardCharsets.UTF_8));
                if (answer == null) send(ex, 404, "application/json; charset=utf-8",
                        GSON.toJson(Backend.fail("unknown method " + last)).getBytes(StandardCharsets.UTF_8), false);
                else json(ex, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static String control(String cmd, Map<String, String> p) {
        switch (cmd) {
            case "ping": return "wapo";
            case "reset": backend.reset(); holdUploadsMs = 0; return "ok";
            case "hold": holdUploadsMs = Math.max(0, Backend.num(p.get("ms"))); return "ok";
            case "ban": backend.setBanned(Backend.num(p.get("uid")), "true".equals(p.get("banned"))); return "ok";
            case "closed": backend.setClosed("true".equals(p.get("closed"))); return "ok";
            case "state": return backend.dump();
            case "stop": new Thread(WapoServer::stop).start(); return "ok";
            default: return "unknown";
        }
    }

    private static void json(HttpExchange ex, Object answer) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), false);
    }

    private static void send(HttpExchange ex, int status, String mime, byte[] data, boolean head) throws Exception {
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head) ex.getResponseBody().write(data);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), decode(i < 0 ? "" : kv.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The bytes of the multipart part named uploaded_file. */
    private static byte[] part(byte[] body, String type) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        int h = indexOf(body, "name=\"uploaded_file\"".getBytes(StandardCharsets.US_ASCII), 0);
        int start = h < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), h);
        int end = start < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A plain placeholder JPEG, its tint taken from the name. */
    private static byte[] image(String name) throws Exception {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x808080 | (name.hashCode() & 0x7f7f7f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Makes the keystore with keytool when missing, and makes this JVM trust it: the javax.net.ssl.trustStore
     * properties (unless already given) and the default SSL context and HTTPS socket factory.
     */
    private static SSLContext tls() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
        String pass = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        File f = new File(path).getAbsoluteFile();
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", f.getPath(), "-storepass", pass, "-keypass", pass)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (k.waitFor() != 0) throw new IllegalStateException("keytool failed for " + f);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        System.setProperty("javax.net.ssl.trustStore", f.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }
}
