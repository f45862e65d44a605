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
 * file of the data folder at its path (data/am/config for .../am/config?x=y); the licence server
 * (/notifications) always answers that the subscription has expired; without a file, the host's
 * agents (Host 127.0.0.1) accept every command with 200 "ok", and the clouds answer 404.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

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
        File file = new File(data, path);
        if (path.equals("/notifications")) {
            reply = EXPIRED.getBytes(StandardCharsets.UTF_8);
        } else if (!path.contains("..") && file.isFile()) {
            reply = Files.readAllBytes(file.toPath());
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
