// Stand-in for the maker's native DRM engine: the Java side of the natives of DRMProcessorWrapper
// (stubs/native/xekdpkmercepub.c forwards to these static methods). Triggers (.cfx) and licences
// are XML read by XPath; requests are XML built from what the program added; a protected
// document opens only with an accepted licence (one without an error, inside its time span).
package com.galvovex.drmkit;

import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXFileWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.epubkit.EPUBNatives;
import com.galvovex.pdfkit.PDFDocWrapper;
import com.galvovex.pdfkit.PDFNatives;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

public class DRMNatives {
    private static final String TRIGGER_ASSET = "/Trigger/RORequestTrigger/ROTips/Asset/";
    private static final String LICENCE_ASSET = "/License/Agreement/Asset[1]";
    private static final int OK = 0;
    private static final int FAILED = -1;

    private static class Processor {
        String deviceId;
        String licenceFile;
        Document trigger;
        /** XPath -> value, in the order the program added them. */
        final Map<String, String> extensions = new LinkedHashMap<String, String>();
    }

    private static final Map<Long, Processor> sProcessors = new HashMap<Long, Processor>();
    private static long sLastHandle = 0;

    private static synchronized Processor p(DRMProcessorWrapper w) {
        return sProcessors.get(w.mDRMProcessor);
    }

    // ---- XML

