/*
 * Replacement for the store's web app: its start page and search page, and the files (book triggers
 * `.cfx`, book files) that lie in a folder of its own, `StoreService.root()`; and the page's upload
 * (POST `/upload`, a multipart form with one file), which it keeps in `upload/` of that folder and
 * answers with the address it now serves the file at.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class StoreService implements HttpHandler {
    private static File root;

    /** The folder whose files the store serves by name. */
    public static synchronized File root() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("store").toFile();
        }
        return root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/appstart.html")) {
            page(exchange, "Store", "<p>Books</p>");
        } else if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
            upload(exchange);
        } else if (path.equals("/index/search")) {
            page(exchange, "Search", "<p>Results for " + escape(StubServer.query(exchange).get("wd")) + "</p>");
        } else {
            File file = new File(root(), path);
            if (file.isFile() && file.getCanonicalPath().startsWith(root().getCanonicalPath())) {
                StubServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StubServer.body(exchange);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n");
        int end = type == null || type.indexOf("boundary=") < 0 ? -1
                : text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        if (name < 0 || start < 0 || end < 0) {
            StubServer.reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String fileName = new File(text.substring(name + 10, text.indexOf('"', name + 10))).getName();
        File dir = new File(root(), "upload");
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), Arrays.copyOfRange(body, start + 4, end));
        String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload/" + fileName;
        StubServer.reply(exchange, 200, "text/plain; charset=utf-8", address.getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
