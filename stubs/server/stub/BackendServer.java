// Stand-in for the app's back-end, for tests and the start command: one HTTPS server on 127.0.0.1:443 answering at every
// host the app names (stubs/hosts), with data kept in memory and loaded from stubs/server/seed.json.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server. Reach it through {@link Backend} from tests (it must live once per JVM, in the system class loader).
 * <p>
 * Every request is answered by path alone (any host, any method) with a JSON body and HTTP 200. Parameters are the form
 * body merged with the URL query; a query value wins over an empty or missing body value (page URLs carry the filter).
 * An endpoint in SESSION needs "Authorization: Bearer &lt;token&gt;" with a token that login handed out; otherwise it
 * answers {"status":"Unauthorized"}, the status the app checks; an OPEN endpoint gets the token's user too, or null. To
 * add an endpoint: put its path and a method {@code Object name(Req r)} into OPEN or SESSION; the method returns
 * Maps/Lists/Strings that become the JSON answer.
 * <p>
 * Data: {@link #data()} is the live map parsed from the seed (tables are lists of maps with string values), plus
 * "sessions" (token -> user id). {@link #reset()} reloads the seed and forgets all sessions.
 * <p>
 * Users log in with their "username" field; a user added by signup gets its email as username.
 */
public final class BackendServer {

    interface Endpoint { Object answer(Req r); }

    /** A request: its parameters, for SESSION endpoints the user of the token, and its Host header (for page URLs). */
    static final class Req {
        final Map<String, String> p;
        final Map<String, Object> user;
        final String host;
        Req(Map<String, String> p, Map<String, Object> user, String host) { this.p = p; this.user = user; this.host = host; }
        String get(String name) { return p.getOrDefault(name, ""); }
    }

    static final Map<String, Endpoint> OPEN = new HashMap<>();
    static final Map<String, Endpoint> SESSION = new HashMap<>();
    static {
        OPEN.put("/api/login", BackendServer::login);
        OPEN.put("/api/signup", BackendServer::signup);
        DialerEndpoints.register();
        SyncEndpoints.register();
        ReportEndpoints.register();
        LeadEndpoints.register();
        ServiceEndpoints.register();
    }

    private static HttpsServer server;
    private static Map<String, Object> data;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        String p12 = System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // binds where stubs/hosts (the JVM's hosts file) points the app's host names: 127.0.0.1
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("panel.example"), 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", BackendServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    public static synchronized void reset() throws Exception {
        Path p12 = Path.of(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12"));
        Path seed = p12.resolveSibling("server").resolve("seed.json");
        data = map(new JSONObject(Files.readString(seed)));
        data.put("sessions", new LinkedHashMap<String, Object>());
    }

    public static synchronized Map<String, Object> data() { return data; }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in back-end on https://127.0.0.1:443");
    }

    // ---- endpoints ----

    static Object login(Req r) {
        for (Map<String, Object> u : table("users")) {
            if (u.get("username").equals(r.get("username")) && u.get("password").equals(r.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions().put(token, u.get("id"));
                u.put("fcm_token", r.get("fcm_token"));
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("api_token", token);
                d.put("api_url_prefix", data.get("api_url_prefix"));
                d.put("user_id", u.get("id"));
                for (String k : new String[]{"parent_id", "user_type", "username", "user_name", "user_email", "mobile",
                        "crm_type", "crm_popup_type", "sip_user", "sip_server", "sip_password", "repeat_index", "sim_slot"}) {
                    d.put(k, u.get(k));
                }
                d.put("crm_attribute", new JSONArray((List<?>) u.get("crm_attribute")).toString());
                d.put("app_license", "false");
                d.put("app_version", data.get("app_version"));
                return answer("success", "Login Successful", "data", d);
            }
        }
        return answer("error", "Invalid username or password");
    }

    static Object signup(Req r) {
        String name = r.get("name"), email = r.get("email"), mobile = r.get("mobile"), password = r.get("password");
        if (name.isEmpty() || email.isEmpty() || mobile.isEmpty() || password.isEmpty()) {
            return answer("error", "Name, email, mobile and password are required");
        }
        int maxId = 0;
        for (Map<String, Object> u : table("users")) {
            if (email.equals(u.get("user_email")) || email.equals(u.get("username"))) {
                return answer("error", "Email already registered");
            }
            if (mobile.equals(u.get("mobile"))) return answer("error", "Mobile already registered");
            maxId = Math.max(maxId, Integer.parseInt((String) u.get("id")));
        }
        String id = String.valueOf(maxId + 1);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("parent_id", id);
        u.put("user_type", "User");
        u.put("username", email);
        u.put("password", password);
        u.put("user_name", name);
        u.put("user_email", email);
        u.put("mobile", mobile);
        u.put("crm_type", "0");
        u.put("crm_attribute", new ArrayList<>());
        u.put("crm_popup_type", "always");
        for (String k : new String[]{"sip_user", "sip_server", "sip_password", "fcm_token"}) u.put(k, "");
        u.put("repeat_index", "1");
        u.put("sim_slot", "Sim 1");
        table("users").add(u);
        return answer("success", "Registered Successfully");
    }

    // ---- helpers for endpoints ----

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> table(String name) { return (List<Map<String, Object>>) data.get(name); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sessions() { return (Map<String, Object>) data.get("sessions"); }

    /** {"status":status,"message":message} plus any further key/value pairs. */
    static Map<String, Object> answer(String status, String message, Object... more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    // ---- transport ----

    private static void handle(HttpExchange ex) {
        int code = 200;
        Object body;
        try {
            synchronized (BackendServer.class) {
                String path = ex.getRequestURI().getPath();
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (Map.Entry<String, String> e : form(raw).entrySet()) {
                    if (!e.getValue().isEmpty() || !p.containsKey(e.getKey())) p.put(e.getKey(), e.getValue());
                }
                String host = ex.getRequestHeaders().getFirst("Host");
                if (OPEN.containsKey(path)) {
                    body = OPEN.get(path).answer(new Req(p, userOf(ex.getRequestHeaders().getFirst("Authorization")), host));
                } else if (SESSION.containsKey(path)) {
                    Map<String, Object> user = userOf(ex.getRequestHeaders().getFirst("Authorization"));
                    body = user == null ? answer("Unauthorized", "Unauthorized") : SESSION.get(path).answer(new Req(p, user, host));
                } else {
                    code = 404;
                    body = answer("error", "No such endpoint: " + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = answer("error", String.valueOf(e));
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = JSONObject.wrap(body).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, Object> userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Object id = sessions().get(authorization.substring(7).trim());
        for (Map<String, Object> u : table("users")) if (u.get("id").equals(id)) return u;
        return null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- seed JSON to plain Maps/Lists/Strings ----

    private static Map<String, Object> map(JSONObject o) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, plain(o.get(k)));
        }
        return m;
    }

    private static Object plain(Object v) throws Exception {
        if (v instanceof JSONObject) return map((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(plain(((JSONArray) v).get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v.toString();
    }
}
