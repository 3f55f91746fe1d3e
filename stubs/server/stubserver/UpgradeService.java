/*
 * Replacement for the web-package upgrade server: it serves the files that lie in a folder of its
 * own, `UpgradeService.root()`, under their paths (`/upload/EduWebApp/upgrade.xml`, which names
 * the packages, and the package zips it names).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class UpgradeService implements HttpHandler {
    public static final String HOST = "www.upgrade-host.example";
    private static File root;

    /** The folder whose files the upgrade server serves by path. */
    public static synchronized File root() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("upgrade").toFile();
        }
        return root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root(), exchange.getRequestURI().getPath());
        if (file.isFile() && file.getCanonicalPath().startsWith(root().getCanonicalPath())) {
            StubServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
