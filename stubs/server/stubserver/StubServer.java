/*
 * Replacement, on this machine, for the servers the program talks to (the store's web app, the
 * institution and ApabiID account services, the cloud store for reading data, the web-package
 * upgrade server and the licence server). None of them can be had here. One HTTP server on port 80
 * of the address the `stub.address` setting gives (127.0.0.1 by default) answers for all of them:
 * the JVM's hosts file (`jdk.net.hosts.file`) maps the `*.example` names the code uses to that
 * address, and the store's address setting (`shuyuan.store`) points there too. Requests are handed
 * to the service registered for their Host header; any other host is the store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {
    private static HttpServer server;
    private static final Map<String, HttpHandler> SERVICES = new ConcurrentHashMap<>();
    private static HttpHandler store;

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        store = new StoreService();
        register(LicenseService.HOST, new LicenseService());
        for (String host : InstitutionService.HOSTS) register(host, new InstitutionService());
        register(ApabiIdService.HOST, new ApabiIdService());
        for (String host : BorrowService.HOSTS) register(host, new BorrowService());
        register(UpgradeService.HOST, new UpgradeService());
        String address = System.getProperty("stub.address", "127.0.0.1");
        try {
            server = HttpServer.create(new InetSocketAddress(address, 80), 16);
        } catch (BindException e) {
            // another class loader of this JVM (a second Robolectric sandbox) already serves
            return;
        }
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The service that answers for a host name (without port). */
    public static void register(String host, HttpHandler service) {
        SERVICES.put(host, service);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        HttpHandler service = host == null ? null : SERVICES.get(host);
        try {
            (service != null ? service : store).handle(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    /** The query parameters of a request, decoded as UTF-8. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
