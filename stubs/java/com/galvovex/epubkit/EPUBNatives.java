// Stand-in for the maker's native EPUB kernel: the Java side of the natives of EPUBAPIWrapper and
// EPUBChapterWrapper (stubs/native/xekdpkmercepub.c forwards to these static methods). The .epub
// zip is read with java.util.zip and the JDK's XML parsers (container.xml, the OPF, the NCX, the
// chapters' XHTML); a chapter's text is laid out in pages by the shared TextLayoutCore.
// Handles: document d; chapter (d << 16) | chapterNo; page (chapter << 20) | pageNo.
package com.galvovex.epubkit;

import com.galvovex.commondef.CommonBox;
import com.galvovex.commondef.CommonMargin;
import com.galvovex.mercury.TextLayoutCore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class EPUBNatives {

    /** An entry of the NCX outline. */
    static class TocNode {
        String title;
        int chapterNo;
        String tag;
        final List<TocNode> children = new ArrayList<TocNode>();
    }

    /** An open book. */
    static class Book {
        final String path;
        final ZipFile zip;
        String title;
        String creator;
        String cover;
        String ncx;
        /** Zip entry names of the spine's documents: chapter n is spine.get(n - 1). */
        final List<String> spine = new ArrayList<String>();
        Chapter[] chapters;
        int[] lengths;
        EbLayoutParam layout;
        EbFontCharsets fonts;
        EbARGBColor color;
        EbParagraphStyle style;

        Book(String path) throws Exception {
            this.path = path;
            zip = new ZipFile(path);
        }

        synchronized Chapter chapter(int no) {
            if (chapters[no - 1] == null) {
                chapters[no - 1] = new Chapter(this, spine.get(no - 1));
            }
            return chapters[no - 1];
        }

        synchronized void clearLayouts() {
            for (Chapter c : chapters) {
                if (c != null) {
                    c.pageStarts = null;
                }
            }
        }

        byte[] read(String entry) throws Exception {
            ZipEntry e = zip.getEntry(entry);
            if (e == null) {
                return null;
            }
            InputStream in = zip.getInputStream(e);
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        }

        /** The font file pages are painted with: the Chinese one, else the English one. */
        String fontFile() {
            if (fonts == null) {
                return null;
            }
            return fonts.chineseFont != null ? fonts.chineseFont : fonts.englishFont;
        }
    }

    /** A chapter's text (its paragraphs joined by line feeds) and its pages. */
    static class Chapter {
        final Book book;
        final String entry;
        String text;
        int[] paraStarts;
        final Map<String, Integer> anchors = new HashMap<String, Integer>();
        /** First character of each page laid out so far; null when there is no layout. */
        List<Integer> pageStarts;
        boolean allPages;

        Chapter(Book book, String entry) {
            this.book = book;
            this.entry = entry;
        }

        String text() {
            if (text == null) {
                load();
            }
            return text;
        }

        private void load() {
            final List<String> paras = new ArrayList<String>();
            final Map<String, int[]> marks = new HashMap<String, int[]>();
            try {
                byte[] bytes = book.read(entry);
                if (bytes != null) {
                    parser().parse(new ByteArrayInputStream(bytes), new TextCollector(paras, marks));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            paraStarts = new int[paras.size()];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paras.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                paraStarts[i] = sb.length();
                sb.append(paras.get(i));
            }
            text = sb.toString();
            for (Map.Entry<String, int[]> m : marks.entrySet()) {
                anchors.put(m.getKey(), offset(m.getValue()[0], m.getValue()[1]));
            }
        }

        int offset(int para, int elem) {
            text();
            para = Math.max(para, 0);
            if (para >= paraStarts.length) {
                return text.length();
            }
            int end = para + 1 < paraStarts.length ? paraStarts[para + 1] - 1 : text.length();
            return Math.min(paraStarts[para] + Math.max(elem, 0), end);
        }

        /** {paragraph, character} of a text offset; a line feed counts as its paragraph's start. */
        int[] position(int offset) {
            text();
            if (offset < text.length() && text.charAt(offset) == '\n') {
                offset++;
            }
            int k = Arrays.binarySearch(paraStarts, offset);
            if (k < 0) {
                k = -k - 2;
            }
            return k < 0 ? new int[] {0, 0} : new int[] {k, offset - paraStarts[k]};
        }

        void clear(boolean layoutOnly) {
            pageStarts = null;
            if (!layoutOnly) {
                text = null;
                paraStarts = null;
                anchors.clear();
            }
        }

        TextLayoutCore.Layout layoutPage(int start) {
            Geometry g = new Geometry(book);
            return g.core().layout(text(), start, start == 0, g.width, g.height);
        }

        /** Lays pages out until page n (or all of them for n = -1); the page count reached. */
        int layOutTo(int n) {
            if (pageStarts == null) {
                pageStarts = new ArrayList<Integer>();
                pageStarts.add(0);
                allPages = false;
            }
            while (!allPages && (n < 0 || pageStarts.size() < n)) {
                int start = pageStarts.get(pageStarts.size() - 1);
                TextLayoutCore.Layout lay = layoutPage(start);
                if (!lay.overflow || lay.end <= start) {
                    allPages = true;
                } else {
                    pageStarts.add(lay.end);
                }
            }
            return pageStarts.size();
        }

        /** 1-based page holding the offset. */
        int pageOf(int offset) {
            int n = 1;
            while (true) {
                int count = layOutTo(n + 1);
                if (count <= n || pageStarts.get(n) > offset) {
                    return Math.min(n, count);
                }
                n++;
            }
        }
    }

    /** Page geometry in pixels from the layout parameters. */
    static class Geometry {
        final float dpi;
        final float left;
        final float top;
        final float width;
        final float height;
        final float boxLeft;
        final float boxTop;
        final float boxRight;
        final float boxBottom;
        private final Book book;

        Geometry(Book book) {
            this.book = book;
            EbLayoutParam p = book.layout;
            boolean portrait = p.screenDirection == 0;
            CommonBox box = portrait ? p.boxVertical : p.boxHorizontal;
            CommonMargin m = portrait ? p.marginVertical : p.marginHorizontal;
            dpi = p.dpi;
            boxLeft = box.left;
            boxTop = box.top;
            boxRight = box.right;
            boxBottom = box.bottom;
            left = px(box.left + m.left);
            top = px(box.top + m.top);
            width = px(box.right - box.left - m.left - m.right);
            height = px(box.bottom - box.top - m.top - m.bottom);
        }

        float px(float mm) {
            return mm * dpi / 25.4f;
        }

        /** Pixels to the kit's page units (0.1 mm). */
        float units(float px) {
            return px * 254f / dpi;
        }

        TextLayoutCore core() {
            EbLayoutParam p = book.layout;
            EbParagraphStyle s = book.style;
            int option = s == null ? 0 : s.customOption;
            TextLayoutCore core = new TextLayoutCore();
            core.fontSize = p.fontSize * (p.zoom > 0 ? p.zoom : 1) * dpi / 72f;
            float lineGap = (option & 1) != 0 ? s.lineGap : 1.0f;
            float paraGap = (option & 2) != 0 ? s.paragraphGap : 0.5f;
            float indent = (option & 4) != 0 ? s.indent : 2;
            core.lineSpacing = Math.max(0, core.fontSize * (lineGap - 0.75f));
            core.paraSpacing = core.fontSize * paraGap;
            core.firstLineIndent = core.fontSize * Math.max(0, indent);
            core.align = (option & 8) != 0 ? Math.max(0, Math.min(3, s.align - 1))
                    : TextLayoutCore.ALIGN_LEFT;
            return core;
        }
    }

    /** Paragraph text of an XHTML body: block elements end paragraphs, white space collapses. */
    private static class TextCollector extends DefaultHandler {
        private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "div", "h1",
                "h2", "h3", "h4", "h5", "h6", "li", "br", "blockquote", "pre", "tr", "dt", "dd",
                "section", "article", "header", "footer", "aside", "nav", "figure", "figcaption",
                "table", "ul", "ol", "dl", "hr", "address", "caption"));
        private final List<String> paras;
        private final Map<String, int[]> marks;
        private final StringBuilder cur = new StringBuilder();
        private boolean inBody;
        private int skip;

        TextCollector(List<String> paras, Map<String, int[]> marks) {
            this.paras = paras;
            this.marks = marks;
        }

        private static String name(String qName) {
            return qName.substring(qName.indexOf(':') + 1).toLowerCase();
        }

        private void flush() {
            int n = cur.length();
            if (n > 0 && cur.charAt(n - 1) == ' ') {
                cur.setLength(n - 1);
            }
            if (cur.length() > 0) {
                paras.add(cur.toString());
                cur.setLength(0);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            String name = name(qName);
            if (name.equals("body")) {
                inBody = true;
            } else if (name.equals("script") || name.equals("style")) {
                skip++;
            }
            if (BLOCKS.contains(name)) {
                flush();
            }
            String id = atts.getValue("id");
            if (id == null && name.equals("a")) {
                id = atts.getValue("name");
            }
            if (id != null && !marks.containsKey(id)) {
                marks.put(id, new int[] {paras.size(), cur.length()});
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = name(qName);
            if (name.equals("script") || name.equals("style")) {
                skip--;
            } else if (name.equals("body")) {
                flush();
                inBody = false;
            } else if (BLOCKS.contains(name)) {
                flush();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inBody && skip == 0) {
                for (int i = start; i < start + length; i++) {
                    append(ch[i]);
                }
            }
        }

        /** HTML entities the parser does not know (no DTD is read) stand for one space. */
        @Override
        public void skippedEntity(String name) {
            if (inBody && skip == 0) {
                append(' ');
            }
        }

        private void append(char c) {
            if (Character.isWhitespace(c) || c == '\u00a0') {
                int n = cur.length();
                if (n > 0 && cur.charAt(n - 1) != ' ') {
                    cur.append(' ');
                }
            } else {
                cur.append(c);
            }
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    }

    private static SAXParser parser() throws Exception {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newSAXParser();
    }

    private static Document dom(byte[] bytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static List<Element> elements(Document doc, String localName) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String firstText(Document doc, String localName) {
        List<Element> list = elements(doc, localName);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    /** Zip entry name of href (without its fragment) seen from the entry base. */
    private static String resolve(String base, String href) throws Exception {
        int hash = href.indexOf('#');
        if (hash >= 0) {
            href = href.substring(0, hash);
        }
        String dir = base.substring(0, base.lastIndexOf('/') + 1);
        List<String> parts = new ArrayList<String>();
        for (String s : (dir + URLDecoder.decode(href, "UTF-8")).split("/")) {
            if (s.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (s.length() > 0 && !s.equals(".")) {
                parts.add(s);
            }
        }
        return String.join("/", parts);
    }

    // ---- registry

    private static final Map<Long, Book> sBooks = new HashMap<Long, Book>();
    private static long sLastHandle = 0;

    static synchronized Book book(long doc) {
        return sBooks.get(doc);
    }

    static Chapter chapter(long chapter) {
        Book book = book(chapter >>> 16);
        int no = (int) (chapter & 0xFFFF);
        return (book == null || no < 1 || no > book.spine.size()) ? null : book.chapter(no);
    }

    static TocNode outline(Book book) {
        try {
            byte[] bytes = book.ncx == null ? null : book.read(book.ncx);
            if (bytes == null) {
                return null;
            }
            Document ncx = dom(bytes);
            List<Element> maps = elements(ncx, "navMap");
            TocNode root = new TocNode();
            if (!maps.isEmpty()) {
                addNavPoints(book, maps.get(0), root);
            }
            return root;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void addNavPoints(Book book, Element parent, TocNode into) throws Exception {
        for (Element point : children(parent, "navPoint")) {
            TocNode node = new TocNode();
            List<Element> labels = children(point, "navLabel");
            node.title = labels.isEmpty() ? null : labels.get(0).getTextContent().trim();
            List<Element> content = children(point, "content");
            String src = content.isEmpty() ? "" : content.get(0).getAttribute("src");
            node.chapterNo = book.spine.indexOf(resolve(book.ncx, src)) + 1;
            if (node.chapterNo == 0) {
                node.chapterNo = -1;
            }
            int hash = src.indexOf('#');
            node.tag = hash >= 0 ? src.substring(hash + 1) : null;
            into.children.add(node);
            addNavPoints(book, point, node);
        }
    }

    // ---- natives of EPUBAPIWrapper

    public static boolean init(String extRoot, String configDir) {
        return true;
    }

    public static boolean destroy() {
        return true;
    }

    /** Opens the .epub at path; 0 when it is no readable EPUB. */
    public static long open(String path) {
        try {
            Book book = new Book(path);
            try {
                Document container = dom(book.read("META-INF/container.xml"));
                String opfPath = elements(container, "rootfile").get(0).getAttribute("full-path");
                Document opf = dom(book.read(opfPath));
                book.title = firstText(opf, "title");
                book.creator = firstText(opf, "creator");
                Map<String, String> hrefs = new HashMap<String, String>();
                for (Element item : elements(opf, "item")) {
                    String href = resolve(opfPath, item.getAttribute("href"));
                    hrefs.put(item.getAttribute("id"), href);
                    if (item.getAttribute("properties").contains("cover-image")) {
                        book.cover = href;
                    }
                }
                for (Element meta : elements(opf, "meta")) {
                    if (book.cover == null && "cover".equals(meta.getAttribute("name"))) {
                        book.cover = hrefs.get(meta.getAttribute("content"));
                    }
                }
                Element spine = elements(opf, "spine").get(0);
                book.ncx = hrefs.get(spine.getAttribute("toc"));
                for (Element ref : children(spine, "itemref")) {
                    String href = hrefs.get(ref.getAttribute("idref"));
                    if (href != null) {
                        book.spine.add(href);
                    }
                }
                book.chapters = new Chapter[book.spine.size()];
            } catch (Exception e) {
                book.zip.close();
                throw e;
            }
            synchronized (EPUBNatives.class) {
                sBooks.put(++sLastHandle, book);
                return sLastHandle;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void close(long doc) {
        Book book;
        synchronized (EPUBNatives.class) {
            book = sBooks.remove(doc);
        }
        if (book != null) {
            try {
                book.zip.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- natives of EPUBChapterWrapper

    /** The page's handle after filling r with where it is; 0 (r.ret 1) when there is none. */
    private static long page(long chapterHandle, Chapter c, int pageNo, EbParseLayoutResult r) {
        int count = c.layOutTo(pageNo);
        if (pageNo < 0) {
            pageNo = count;
        }
        if (pageNo > count) {
            r.ret = 1;
            return 0;
        }
        int start = c.pageStarts.get(pageNo - 1);
        int[] pos = c.position(start);
        r.ret = 0;
        r.pageNo = pageNo;
        r.paraIndex = pos[0];
        r.elemIndex = pos[1];
        r.percent = c.text().length() == 0 ? 0 : start / (float) c.text().length();
        return (chapterHandle << 20) | pageNo;
    }

    private static long noPage(EbParseLayoutResult r) {
        r.ret = 1;
        return 0;
    }

    public static long pageByPageNo(long chapter, int pageNo, EbParseLayoutResult r) {
        Chapter c = chapter(chapter);
        if (c == null || c.book.layout == null) {
            return noPage(r);
        }
        synchronized (c.book) {
            return page(chapter, c, pageNo == -1 ? -1 : Math.max(pageNo, 1), r);
        }
    }

    public static long pageByReflowPos(long chapter, int paraIndex, int elemIndex, EbParseLayoutResult r) {
        Chapter c = chapter(chapter);
        if (c == null || c.book.layout == null) {
            return noPage(r);
        }
        synchronized (c.book) {
            return page(chapter, c, c.pageOf(c.offset(paraIndex, elemIndex)), r);
        }
    }

    public static long pageByPercent(long chapter, float percent, EbParseLayoutResult r) {
        Chapter c = chapter(chapter);
        if (c == null || c.book.layout == null) {
            return noPage(r);
        }
        synchronized (c.book) {
            int offset = (int) (Math.max(0, Math.min(1, percent)) * c.text().length());
            return page(chapter, c, c.pageOf(Math.min(offset, Math.max(0, c.text().length() - 1))), r);
        }
    }

    /** The page holding the anchor; the chapter's first page when the chapter has no such anchor. */
    public static long pageByTarget(long chapter, String target, EbParseLayoutResult r) {
        Chapter c = chapter(chapter);
        if (c == null || c.book.layout == null) {
            return noPage(r);
        }
        synchronized (c.book) {
            c.text();
            Integer offset = c.anchors.get(target);
            return page(chapter, c, offset == null ? 1 : c.pageOf(offset), r);
        }
    }

    public static void autoReleasePage(long chapter, EPUBPageWrapper page) {
        // A page handle holds nothing: the page is laid out again when it is used.
    }

    public static void clear(long chapter, boolean layoutOnly) {
        Chapter c = chapter(chapter);
        if (c != null) {
            synchronized (c.book) {
                c.clear(layoutOnly);
            }
        }
    }

    public static int chapterNo(long chapter) {
        return (int) (chapter & 0xFFFF);
    }

    public static int chapterInfo(long chapter, EbChapterInfo info) {
        Book book = book(chapter >>> 16);
        int no = chapterNo(chapter);
        if (book == null || no < 1 || no > book.spine.size()) {
            return 1;
        }
        synchronized (book) {
            if (book.lengths == null) {
                book.lengths = new int[book.spine.size()];
                for (int i = 0; i < book.lengths.length; i++) {
                    Chapter c = book.chapter(i + 1);
                    boolean loaded = c.text != null;
                    book.lengths[i] = c.text().length();
                    if (!loaded) {
                        c.clear(false);
                    }
                }
            }
            long total = 0;
            for (int n : book.lengths) {
                total += n;
            }
            info.sizePercent = total == 0 ? 1f / book.lengths.length : book.lengths[no - 1] / (float) total;
            return 0;
        }
    }

    public static int flowPosInfo(long chapter, String target, EbParseFlowPosInfo info) {
        Chapter c = chapter(chapter);
        if (c == null) {
            return 1;
        }
        synchronized (c.book) {
            c.text();
            Integer offset = c.anchors.get(target);
            if (offset == null) {
                return 1;
            }
            int[] pos = c.position(offset);
            info.paraIndex = pos[0];
            info.elemIndex = pos[1];
            return 0;
        }
    }
}
