/*
 * Bookmark record for plain-text documents that keeps the reading position as a float percent and
 * an optional chapter title, on top of the title and timestamp kept by BookmarkRecord. The value
 * constructors stamp the current time and then trim the bookmark title. doSave writes the Percent
 * and Chapter elements before the base fields, and doLoad reads them back with defaults of 0 and
 * "". The chapter title is what the UI is given as the position.
 */
package com.galvovex.apabi.domain.doc.txt;

import android.content.Context;

import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.util.XmlDomUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class TXTBookmarkRecord extends BookmarkRecord {

	private static final long serialVersionUID = 5315544119003294156L;

	/**
	 * Percent element's name
	 */
	private static final transient String PERCENT = "Percent";

	/**
	 * Chapter element's name
	 */
	private static final transient String CHAPTER = "Chapter";

	private float mPercent = 0;
	private String mChapterTitle = "";

	public TXTBookmarkRecord(float percent, String title) {
		super();
		mBookmarkTitle = title;
		mPercent = percent;
		addNowTime2BookmarkRecord();
		beautfyTitle();
	}

	public TXTBookmarkRecord(float percent, String title, String chapterTitle) {
		super();
		mBookmarkTitle = title;
		mPercent = percent;
		// A null chapter becomes "", so the Chapter element is still written on save.
		mChapterTitle = chapterTitle == null ? "" : chapterTitle;
		addNowTime2BookmarkRecord();
		beautfyTitle();
	}

	public TXTBookmarkRecord(TXTBookmarkRecord b) {
		// Copying goes through the value constructor, so the copy gets the current time rather
		// than the source's, and its title is trimmed again.
		this(b.mPercent, b.mBookmarkTitle, b.mChapterTitle);
	}

	public TXTBookmarkRecord() {
		// Leaves percent at 0 and chapter at "" and does not trim the title, so doLoad can fill
		// the fields afterwards.
		addNowTime2BookmarkRecord();
	}

	@Override
	public BookmarkRecord clone() {
		return new TXTBookmarkRecord(this);
	}

	@Override
	public String getPositionForShowing(Context ctx) {
		return mChapterTitle;
	}

	/*
	 * for serialization
	 */
	@Override
	public void doSave(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// save percent
		serializer.startTag("", PERCENT);
		// Written as text by String.valueOf and parsed back as a float in doLoad, falling back to
		// 0 if missing.
		serializer.text(String.valueOf(mPercent));
		serializer.endTag("", PERCENT);

		if (mChapterTitle != null) {
			serializer.startTag("", CHAPTER);
			serializer.text(mChapterTitle);
			serializer.endTag("", CHAPTER);
		}

		super.doSave(serializer);
	}

	/*
	 * for serialization
	 */
	@Override
	public void doLoad(Element rootNode) {
		// Percent
		mPercent = XmlDomUtil.getNodeValueAsFloat(rootNode, PERCENT, 0);

		String chapter = XmlDomUtil.getNodeValue(rootNode, CHAPTER);
		if (chapter == null) {
			chapter = "";
		}

		mChapterTitle = chapter;

		super.doLoad(rootNode);
	}

	/**
	 * 美化标题：去掉两端的无用字符；有回车时只保留回车前的部分。
	 */
	private void beautfyTitle() {
		// Drops leading whitespace, then keeps only the text before the first '\r' or, if there is
		// none, also drops trailing whitespace; e.g. "  Ch 1\r\nbody" gives start 2 and returnPos
		// 6, so the title is "Ch 1", and "\t Hi  " gives start 2 and end 3, so the title is "Hi".
		if (isEmptyTitle()) {
			return;
		}

		String title = getTitle();
		int start = 0;
		int len = title.length();
		// 两端的空格也忽略，所以先找到非空格的开始位置。
		for (int i = 0; i < len; i++) {
			char c = title.charAt(i);
			if (isUselessChar(c)) {
				continue;
			} else {
				start = i;
				break;
			}
		}

		// 找第一个回车符号。
		int returnPos = -1;
		for (int i = start; i < len; i++) {
			char c = title.charAt(i);
			if (c == '\r') {
				returnPos = i;
				break;
			}
		}

		if (returnPos != -1) {
			if (start < returnPos) {
				// 有回车，截取吧
				setTitle(title.substring(start, returnPos));
			} else {
				// 标题有回车，但是去掉所有无用字符后前面就是回车了，这种情况很古怪。
				setTitle(""); // 只好直接弄个空白标题了
			}
		} else {
			// 找一下末尾有没有无用字符，有的话去掉吧
			int end = len - 1;
			for (int i = end; i >= start; i--) {
				char c = title.charAt(i);
				if (isUselessChar(c)) {
					continue;
				} else {
					end = i;
					break;
				}
			}

			if (start <= end) {
				setTitle(title.substring(start, end + 1));
			} else {
				setTitle("");
			}
		}
	}

	boolean isUselessChar(char c) {
		boolean yes = false;
		// The range '\t'..'\r' covers tab, line feed, vertical tab, form feed and carriage return,
		// so together with space it matches ASCII whitespace.
		if (c == ' ' || c == '\t' || (c >= '\t' && c <= '\r')) {
			yes = true;
		}
		return yes;
	}

	public float getPercent() {
		return mPercent;
	}

}
