/*
 * Subclasses implement initialization, font registration and teardown for one rendering kit. The
 * protected helpers read the ReaderDataEntry singleton at each call, so they reflect its state at
 * that moment, not a value kept from construction.
 */
package com.galvovex.apabi.domain.doc;

import android.content.Context;

import com.galvovex.apabi.domain.FontInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.util.ArrayList;

/**
 * Base of the per-kit font registrars: each makes the reader's default and user fonts known to
 * its kit. The helpers give the reader's folders and fonts as ReaderDataEntry holds them.
 */
public abstract class FontRegister {

	public FontRegister() {
	}

	public abstract boolean isInitialized();

	public abstract boolean initialize(Context context);

	public abstract boolean registerFont(String fontFilePath, String resDir);

	public abstract void destroy();

	/**
	 * These helpers add nothing of their own: each forwards to one ReaderDataEntry method.
	 */
	protected String getApabiReaderRoot() {
		return ReaderDataEntry.getInstance().getApabiReaderRoot();
	}

	protected String getApabiReaderCacheRoot() {
		return ReaderDataEntry.getInstance().getApabiReaderCacheRoot();
	}

	protected String getDefaultGBFontPath() {
		return ReaderDataEntry.getInstance().getDefaultGBFontPath();
	}

	protected String getDefaultAnsiFontPath() {
		return ReaderDataEntry.getInstance().getDefaultAnsiFontPath();
	}

	/**
	 * The reader's live list of selectable fonts.
	 */
	protected ArrayList<FontInfo.SingleFontInfo> getCustomFontFileList() {
		return ReaderDataEntry.getInstance().getCustomFontList();
	}
}
