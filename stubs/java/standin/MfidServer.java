// A stand-in for the organisation's authentication ("mfid") server and the time server, used by
// the tests and the start command (PROTOCOL.md describes the exchanges).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MfidServer {

    private static final String ACTIVATE = "/mfid/requestSession_activatePushToken.action";
    private static final String UPDATE_IP = "/mfid/requestSession_updateDeviceIp.action";
    private static final String DECISION_IP = "/mfid/requestSession_updateDeviceDecisionIp.action";
    private static final String DECISION = "/mfid/requestSession_updateDeviceDecision.action";
    private static final String PULL = "/mfid/requestSession_pullNotification.action";
    private static final String TIME = "/ntp/ServerTime";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, String> licences;
    private final Map<String, Device> devices = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Request> requests = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<HttpServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ExecutorService executor;

    /** An enrolled device, filled in as its exchanges arrive. */
    public static class Device {
        public volatile String user, privateKey, pushToken, lastIp, ipType, ssid, bssid, bssidFlag, ipDecision, ipDecisionIp;
    }

    /** A login attempt waiting for the device's decision; decision stays null while it is open. */
    public static class Request {
        public volatile String deviceId, json, decision;
    }

    /** licences maps each activation code to the user logon id it belongs to. */
    public MfidServer(Map<String, String> licences) {
        this.licences = licences;
    }

    /** Opens the listeners whose port is not negative; both serve every endpoint. */
    public MfidServer start(int httpPort, int httpsPort, File keyStore, String storePass) throws Exception {
        executor = Executors.newCachedThreadPool();
        if (httpPort >= 0) {
            servers.add(HttpServer.create(new InetSocketAddress(httpPort), 0));
        }
        if (httpsPort >= 0) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, storePass.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, storePass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(https);
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdown();
        }
    }

    /** Stands for a login attempt of the device's user: opens a request and returns the push JSON. */
    public String loginAttempt(String deviceId, String ip, String appName, String organization, String appId,
                               String city, String country, Object extraSecurity) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("device not enrolled: " + deviceId);
        }
        String key = random(32);
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("User", device.user);
        push.put("IP", ip);
        push.put("Date", LocalDateTime.now().format(DATE));
        push.put("AppName", appName);
        push.put("Organization", organization);
        push.put("Key", key);
        push.put("appId", appId);
        push.put("city", city);
        push.put("country", country);
        if (extraSecurity != null) {
            push.put("extraSecurity", extraSecurity);
        }
        Request request = new Request();
        request.deviceId = deviceId;
        request.json = json(push);
        requests.put(key, request);
        return request.json;
    }

    /** The enrolled device, or null. */
    public Device device(String deviceId) {
        return devices.get(deviceId);
    }

    /** The request with that Key, or null. */
    public Request request(String key) {
        return requests.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String answer = answer(exchange);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            String type = answer.startsWith("{") ? "application/json" : "text/plain";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private String answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case ACTIVATE:
                return activate(fields(exchange.getRequestURI().getRawQuery(), false));
            case TIME:
                return String.valueOf(System.currentTimeMillis());
            case UPDATE_IP, DECISION_IP, DECISION, PULL:
                break;
            default:
                return json(Map.of("query", exchange.getRemoteAddress().getAddress().getHostAddress()));
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            return "Get Request Not Allowed";
        }
        Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
        return switch (path) {
            case UPDATE_IP -> updateIp(form);
            case DECISION_IP -> decisionIp(form);
            case DECISION -> decision(form);
            default -> pull(form);
        };
    }

    private String activate(Map<String, String> query) {
        String code = query.getOrDefault("acti_code", "");
        String deviceId = query.getOrDefault("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = query.getOrDefault("imei", "");
        }
        if (code.isEmpty()) {
            return "Activation key field is empty.Please provide data to Activation key field";
        }
        String user = licences.get(code);
        if (user == null) {
            return "Activation key field is invalid.";
        }
        if (deviceId.isEmpty()) {
            return "device id is empty";
        }
        Device device = new Device();
        device.user = user;
        device.privateKey = query.get("privateKey");
        device.pushToken = query.get("device_token");
        devices.put(deviceId, device);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("User", user);
        answer.put("Password", random(12));
        answer.put("Status", "Success");
        answer.put("Device", deviceId);
        return json(answer);
    }

    private String updateIp(Map<String, String> form) {
        String deviceId = form.getOrDefault("deviceId", "");
        if (deviceId.isEmpty()) {
            return "device id is empty";
        }
        Device device = devices.get(deviceId);
        if (device == null) {
            return "Device not registered";
        }
        Map<String, Object> payload = open(device, form);
        if (payload == null) {
            return "Decryption failed";
        }
        device.lastIp = text(payload.get("ip"));
        device.ipType = text(payload.get("ipType"));
        device.ssid = text(payload.get("ssid"));
        device.bssid = text(payload.get("bssid"));
        device.bssidFlag = text(payload.get("bssidFlag"));
        return "success_" + device.ipType;
    }

    private String decisionIp(Map<String, String> form) {
        String refusal = refusal(form);
        if (refusal != null) {
            return refusal;
        }
        Device device = devices.get(form.get("deviceId"));
        Map<String, Object> payload = open(device, form);
        if (payload == null) {
            return "Decryption failed";
        }
        device.ipDecision = text(payload.get("decision"));
        device.ipDecisionIp = text(payload.get("ip"));
        return "success";
    }

    private String decision(Map<String, String> form) {
        String refusal = refusal(form);
        if (refusal != null) {
            return refusal;
        }
        String deviceId = form.get("deviceId");
        Map<String, Object> payload = open(devices.get(deviceId), form);
        if (payload == null) {
            return "Decryption failed";
        }
        synchronized (requests) {
            Request request = requests.get(text(payload.get("key")));
            if (request == null || request.decision != null || !request.deviceId.equals(deviceId)) {
                return "RequestTimeOut";
            }
            request.decision = text(payload.get("decision"));
        }
        return "success";
    }

    private String pull(Map<String, String> form) {
        String deviceId = form.getOrDefault("deviceId", "");
        if (deviceId.isEmpty()) {
            return "device id is empty";
        }
        if (devices.get(deviceId) == null) {
            return "Device not registered";
        }
        String newest = "No pending request";
        synchronized (requests) {
            for (Request request : requests.values()) {
                if (request.deviceId.equals(deviceId) && request.decision == null) {
                    newest = request.json;
                }
            }
        }
        return newest;
    }

    /** What the two decision endpoints answer before decrypting, or null when the form may go on. */
    private String refusal(Map<String, String> form) {
        if (form.getOrDefault("username", "").isEmpty()) {
            return "Please enter username";
        }
        if (form.getOrDefault("deviceId", "").isEmpty()) {
            return "device id is empty";
        }
        if (form.getOrDefault("challengeResponse", "").isEmpty()) {
            return "Please enter challenge";
        }
        if (devices.get(form.get("deviceId")) == null) {
            return "Device not registered";
        }
        return null;
    }

    /** Decrypts the envelope's payload with the device's private key; null when that fails. */
    private static Map<String, Object> open(Device device, Map<String, String> form) {
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(base64.decode(device.privateKey)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            String aesKey = new String(rsa.doFinal(base64.decode(form.get("challengeResponse"))), StandardCharsets.UTF_8);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(aesKey.getBytes(StandardCharsets.UTF_8));
            String key = HexFormat.of().formatHex(hash).substring(0, 32);
            byte[] data = base64.decode(form.get("payload"));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(data, 0, 16));
            return new JsonReader(new String(aes.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8)).object();
        } catch (Exception e) {
            return null;
        }
    }

    /** Splits a query or form body on '&', then on the first '='; decodes the parts when asked. */
    private static Map<String, String> fields(String text, boolean decode) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (decode) {
                name = URLDecoder.decode(name, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            fields.put(name, value);
        }
        return fields;
    }

    private String random(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return out.toString();
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** Writes a flat JSON object; strings are quoted, booleans, numbers and null written bare. */
    private static String json(Map<String, ?> object) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, ?> entry : object.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            quote(out, entry.getKey());
            out.append(':');
            Object value = entry.getValue();
            if (value == null || value instanceof Boolean || value instanceof Number) {
                out.append(value);
            } else {
                quote(out, value.toString());
            }
        }
        return out.append('}').toString();
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        out.append('"');
    }

    /** Reads one flat JSON object whose values are strings, numbers, booleans or null. */
    private static final class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) {
            this.text = text;
        }

        Map<String, Object> object() {
            Map<String, Object> object = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') {
                at++;
            } else {
                do {
                    String name = string();
                    expect(':');
                    object.put(name, value());
                } while (comma());
                expect('}');
            }
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            if (at != text.length()) {
                throw new IllegalArgumentException("text after the JSON object");
            }
            return object;
        }

        private Object value() {
            char c = peek();
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return new BigDecimal(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case '"', '\\', '/' -> out.append(escaped);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> throw new IllegalArgumentException("bad escape \\" + escaped);
                }
            }
        }

        private boolean comma() {
            if (peek() == ',') {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + at);
            }
            at++;
        }

        private char peek() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            if (at == text.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            return text.charAt(at);
        }
    }

    /** Usage: [--http 80] [--https 443] [--keystore target/standin.p12] [--storepass changeit] CODE=user ... */
    public static void main(String[] args) throws Exception {
        int http = 80;
        int https = 443;
        File keyStore = new File("target/standin.p12");
        String storePass = "changeit";
        Map<String, String> licences = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--http" -> http = Integer.parseInt(args[++i]);
                case "--https" -> https = Integer.parseInt(args[++i]);
                case "--keystore" -> keyStore = new File(args[++i]);
                case "--storepass" -> storePass = args[++i];
                default -> {
                    int eq = args[i].indexOf('=');
                    licences.put(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
            }
        }
        MfidServer server = new MfidServer(licences).start(http, https, keyStore, storePass);
        for (HttpServer listener : server.servers) {
            String scheme = listener instanceof HttpsServer ? "https" : "http";
            System.out.println("listening for " + scheme + " on port " + listener.getAddress().getPort());
        }
    }
}
