// Stand-in for the company's servers that the app logs in to (www.servidor-app.example): two
// company servers, /mobile/ and /servidor2/mobile/, on one JDK HTTP server on 127.0.0.1. The
// technicians come from tecnicos.txt beside this file. Run on its own:
//   java stubs/company/CompanyServer.java [port]
package company;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class CompanyServer {

    static final String[] BASES = {"/mobile/", "/servidor2/mobile/"};

    /** Device ids and last positions given, by idTecnico. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    public final Map<String, String> positions = new ConcurrentHashMap<>();
    /** The technicians of tecnicos.txt, as login, senha, idEmpresa, idTecnico, servidor, migrando. */
    public final List<String[]> technicians;
    private final HttpServer server;

    public CompanyServer(int port) throws IOException {
        technicians = Files.readAllLines(Path.of("stubs/company/tecnicos.txt")).stream()
                .filter(l -> !l.startsWith("#") && !l.isBlank()).map(l -> l.split(";")).collect(Collectors.toCollection(CopyOnWriteArrayList::new));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (int i = 0; i < BASES.length; i++) {
            int servidor = i + 1;
            server.createContext(BASES[i], ex -> answer(ex, servidor));
        }
        server.start();
    }

    /** The base the app stores as "urlRedirecionamento" to reach the first company server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASES[0];
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex, int servidor) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String endpoint = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String reply;
        if (endpoint.equals("loginTecnicoApp")) {
            String[] t = find(0, form.get("login"));
            reply = t == null ? error("ERRO", "Usuário não encontrado")
                    : !t[1].equals(form.get("senha")) ? error("ERRO", "Senha inválida")
                    : login(t, servidor, base);
        } else {
            String[] t = find(3, form.get("idTecnico"));
            if (t == null || !t[2].equals(form.get("idEmpresa"))) {
                reply = error("ERRO", "Técnico desconhecido");
            } else if (endpoint.equals("regIdTecnicoApp") && form.get("registrationId") != null) {
                registrations.put(t[3], form.get("registrationId"));
                reply = "{\"message\":\"OK\"}";
            } else if (endpoint.equals("gpsTecnicoApp")) {
                positions.put(t[3], form.get("latitude") + "," + form.get("longitude"));
                reply = login(t, servidor, base);
            } else {
                reply = error("ERRO", "Pedido inválido");
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String[] find(int field, String value) {
        return technicians.stream().filter(t -> t[field].equals(value)).findFirst().orElse(null);
    }

    private static String login(String[] t, int servidor, String base) {
        if (t[5].equals("s")) {
            return error("MIGRANDO", "Empresa em migração, tente novamente mais tarde");
        }
        int seu = Integer.parseInt(t[4]);
        String dados = ",\"urlRedirecionamento\":\"" + base + BASES[seu - 1]
                + "\",\"hostRedirecionamento\":\"servidor" + t[4] + "\",\"idServidorEmpresa\":\"" + t[4] + "\"}";
        if (seu != servidor) {
            return "{\"message\":\"REDIRECT\"" + dados;
        }
        return "{\"message\":\"OK\",\"idEmpresa\":\"" + t[2] + "\",\"idTecnico\":\"" + t[3] + "\"" + dados;
    }

    private static String error(String message, String errorMessage) {
        return "{\"message\":\"" + message + "\",\"error_message\":\"" + errorMessage + "\"}";
    }

    public static void main(String[] args) throws IOException {
        CompanyServer server = new CompanyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Company servers at " + server.url() + " and " + server.url().replace(BASES[0], BASES[1]));
    }
}
