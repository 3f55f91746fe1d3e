/*
 * Replacement for the ApabiID account service (accounts.example/id/): sign-up and sign-in, a plain
 * stand-in that keeps the accounts made through it and hands out tokens. Its cloud store for
 * reading data (data!upload, data!download) is CloudStoreService.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

public class ApabiIdService implements HttpHandler {
    public static final String HOST = "accounts.example";

    /** ApabiID -> MD5 of its password. */
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    /** Token -> ApabiID. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private final CloudStoreService store = new CloudStoreService();

    static boolean exists(String apabiid) {
        return apabiid != null && ACCOUNTS.containsKey(apabiid);
    }

    /** The ApabiID a sign-in gave this token to, null for any other token. */
    static String idOf(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    /** MD5(id_yyyyMMdd_ApabiID[_token]), the sign the program puts on its requests. */
    static String sign(String id, String token) {
        return md5(id + "_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "_ApabiID"
                + (token == null ? "" : "_" + token));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Document parse(byte[] xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String value(Document doc, String xpath) throws IOException {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, doc).trim();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code;
        String token = null;
        if (path.startsWith("/id/data!")) {
            store.handle(exchange);
            return;
        } else if (path.equals("/id/plugins!signup")) {
            Document command = parse(StubServer.body(exchange));
            String id = value(command, "/Command/User/Field[@Name='ID']");
            String password = value(command, "/Command/User/Field[@Name='Password']");
            if (!sign(id, null).equals(value(command, "/Command/Sign"))) {
                code = 7;
            } else if (password.isEmpty()) {
                code = 3;
            } else if (value(command, "/Command/User/Field[@Name='Email']").isEmpty()) {
                code = 4;
            } else {
                code = ACCOUNTS.putIfAbsent(id, password) == null ? 0 : 2;
            }
        } else if (path.equals("/id/plugins!signin")) {
            Map<String, String> q = StubServer.query(exchange);
            String id = q.get("id");
            if (!exists(id)) {
                code = 9;
            } else if (!sign(id, null).equals(q.get("sign"))) {
                code = 7;
            } else if (!ACCOUNTS.get(id).equals(q.get("password"))) {
                code = 8;
            } else {
                code = 0;
                token = UUID.randomUUID().toString();
                TOKENS.put(token, id);
            }
        } else {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><ReturnCode>" + code + "</ReturnCode>"
                + (token == null ? "" : "<Token>" + token + "</Token>") + "</Response>";
        StubServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
