// Stand-in for the maker's native PDF kernel: the Java side of the natives of PDFAPIWrapper
// (stubs/native/xekdpkmercepub.c forwards to these static methods). Apache PDFBox reads the
// documents; open documents are kept here by handle. Fonts a document names without embedding
// them are drawn with the document's default faces (PDFDocWrapper.SetDefaultFontFaceName).
package com.galvovex.pdfkit;

import com.galvovex.cebxkit.CEBXFileWrapper;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PDFNatives {

    /** An open document and its renderer. */
    static class Doc {
        final PDDocument pd;
        final PDFRenderer renderer;
        /** Font files of the default faces: for ANSI (simple) fonts and for GB (CID) fonts. */
        volatile String ansiFont;
        volatile String gbFont;

        Doc(PDDocument pd) {
            this.pd = pd;
            renderer = new PDFRenderer(pd);
        }
    }

    private static final Map<Long, Doc> sDocs = new HashMap<Long, Doc>();
    private static long sLastHandle = 0;
    /** Font face names registered by the program, with their font files. */
    static final Map<String, String> sFonts = new HashMap<String, String>();

    /** The document whose fonts the current thread is loading. */
    static final ThreadLocal<Doc> sUsing = new ThreadLocal<Doc>();
    private static final Map<String, TrueTypeFont> sFontFiles = new HashMap<String, TrueTypeFont>();

    static {
        final FontMapper system = FontMappers.instance();
        FontMappers.set(new FontMapper() {
            public FontMapping<TrueTypeFont> getTrueTypeFont(String name, PDFontDescriptor fd) {
                TrueTypeFont face = defaultFace(false);
                return face != null ? new FontMapping<TrueTypeFont>(face, true) : system.getTrueTypeFont(name, fd);
            }

            public FontMapping<FontBoxFont> getFontBoxFont(String name, PDFontDescriptor fd) {
                TrueTypeFont face = defaultFace(false);
                return face != null ? new FontMapping<FontBoxFont>(face, true) : system.getFontBoxFont(name, fd);
            }

            public CIDFontMapping getCIDFont(String name, PDFontDescriptor fd, PDCIDSystemInfo info) {
                TrueTypeFont face = defaultFace(true);
                return face != null ? new CIDFontMapping(null, face, true) : system.getCIDFont(name, fd, info);
            }
        });
    }

    private static TrueTypeFont defaultFace(boolean gb) {
        Doc doc = sUsing.get();
        String path = doc == null ? null : (gb ? doc.gbFont : doc.ansiFont);
        if (path == null) {
            return null;
        }
        synchronized (sFontFiles) {
            TrueTypeFont face = sFontFiles.get(path);
            if (face == null) {
                try {
                    face = new TTFParser().parse(new RandomAccessReadBufferedFile(path));
                    sFontFiles.put(path, face);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return face;
        }
    }

    /** Font file of a face registered here or with the CEBX kit (the kernel keeps one registry). */
    static String fontPath(String face) {
        synchronized (sFonts) {
            if (sFonts.containsKey(face)) {
                return sFonts.get(face);
            }
        }
        return CEBXFileWrapper.getFontPath(face);
    }

    static synchronized Doc doc(long handle) {
        return sDocs.get(handle);
    }

    public static boolean init(String extRoot, String configDir) {
        return true;
    }

    public static boolean destroy() {
        return true;
    }

    /** Opens the PDF at path; 0 when it cannot be read. */
    public static long open(String path) {
        try {
            PDDocument pd = Loader.loadPDF(new File(path));
            synchronized (PDFNatives.class) {
                sDocs.put(++sLastHandle, new Doc(pd));
                return sLastHandle;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void close(long handle) {
        Doc doc;
        synchronized (PDFNatives.class) {
            doc = sDocs.remove(handle);
        }
        if (doc != null) {
            try {
                doc.pd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Answers false when the face is registered (the kit's convention), true on failure. */
    public static boolean registerFontFaceName(String name, String path) {
        if (name == null || path == null || !new File(path).isFile()) {
            return true;
        }
        synchronized (sFonts) {
            sFonts.put(name, path);
        }
        return false;
    }
}
