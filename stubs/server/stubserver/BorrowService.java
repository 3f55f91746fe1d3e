/*
 * Replacement for the book shop's and the library's borrow service (www.bookshop.example,
 * www.library.example: <base>/mobile.mvc?api=borrow): for a token that an institution login handed
 * out, it answers with the trigger (.cfx) of the book named by metaid, taken from the store's
 * folder (StoreService.root(), file <metaid>.cfx).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class BorrowService implements HttpHandler {
    public static final String[] HOSTS = {"www.bookshop.example", "www.library.example"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        if (!exchange.getRequestURI().getPath().endsWith("/mobile.mvc") || !"borrow".equals(q.get("api"))) {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
        } else if (!InstitutionService.isToken(q.get("token"))) {
            StubServer.reply(exchange, 403, "text/plain", new byte[0]);
        } else {
            File trigger = new File(StoreService.root(), new File(q.get("metaid") + ".cfx").getName());
            if (trigger.isFile()) {
                StubServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(trigger.toPath()));
            } else {
                StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }
}
