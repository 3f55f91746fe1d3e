/*
 * Replacement for the ApabiID cloud store of reading data (accounts.example/id/data!upload and
 * data!download; ApabiIdService hands these requests on). It keeps what is uploaded per user and
 * book: the reading position of the last upload and, for each note or mark, its last uploaded
 * element (with its edit flag) and a time stamp. A download hands out a fresh time stamp, kept for
 * the client's token, and returns the position and the elements stamped after the time stamp the
 * client gives. Uploaded elements take the stamp of their token's last download of the book, so
 * that client, which keeps that stamp, is not sent back what it uploaded itself; other clients are.
 * Bodies are zip archives of one entry, as the program's ZipUtils writes and reads them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class CloudStoreService {
    private static class Record {
        String position = "";
        final Map<String, String[]> items = new LinkedHashMap<>();
    }

    /** "user/book" -> what was uploaded. */
    private static final Map<String, Record> RECORDS = new LinkedHashMap<>();
    /** "token/book" -> the time stamp that token's last download of the book handed out. */
    private static final Map<String, String> HANDED = new HashMap<>();
    private static long lastStamp;

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (path.equals("/id/data!upload")) {
            reply = "<Response><ReturnCode>" + upload(ApabiIdService.parse(unzip(StubServer.body(exchange))))
                    + "</ReturnCode></Response>";
        } else if (path.equals("/id/data!download")) {
            Map<String, String> q = StubServer.query(exchange);
            reply = download(q.get("id"), q.get("token"), q.get("sign"), q.get("resid"), q.get("timestamp"));
        } else {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
        StubServer.reply(exchange, 200, "application/x-zip-compressed", zip(xml));
    }

    private static boolean allowed(String id, String token, String sign) {
        return id != null && id.equals(ApabiIdService.idOf(token)) && ApabiIdService.sign(id, token).equals(sign);
    }

    private static synchronized int upload(Document notes) throws IOException {
        String id = ApabiIdService.value(notes, "/NotesData/User/Id");
        String token = ApabiIdService.value(notes, "/NotesData/User/Token");
        if (!allowed(id, token, ApabiIdService.value(notes, "/NotesData/User/Sign"))) {
            return 10;
        }
        Element root = notes.getDocumentElement();
        String book = root.getAttribute("BookID");
        Record record = RECORDS.computeIfAbsent(id + "/" + book, k -> new Record());
        String stamp = HANDED.get(token + "/" + book);
        if (stamp == null) {
            stamp = nextStamp();
        }
        StringBuilder position = new StringBuilder();
        NamedNodeMap attributes = root.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            position.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        record.position = position.toString();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("ReadingData")) {
                for (Node item = n.getFirstChild(); item != null; item = item.getNextSibling()) {
                    if (item instanceof Element) {
                        String key = item.getNodeName() + "#" + ((Element) item).getAttribute("ID");
                        record.items.remove(key);
                        record.items.put(key, new String[] {stamp, xml(item)});
                    }
                }
            }
        }
        return 0;
    }

    private static synchronized String download(String id, String token, String sign, String book, String since) {
        if (!allowed(id, token, sign)) {
            return "<Response><ReturnCode>10</ReturnCode></Response>";
        }
        Record record = RECORDS.get(id + "/" + book);
        String stamp = nextStamp();
        HANDED.put(token + "/" + book, stamp);
        if (record == null) {
            return "<Response><ReturnCode>0</ReturnCode><TimeStamp>" + stamp + "</TimeStamp></Response>";
        }
        StringBuilder newer = new StringBuilder();
        for (String[] item : record.items.values()) {
            if (item[0].compareTo(since) > 0) {
                newer.append(item[1]);
            }
        }
        return "<NotesData" + record.position + "><TimeStamp>" + stamp + "</TimeStamp>"
                + (newer.length() == 0 ? "" : "<ReadingData Version=\"2.0\">" + newer + "</ReadingData>")
                + "</NotesData>";
    }

    /** A time stamp later than every one given before, "yyyy-MM-ddTHH:mm:ss.SSS". */
    private static String nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(lastStamp), ZoneId.systemDefault()).toString();
    }

    private static String xml(Node node) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] unzip(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            if (in.getNextEntry() == null) {
                throw new IOException("empty archive");
            }
            return in.readAllBytes();
        }
    }

    private static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("data"));
            out.write(data);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
