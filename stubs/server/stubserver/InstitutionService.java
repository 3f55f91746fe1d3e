/*
 * Replacement for the institutions' user service: the login of an organization's user
 * (www.reader.example) and the binding of an ApabiID to that user (www.service.example). A plain
 * stand-in: it knows the users added to it and the tourist account the program names, checks the
 * password digest and the signs, and hands out tokens.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstitutionService implements HttpHandler {
    public static final String[] HOSTS = {"www.reader.example", "www.service.example"};
    public static final String WRONG_PASSWORD = "Wrong user name or password";

    private static final Map<String, String[]> USERS = new ConcurrentHashMap<>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    static {
        addUser("mobilelib", "mobile", "mobile");
    }

    /** A user of the organization, with no ApabiID bound yet. */
    public static void addUser(String org, String uid, String password) {
        USERS.put(org + "/" + uid, new String[] {ApabiIdService.md5(password), ""});
    }

    /** Whether a login handed out this token. */
    static boolean isToken(String token) {
        return token != null && TOKENS.contains(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        String[] user = USERS.get(q.get("org") + "/" + q.get("uid"));
        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String body;
        if ("login".equals(q.get("action"))) {
            if (user == null || !user[0].equals(q.get("pwd"))) {
                body = "<ReturnCode>1</ReturnCode><Message>" + WRONG_PASSWORD + "</Message>";
            } else {
                body = "<ReturnCode>0</ReturnCode><Message></Message><ApabiID>" + user[1] + "</ApabiID>"
                        + "<UspToken>" + token() + "</UspToken>";
            }
        } else if ("bind".equals(q.get("action"))) {
            String apabiid = q.get("apabiid");
            if (user == null || !ApabiIdService.exists(apabiid)
                    || !ApabiIdService.md5(q.get("uid") + "_" + date + "_USP").toUpperCase().equals(q.get("uspsign"))
                    || !ApabiIdService.md5(apabiid + "_" + date + "_ApabiID").toUpperCase().equals(q.get("apabiidsign"))) {
                body = "<ReturnCode>1</ReturnCode><Message>Binding refused</Message>";
            } else {
                user[1] = apabiid;
                body = "<ReturnCode>0</ReturnCode><Message></Message><UspToken>" + token() + "</UspToken>";
            }
        } else {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + body + "<UseTime>"
                + LocalDateTime.now().withNano(0) + "</UseTime></Response>";
        StubServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String token() {
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        return token;
    }
}
