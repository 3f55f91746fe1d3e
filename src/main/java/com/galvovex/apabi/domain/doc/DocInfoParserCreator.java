package com.galvovex.apabi.domain.doc;

import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.domain.doc.cebx.CEBXDocInfoParser;
import com.galvovex.apabi.domain.doc.epub.EPUBDocInfoParser;
import com.galvovex.apabi.domain.doc.pdf.PDFDocInfoParser;
import com.galvovex.apabi.domain.doc.txt.TXTDocInfoParser;

public class DocInfoParserCreator {
	/**
	 * Returns null for files the recognizer marks -1.
	 */
	public static DocInfoParser create(String filePath) {
		FileTypeRecognizer typeRecognizer = new FileTypeRecognizer();
		int fileType = typeRecognizer.getFileType(filePath);
		if(fileType == -1) { // invalid file
			return null;
		}
		
		return create(fileType);
	}
	
	/**
	 * Codes are 1 txt, 2 cebx, 3 pdf, 4 epub. Any other value gives null.
	 */
	public static DocInfoParser create(int fileType) {
		DocInfoParser ret = null;
		switch (fileType) {
		case 1: // txt
			ret = new TXTDocInfoParser();
			break;
		case 3: // pdf
			ret = new PDFDocInfoParser();
			break;
		case 4: // epub
			ret = new EPUBDocInfoParser();
			break;
		case 2: // cebx
			ret = new CEBXDocInfoParser();
			break;
		}		
		return ret;
	}
}
