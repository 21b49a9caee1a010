/*
 * Stand-in for the servers the SDK calls, which can't be had here: one HTTPS server on
 * 127.0.0.1:443 for every HTTP host the SDK names (stubs/hosts maps them to loopback), and a
 * socket.io server on 127.0.0.2:443 for visitor-fleet.example. Every answer comes from the data
 * folder it is given; what it receives it keeps (see received()) and prints, one line each.
 *
 * Data folder: <host>/<path> is served as it is to a GET (404 when missing); a POST is answered
 * with the status in <host>/<path>.status (200 when missing). dync.recommend.example applies the
 * category rule of its filter to the "value" items. visitor-fleet.example/<key>/campaign.json
 * holds the campaign attributes emitted as ReceiveCampaign after the namespace /<key> acks init.
 */
package com.syleza.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;


public class StubServer implements AutoCloseable {
    public static final File KEY_STORE = new File("stubs/stubs.p12");
    public static final String KEY_STORE_PASSWORD = "stubpass";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One thing the servers received. */
    public static final class Received {
        public final String host;
        public final String what;
        public final String path;
        public final String body;
        /** The request's headers, first value each (lower-case names); empty for socket.io. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        Received(String host, String what, String path, String body) {
            this.host = host;
            this.what = what;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return "stub <- " + host + " " + what + " " + path + " " + body;
        }
    }

    private final File data;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private SocketIOServer socketIo;

    private StubServer(File data) {
        this.data = data;
    }

    public static StubServer start(File data) throws Exception {
        StubServer server = new StubServer(data);
        server.startHttps();
        server.startSocketIo();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("stub servers up: https on 127.0.0.1:443, socket.io on 127.0.0.2:443");
        Thread.currentThread().join();
    }

    public void clear() {
        received.clear();
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits up to timeoutMs for something received that matches, and returns it (null if none came). */
    public Received await(Predicate<Received> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Received r : received) {
                if (match.test(r)) {
                    return r;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public Received await(String host, String what, long timeoutMs) throws InterruptedException {
        return await(r -> r.host.equals(host) && r.what.equals(what), timeoutMs);
    }

    @Override
    public void close() {
        https.stop(0);
        socketIo.stop();
    }

    private void record(String host, String what, String path, String body) {
        keep(new Received(host, what, path, body));
    }

    private void keep(Received r) {
        received.add(r);
        System.out.println(r);
    }

    private void startHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            File file = new File(new File(data, host), path);
            Received r = new Received(host, exchange.getRequestMethod(), path + (query == null ? "" : "?" + query), body);
            exchange.getRequestHeaders().forEach((name, values) -> r.headers.put(name.toLowerCase(), values.get(0)));
            keep(r);
            if ("POST".equals(exchange.getRequestMethod())) {
                File status = new File(file.getPath() + ".status");
                int code = status.exists() ? Integer.parseInt(Files.readString(status.toPath()).trim()) : 200;
                reply(exchange, code, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (!file.isFile()) {
                reply(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("dync.recommend.example") && query(query).containsKey("filter")) {
                reply(exchange, 200, filter(Files.readString(file.toPath()), query(query).get("filter")));
            } else {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    /** Keeps the items whose fields equal every "eq" rule of the filter. */
    @SuppressWarnings("unchecked")
    private static byte[] filter(String answer, String filter) throws IOException {
        Map<String, Object> json = JSON.readValue(answer, Map.class);
        List<Map<String, Object>> rules = (List<Map<String, Object>>) JSON.readValue(filter, Map.class).get("rules");
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) json.get("value")) {
            boolean match = true;
            for (Map<String, Object> rule : rules) {
                match &= "eq".equals(rule.get("op")) && rule.get("val").equals(item.get(rule.get("key")));
            }
            if (match) {
                kept.add(item);
            }
        }
        json.put("value", kept);
        return JSON.writeValueAsBytes(json);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void startSocketIo() throws Exception {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.2");
        config.setPort(443);
        config.getSocketConfig().setReuseAddress(true);
        config.setKeyStore(new FileInputStream(KEY_STORE));
        config.setKeyStorePassword(KEY_STORE_PASSWORD);
        config.setKeyStoreFormat("PKCS12");
        socketIo = new SocketIOServer(config);
        File fleet = new File(data, "visitor-fleet.example");
        File[] keys = fleet.listFiles(File::isDirectory);
        for (File key : keys == null ? new File[0] : keys) {
            addNamespace(key);
        }
        socketIo.start();
    }

    private void addNamespace(File keyDir) {
        String name = "/" + keyDir.getName();
        SocketIONamespace namespace = socketIo.addNamespace(name);
        namespace.addEventListener("init", Map.class, (client, init, ack) -> {
            record("visitor-fleet.example" + name, "init", "", json(init));
            Map<String, Object> reply = new LinkedHashMap<>();
            for (String id : new String[]{"uuid", "usid", "sid"}) {
                Object sent = init.get(id);
                reply.put(id, sent != null ? sent : UUID.randomUUID().toString());
            }
            ack.sendAckData(reply);
            File campaign = new File(keyDir, "campaign.json");
            if (campaign.isFile()) {
                client.sendEvent("ReceiveCampaign", JSON.readValue(campaign, Map.class));
            }
        });
        for (String event : new String[]{"user_behavior", "campaign_receive", "save_campaign", "conversion"}) {
            namespace.addEventListener(event, Object.class, (client, payload, ack) ->
                    record("visitor-fleet.example" + name, event, "", json(payload)));
        }
    }

    private static String json(Object payload) {
        try {
            return JSON.writeValueAsString(payload);
        } catch (IOException e) {
            return String.valueOf(payload);
        }
    }
}