    static Document parse(InputStream in) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    static Document parseFile(String path) {
        try {
            return path == null ? null : parse(new FileInputStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    private static Node node(Document doc, String xpath) {
        try {
            return doc == null ? null
                    : (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
        } catch (Exception e) {
            return null;
        }
    }

    /** Trimmed text at xpath, null when nothing is there. */
    static String value(Document doc, String xpath) {
        Node n = node(doc, xpath);
        return n == null ? null : n.getTextContent().trim();
    }

    private static boolean isRoot(Document doc, String name) {
        return doc != null && name.equals(doc.getDocumentElement().getNodeName());
    }

    // ---- licences

    /** Why the licence is not accepted, or null when it is. */
    static String refusal(Document licence) {
        if (!isRoot(licence, "License")) {
            return "Invalid license.";
        }
        String error = value(licence, LICENCE_ASSET + "/Error");
        if (error != null && error.length() > 0) {
            return error;
        }
        String start = value(licence, "/License/Agreement/Permission/View/Constraint/Datetime/Start");
        String end = value(licence, "/License/Agreement/Permission/View/Constraint/Datetime/End");
        try {
            LocalDate today = LocalDate.now();
            if ((start != null && today.isBefore(LocalDate.parse(start.substring(0, 10))))
                    || (end != null && today.isAfter(LocalDate.parse(end.substring(0, 10))))) {
                return "License expired.";
            }
        } catch (Exception e) {
            return "Invalid license.";
        }
        return null;
    }

    private static boolean accepted(String licenceFile) {
        return refusal(parseFile(licenceFile)) == null;
    }

    // ---- natives of DRMProcessorWrapper

    public static synchronized long create() {
        sProcessors.put(++sLastHandle, new Processor());
        return sLastHandle;
    }

    public static int init(DRMProcessorWrapper w, String configDir) {
        w.mInitialized = 1;
        return OK;
    }

    public static int setDeviceId(DRMProcessorWrapper w, String deviceId) {
        p(w).deviceId = deviceId;
        return OK;
    }

    public static synchronized void destroy(DRMProcessorWrapper w) {
        sProcessors.remove(w.mDRMProcessor);
    }

    public static int setLicenseFileName(DRMProcessorWrapper w, String file) {
        p(w).licenceFile = file;
        return file == null ? FAILED : OK;
    }

    public static int addExtentionData(DRMProcessorWrapper w, String xpath, String value) {
        if (xpath == null || !xpath.startsWith("/")) {
            return FAILED;
        }
        p(w).extensions.put(xpath, value);
        return OK;
    }

    public static int setCFXStream(DRMProcessorWrapper w, byte[] data, int len) {
        return setTrigger(p(w), parse(new ByteArrayInputStream(data, 0, len)));
    }

    public static int setCFXFileName(DRMProcessorWrapper w, String file) {
        return setTrigger(p(w), parseFile(file));
    }

    private static int setTrigger(Processor p, Document trigger) {
        p.trigger = isRoot(trigger, "Trigger") ? trigger : null;
        return p.trigger == null ? FAILED : OK;
    }

    public static int getCFXData(DRMProcessorWrapper w, String xpath, DmString out) {
        String s = value(p(w).trigger, xpath);
        if (s == null) {
            return FAILED;
        }
        out.result = s;
        return OK;
    }

    public static int getLicenseUrl(DRMProcessorWrapper w, DmList urls, DmInt count) {
        return url(value(p(w).trigger, TRIGGER_ASSET + "RightsIssuerURI"), urls, count);
    }

    public static int getContentUrl(DRMProcessorWrapper w, DmList urls, DmInt count) {
        return url(value(p(w).trigger, TRIGGER_ASSET + "ContentURI"), urls, count);
    }

    public static int getRenewLicenseUrl(DRMProcessorWrapper w, DmList urls, DmInt count) {
        return url(value(parseFile(p(w).licenceFile), LICENCE_ASSET + "/RightsIssuerURI"), urls, count);
    }

    public static int getReturnLicenseUrl(DRMProcessorWrapper w, DmList urls, DmInt count) {
        return getRenewLicenseUrl(w, urls, count);
    }

    private static int url(String url, DmList urls, DmInt count) {
        if (url == null || url.length() == 0) {
            return FAILED;
        }
        urls.Newlist(1);
        urls.AddItem(url);
        count.result = 1;
        return OK;
    }

    /** Licence request for the trigger's asset. */
    public static int getRequest(DRMProcessorWrapper w, DmBytesArray out) {
        Processor p = p(w);
        return request(p, "RORequest", node(p.trigger, "/Trigger/RORequestTrigger/ROTips"), out);
    }

    public static int getRenewRequest(DRMProcessorWrapper w, DmBytesArray out) {
        Processor p = p(w);
        return request(p, "RORequest", node(parseFile(p.licenceFile), LICENCE_ASSET), out);
    }

    public static int getReturnRequest(DRMProcessorWrapper w, DmBytesArray out) {
        Processor p = p(w);
        return request(p, "ROLogOffRequest", node(parseFile(p.licenceFile), LICENCE_ASSET), out);
    }

    /**
     * &lt;root&gt; with the device id, a copy of the asset, and the values added under /root/...
     */
    private static int request(Processor p, String root, Node asset, DmBytesArray out) {
        if (asset == null) {
            return FAILED;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element top = doc.createElement(root);
            doc.appendChild(top);
            Element device = doc.createElement("DeviceID");
            device.setTextContent(p.deviceId);
            top.appendChild(device);
            top.appendChild(doc.importNode(asset, true));
            for (Map.Entry<String, String> e : p.extensions.entrySet()) {
                String[] steps = e.getKey().substring(1).split("/");
                if (!steps[0].equals(root)) {
                    continue;
                }
                Element at = top;
                for (int i = 1; i < steps.length; i++) {
                    Element next = doc.createElement(steps[i]);
                    at.appendChild(next);
                    at = next;
                }
                at.setTextContent(e.getValue());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(bytes));
            out.result = bytes.toByteArray();
            return OK;
        } catch (Exception e) {
            e.printStackTrace();
            return FAILED;
        }
    }

    /** Keeps the licence in the licence file, unless it is refused; error gets the reason. */
    public static int saveLicense(DRMProcessorWrapper w, byte[] data, int len, DmString error) {
        Processor p = p(w);
        String why = refusal(parse(new ByteArrayInputStream(data, 0, len)));
        if (why != null) {
            error.result = why;
            return FAILED;
        }
        File file = new File(p.licenceFile);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data, 0, len);
            out.close();
            return OK;
        } catch (Exception e) {
            error.result = e.getMessage();
            return FAILED;
        }
    }

    /** Checks the rights issuer's answer to a return request: accepted when it holds no error. */
    public static int validateReturn(DRMProcessorWrapper w, byte[] data, int len, DmString error) {
        Document reply = parse(new ByteArrayInputStream(data, 0, len));
        if (reply == null) {
            error.result = "Invalid reply.";
            return FAILED;
        }
        String why = value(reply, "//Error");
        if (why != null && why.length() > 0) {
            error.result = why;
            return FAILED;
        }
        return OK;
    }

    public static int getExpiredTime(DRMProcessorWrapper w, DmString expiredTime, DmString assetId) {
        Document licence = parseFile(p(w).licenceFile);
        if (refusal(licence) != null) {
            return FAILED;
        }
        expiredTime.result = value(licence, "/License/Agreement/Permission/View/Constraint/Datetime/End");
        assetId.result = value(licence, LICENCE_ASSET + "/@id");
        return OK;
    }

    // ---- protected documents

    /** The CEBX document opened through the CEBX stand-in, null without an accepted licence. */
    public static CEBXDocWrapper openXEKDoc(DRMProcessorWrapper w, String path, int color,
            String licenceFile) {
        if (!accepted(licenceFile)) {
            return null;
        }
        CEBXFileWrapper file = new CEBXFileWrapper();
        if (!file.Open(path, 0)) {
            return null;
        }
        CEBXDocWrapper doc = file.OpenDoc(0);
        file.Close();
        return doc;
    }

    public static int closeXEKDoc(DRMProcessorWrapper w, CEBXDocWrapper doc) {
        new CEBXFileWrapper().CloseDoc(doc);
        return OK;
    }

    public static long openPDFDoc(DRMProcessorWrapper w, String path, String licenceFile) {
        return accepted(licenceFile) ? PDFNatives.open(path) : 0;
    }

    public static int closePDFDoc(DRMProcessorWrapper w, PDFDocWrapper doc) {
        PDFNatives.close(doc.getDoc());
        return OK;
    }

    public static long openEPUBDoc(DRMProcessorWrapper w, String path, String licenceFile) {
        return accepted(licenceFile) ? EPUBNatives.open(path) : 0;
    }

    public static int closeEPUBDoc(DRMProcessorWrapper w, EPUBDocWrapper doc) {
        EPUBNatives.close(doc.getDoc());
        return OK;
    }
}
