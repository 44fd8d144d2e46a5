/*
 * Stand-in for the servers the app signs in to and loads its content from, none of which can be
 * had here. It serves, on this machine only, from the data files in stubs/data and the web apps
 * in stubs/webapp:
 *  - CPS customer records over HTTPS on 127.0.0.1:443 (the app's cps.provisioning.example is
 *    pointed here by the JVM's hosts file; the certificate is made by keytool at build time);
 *  - on http://127.0.0.1:8480: Refs sign-in, site data, demo date and app-code zips (/refs),
 *    branding, tabs and images (/mpdt), web pages, one of them behind HTTP Basic auth
 *    (/pages, /secure), and the JDA, Cognos and OpenAccess sign-ins (/jda, /cognos, /openaccess).
 * Tests start it in-process; ./run.sh start runs its main as a process of its own. It speaks plain
 * HTTP/1.1 itself, one request a connection, so that header names go out as written (the app
 * matches REFS-Status-Name exactly).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final List<ServerSocket> _sockets = new ArrayList<>();
    private final ExecutorService _pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public StandInServer(File stubsDir) {
        _root = stubsDir;
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args.length > 0 ? args[0] : "stubs")).start();
        System.out.println("Stand-in servers: https://cps.provisioning.example (127.0.0.1:443), http://127.0.0.1:" + HTTP_PORT);
        // Its threads are daemons, so that tests end; as a process of its own it serves until killed.
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        Map<String, Handler> cps = new LinkedHashMap<>();
        cps.put("/data/cps/v2/provisions/", this::provision);
        serve(sslContext().getServerSocketFactory().createServerSocket(Integer.getInteger("stub.cps.port", 443), 50, LOOPBACK), cps);

        Map<String, Handler> http = new LinkedHashMap<>();
        http.put("/refs/data/login", this::refsLogin);
        http.put("/refs/data/getSiteData", x -> refsData(x, "siteData"));
        http.put("/refs/data/getDemoDate", x -> refsData(x, "demoDate"));
        http.put("/refs/web/", this::appCode);
        http.put("/mpdt/Branding", x -> x.send(200, "application/json", read("data/branding.json")));
        http.put("/mpdt/MFTabs", this::tabs);
        http.put("/mpdt/images/", x -> file(x, "data/images/", "image/png"));
        http.put("/pages/", x -> file(x, "data/pages/", "text/html"));
        http.put("/secure/", this::secure);
        http.put("/jda/login", this::jdaLogin);
        http.put("/cognos/rds/auth/logon", this::cognosLogin);
        http.put("/openaccess/Services/Authentication.svc/Login", this::openAccessLogin);
        serve(new ServerSocket(HTTP_PORT, 50, LOOPBACK), http);
    }

    public void stop() throws IOException {
        for (ServerSocket socket : _sockets) {
            socket.close();
        }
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

    private void provision(Exchange x) throws IOException {
        String id = URLDecoder.decode(x.path.substring(x.path.lastIndexOf('/') + 1), "UTF-8");
        JsonObject customers = json("data/customers.json");
        if (!customers.has(id)) {
            x.send(404, "application/json", "{\"error\":\"unknown customer\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", customers.get(id));
        x.send(200, "application/json", answer.toString());
    }

    // Refs //////////////////////////////////////////////////////////////////

    private void refsLogin(Exchange x) throws IOException {
        Map<String, String> form = form(x.body());
        if (!"POST".equals(x.method) || !passwordMatches(form.get("loginName"), form.get("password"))) {
            x.headers.put("REFS-Status-Name", "mf_login_BadCredentials");
            x.send(400, "application/json", "{\"success\":false}");
            return;
        }
        String session = UUID.randomUUID().toString();
        _sessions.put(session, true);
        x.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        x.send(200, "application/json", "{\"success\":true}");
    }

    private void refsData(Exchange x, String key) throws IOException {
        if (!Boolean.TRUE.equals(_sessions.get(String.valueOf(sessionOf(x))))) {
            x.send(401, "application/json", "{\"success\":false}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("data", json("data/refs.json").get(key));
        x.send(200, "application/json", answer.toString());
    }

    /** HEAD or GET /refs/web/APP/APP.MODE.zip: stubs/webapp/APP zipped now, its ETag a hash of the zip. */
    private void appCode(Exchange x) throws IOException {
        Matcher m = Pattern.compile("/refs/web/([^/]+)/\\1\\.[a-z]+\\.zip").matcher(x.path);
        File app = m.matches() ? new File(_root, "webapp/" + m.group(1)) : null;
        if (app == null || !app.isDirectory()) {
            x.send(404, "text/plain", "no such app");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, app, "");
        }
        byte[] data = bytes.toByteArray();
        x.headers.put("ETag", "\"" + sha1(data) + "\"");
        x.send(200, "application/zip", data);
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
    private void tabs(Exchange x) throws IOException {
        String session = sessionOf(x);
        if (session != null && !Boolean.TRUE.equals(_sessions.get(session))) {
            x.send(401, "application/json", "{\"success\":false}");
            return;
        }
        String id = x.query == null ? "" : form(x.query).getOrDefault("id", "");
        fileNamed(x, "data/tabs/" + id + ".json", "application/json");
    }

    private void secure(Exchange x) throws IOException {
        String[] credentials = basicCredentials(x);
        if (credentials == null || !passwordMatches(credentials[0], credentials[1])) {
            x.headers.put("WWW-Authenticate", "Basic realm=\"Employee\"");
            x.send(401, "text/html", "<html><body>Sign-in required</body></html>");
            return;
        }
        file(x, "data/pages/", "text/html");
    }

    private void file(Exchange x, String folder, String type) throws IOException {
        fileNamed(x, folder + x.path.substring(x.path.lastIndexOf('/') + 1), type);
    }

    private void fileNamed(Exchange x, String path, String type) throws IOException {
        File file = new File(_root, path);
        if (!file.isFile()) {
            x.send(404, "text/plain", "not found");
            return;
        }
        x.send(200, type, Files.readAllBytes(file.toPath()));
    }

    // The other providers' sign-ins //////////////////////////////////////////

    private void jdaLogin(Exchange x) throws IOException {
        String[] credentials = basicCredentials(x);
        if (credentials == null || !passwordMatches(credentials[0], credentials[1])) {
            x.send(401, "application/json", "{\"success\":false}");
            return;
        }
        x.send(200, "application/json", "{\"success\":true,\"user\":" + _gson.toJson(credentials[0]) + "}");
    }

    /** The body is xmlData=<credentials>..., the user name and password in CAMUsername and CAMPassword. */
    private void cognosLogin(Exchange x) throws IOException {
        String body = x.body();
        String user = camValue(body, "CAMUsername");
        if (!passwordMatches(user, camValue(body, "CAMPassword"))) {
            x.send(200, "text/xml", "<error>The user name or password is not valid.</error>");
            return;
        }
        x.send(200, "text/xml", "<auth:accountInfo xmlns:auth=\"urn:standin\"><auth:user>"
                + user.replace("&", "&amp;").replace("<", "&lt;") + "</auth:user></auth:accountInfo>");
    }

    private void openAccessLogin(Exchange x) throws IOException {
        JsonObject request = _gson.fromJson(x.body(), JsonObject.class);
        boolean signedIn = request != null && request.has("UserName") && request.has("Password")
                && passwordMatches(request.get("UserName").getAsString(), request.get("Password").getAsString());
        x.send(200, "application/xml", "<boolean>" + signedIn + "</boolean>");
    }

    // Helpers ////////////////////////////////////////////////////////////////

    private interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** One request: what the client sent, and the answer the handler sets. */
    private static final class Exchange {
        String method;
        String path;
        String query;
        final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] requestBody;
        int status = 404;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] answer = new byte[0];

        String body() {
            return new String(requestBody, StandardCharsets.UTF_8);
        }

        void send(int status, String type, String body) {
            send(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] body) {
            this.status = status;
            headers.put("Content-Type", type);
            answer = body;
        }
    }

    /** Accepts connections on its own thread; each request is read, routed by path prefix and answered. */
    private void serve(ServerSocket socket, Map<String, Handler> routes) {
        _sockets.add(socket);
        _pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    _pool.execute(() -> answer(connection, routes));
                } catch (IOException e) {
                    // Closed by stop(), or one failed handshake: the loop's test decides.
                }
            }
        });
    }

    private void answer(Socket connection, Map<String, Handler> routes) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Exchange x = new Exchange();
            x.method = requestLine[0];
            String target = requestLine[1];
            int question = target.indexOf('?');
            x.path = question < 0 ? target : target.substring(0, question);
            x.query = question < 0 ? null : target.substring(question + 1);
            // Requests without a Host header are served, although HTTP/1.1 servers must refuse
            // them with 400.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                // Repeated header names are joined with "; ", the separator of Cookie pairs,
                // whereas HTTP combines other repeated fields with commas.
                x.requestHeaders.merge(line.substring(0, colon).trim(), line.substring(colon + 1).trim(), (a, b) -> a + "; " + b);
            }
            // The body is read only by Content-Length, so a chunked request body, which HTTP/1.1
            // allows, is read as empty here.
            x.requestBody = in.readNBytes(Integer.parseInt(x.requestHeaders.getOrDefault("Content-Length", "0")));
            try {
                Handler handler = null;
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (handler == null && x.path.startsWith(route.getKey())) {
                        handler = route.getValue();
                    }
                }
                if (handler == null) {
                    x.send(404, "text/plain", "not found");
                } else {
                    handler.handle(x);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                x.send(500, "text/plain", String.valueOf(e));
            }
            // The reason phrase is "OK" for every status below 400 and "Error" for the rest, not
            // the standard phrase for each code: a 404 goes out as "404 Error", not "404 Not
            // Found".
            StringBuilder head = new StringBuilder("HTTP/1.1 " + x.status + " " + (x.status < 400 ? "OK" : "Error") + "\r\n");
            x.headers.put("Content-Length", String.valueOf(x.answer.length));
            // Each connection carries one request and is then closed, whereas HTTP/1.1 keeps
            // connections open by default; this header tells the client so. No Date header is
            // added, although an HTTP/1.1 origin server with a clock must send one.
            x.headers.put("Connection", "close");
            for (Map.Entry<String, String> header : x.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = c.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(x.method)) {
                out.write(x.answer);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away mid-request; nothing to answer.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private boolean passwordMatches(String user, String password) throws IOException {
        JsonObject users = json("data/users.json");
        return user != null && password != null && users.has(user) && users.get(user).getAsString().equals(password);
    }

    private String sessionOf(Exchange x) {
        for (String cookie : x.requestHeaders.getOrDefault("Cookie", "").split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private static String[] basicCredentials(Exchange x) {
        String authorization = x.requestHeaders.get("Authorization");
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

}
