/*
 * Stand-in for the maker's update service, which can't be had here: a small HTTPS server on
 * localhost that publishes signed patches of the Dart library, answers the app's update checks,
 * serves the patch payloads and records download events. Patches are signed with
 * update-signing-key.pem beside this file, whose public half is in the app's hot_update_config.json.
 * Start: mvn -q test-compile exec:java@server, then type publish <number> <file>, rollback <number>
 * or quit. Tests run the same class in their own JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
    public static final int PORT = 8443;

    public static final class Patch {
        public final byte[] library;
        public byte[] gzip;
        public final String hash;
        public final String payloadSha256;

        Patch(byte[] library, byte[] gzip) throws Exception {
            this.library = library;
            this.gzip = gzip;
            hash = sha256(library);
            payloadSha256 = sha256(gzip);
        }
    }

    public final Map<Long, Patch> patches = new TreeMap<>();
    public final TreeSet<Long> rolledBack = new TreeSet<>();
    public final List<JSONObject> events = new ArrayList<>();
    public PrivateKey signingKey;
    private final HttpsServer server;

    public UpdateServer(SSLContext context) throws Exception {
        String pem = Files.readString(Path.of("stubs/stubs/update-signing-key.pem"))
            .replaceAll("-----[A-Z ]+-----|\\s", "");
        signingKey = KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/v1/patches/check", exchange -> answer(exchange, this::check));
        server.createContext("/api/v1/patches/events", exchange -> answer(exchange, this::event));
        server.createContext("/artifacts/", exchange -> answer(exchange, this::artifact));
        server.start();
    }

    /**
     * The TLS context of the keystore that the build makes; inside Robolectric it is Conscrypt's.
     */
    public static SSLContext sslContext(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(sslContext("target/tls/server.p12"));
        System.out.println("update server on https://localhost:" + PORT
            + "; type publish <number> <file>, rollback <number>, or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("publish") && words.length == 3) {
                    server.publish(Long.parseLong(words[1]), Files.readAllBytes(Path.of(words[2])));
                    System.out.println("published " + words[1]);
                } else if (words[0].equals("rollback") && words.length == 2) {
                    server.rollback(Long.parseLong(words[1]));
                    System.out.println("rolled back " + words[1]);
                } else if (!words[0].isEmpty()) {
                    System.out.println("unknown command: " + line);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    public synchronized void publish(long number, byte[] library) throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(gzip)) {
            output.write(library);
        }
        patches.put(number, new Patch(library, gzip.toByteArray()));
    }

    public synchronized void rollback(long number) {
        rolledBack.add(number);
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        byte[] handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private synchronized void answer(HttpExchange exchange, Handler handler) throws IOException {
        try (exchange) {
            byte[] response;
            try {
                response = handler.handle(exchange, exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                response = null;
            }
            exchange.sendResponseHeaders(response != null ? 200 : 404, response != null ? response.length : -1);
            if (response != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(response);
                }
            }
        }
    }

    /**
     * Offers the highest published patch above the caller's that is not rolled back, with a
     * manifest bound to what the caller sent.
     */
    private byte[] check(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject().put("rolled_back_patch_numbers", new JSONArray(rolledBack))
            .put("patch_available", false);
        long number = 0;
        for (long published : patches.keySet()) {
            if (published > request.getLong("current_patch_number") && !rolledBack.contains(published)) {
                number = published;
            }
        }
        if (number > 0) {
            Patch patch = patches.get(number);
            JSONObject manifest = new JSONObject().put("schema", 1).put("format", "aot-so-gzip-v1")
                .put("number", number).put("compressed_size", patch.gzip.length)
                .put("uncompressed_size", patch.library.length).put("hash", patch.hash)
                .put("payload_sha256", patch.payloadSha256);
            for (String key : new String[]{"app_id", "release_version", "platform", "arch", "channel",
                    "engine_revision", "base_sha256"}) {
                manifest.put(key, request.getString(key));
            }
            String text = manifest.toString();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signingKey);
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            answer.put("patch_available", true).put("patch", new JSONObject().put("number", number)
                .put("hash", patch.hash)
                .put("download_url", "https://localhost:" + PORT + "/artifacts/" + patch.payloadSha256)
                .put("native", new JSONObject().put("manifest", text)
                    .put("signature", Base64.getEncoder().encodeToString(signer.sign()))));
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] artifact(HttpExchange exchange, byte[] body) {
        String wanted = exchange.getRequestURI().getPath().substring("/artifacts/".length());
        return patches.values().stream().filter(patch -> patch.payloadSha256.equals(wanted))
            .findFirst().map(patch -> patch.gzip).orElse(null);
    }

    private byte[] event(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject event = new JSONObject(new String(body, StandardCharsets.UTF_8));
        events.add(event);
        System.out.println("event: " + event);
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
