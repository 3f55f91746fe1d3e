/*
 * Replacement for the licence server (the rights issuer a trigger or licence names): it refuses every
 * request. Its answer is a licence whose asset carries an error, the form in which the program reads a
 * refusal, for a borrow or buy as for a renew or a return.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenseService implements HttpHandler {
    public static final String HOST = "www.rights.example";
    public static final String REFUSAL = "The licence server refuses this request";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServer.body(exchange);
        String licence = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><License><Agreement><Asset><Error>"
                + REFUSAL + "</Error></Asset></Agreement></License>";
        StubServer.reply(exchange, 200, "text/xml; charset=utf-8", licence.getBytes(StandardCharsets.UTF_8));
    }
}
