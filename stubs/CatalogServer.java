/*
 * Stand-in for the catalogue server that Catalog.base names, which can't be had here. A small HTTPS
 * server that answers the app's two requests from stubs/catalog.json (one title object a line, in
 * the form Catalog.Item reads):
 *   GET /api?type=all&q=<query>            {"results": [every title whose name contains the query]}
 *   GET /title?type=movie|series&id=<tt>   the title of that type and id, with its "episodes"
 * Anything else answers 404. Run from the project's root, after the build has made target/stub.p12:
 *   java stubs/CatalogServer.java <port, 0 for any> <PKCS12 key store> <its password>
 * It prints "listening on <port>" once it answers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {
    static List<String> titles;

    public static void main(String[] args) throws Exception {
        titles = Files.readAllLines(Path.of("stubs", "catalog.json")).stream()
                .map(String::trim).filter(line -> line.startsWith("{")).collect(Collectors.toList());
        char[] password = args[2].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CatalogServer::answer);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), body = null;
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] part = pair.split("=", 2);
                query.put(URLDecoder.decode(part[0], StandardCharsets.UTF_8), part.length < 2 ? "" : URLDecoder.decode(part[1], StandardCharsets.UTF_8));
            }
            if (path.equals("/api") && "all".equals(query.get("type")) && query.containsKey("q")) {
                String wanted = query.get("q").toLowerCase(Locale.ROOT).trim();
                StringJoiner results = new StringJoiner(",\n", "{\"results\": [\n", "\n]}");
                for (String title : titles) if (field(title, "name").toLowerCase(Locale.ROOT).contains(wanted)) results.add(title);
                body = results.toString();
            } else if (path.equals("/title")) {
                for (String title : titles) if (field(title, "id").equals(query.get("id")) && field(title, "type").equals(query.get("type"))) body = title;
            }
            byte[] data = (body == null ? "{\"error\": \"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        } catch (Exception failure) {
            failure.printStackTrace();
        }
    }

    /** The string value of a top-level key of one title line, "" when it has none. */
    static String field(String title, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(title);
        return matcher.find() ? matcher.group(1).replace("\\\"", "\"") : "";
    }
}
