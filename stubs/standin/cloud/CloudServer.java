package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's cloud server (it can't be had here): a small HTTP server on loopback that
 * serves the v8 phone API the app calls (PUT phone/register, POST config/match, POST phone/logs).
 * Each request must carry a JWT (RS256) signed with a phone key it knows, whose "sum" claim is the
 * SHA-256 of the method, path and body; other requests get 401. It keeps the phones registered,
 * answers the feature list and the logs credentials from its own settings, and signs each answer's
 * x-jalmetia-response-signature with its own key. The app reaches it when the system property
 * myme.cloud.url holds its url(). It also keeps the Google Drive logins by device serial
 * (GET/POST/DELETE api/v07/google-auth, no token). startS3 adds the logs bucket: objects PUT over
 * TLS on loopback, by the access key it handed out, kept whole by bucket and key.
 */
public class CloudServer {
    public static final String SIGNATURE_HEADER = "x-jalmetia-response-signature";
    private final HttpServer server;
    private final Map<String, PublicKey> phoneKeys = new ConcurrentHashMap<>();
    private final PrivateKey serverKey;
    private final Gson gson = new Gson();
    /** Feature key to its values, answered by config/match. */
    public final Map<String, List<String>> features = new LinkedHashMap<>();
    /** The credentials answered by phone/logs. */
    public final Map<String, String> logsCredentials = new LinkedHashMap<>();
    /** Registration bodies by the serial id (JWT subject) that registered them. */
    public final Map<String, JsonObject> registeredPhones = new ConcurrentHashMap<>();

    /** Google Drive logins: the server auth code by the device serial it logged in. */
    public final Map<String, String> googleLogins = new ConcurrentHashMap<>();

    /** Objects uploaded to the logs bucket, by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private HttpsServer s3;

    public CloudServer(String serverPrivateKeyPem) throws Exception {
        serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(serverPrivateKeyPem)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v8/", this::handle);
        server.createContext("/api/v07/google-auth", this::handleGoogleAuth);
        server.start();
    }

    /** Lets phones holding the private half of this key (by its key name) sign requests. */
    public void addPhoneKey(String keyName, String publicKeyPem) throws Exception {
        phoneKeys.put(keyName, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der(publicKeyPem))));
    }

    /** The base url, ending in a slash. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        if (s3 != null) s3.stop(0);
    }

    /**
     * Serves the logs bucket over TLS on loopback with a certificate made here, and points the AWS
     * SDK's region [region] at it (its regions override file, a system property); the answer is a
     * TLS context that trusts that certificate, for the phone's HTTPS.
     */
    public SSLContext startS3(String region) throws Exception {
        File dir = Files.createTempDirectory("s3").toFile();
        File store = new File(dir, "s3.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s3",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        s3 = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s3.setHttpsConfigurator(new HttpsConfigurator(tls));
        s3.createContext("/", this::handleS3);
        s3.start();
        File regions = new File(dir, "regions.xml");
        Files.write(regions.toPath(), ("<XmlFile><Regions><Region><Name>" + region + "</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:"
                + s3.getAddress().getPort() + "</Hostname></Endpoint></Region></Regions></XmlFile>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        return tls;
    }

    /** PUT /bucket/key signed with the access key handed out; an aws-chunked body is unframed. */
    private void handleS3(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String accessKey = logsCredentials.get("accessKeyId");
        byte[] body = readBytes(exchange.getRequestBody());
        if (!exchange.getRequestMethod().equals("PUT") || auth == null || accessKey == null || !auth.contains("Credential=" + accessKey + "/")) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) body = unchunk(body);
        objects.put(exchange.getRequestURI().getPath().substring(1), body);
        exchange.getResponseHeaders().add("ETag", "\"" + hexDigest("MD5", body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
    private static byte[] unchunk(byte[] framed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < framed.length) {
            int lineEnd = at;
            while (framed[lineEnd] != '\r') lineEnd++;
            String header = new String(framed, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            out.write(framed, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = readAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            JsonObject claims = verify(exchange.getRequestHeaders().getFirst("Authorization"), method, path, body);
            if (claims == null) {
                send(exchange, 401, "{\"error\":\"bad token\"}");
                return;
            }
            if (method.equals("PUT") && path.equals("/api/v8/phone/register")) {
                registeredPhones.put(claims.get("sub").getAsString(), JsonParser.parseString(body).getAsJsonObject());
                send(exchange, 200, "");
            } else if (method.equals("POST") && path.equals("/api/v8/config/match")) {
                java.util.List<Map<String, Object>> config = new java.util.ArrayList<>();
                for (Map.Entry<String, List<String>> e : features.entrySet()) {
                    Map<String, Object> feature = new LinkedHashMap<>();
                    feature.put("key", e.getKey());
                    feature.put("values", e.getValue());
                    config.add(feature);
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("config", config);
                send(exchange, 200, gson.toJson(answer));
            } else if (method.equals("POST") && path.equals("/api/v8/phone/logs")) {
                send(exchange, 200, gson.toJson(logsCredentials));
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 500, "");
        }
    }

    /**
     * GET google-auth/{serial}: 200 while that serial is logged in; POST google-auth {"code","deviceId"}
     * logs the serial in (400 without both); DELETE google-auth/{serial} logs it out.
     */
    private void handleGoogleAuth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String serial = path.substring(path.lastIndexOf('/') + 1);
        switch (exchange.getRequestMethod()) {
            case "GET":
                send(exchange, googleLogins.containsKey(serial) ? 200 : 404, "");
                break;
            case "POST":
                JsonObject login = JsonParser.parseString(readAll(exchange.getRequestBody())).getAsJsonObject();
                boolean complete = login.has("code") && login.has("deviceId");
                if (complete) googleLogins.put(login.get("deviceId").getAsString(), login.get("code").getAsString());
                send(exchange, complete ? 200 : 400, "");
                break;
            case "DELETE":
                send(exchange, googleLogins.remove(serial) != null ? 200 : 404, "");
                break;
            default:
                send(exchange, 405, "");
        }
    }

    /** The token's claims when it is signed by a known phone key and covers this request, else null. */
    private JsonObject verify(String jwt, String method, String path, String body) throws Exception {
        if (jwt == null) return null;
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return null;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        PublicKey key = claims.has("key") ? phoneKeys.get(claims.get("key").getAsString()) : null;
        if (key == null) return null;
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
        String sum = sha256Hex(method.toLowerCase() + "\n" + path + "\n" + body);
        return claims.has("sum") && sum.equals(claims.get("sum").getAsString()) ? claims : null;
    }

    private void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (code == 200) {
            exchange.getResponseHeaders().add(SIGNATURE_HEADER, sign("{\"iat\":" + System.currentTimeMillis() / 1000
                    + ",\"sum\":\"" + sha256Hex(body) + "\"}"));
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String sign(String payloadJson) {
        try {
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String input = b64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(serverKey);
            signer.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + b64.encodeToString(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String text) {
        return hexDigest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hexDigest(String algorithm, byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] der(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
