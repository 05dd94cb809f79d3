// Stand-in for every server the app calls (its service, file and photo hosts, Imoji's API, YouTube's
// thumbnails, the web site, Parse): one in-process HTTPS (127.0.0.1:443) and HTTP (127.0.0.1:80)
// server that dispatches on the path, whatever the host. stubs/hosts maps the hosts here.
package com.cyneren.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String IMOJI_BASE = "https://api.imoji.example/v1/";
    /** The Imoji catalogue: id, colour of its thumbnail, tags. */
    private static final String[][] IMOJIS = {
            {"im01", "f2c200", "happy", "smile", "sun"},
            {"im02", "1e88e5", "sad", "cry", "rain"},
            {"im03", "e53935", "love", "heart"},
            {"im04", "8e24aa", "party", "cake", "birthday"},
            {"im05", "43a047", "cat", "happy", "pet"},
            {"im06", "6d4c41", "dog", "pet", "sleepy"},
    };

    private static Backend sInstance;
    private static long sClockOffset;
    private static volatile String sFailing;

    private volatile Service mService = new Service();

    /**
     * Starts the servers once per JVM and returns the serving instance. Robolectric loads this
     * class again in each sandbox (one per graphics mode): the servers, JDK classes, stay in the
     * system properties, and the calling sandbox's instance takes over their handler.
     */
    public static synchronized Backend start() {
        if (sInstance == null) {
            sInstance = new Backend();
        }
        if (System.getProperties().get("backend.serving") != sInstance) {
            try {
                HttpServer[] servers = (HttpServer[]) System.getProperties().get("backend.servers");
                if (servers == null) {
                    String address = System.getProperty("backend.address", "127.0.0.1");
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                    servers = new HttpServer[] {https, HttpServer.create(new InetSocketAddress(address, 80), 0)};
                    for (HttpServer server : servers) {
                        server.setExecutor(Executors.newCachedThreadPool(r -> {
                            Thread t = new Thread(r, "backend");
                            t.setDaemon(true);
                            return t;
                        }));
                        server.start();
                    }
                    System.getProperties().put("backend.servers", servers);
                } else {
                    for (HttpServer server : servers) {
                        server.removeContext("/");
                    }
                }
                for (HttpServer server : servers) {
                    server.createContext("/", sInstance::serve);
                }
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
            System.getProperties().put("backend.serving", sInstance);
        }
        return sInstance;
    }

    /** Forgets every user, message, file and installation, and sets the clock back to real time. */
    public static synchronized void reset() {
        start().mService = new Service();
        sClockOffset = 0;
        sFailing = null;
    }

    /** Answers every request whose path contains the part with a server error; null ends it. */
    public static void fail(String pathPart) {
        sFailing = pathPart;
    }

    /** Moves the server's clock forward, so that queued messages come due. */
    public static synchronized void advanceClock(long ms) {
        sClockOffset += ms;
    }

    /** The server's time: the wall clock plus what advanceClock added. */
    public static synchronized long now() {
        return Instant.now().toEpochMilli() + sClockOffset;
    }

    /** The Parse installation id the device login paired with this user, or null. */
    public static String installationOf(String userId) {
        return start().mService.installationOf(userId);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String type = JSON;
        byte[] out;
        try {
            String failing = sFailing;
            if (failing != null && path.contains(failing)) throw new Service.Reply(500);
            Object answer = mService.handle(exchange.getRequestMethod(), path, query, body);
            if (answer == null) answer = content(path, Service.query(query));
            if (answer instanceof Service.Reply) throw (Service.Reply) answer;
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            if (answer instanceof String) type = "text/html; charset=utf-8";
        } catch (Service.Reply reply) {
            code = reply.code;
            type = reply.type;
            out = reply.body;
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The answers that hold no state: Imoji, YouTube thumbnails and the web site's pages. */
    private static Object content(String path, Map<String, String> q) throws JSONException, IOException {
        if (path.equals("/v1/imoji/featured")) {
            return imojis(null, null);
        }
        if (path.equals("/v1/imoji/search")) {
            return imojis(q.getOrDefault("query", "").toLowerCase(Locale.US), null);
        }
        if (path.equals("/v1/imoji/fetchMultiple")) {
            return imojis(null, q.getOrDefault("ids", "").split(","));
        }
        if (path.startsWith("/v1/thumbs/") && path.endsWith(".png")) {
            String id = path.substring("/v1/thumbs/".length(), path.length() - 4);
            for (String[] imoji : IMOJIS) {
                if (imoji[0].equals(id)) return image("png", Integer.parseInt(imoji[1], 16), 64, 64);
            }
            throw new Service.Reply(404);
        }
        if (path.startsWith("/vi/") && path.endsWith("/0.jpg")) {
            return image("jpg", path.hashCode() & 0xffffff, 480, 360);
        }
        if (path.endsWith(".html") || path.equals("/")) {
            String title = path.equals("/") ? "Home" : path.substring(1, path.length() - 5);
            return String.format("<html><head><title>%s</title></head><body><h1>%s</h1></body></html>", title, title);
        }
        throw new Service.Reply(404);
    }

    /** The catalogue's imojis: all, those with a tag containing the query, or those of the ids in order. */
    private static JSONObject imojis(String query, String[] ids) throws JSONException {
        JSONArray results = new JSONArray();
        for (String want : ids == null ? new String[] {null} : ids) {
            for (String[] imoji : IMOJIS) {
                String[] tags = Arrays.copyOfRange(imoji, 2, imoji.length);
                boolean match = want != null ? imoji[0].equals(want.trim())
                        : query == null || Arrays.stream(tags).anyMatch(t -> t.contains(query));
                if (match) {
                    results.put(new JSONObject().put("imojiId", imoji[0]).put("tags", new JSONArray(Arrays.asList(tags)))
                            .put("thumbnailUrl", IMOJI_BASE + "thumbs/" + imoji[0] + ".png"));
                }
            }
        }
        return new JSONObject().put("success", true).put("results", results);
    }

    /** A plain image of one colour. */
    private static Service.Reply image(String format, int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return new Service.Reply(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }
}
