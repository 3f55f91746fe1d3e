/*
 * Holds one process-wide PDF engine wrapper and tracks whether it is initialized and whether a
 * document is open. Callers call init with a font directory and a second directory, open a path,
 * read the native document through getDoc, then close or destroy. Open closes any previous
 * document first, and destroy closes before tearing the engine down. When the reader database is
 * usable, each open is bracketed by file-status records, and a document whose stored record is not
 * complete is refused before the engine sees it.
 */
package com.galvovex.apabi.domain.doc.pdf;

import com.galvovex.apabi.reader.FileStatusOperator;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.pdfkit.PDFAPIWrapper;
import com.galvovex.pdfkit.PDFDocWrapper;

import java.io.File;

public class PDFInitializer {

    private boolean         mIsInitialized = false;
    private static PDFInitializer mInstance      = null;

    private PDFAPIWrapper   mInnerObj      = null;

    private boolean         mIsOpen        = false;
    private PDFDocWrapper   mDoc           = null;
    private long            mDocAddr       = 0;

    private PDFInitializer() {

    }

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static PDFInitializer getInstance() {
        if (mInstance == null) {
            mInstance = new PDFInitializer();
        }
        return mInstance;
    }

    public synchronized boolean init(String fontDir, String dir) {
        if (mInnerObj == null) {
            mInnerObj = new PDFAPIWrapper();
        }
        // A missing trailing separator is appended, so "fonts" becomes "fonts/" before it reaches
        // the engine.
        if (fontDir != null && !fontDir.endsWith(File.separator)) {
            fontDir += File.separator;
        }
        // The engine object is reused across repeated init calls, and the flag takes the result of
        // the latest Init.
        mIsInitialized = mInnerObj.Init(fontDir, dir);
        return mIsInitialized;

    }

    public synchronized boolean open(String docPath) {
        boolean result = false;
        if (isInitialized()) {
            if (isOpen()) {
                close();
            }

            // record open file status begin
            boolean isDatabaseReady = false;
            // Status is recorded only if the database is open and putIfNotExists succeeds;
            // otherwise the document opens with no bookkeeping.
            if (ReaderDatabase.getInstance().isDatabaseOpen()
                    && FileStatusOperator.putIfNotExists(docPath)) {
                isDatabaseReady = true;
            }
            ReaderLog.t("PDFInitializer", "Open", "call");
            if (isDatabaseReady) {
                // An incomplete record aborts with false before the engine is called;
                // setOpenCalled and setOpenReturned bracket the native Open so the record shows
                // whether it came back.
                boolean isMatch = FileStatusOperator.isCompleteOpenRecord(docPath);
                if (!isMatch) {
                    ReaderLog.p("PDFInitializer", "crash avoided");
                    return result;
                }
                FileStatusOperator.setOpenCalled(docPath);
            }
            // record open file status end
            mIsOpen = mInnerObj.Open(docPath);
            // record open file status begin
            if (isDatabaseReady) {
                FileStatusOperator.setOpenReturned(docPath);
            }
            ReaderLog.t("PDFInitializer", "Open", "return");
            // record open file status end
            result = mIsOpen;
        }
        return result;
    }
    
    public synchronized boolean isOpen(){
    	return mIsOpen;
    }

    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    public synchronized boolean registerFont(String faceName, String fontFilepath) {
        boolean result = false;
        // Checks the engine's own initialized state, not mIsInitialized.
        if (mInnerObj.IsInitialized()) {
            ReaderLog.t("PDFInitializer", "RegisterFontFaceName", "call");
            boolean ret = mInnerObj.RegisterFontFaceName(faceName, fontFilepath);
            ReaderLog.t("PDFInitializer", "RegisterFontFaceName", "return");
            if (!ret) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @param faceName
     *            字体名字
     * @param charSet
     *            字符集
     * @return whether the default font face was set
     */
    public synchronized boolean setDefaultFont(String faceName, int charSet) {
        if (!mInnerObj.IsInitialized()) {
            return false;
        }
        // Goes through mDoc, which only getDoc or setDoc assigns, so one of them must have run
        // first.
        if (!mDoc.SetDefaultFontFaceName(faceName, charSet)) {
            return false;
        }
        return true;
    }

    public synchronized void close() {
        if (mIsOpen) {
            mIsOpen = false;
            ReaderLog.t("PDFInitializer", "Close", "call");
            mInnerObj.Close();
            ReaderLog.t("PDFInitializer", "Close", "return");
        }
    }

    public synchronized void destroy() {
        // Does nothing before a successful init; afterwards the engine object is dropped, so the
        // next init builds a new one.
        if (isInitialized()) {
            if (isOpen()) {
                close();
            }
            ReaderLog.t("PDFInitializer", "Destroy", "call");
            if (!mInnerObj.Destroy()) {
                ReaderLog.t("PDFInitializer", "Destroy", "false returned");
            }
            ReaderLog.t("PDFInitializer", "Destroy", "return");
            mInnerObj = null;
            mIsInitialized = false;
            mIsOpen = false;
        }
    }

    public PDFDocWrapper getDoc() {
        PDFDocWrapper ret = null;
        if (isInitialized() && isOpen()) {
            long docAddr = mInnerObj.GetDPKDoc();
            if (docAddr > 0) {
                // A new wrapper is made only when the native address changes or none exists, so
                // repeated calls for one document return the same object; a non-positive address
                // yields null.
                if (mDocAddr != docAddr || mDoc == null) {
                    mDocAddr = docAddr;
                    mDoc = new PDFDocWrapper(docAddr);
                }
                ret = mDoc;
            }
        }
        return ret;
    }

    /**
     * The wrapper set here stays in use until getDoc sees a native address different from the last
     * one it recorded.
     */
    public void setDoc(PDFDocWrapper pdfDocWrapper) {
    	mDoc = pdfDocWrapper;
	}
}
