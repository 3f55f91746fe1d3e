/*
 * Shared base for per-format parsers that open a book and report its BookInfo. It keeps the opened
 * file path and a book-info cache folder. The folder set by setBookinfoCacheDir enables cover
 * decoding, is the parent of each cover's .dat file, and can be created on demand through
 * createFolderIfDesired. createDefaultBitmap draws a fallback cover with the title and extension
 * over the app's default cover image.
 */
package com.galvovex.apabi.domain.doc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.PathConnector;
import com.galvovex.apabi.util.StringUtil;

import java.io.File;

public abstract class DocInfoParser {
	public final static int LEFT_MARGIN = 10;
	public final static int RIGHT_MARGIN = 6;
	protected boolean mCreateBookInfoFolderIfNeed;
	protected String mFilePath;
	protected String mBookInfoFolder;
	protected String mDefaultAuthor;

	public void setBookinfoCacheDir(String cacheDir){
		if (cacheDir != null) {
			PathConnector pc = new PathConnector();
			// Stored without a trailing separator because getCoverPath appends one itself.
			mBookInfoFolder = pc.addPath(cacheDir)
					.ensureNoTailFileSep().getResult();
		}
	}
	public DocInfoParser() {
		mFilePath = null;
		mBookInfoFolder  = null;
		mCreateBookInfoFolderIfNeed = true;
	}
	
	public boolean isReadyToDecodeCover() {
		return mBookInfoFolder != null;
	}
	
	public String getFilePath() {
		return mFilePath;
	}

	public String getExtension(String defaultIfFailed) {
		if(mFilePath != null) {
			String ret = FileUtil.getFileExt(mFilePath);
			if (ret != null && ret.length() != 0) {
				return ret;
			}
		}
		
		return defaultIfFailed;
	}

	public String getTitle() {
		return mFilePath == null ? null : FileUtil.getFileNameByPath(mFilePath);
	}

	public abstract boolean open(String filePath, String workingDir, String resDir);
	public abstract void close();
	public abstract BookInfo getBookInfo();
	
	protected String getCoverPath(String filepath) {
		// With no folder set, String.valueOf puts the text "null" in the path;
		// isReadyToDecodeCover reports whether a folder exists.
		return new StringBuilder(String.valueOf(mBookInfoFolder)).append(File.separator)
				.append(FileUtil.getUniqueFileName(filepath)).append(".dat").toString();
	}
	
	protected boolean createFolderIfDesired() {
		return mCreateBookInfoFolderIfNeed ? createFolderForBookInfo() : true;
	}
	
	protected boolean createFolderForBookInfo() {
		boolean ret = false;
		
		if(mBookInfoFolder!=null){
			File file = new File(mBookInfoFolder);
			try {
				// An existing directory counts as success; a SecurityException leaves the result
				// false.
				ret = file.isDirectory() ? true : file.mkdirs();
			} catch (SecurityException e) {

			}
		}
		
		return ret;
	}
	
	protected static Bitmap createDefaultBitmap(String title, String extName) {
		Bitmap defaultCover = ReaderDataEntry.getInstance().getDefaultCover();

		if(defaultCover == null) {
			Log.e(title, "default cover not ready");
			return null;
		}
		
		Bitmap newb = Bitmap.createBitmap(defaultCover.getWidth(),
				defaultCover.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(defaultCover, 0, 0, null);
		Paint paint = new Paint();
		Typeface font = Typeface.create("", Typeface.BOLD);
		paint.setColor(ReaderDataEntry.getInstance().getDefaultCoverTitleColor());
		paint.setTypeface(font);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(12);
		// single-byte titles fit more characters per line
		int firstPrintLength = title.getBytes().length == title.length() ? 8
				: 4;
		if(title.length()<firstPrintLength){
			firstPrintLength=title.length();
		}
		// Centres the first line between the margins: LEFT_MARGIN plus half the width left after
		// both margins and the measured text.
		float xSpace = (LEFT_MARGIN + (defaultCover.getWidth() - LEFT_MARGIN
				- RIGHT_MARGIN - paint.measureText(title.substring(0,
				firstPrintLength))) / 2);
		cv.drawText(title.substring(0, firstPrintLength), xSpace, 31, paint);
		// The second line gets the rest when it fits in firstPrintLength more characters;
		// otherwise it gets firstPrintLength-1 characters plus an ellipsis. Example: a
		// 20-character ASCII title prints characters 0-7 centred, then 8-14 and the ellipsis.
		if (title.length() > firstPrintLength) {
			if (title.length() <= firstPrintLength * 2) {
				cv.drawText(title.substring(firstPrintLength), LEFT_MARGIN, 45,
						paint);
			} else {
				cv.drawText(
						title.substring(firstPrintLength, firstPrintLength * 2 - 1)
								+ "\u2026", LEFT_MARGIN, 45, paint);
			}
		}
		// Right-aligns the extension 2 pixels from the edge and raises its baseline by the font's
		// bottom metric so the text stays inside the image.
		xSpace = defaultCover.getWidth() - paint.measureText(extName) - 2;
		float heightExtName = defaultCover.getHeight()
				- Math.abs(paint.getFontMetrics().bottom);
		cv.drawText(extName,
				xSpace, heightExtName, paint);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newb;
	}
	public void setDefaultAuthor(String author){
		if (author == null) {
			mDefaultAuthor = "";
		}else{
			// A null author becomes the empty string; otherwise '%' and the subclass's concrete
			// extension are handed to StringUtil.replace.
			mDefaultAuthor = StringUtil.replace(author, '%', getConcreteExtension());
		}		


	}
	protected abstract String getConcreteExtension();
}
