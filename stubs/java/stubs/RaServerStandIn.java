package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the RetroAchievements server: not the real service. An HTTPS server on 127.0.0.1
 * at a free port; retroachievements.org and media.retroachievements.org resolve to it through
 * stubs/hosts, and its key is made at build time (pom.xml). /dorequest.php answers a JSON body
 * computed from the request (method and form fields), /Badge/ serves stubs/badge.png, and any other
 * path answers 404 with an error body.
 */
public final class RaServerStandIn implements AutoCloseable {
    private final HttpsServer server;

    public RaServerStandIn() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("legacy1.keyStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 takes a free port on each start, unlike the real service on 443, so addresses
        // have to come from url().
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    /** An address on the stand-in, as https://HOST:PORT/PATH. */
    public String url(String host, String path) {
        return "https://" + host + ":" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        String type = "application/json";
        byte[] body;
        // Whatever r names, this path only echoes the method and the form fields back as JSON with
        // Success true, unlike the real server, which answers each request type with its own
        // fields.
        if (path.equals("/dorequest.php")) {
            String form = "POST".equals(method)
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery();
            StringBuilder json = new StringBuilder("{\"Success\":true,\"Method\":\"" + method + "\"");
            for (String field : form == null ? new String[0] : form.split("&")) {
                String[] pair = field.split("=", 2);
                json.append(",\"").append(escape(decode(pair[0]))).append("\":\"")
                        .append(escape(pair.length > 1 ? decode(pair[1]) : "")).append('"');
            }
            body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/Badge/") && "GET".equals(method)) {
            type = "image/png";
            body = Files.readAllBytes(Paths.get(System.getProperty("legacy1.root", "."), "stubs", "badge.png"));
        } else {
            status = 404;
            body = ("{\"Success\":false,\"Error\":\"Unknown path " + escape(path) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
