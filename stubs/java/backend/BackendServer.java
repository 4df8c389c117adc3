/*
 * A stand-in for the app's backend hosts (https://backend.example, https://service.example and
 * https://transfer-api.example), for tests and tries. One HTTPS server answers for all three names
 * with the same paths; point the names at 127.0.0.1 with stubs/hosts (-Djdk.net.hosts.file) and
 * trust the certificate that stubs/backend/make-cert.sh makes (-Djavax.net.ssl.trustStore).
 * State lives in memory, seeded from stubs/backend/seed.json; see Store for the rules.
 *
 * System properties: backend.keystore (default target/backend.p12), backend.keystore.password
 * (default changeit), backend.seed (default stubs/backend/seed.json).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private final HttpsServer server;
    private final Path seed;
    private Store store;

    private BackendServer(HttpsServer server, Path seed) throws IOException {
        this.server = server;
        this.seed = seed;
        this.store = new Store(seed);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with fresh state from the seed. */
    public static BackendServer start(int port) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("backend.keystore", "target/backend.p12")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        BackendServer backend = new BackendServer(https, Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json")));
        https.createContext("/", backend::handle);
        https.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Drops every change and reloads the seed. */
    public synchronized void reset() throws IOException {
        store = new Store(seed);
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on 127.0.0.1:443, or on the port given as the first argument, until killed. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("backend stand-in on https://127.0.0.1:" + backend.port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            out = route(ex.getRequestMethod(), path, query(ex), ex);
            if (path.equals("/transaction")) code = 201;
        } catch (Store.Fail f) {
            code = f.code;
            out = error(f.getMessage());
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException bad) {
            code = 400;
            out = error("bad request: " + bad.getMessage());
        } catch (RuntimeException bug) {
            code = 500;
            out = error(bug.toString());
        }
        if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
        byte[] bytes = store.gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(bytes);
        }
    }

    private JsonObject route(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
        if (path.equals("/bundle/list")) { // the app sends no credentials here
            need(method, "GET");
            return with("bundles", store.bundles);
        }
        Store.Account p = store.login(ex.getRequestHeaders().getFirst("Authorization"));
        boolean guestPath = path.equals("/transaction") || path.equals("/transaction/guest") || path.matches("/transaction/\\d+");
        if (p == null || p.guest && !guestPath) throw new Store.Fail(401, "wrong credentials");
        switch (path) {
            case "/user/get":
                need(method, "GET");
                return with("user", store.json(p, true));
            case "/user/api_list":
                need(method, "GET");
                return users(store.userList(p, q));
            case "/user/gateway_list":
                need(method, "GET");
                return users(store.gateways(p));
            case "/user/add":
                need(method, "POST");
                return with("user", store.json(store.add(p, body(ex)), false));
            case "/user/discount":
                need(method, "POST");
                return with("user", store.json(store.discount(p, body(ex)), false));
            case "/user/update":
                if (!method.equals("PUT")) need(method, "POST");
                return with("user", store.json(store.update(p, body(ex)), true));
            case "/transaction":
                need(method, "POST");
                JsonObject created = new JsonObject(); // sent with 201
                created.addProperty("id", store.create(p, body(ex)).id);
                return created;
            case "/transaction/history": {
                need(method, "GET");
                List<Store.Tx> list = store.history(p, q);
                JsonObject o = with("transactions", store.gson.toJsonTree(list));
                if (!"true".equals(q.get("last"))) return o;
                // ApiFragment reads the latest one through GetTransactionAsync, under "transaction".
                if (list.isEmpty()) throw new Store.Fail(404, "no transaction");
                o.add("transaction", store.gson.toJsonTree(list.get(0)));
                return o;
            }
            case "/transaction/guest": {
                need(method, "GET");
                List<Store.Tx> list = store.history(p, Map.of("last", "true"));
                if (list.isEmpty()) throw new Store.Fail(404, "no transaction");
                return with("transaction", store.gson.toJsonTree(list.get(0)));
            }
            default:
                if (!path.matches("/transaction/\\d+")) throw new Store.Fail(404, "no such endpoint");
                need(method, "GET");
                Store.Tx t = store.find(p, Long.parseLong(path.substring("/transaction/".length())));
                if ("true".equals(q.get("cancel"))) store.cancel(t, "cancelled");
                else store.step(t);
                return with("transaction", store.gson.toJsonTree(t));
        }
    }

    private JsonObject users(List<Store.Account> list) {
        JsonArray array = new JsonArray();
        for (Store.Account a : list) array.add(store.json(a, false));
        return with("users", array);
    }

    private static void need(String method, String wanted) {
        if (!method.equals(wanted)) throw new Store.Fail(405, wanted + " only");
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json = JsonParser.parseString(text.isBlank() ? "{}" : text);
        if (!json.isJsonObject()) throw new Store.Fail(400, "a JSON object is needed");
        return json.getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }
}
