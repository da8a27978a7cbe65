/*
 * Replacement for the app's backend (https://www.sample-app.example and https://www.app-host.example)
 * and for the geo-IP lookup (http://ip-api.com/json), which can't be had here. One server on
 * 127.0.0.1: HTTPS on 443 with the self-signed certificate in stubs/server.p12, HTTP on 80. It keeps
 * in memory, per user (the email and userKey headers), what the app sends, and answers from that;
 * a sync (/rest/client/) from no signed-in user is refused with 401.
 * Surefire's argLine points the three names at this machine (stubs/hosts) and trusts the certificate.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final char[] PASSWORD = "nearpie".toCharArray();
    private static boolean started;
    /** email -> endpoint path -> the bodies posted there, oldest first. */
    private static final Map<String, Map<String, List<String>>> posted = new HashMap<String, Map<String, List<String>>>();
    private static final Map<String, String> userKeys = new HashMap<String, String>();
    private static final Map<String, byte[]> images = new HashMap<String, byte[]>();

    private BackendServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File("stubs", "server.p12"));
        keys.load(in, PASSWORD);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, backend(exchange));
            }
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/json", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, geoLookup(exchange));
            }
        });
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        started = true;
    }

    /** What the user with this email posted to path, oldest first; empty when nothing. */
    public static synchronized List<String> held(String email, String path) {
        Map<String, List<String>> user = posted.get(email);
        List<String> bodies = user == null ? null : user.get(path);
        return bodies == null ? Collections.<String>emptyList() : new ArrayList<String>(bodies);
    }

    public static synchronized byte[] image(String path) {
        return images.get(path);
    }

    public static synchronized void putImage(String path, byte[] png) {
        images.put(path, png);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(String text) throws IOException {
            this(200, "application/json", text.getBytes("UTF-8"));
        }
    }

    private static synchronized Reply backend(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String email = header(exchange, "email");
        byte[] raw = read(exchange.getRequestBody());
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] png = images.get(path);
            return png == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, "image/png", png);
        }
        if (isImage(raw)) {
            images.put(path, raw);
            keep(email, exchange, path, path);
            return new Reply(JSONObject.quote(path));
        }
        String body = new String(raw, "UTF-8");
        if (path.equals("/api/users/paymentRecieved")) {
            try {
                if (new JSONObject(body).optString("purchaseToken").isEmpty()) {
                    return new Reply("");
                }
            } catch (Exception notJson) {
                return new Reply("");
            }
        } else if (path.equals("/api/users/userByPurchase")) {
            return new Reply(ownerOf(body.trim()).toString());
        } else if (!path.startsWith("/api/users/") && !path.startsWith("/rest/")) {
            return new Reply(404, "text/plain", new byte[0]);
        } else if (path.startsWith("/rest/client/") && email.isEmpty()) {
            return new Reply(401, "text/plain", new byte[0]);
        }
        keep(email, exchange, path, body);
        return new Reply(body);
    }

    private static void keep(String email, HttpExchange exchange, String path, String body) {
        userKeys.put(email, header(exchange, "userKey"));
        Map<String, List<String>> user = posted.get(email);
        if (user == null) {
            posted.put(email, user = new HashMap<String, List<String>>());
        }
        List<String> bodies = user.get(path);
        if (bodies == null) {
            user.put(path, bodies = new ArrayList<String>());
        }
        bodies.add(body);
    }

    private static JSONObject ownerOf(String purchaseToken) {
        JSONObject owner = new JSONObject();
        for (Map.Entry<String, Map<String, List<String>>> user : posted.entrySet()) {
            List<String> purchases = user.getValue().get("/api/users/paymentRecieved");
            for (String purchase : purchases == null ? Collections.<String>emptyList() : purchases) {
                try {
                    if (new JSONObject(purchase).getString("purchaseToken").equals(purchaseToken)) {
                        owner.put("email", user.getKey()).put("uuid", userKeys.get(user.getKey()));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return owner;
    }

    /** Answers as the geo-IP service does, from the range table in stubs/geoip.csv. */
    private static Reply geoLookup(HttpExchange exchange) throws IOException {
        // Looks up the caller's own address and ignores any path after /json, unlike the geo-IP
        // service, which looks up an address given there.
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        JSONObject answer = new JSONObject();
        try {
            long ip = ipv4(address);
            answer.put("status", "fail").put("query", address);
            for (String line : Files.readAllLines(new File("stubs", "geoip.csv").toPath())) {
                String[] f = line.split(",");
                // A match gives only status, query, countryCode, city, lat and lon, while the
                // service's answer also carries fields such as country, region and timezone.
                if (!line.startsWith("#") && f.length == 6 && ipv4(f[0]) <= ip && ip <= ipv4(f[1])) {
                    answer.put("status", "success").put("countryCode", f[2]).put("city", f[3])
                            .put("lat", Double.parseDouble(f[4])).put("lon", Double.parseDouble(f[5]));
                    break;
                }
            }
        } catch (Exception notIpv4) {
            // This failing answer holds only the status, while the service's failing answer also
            // gives its reason in a message field.
            return new Reply("{\"status\":\"fail\"}");
        }
        return new Reply(answer.toString());
    }

    private static long ipv4(String address) {
        String[] parts = address.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException(address);
        }
        long ip = 0;
        for (String part : parts) {
            ip = ip * 256 + Integer.parseInt(part);
        }
        return ip;
    }

    private static boolean isImage(byte[] b) {
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        return png || jpeg;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }
}
