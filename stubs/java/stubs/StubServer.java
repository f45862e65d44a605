/*
 * Stand-in for the servers the app talks to: the cloud services (settings server and CDN JSON
 * files, app info, store search, popular apps, key maps, stats endpoints, the app-metadata API of
 * com.mirino.api.AM/OP), the licence server behind tv.teldelio.home.SubscriptionExpired, and the
 * host's local agents (its local server: runex, launchplay, app modes; its windows agent:
 * logappclick, logappsearch, logwebappchannelclick; its game manager: offerUrl, closetab; the
 * stats relay PostHttpUrl).
 *
 * One handler behind an http and an https port (80 and 443, or -Dstubs.http.port /
 * -Dstubs.https.port). Cloud host names reach it through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file); the host's agents through the app's own properties pointed at
 * 127.0.0.1 (bst.config.bstandroidport, bst.windowsAgent.addr, bst.gamemanager.addr). The https
 * side presents the key in the keystore named by javax.net.ssl.trustStore (made by
 * stubs/keystore.sh), so the same JVM trusts it.
 *
 * Every request is recorded (method, host, path, query, body). A request is answered with the
 * file of the data folder at its path (data/am/config for .../am/config?x=y), a folder by its
 * index.html (data/index.html for http://www.apple.com/), with these rules for answers that
 * depend on the request, as the servers' do:
 * - a value: the values of the query, then of the body (a form, or a JSON object's "name":"value"
 *   pairs), decoded; the first value V for which the data holds path/V names the file instead
 *   (data/op/appinfo/org.example.fish for /op/appinfo?id=org.example.fish);
 * - a search (a value named query): of the first JSON array of the file, only the entries that
 *   hold every word of the query (any case) are answered;
 * - a redirect: for a file name.redirect (data/track/o1.redirect for /track/o1) the answer is
 *   302 with its text as Location.
 * The licence server (/notifications) always answers that the subscription has expired; without
 * a file, the host's agents (Host 127.0.0.1) accept every command with 200 "ok", and the clouds
 * answer 404.
 *
 * Tests: StubServer stub = StubServer.start(dataFolder); ... stub.requests() / stub.waitFor(path).
 * Runs: java -cp target/test-classes stubs.StubServer <data folder>  (prints each request).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    public static class Request {
        public final String method, host, path, query, body;

        Request(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** What the licence server answers: every key has expired. */
    static final String EXPIRED = "{\"data\":[{\"expired\":\"true\"}]}";

    private static StubServer running;
    private volatile File data;
    private final List<Request> requests = new ArrayList<>();
    private boolean echo;
    private int httpPort;

    /**
     * Starts the stub once per JVM (later calls reuse it), serving the files of dataFolder and
     * with no requests recorded yet.
     */
    public static synchronized StubServer start(File dataFolder) throws Exception {
        if (running == null) {
            StubServer stub = new StubServer();
            stub.httpPort = Integer.getInteger("stubs.http.port", 80);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", stub.httpPort), 0);
            http.createContext("/", stub);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            String keystore = System.getProperty("javax.net.ssl.trustStore");
            if (keystore != null) {
                HttpsServer https = HttpsServer.create(
                        new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.https.port", 443)), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore,
                        System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray())));
                https.createContext("/", stub);
                https.setExecutor(Executors.newCachedThreadPool());
                https.start();
            }
            running = stub;
        }
        running.data = dataFolder;
        synchronized (running.requests) {
            running.requests.clear();
        }
        return running;
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** The http port, for the host-agent properties (bst.config.bstandroidport, ...). */
    public int httpPort() {
        return httpPort;
    }

    /** The requests that arrived since start, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Waits up to ms for a request whose path starts with path; null if none came. */
    public Request waitFor(String path, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (r.path.startsWith(path)) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), host, path, exchange.getRequestURI().getRawQuery(), body);
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        if (echo) {
            System.out.println(request);
        }

        int code = 200;
        byte[] reply;
        Map<String, String> values = values(request.query, body);
        File file = file(path, values.values());
        File redirect = new File(file.getPath() + ".redirect");
        if (path.equals("/notifications")) {
            reply = EXPIRED.getBytes(StandardCharsets.UTF_8);
        } else if (!path.contains("..") && file.isFile()) {
            reply = Files.readAllBytes(file.toPath());
            if (values.containsKey("query")) {
                reply = filter(new String(reply, StandardCharsets.UTF_8), values.get("query")).getBytes(StandardCharsets.UTF_8);
            }
        } else if (!path.contains("..") && redirect.isFile()) {
            code = 302;
            exchange.getResponseHeaders().set("Location", new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim());
            reply = new byte[0];
        } else if (host.equals("127.0.0.1") || host.equals("localhost")) {
            reply = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            reply = ("no file " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") || reply.length > 0 && reply[0] == '{'
                ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The file for path: path/V for the first value V the data holds (or V.redirect), else path; a folder's index.html. */
    private File file(String path, Collection<String> values) {
        File file = new File(data, path);
        for (String v : values) {
            File f = new File(file, v);
            if (!v.contains("..") && (f.isFile() || new File(f.getPath() + ".redirect").isFile())) {
                return f;
            }
        }
        return file.isDirectory() ? new File(file, "index.html") : file;
    }

    /** The name=value pairs of each query or form, or the "name":"value" pairs of a JSON text, decoded (first per name). */
    private static Map<String, String> values(String... texts) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            Matcher m = (text.startsWith("{") ? JSON_PAIR : FORM_PAIR).matcher(text);
            while (m.find()) {
                values.putIfAbsent(decode(m.group(1)), decode(m.group(2)));
            }
        }
        return values;
    }

    private static final Pattern FORM_PAIR = Pattern.compile("([^&=]+)=([^&]*)");
    private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"");

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** json with the entries of its first array kept only where they hold every word of query. */
    private static String filter(String json, String query) {
        int start = json.indexOf('['), from = start + 1, depth = 0;
        StringBuilder kept = new StringBuilder();
        for (int i = from; start >= 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                while (json.charAt(++i) != '"') {
                    i += json.charAt(i) == '\\' ? 1 : 0;
                }
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (depth > 0 && (c == ']' || c == '}')) {
                depth--;
            } else if (depth == 0 && (c == ',' || c == ']')) {
                String entry = json.substring(from, i).trim();
                if (!entry.isEmpty() && Arrays.stream(query.toLowerCase().split("\\s+")).allMatch(entry.toLowerCase()::contains)) {
                    kept.append(kept.length() == 0 ? "" : ",").append(entry);
                }
                from = i + 1;
                if (c == ']') {
                    return json.substring(0, start + 1) + kept + json.substring(i);
                }
            }
        }
        return json;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StubServer <data folder>");
            System.exit(2);
        }
        StubServer stub = start(new File(args[0]));
        stub.echo = true;
        System.out.println("stub serving " + args[0] + " on port " + stub.httpPort
                + (System.getProperty("javax.net.ssl.trustStore") == null ? " (no https: set javax.net.ssl.trustStore)" : " and https"));
    }
}
