// Stand-in for Pushy's API (api.pushy.me): a JDK HTTPS server on 127.0.0.1 with the self-signed
// localhost certificate in localhost.p12 beside this file (password "changeit"). It issues device
// tokens (POST /register) and checks them (POST /devices/auth). The app reaches it through
// Pushy.setEnterpriseConfig("https://localhost:PORT", ...). Run on its own:
//   java stubs/pushy/PushyApi.java [port]
package pushy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushyApi {

    /** The auth and android id of each token issued. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public PushyApi(int port) throws Exception {
        char[] senha = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The certificate loaded here is self-signed for localhost, so a client connects only if
        // it trusts this certificate. api.pushy.me presents one from a public certificate
        // authority.
        try (FileInputStream in = new FileInputStream("stubs/pushy/localhost.p12")) {
            keyStore.load(in, senha);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/register", this::register);
        server.createContext("/devices/auth", this::auth);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> pedido = json(ex);
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        String auth = UUID.randomUUID().toString().replace("-", "");
        devices.put(token, auth + "/" + pedido.get("androidId"));
        reply(ex, "{\"token\":\"" + token + "\",\"auth\":\"" + auth + "\"}");
    }

    private void auth(HttpExchange ex) throws IOException {
        Map<String, String> pedido = json(ex);
        // Only tokens issued since this server started can pass, because they are kept in memory
        // alone, so a token saved by the app from an earlier run fails here. Pushy's API keeps
        // device registrations across restarts.
        boolean valido = (pedido.get("auth") + "/" + pedido.get("androidId")).equals(devices.get(pedido.get("token")));
        reply(ex, valido ? "{\"success\":true}" : "{\"error\":\"The device could not be authenticated.\"}");
    }

    /** The string fields of a flat JSON object. */
    private static Map<String, String> json(HttpExchange ex) throws IOException {
        Map<String, String> campos = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            campos.put(m.group(1), m.group(2));
        }
        return campos;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Pushy API at " + new PushyApi(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }
}
