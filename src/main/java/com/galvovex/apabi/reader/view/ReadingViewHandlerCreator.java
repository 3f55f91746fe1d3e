/*
 * Factory that maps a file type code to the matching ReadingViewHandler subclass for TXT, CEBX,
 * PDF or EPUB. The path overload first classifies the file with a new FileTypeRecognizer. Both
 * overloads return null for anything they cannot handle, so callers must check the result.
 */
package com.galvovex.apabi.reader.view;

import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.reader.view.cebx.CEBXReadingViewHandler;
import com.galvovex.apabi.reader.view.epub.EPUBReadingViewHandler;
import com.galvovex.apabi.reader.view.pdf.PDFReadingViewHandler;
import com.galvovex.apabi.reader.view.txt.TXTReadingViewHandler;

/**
 *  
 * <b> 主要用来创建阅读业务类。  </b>
 */
public class ReadingViewHandlerCreator {

	/**
	 * 
	 * <b>功能：</b>
	 * 
	 *     根据阅读的文件类型，构造对应的，处理阅读业务的类。
	 * <b>参数：</b>
	 *   @param fileType：文件类型
	 * <b>返回值：</b>
	 *     处理阅读业务请求（包括业务逻辑及相关界面，如弹出控制菜单） 的处理类；未知类型返回 null
	 */
	public static ReadingViewHandler create(int fileType){
		
		ReadingViewHandler viewHandler = null;
			
		switch (fileType) {
		
		case FileTypeRecognizer.TYPE_TXT:

			viewHandler = new TXTReadingViewHandler();

			break;

		case FileTypeRecognizer.TYPE_CEBX:

			viewHandler = new CEBXReadingViewHandler();

			break;

		case FileTypeRecognizer.TYPE_PDF:

			viewHandler = new PDFReadingViewHandler();

			break;

		case FileTypeRecognizer.TYPE_EPUB:
			viewHandler = new EPUBReadingViewHandler();
			break;

		default:
			// Any other type code yields null rather than an exception.
			viewHandler = null;
			break;
		}
		
		return viewHandler;

		
	}
	
	public static ReadingViewHandler create(String filePath){
		
		FileTypeRecognizer recognizer = new FileTypeRecognizer();
		
		int fileType = recognizer.getFileType(filePath);
		
		// TYPE_UNSUPPORTED returns early. Any other unlisted code still reaches create(int) and
		// gets null from its default branch.
		if(fileType == FileTypeRecognizer.TYPE_UNSUPPORTED){
			
			return null;
		
		}else{
		
			return create (fileType);
		
		}
	}
}
