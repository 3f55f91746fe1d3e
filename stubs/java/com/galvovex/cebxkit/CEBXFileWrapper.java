// Stand-in for the maker's native kit class: a CEBX file (pure Java here). It reads the file's
// bytes, which the stand-in takes as UTF-8 text holding one document, and keeps the registry of
// font face names.
package com.galvovex.cebxkit;

import com.galvovex.commondef.CommonDocInfo;
import com.galvovex.commondef.CommonFileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CEBXFileWrapper {
    private static final Map<String, String> FONTS = new ConcurrentHashMap<String, String>();

    /** Wrappers that hold an Init: the kernel stays initialized for every wrapper while one does. */
    private static final AtomicInteger sInitialized = new AtomicInteger();
    private boolean mInitialized;
    private String mPath;
    private byte[] mBytes;

    /** Path of a registered font face, or null. */
    public static String getFontPath(String faceName) {
        return faceName == null ? null : FONTS.get(faceName);
    }

    public boolean Init(String resDir, String workingDir) {
        if (!mInitialized) {
            mInitialized = true;
            sInitialized.incrementAndGet();
        }
        return true;
    }

    public boolean IsInitialized() {
        return sInitialized.get() > 0;
    }

    public boolean Destroy() {
        if (mInitialized) {
            mInitialized = false;
            sInitialized.decrementAndGet();
        }
        return true;
    }

    /**
     * Returns false when the face is registered, true on failure (no path). The file is read only
     * when a page is painted: the reader registers a user font before it copies the file there.
     */
    public boolean RegisterFontFaceName(String faceName, String fontPath) {
        if (fontPath == null)
            return true;
        FONTS.put(faceName, fontPath);
        return false;
    }

    public boolean Open(String path, int mode) {
        try {
            mBytes = Files.readAllBytes(new File(path).toPath());
            mPath = path;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void Close() {
        mBytes = null;
        mPath = null;
    }

    public int GetDocumentCount() {
        return mBytes == null ? 0 : 1;
    }

    /** The text holds no protection: 0. */
    public int GetDocSecurityType(int docIndex) {
        return 0;
    }

    public CEBXDocWrapper OpenDoc(int docIndex) {
        if (mBytes == null || docIndex != 0)
            return null;
        long handle = CEBXDocWrapper.open(mPath, mBytes);
        return new CEBXDocWrapper(handle, handle);
    }

    public void CloseDoc(CEBXDocWrapper doc) {
        CEBXDocWrapper.close(doc);
    }

    /** Plain text carries no title or author; the document id comes from the bytes. */
    public void GetDocInfo(int docIndex, CommonDocInfo info) {
        if (mBytes != null)
            info.docID = CEBXDocWrapper.docId(mBytes);
    }

    public int GetCustomInfoCount(int docIndex) {
        return 0;
    }

    public void GetCustomInfo(int docIndex, int itemIndex, CxDocCustomInfo info) {
    }

    /** Plain text holds no cover: the length stays 0. */
    public void GetDocCoverData(int docIndex, CommonFileInfo info) {
        info.filedataBuf = null;
        info.filedatalength = 0;
    }
}
