/*
 * Builds the bookmark manager for a book from a bundle that carries its path and cache directory.
 * FileTypeRecognizer detects the file type from the path, and that type picks the manager. CEBX
 * files get a CEBXBookmarkMgr tied to an edit table created for the bundle's MetaID. Unsupported
 * files get null, and every other type gets a plain BookmarkMgr.
 */
package com.galvovex.apabi.domain.doc;

import android.content.Context;
import android.os.Bundle;

import com.galvovex.apabi.apabiid.database.ApabiidDatabaseHelper;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.domain.BookmarkMgr;
import com.galvovex.apabi.domain.BookmarkRecord;
import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.domain.doc.cebx.CEBXBookmarkMgr;
import com.galvovex.apabi.util.ReaderLog;

public class BookMgrCreator {
	public static BookmarkMgr create(Context context, Bundle bundle, BookmarkRecord bookmarkRec) {
		if(bundle == null) return null;
		
		String filePath = bundle.getString("Path");
		String cacheDir = bundle.getString("CacheDir"); 
		
		// A missing path, cache directory or record yields null before any type detection or
		// database work.
		if(filePath == null || cacheDir == null || bookmarkRec == null)
			return null;
		
		BookmarkMgr bookmarkMgr = null;
		int type = getType(bundle);
		switch(type) {
		default:
			bookmarkMgr = new BookmarkMgr(filePath, cacheDir, bookmarkRec);
			break;
		case FileTypeRecognizer.TYPE_UNSUPPORTED: // invalid file
			ReaderLog.e("BookMgrCreator", "invalid.");
			break;
		case FileTypeRecognizer.TYPE_CEBX: // cebx file
			String metaID = bundle.getString("MetaID");
			ApabiidDatabaseHelper dbHelper = new ApabiidDatabaseHelper(context);
			EditTableManger mTable = dbHelper.createEditTable(metaID);
			bookmarkMgr = new CEBXBookmarkMgr(filePath, cacheDir, bookmarkRec, mTable);	
			break;			
		}

		return bookmarkMgr;
	}
	
	private static int getType(Bundle bundle) {
		// Starts at -1, so a bundle without a path returns -1; create already rejects that case
		// before calling here.
		int typeFlag = -1;
		String filePath = bundle.getString("Path");
		if(filePath == null) {
			return typeFlag;
		}
		
		FileTypeRecognizer ftr = new FileTypeRecognizer();
		typeFlag = ftr.getFileType(filePath);		
		
		
		return typeFlag;
	}
}
