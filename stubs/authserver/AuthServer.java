/*
 * Keeps registered apps in memory, each with a fresh RSA-1024 key pair, a random 16-character sign
 * key and the values to return. handle counts every request and parses the form body. For an
 * unknown appid it returns 404 in plain text. Otherwise it decrypts data with the app's private
 * key, checks method_name and package_name, and replies with JSON that is AES-encrypted under the
 * first 16 characters of the appSecret. decrypt and encryptForApp let tests read the SDK's
 * payloads and forge the messenger's authorize replies.
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * STAND-IN for the messenger's authentication server, which can't be had here. It keeps a registry
 * of apps, as the messenger's console would, and answers the SDK's registration POST
 * ("appid=...&data=...") on 127.0.0.1. Point the SDK at it with the system property
 * cxsdk.api.origin = origin().
 */
public final class AuthServer {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final class App {
        String packageName, name, imgUrl, androidKey, signKey, secret;
        PrivateKey privateKey;
    }

    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public AuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests have reached the server. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers an app and returns its appSecret: the Base64 of a new RSA-1024 public key. */
    public String addApp(String appId, String packageName, String name, String imgUrl, String androidKey) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, random);
        KeyPair pair = generator.generateKeyPair();
        App app = new App();
        app.packageName = packageName;
        app.name = name;
        app.imgUrl = imgUrl;
        app.androidKey = androidKey;
        StringBuilder signKey = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            signKey.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        app.signKey = signKey.toString();
        app.secret = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        app.privateKey = pair.getPrivate();
        apps.put(appId, app);
        return app.secret;
    }

    /** RSA-decrypts what the SDK encrypted with the app's secret (128-byte blocks). */
    public String decrypt(String appId, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, apps.get(appId).privateKey);
        byte[] bytes = Base64.getDecoder().decode(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < bytes.length; offset += 128) {
            out.write(cipher.doFinal(bytes, offset, Math.min(128, bytes.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** AES-encrypts user data with the app's sign_key, as the messenger's authorize reply carries it. */
    public String encryptForApp(String appId, String text) throws Exception {
        return aes(apps.get(appId).signKey, text);
    }

    private static String aes(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String appId = form.get("appid");
        App app = appId != null ? apps.get(appId) : null;
        if (!"POST".equals(exchange.getRequestMethod()) || app == null) {
            send(exchange, 404, "unknown appid");
            return;
        }
        String reply;
        try {
            JSONObject request = new JSONObject(decrypt(appId, form.get("data")));
            if (!"getSignKey".equals(request.optString("method_name"))) {
                reply = refusal("unknown method_name");
            } else if (!app.packageName.equals(request.optString("package_name"))) {
                reply = refusal("package_name is not the registered one");
            } else {
                reply = new JSONObject().put("code", "200").put("msg", "").put("resultData", new JSONObject()
                        .put("name", app.name).put("img_url", app.imgUrl)
                        .put("sign_key", app.signKey).put("android_key", app.androidKey)).toString();
            }
        } catch (Exception e) {
            reply = refusal("data can not be decrypted");
        }
        try {
            reply = aes(app.secret.substring(0, 16), reply);
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, reply);
    }

    /** CXErrCode.RES_CODE_ILLEGAL_REQUEST with the reason. */
    private static String refusal(String msg) {
        return "{\"code\":\"500\",\"msg\":" + JSONObject.quote(msg) + "}";
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
