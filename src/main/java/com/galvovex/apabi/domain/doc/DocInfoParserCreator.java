/*
 * Picks a new TXT, PDF, EPUB or CEBX DocInfoParser for a file from the type FileTypeRecognizer
 * detects in its path, or directly from a type code.
 */
package com.galvovex.apabi.domain.doc;

import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.domain.doc.cebx.CEBXDocInfoParser;
import com.galvovex.apabi.domain.doc.epub.EPUBDocInfoParser;
import com.galvovex.apabi.domain.doc.pdf.PDFDocInfoParser;
import com.galvovex.apabi.domain.doc.txt.TXTDocInfoParser;

public class DocInfoParserCreator {
	public static DocInfoParser create(String filePath) {
		FileTypeRecognizer typeRecognizer = new FileTypeRecognizer();
		int fileType = typeRecognizer.getFileType(filePath);
		if(fileType == FileTypeRecognizer.TYPE_UNSUPPORTED) { // invalid file
			return null;
		}
		
		return create(fileType);
	}
	
	public static DocInfoParser create(int fileType) {
		DocInfoParser ret = null;
		// A new parser is built on each call; any code without a case here leaves the result null.
		switch (fileType) {
		case FileTypeRecognizer.TYPE_TXT: // txt
			ret = new TXTDocInfoParser();
			break;
		case FileTypeRecognizer.TYPE_PDF: // pdf
			ret = new PDFDocInfoParser();
			break;
		case FileTypeRecognizer.TYPE_EPUB: // epub
			ret = new EPUBDocInfoParser();
			break;
		case FileTypeRecognizer.TYPE_CEBX: // cebx
			ret = new CEBXDocInfoParser();
			break;
		}		
		return ret;
	}
}
