/*
 * Stand-in for the Kitaa server (a server that can't be reached here): an HTTP server on a
 * loopback port, and an https URL handler that sends the app's https://app.example requests to
 * it, so ORIGIN in the app stays as it is. It does the five biometric POSTs for real: single-use
 * challenges, SHA256withRSA checks over the prefixes the app signs, device ids, a session cookie
 * and the redirect on login, and revoke; anything wrong answers 4xx.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class KitaaServer {
    /** device_id to the device's public key, and the challenges not yet used. */
    public static final Map<String, PublicKey> DEVICES = new ConcurrentHashMap<>();
    private static final Set<String> CHALLENGES = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;

    /** Starts once per JVM, since a URL handler factory can be set only once. */
    public static synchronized void start() throws IOException { if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0); server.createContext("/admin/biometric/", KitaaServer::handle); server.start(); int port = server.getAddress().getPort();
        URLStreamHandler loopback = new URLStreamHandler() { @Override protected URLConnection openConnection(URL url) throws IOException { if (!"app.example".equals(url.getHost())) throw new IOException("Only https://app.example is served here"); return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection(); } };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? loopback : null); }

    private static void handle(HttpExchange exchange) throws IOException { int status = 200; String body;
        try { if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN") == null) throw new IllegalArgumentException("POST with a token only");
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), out = new JSONObject();
            switch (exchange.getRequestURI().getPath().substring("/admin/biometric/".length())) {
                case "enroll-challenge": out.put("challenge", challenge()); break;
                case "enroll": { String pem = in.getString("public_key").replaceAll("-----[A-Z ]+-----|\\s", ""); PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))); verify(key, "kitaa-enroll:", in); String id = token(); DEVICES.put(id, key); out.put("device_id", id); break; }
                case "challenge": device(in); out.put("challenge", challenge()); break;
                case "login": verify(device(in), "kitaa-login:", in); exchange.getResponseHeaders().add("Set-Cookie", "kitaa_session=" + token() + "; Path=/; Secure; HttpOnly"); out.put("redirect", "https://app.example/admin"); break;
                case "revoke": device(in); DEVICES.remove(in.getString("device_id")); out.put("revoked", true); break;
                default: status = 404; }
            body = out.toString();
        } catch (Exception e) { status = 403; body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"; }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(status, bytes.length); try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); } }

    private static String token() { byte[] bytes = new byte[24]; RANDOM.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    private static String challenge() { String challenge = token(); CHALLENGES.add(challenge); return challenge; }
    private static PublicKey device(JSONObject in) throws Exception { PublicKey key = DEVICES.get(in.getString("device_id")); if (key == null) throw new SecurityException("Unknown device"); return key; }
    /** A challenge counts once, whether or not its signature verifies. */
    private static void verify(PublicKey key, String prefix, JSONObject in) throws Exception { String challenge = in.getString("challenge"); if (!CHALLENGES.remove(challenge)) throw new SecurityException("Unknown or used challenge");
        Signature signature = Signature.getInstance("SHA256withRSA"); signature.initVerify(key); signature.update((prefix + challenge).getBytes(StandardCharsets.UTF_8)); if (!signature.verify(Base64.getDecoder().decode(in.getString("signature")))) throw new SecurityException("Bad signature"); }
}
