/*
 * Registers two default font faces with the shared PDFInitializer once system fonts are available,
 * and can then make them the document defaults. The one-argument initialize loads or checks system
 * fonts and requires the singleton to be initialized already. It then registers the ANSI face
 * before the GB face. The two-argument initialize builds on it and, when asked, sets both faces as
 * defaults.
 */
package com.galvovex.apabi.domain.doc.pdf;

import android.content.Context;

import com.galvovex.apabi.domain.doc.FontRegister;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.pdfkit.PDFDocWrapper;

public class PDFFontRegister extends FontRegister {

    private PDFInitializer            mInitializer             = null;
    /**
     * Set only after both faces were registered; isInitialized needs it and the singleton's own
     * flag.
     */
    private boolean                   mIsDefaultFontRegistered = false;
    private PDFDocWrapper             doc                      = null;

    public PDFFontRegister() {
        mInitializer = PDFInitializer.getInstance();
    }

    public PDFFontRegister(PDFDocWrapper doc) {
        this.doc = doc;
        mInitializer = PDFInitializer.getInstance();
    }

    @Override
    public boolean isInitialized() {
        return (mInitializer.isInitialized() && mIsDefaultFontRegistered) ? true : false;
    }

    @Override
    public boolean initialize(Context context) {
        boolean result = true;
        if (!isInitialized()) {
            // Without a Context no fonts can be loaded here, so this succeeds only if they were
            // loaded earlier.
            if (context == null) {
                if (!ReaderDataEntry.getInstance().isSysFontLoaded()) {
                    return false;
                }
            } else {
                boolean isFound = ReaderDataEntry.getInstance().loadSysFonts(context);
                if (!isFound) {
                    return false;
                }
            }
            if (mInitializer == null) {
                mInitializer = PDFInitializer.getInstance();
            }
            // Registration needs init on the singleton to have succeeded first; nothing in this
            // class calls init.
            if (!mInitializer.isInitialized()) {
                result = false;
            } else if (!mInitializer.registerFont("DefaultAnsiFontName",
                    getDefaultAnsiFontPath())) {
                ReaderLog.e("PDFFontRegister", "ansi register failed");
                result = false;
            } else if (!mInitializer.registerFont("DefaultGBFontName",
                    getDefaultGBFontPath())) {
                ReaderLog.e("PDFFontRegister", "gb register failed");
                result = false;
            } else {
                mIsDefaultFontRegistered = true;
                result = mInitializer.isInitialized();
            }
        }
        return result;
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean registerFont(String fontFilePath, String resDir) {
        return false;
    }

    /**
     * Returns true only if base initialization succeeded and, when setDefaultFonts is true, both
     * setDefaultFont calls succeeded; with false it just mirrors initialize(context).
     */
    public boolean initialize(Context context, boolean setDefaultFonts) {
        boolean result = false;
        if (initialize(context)) {
            if (!setDefaultFonts) {
                result = true;
            } else {
                if (mInitializer != null) {
                    // 134 is the GB2312 charset
                    if (mInitializer.setDefaultFont("DefaultAnsiFontName", 0)
                            && mInitializer.setDefaultFont("DefaultGBFontName",
                                    134)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

}
