/*
 * Stand-in for the servers the app signs in to and loads its content from, none of which can be
 * had here. It serves, on this machine only, from the data files in stubs/data and the web apps
 * in stubs/webapp:
 *  - CPS customer records over HTTPS on 127.0.0.1:443 (the app's cps.provisioning.example is
 *    pointed here by the JVM's hosts file; the certificate is made by keytool at build time);
 *  - on http://127.0.0.1:8480: Refs sign-in, site data, demo date and app-code zips (/refs),
 *    branding, tabs and images (/mpdt), web pages, one of them behind HTTP Basic auth
 *    (/pages, /secure), and the JDA, Cognos and OpenAccess sign-ins (/jda, /cognos, /openaccess).
 * Tests start it in-process; ./run.sh start runs its main as a process of its own.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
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
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int HTTP_PORT = 8480;
    public static final String SESSION_COOKIE = "REFSSessionID";

    private final File _root;
    private final Gson _gson = new Gson();
    /** Refs sessions by cookie value; false once expired on purpose. */
    private final Map<String, Boolean> _sessions = new ConcurrentHashMap<>();
    private HttpsServer _cps;
    private HttpServer _http;

    public StandInServer(File stubsDir) {
        _root = stubsDir;
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args.length > 0 ? args[0] : "stubs")).start();
        System.out.println("Stand-in servers: https://cps.provisioning.example (127.0.0.1:443), http://127.0.0.1:" + HTTP_PORT);
    }

    public void start() throws Exception {
        _cps = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.cps.port", 443)), 0);
        _cps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        _cps.createContext("/data/cps/v2/provisions/", guard(this::provision));
        _cps.start();

        _http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        _http.createContext("/refs/data/login", guard(this::refsLogin));
        _http.createContext("/refs/data/getSiteData", guard(x -> refsData(x, "siteData")));
        _http.createContext("/refs/data/getDemoDate", guard(x -> refsData(x, "demoDate")));
        _http.createContext("/refs/web/", guard(this::appCode));
        _http.createContext("/mpdt/Branding", guard(x -> send(x, 200, "application/json", read("data/branding.json"))));
        _http.createContext("/mpdt/MFTabs", guard(this::tabs));
        _http.createContext("/mpdt/images/", guard(x -> file(x, "data/images/", "image/png")));
        _http.createContext("/pages/", guard(x -> file(x, "data/pages/", "text/html")));
        _http.createContext("/secure/", guard(this::secure));
        _http.createContext("/jda/login", guard(this::jdaLogin));
        _http.createContext("/cognos/rds/auth/logon", guard(this::cognosLogin));
        _http.createContext("/openaccess/Services/Authentication.svc/Login", guard(this::openAccessLogin));
        _http.start();
    }

    public void stop() {
        _cps.stop(0);
        _http.stop(0);
    }

    /** Every Refs session signed in so far answers 401 from now on, as a timed-out one would. */
    public void expireSessions() {
        _sessions.replaceAll((id, live) -> false);
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // CPS ///////////////////////////////////////////////////////////////////

    private void provision(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        String id = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        JsonObject customers = json("data/customers.json");
        if (!customers.has(id)) {
            send(x, 404, "application/json", "{\"error\":\"unknown customer\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", customers.get(id));
        send(x, 200, "application/json", answer.toString());
    }

    // Refs //////////////////////////////////////////////////////////////////

    private void refsLogin(HttpExchange x) throws IOException {
        Map<String, String> form = form(body(x));
        if (!"POST".equals(x.getRequestMethod()) || !passwordMatches(form.get("loginName"), form.get("password"))) {
            x.getResponseHeaders().add("REFS-Status-Name", "mf_login_BadCredentials");
            send(x, 400, "application/json", "{\"success\":false}");
            return;
        }
        String session = UUID.randomUUID().toString();
        _sessions.put(session, true);
        x.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        send(x, 200, "application/json", "{\"success\":true}");
    }

    private void refsData(HttpExchange x, String key) throws IOException {
        if (!Boolean.TRUE.equals(_sessions.get(String.valueOf(sessionOf(x))))) {
            send(x, 401, "application/json", "{\"success\":false}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", json("data/refs.json").get(key));
        send(x, 200, "application/json", answer.toString());
    }

    /** HEAD or GET /refs/web/APP/APP.MODE.zip: stubs/webapp/APP zipped now, its ETag a hash of the zip. */
    private void appCode(HttpExchange x) throws IOException {
        Matcher m = Pattern.compile("/refs/web/([^/]+)/\\1\\.[a-z]+\\.zip").matcher(x.getRequestURI().getPath());
        File app = m.matches() ? new File(_root, "webapp/" + m.group(1)) : null;
        if (app == null || !app.isDirectory()) {
            send(x, 404, "text/plain", "no such app");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, app, "");
        }
        byte[] data = bytes.toByteArray();
        x.getResponseHeaders().add("ETag", "\"" + sha1(data) + "\"");
        x.getResponseHeaders().add("Content-Type", "application/zip");
        if ("HEAD".equals(x.getRequestMethod())) {
            x.sendResponseHeaders(200, -1);
        } else {
            x.sendResponseHeaders(200, data.length);
            x.getResponseBody().write(data);
        }
        x.close();
    }

    /** Folders go in before the files in them, and in name order, so the zip of the same files is the same. */
    private void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        Map<String, File> children = new TreeMap<>();
        for (File child : dir.listFiles()) {
            children.put(child.getName(), child);
        }
        for (File child : children.values()) {
            ZipEntry entry = new ZipEntry(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
            entry.setTime(0);
            zip.putNextEntry(entry);
            if (child.isDirectory()) {
                zip.closeEntry();
                addToZip(zip, child, entry.getName());
            } else {
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    // MPDT and pages ////////////////////////////////////////////////////////

    /** A request that carries a Refs session that is no longer live answers 401; one with none is served. */
    private void tabs(HttpExchange x) throws IOException {
        String session = sessionOf(x);
        if (session != null && !Boolean.TRUE.equals(_sessions.get(session))) {
            send(x, 401, "application/json", "{\"success\":false}");
            return;
        }
        String query = x.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        fileNamed(x, "data/tabs/" + id + ".json", "application/json");
    }

    private void secure(HttpExchange x) throws IOException {
        String[] credentials = basicCredentials(x);
        if (credentials == null || !passwordMatches(credentials[0], credentials[1])) {
            x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Employee\"");
            send(x, 401, "text/html", "<html><body>Sign-in required</body></html>");
            return;
        }
        file(x, "data/pages/", "text/html");
    }

    private void file(HttpExchange x, String folder, String type) throws IOException {
        String name = x.getRequestURI().getPath();
        fileNamed(x, folder + name.substring(name.lastIndexOf('/') + 1), type);
    }

    private void fileNamed(HttpExchange x, String path, String type) throws IOException {
        File file = new File(_root, path);
        if (!file.isFile()) {
            send(x, 404, "text/plain", "not found");
            return;
        }
        send(x, 200, type, Files.readAllBytes(file.toPath()));
    }

    // The other providers' sign-ins //////////////////////////////////////////

    private void jdaLogin(HttpExchange x) throws IOException {
        String[] credentials = basicCredentials(x);
        if (credentials == null || !passwordMatches(credentials[0], credentials[1])) {
            send(x, 401, "application/json", "{\"success\":false}");
            return;
        }
        send(x, 200, "application/json", "{\"success\":true,\"user\":" + _gson.toJson(credentials[0]) + "}");
    }

    /** The body is xmlData=<credentials>..., the user name and password in CAMUsername and CAMPassword. */
    private void cognosLogin(HttpExchange x) throws IOException {
        String body = body(x);
        String user = camValue(body, "CAMUsername");
        if (!passwordMatches(user, camValue(body, "CAMPassword"))) {
            send(x, 200, "text/xml", "<error>The user name or password is not valid.</error>");
            return;
        }
        send(x, 200, "text/xml", "<auth:accountInfo xmlns:auth=\"urn:standin\"><auth:user>"
                + user.replace("&", "&amp;").replace("<", "&lt;") + "</auth:user></auth:accountInfo>");
    }

    private void openAccessLogin(HttpExchange x) throws IOException {
        JsonObject request = _gson.fromJson(body(x), JsonObject.class);
        boolean signedIn = request != null && request.has("UserName") && request.has("Password")
                && passwordMatches(request.get("UserName").getAsString(), request.get("Password").getAsString());
        send(x, 200, "application/xml", "<boolean>" + signedIn + "</boolean>");
    }

    // Helpers ////////////////////////////////////////////////////////////////

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** A handler's failure answers 500 rather than leaving the client waiting. */
    private HttpHandler guard(Handler handler) {
        return x -> {
            try {
                handler.handle(x);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(x, 500, "text/plain", String.valueOf(e));
            }
        };
    }

    private boolean passwordMatches(String user, String password) throws IOException {
        JsonObject users = json("data/users.json");
        return user != null && password != null && users.has(user) && users.get(user).getAsString().equals(password);
    }

    private String sessionOf(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static String[] basicCredentials(HttpExchange x) {
        String authorization = x.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String camValue(String body, String name) {
        Matcher m = Pattern.compile("<name>" + name + "</name><value><actualValue>(.*?)</actualValue>").matcher(body);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JsonObject json(String path) throws IOException {
        return _gson.fromJson(read(path), JsonObject.class);
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(_root, path).toPath()), StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
