/*
 * Converts a book's reading annotations (highlights, delete lines, underlines, bookmarks, notes)
 * between ReadingDataSerializer callbacks and XML. Saving pulls each list from the serializer and
 * writes it under a ReadingData root. save then stores those bytes as an extension part of the
 * CEBX document and saves the document. save4Server instead wraps the same lists in a NotesData
 * root that also carries progress attributes and account credentials for upload. Loading reads the
 * extension part or a byte array, runs a pull parser over it and hands each recognized element
 * back through the serializer's on*Loaded callbacks, recording progress attributes and a server
 * timestamp on the way.
 */
package com.galvovex.apabi.domain.readingdata;

import android.util.Log;
import android.util.Xml;

import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.PerformanceAnalyzer;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CxExtensionPart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ReadingDataManager
{
	private static final String tag = "ReadingDataManager";
	private static String ENCODING = "UTF-8";

	/**
	 * Identifies the extension part; load looks the part up by this ID alone, so it must match the
	 * ID that save writes.
	 */
	private static final String PART_ID = "A3F7E980EFD1445995D60F2DCB1C8CB6";
	private static final String NAME = "ReadingData";
	private static final String COMPANY = "Founder";
	private static final String AUTHOR = "Founder";
	private static final String VERSION = "2";
	/**
	 * Written as the Version attribute of every ReadingData root; parseReadingData does not check
	 * it when reading.
	 */
	private static final String READING_DATA_VERSION_VALUE = "2.0";

	private static final String READINGDATA_ROOT = "ReadingData";
	/**
	 * Passed to every serializer callback during load(CEBXDocWrapper, ...); stays null when the
	 * no-argument constructor is used.
	 */
	private EditTableManger apabiidTable;
	public ReadingDataManager(EditTableManger apabiidTable)
	{
		this.apabiidTable = apabiidTable;
	}
	public ReadingDataManager()
	{

	}


	/**
	 * Serializes the source's data in default access mode, replaces the document's extension part
	 * with it and saves the document. Returns false only for null arguments or when the document
	 * save fails; a failure to set the extension part is only logged, and the save still proceeds.
	 * The source sees onStartSaving, then the per-type preparation callbacks, then onSaveFinished
	 * with the result.
	 */
	public boolean save(CEBXDocWrapper docWrapper, ReadingDataSerializer dataSrc)
	{
		if ((docWrapper == null) || (dataSrc == null))
			return false;

		final int accessMode = ReadingDataSerializer.ACCESS_MODE_DEFAULT;
		dataSrc.onStartSaving(accessMode);

		CxExtensionPart extPart = new CxExtensionPart();
		extPart.author 		= AUTHOR;
		extPart.company 	= COMPANY;
		extPart.name 		= NAME;
		extPart.partID 		= PART_ID;
		extPart.version 	= VERSION;
		String xmlContent 	= getReadingDataString4Save(dataSrc, accessMode);
		// Encoded with the platform default charset; load decodes with new String(bytes), which
		// uses the same default.
		byte[] byteArray 	= xmlContent.getBytes();
		int len 			= byteArray.length;
		extPart.NewData(len);
		extPart.filedataBuf = byteArray;

		if (!docWrapper.SetExtensionPart(extPart))
		{
			ReaderLog.e(tag, "setExpPart failed");
		}

		boolean ret = true;
		PerformanceAnalyzer.getInstance().start();
		if (!docWrapper.Save(true))
		{
			dataSrc.onSaveFinished(false, accessMode);
			ReaderLog.e(tag, "save failed");
			PerformanceAnalyzer.getInstance().endAndOutput("saveDoc failed");
			ret = false;
		}
		else
		{
			dataSrc.onSaveFinished(true, accessMode);
			PerformanceAnalyzer.getInstance().endAndOutput("saveDoc");
		}
		return ret;
	}

	/**
	 * 同步书签、高亮、划线、批注调用，返回值为上传后台的xml节点

	 */
	public String save4Server(ReadingDataSerializer dataSrc)
	{

		// Upload mode is passed to every serializer getter and callback so the source can choose
		// which items to send. Returns null if serialization throws one of the caught exceptions;
		// the stack trace is printed and nothing is rethrown.
		int  accessMode = ReadingDataSerializer.ACCESS_MODE_UPLOAD;
		String xmlUploading = null;
		try
		{
			StringWriter strWriter = new StringWriter();


			xmlUploading = editReadingDataElementsToXmlStr(dataSrc, strWriter, accessMode);

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();

		}
		catch (IllegalStateException e) {
			e.printStackTrace();

		}
		catch (IOException e) {
			e.printStackTrace();

		}

		return xmlUploading;
	}

	/**
	 * Reads the extension part with PART_ID and feeds its XML to receiver. If the document has no
	 * such part, or the part has no data, it returns true without calling onStartLoading or
	 * onLoadFinished. A parse error prints the trace, reports onLoadFinished(false) and returns
	 * false.
	 */
	public boolean load(CEBXDocWrapper docWrapper, ReadingDataSerializer receiver, int accessMode,String bookID)
	{
		boolean ret = true;
		if ((docWrapper == null) || (receiver == null))
			return false;

		CxExtensionPart extPart = new CxExtensionPart();
		extPart.partID = PART_ID;
		if (docWrapper.GetExtensionPart(extPart))
		{
			if (extPart.filedataBuf != null)
			{
				String xmlContent = new String(extPart.filedataBuf);
				try
				{
					parseReadingData(xmlContent, receiver, accessMode, apabiidTable,bookID);
					receiver.onLoadFinished(true, accessMode);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					receiver.onLoadFinished(false, accessMode);
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Works like the document load, but takes raw bytes and an explicit table instead of the
	 * field; null or empty data returns false with no callbacks at all.
	 */
	public boolean load(byte[] data, ReadingDataSerializer receiver, int accessMode, EditTableManger apabiidTable,String bookID)
	{
		boolean ret = true;
		if ((receiver == null) || (data == null) || (data.length <= 0))
			return false;


		{
			String xmlContent = new String(data);
			try
			{
				parseReadingData(xmlContent, receiver, accessMode, apabiidTable,bookID);
				receiver.onLoadFinished(true, accessMode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				receiver.onLoadFinished(false, accessMode);
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Decodes the stream as UTF-8; the String overload below needs no encoding because a Reader
	 * already yields characters.
	 */
	protected static int parseReadingData(InputStream is, ReadingDataSerializer readingDataRetriever, int accessMode, EditTableManger apabiidTable,String bookID) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, ENCODING);
		return parseReadingData(parser, readingDataRetriever, accessMode, apabiidTable,bookID);
	}

	protected static int parseReadingData(String xmlContent, ReadingDataSerializer readingDataRetriever, int accessMode, EditTableManger apabiidTable,String bookID) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(xmlContent);
		parser.setInput(reader);

		return parseReadingData(parser, readingDataRetriever, accessMode, apabiidTable,bookID);
	}

	/**
	 * Unlike both load overloads, it never calls onLoadFinished; only onStartLoading and the
	 * per-element callbacks reach the retriever. Returns false if parsing throws.
	 */
	public boolean loadGetReadingData(String xmlContent, ReadingDataSerializer readingDataRetriever, int accessMode, EditTableManger localIDTable,String bookID)
	{
		boolean ret = true;

		try
		{
			parseReadingData(xmlContent, readingDataRetriever, accessMode, localIDTable,bookID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Walks the pull events until END_DOCUMENT and returns how many elements createType
	 * recognized. onStartLoading fires once, because a fresh parser begins at START_DOCUMENT. Each
	 * start tag is checked three ways in turn: NotesData loads its attributes into the shared
	 * ProgressInfo, TimeStamp stores its text, and annotation names become objects that load
	 * themselves and are passed to saveReadingDataElement.
	 */
	private static int parseReadingData(XmlPullParser parser, ReadingDataSerializer readingDataRetriever, int accessMode, EditTableManger apabiidTable,String bookID) throws XmlPullParserException, IOException
	{
		int ret = 0;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
				readingDataRetriever.onStartLoading(accessMode);
				break;
			case XmlPullParser.START_TAG:
				String tmpName = parser.getName();

				//处理NotesData节点数据
				ProgressInfo notesDataNode = createNotesData(tmpName);
				if(notesDataNode != null){
					AttributeTempStore attGetter = new AttributeTempStore();
					attGetter.parseAttributes(parser, false);
					notesDataNode.onAttributesLoaded(attGetter);
				}

				//处理服务器的TimeStamp节点数据
				if(isServerTimeStampDataNode(tmpName) && parser.next() == XmlPullParser.TEXT){
					String text = parser.getText();
					String key = bookID + "_" + "LastServerTimeStamp";
					Log.e("SaveTimeStamp--->", "key = " + key + ", text = " + text);
					ReaderDataEntry.getInstance().getShuyuanStoreUtil().putString(key, text);
				}

				//处理ReadingData节点下的具体元素
				BaseData readingDataNode = createType(tmpName);
				if (readingDataNode != null)
				{
					readingDataNode.load(parser, false);
					saveReadingDataElement(tmpName, readingDataNode, readingDataRetriever, accessMode, apabiidTable);
					ret++;
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}

		return ret;
	}

	/**
	 * Matches case-insensitively, unlike createType. It returns the ProgressInfo held by the
	 * DataAccessor singleton, so the parsed attributes land on that shared object rather than on a
	 * new one.
	 */
	private static ProgressInfo createNotesData(String typeName){
		if(typeName.equalsIgnoreCase("NotesData")){
			return DataAccessor.getInstance().getProgressInfo();
		}
		else
			return null;
	}

	//判断是否是 TimeStamp 节点数据
	private static boolean isServerTimeStampDataNode(String typeName){
		if(typeName.equalsIgnoreCase("TimeStamp")){
			return true;
		}
		else
			return false;
	}

	/**
	 * Names are matched case-sensitively; unknown tags, including the ReadingData root and the
	 * User children, return null and are skipped. Marks are requested with setTime and setColor
	 * false, so the creator stamps neither the current time nor its custom color.
	 */
	private static BaseData createType(String typeName)
	{
		if (typeName.equals("Bookmark"))
		{
			return new Bookmark();
		}
		else if (typeName.equals("UnderLine"))
		{
			return ReadingDataObjectCreator.getInstance().createUnderline(false, false);
		}
		else if (typeName.equals("Note"))
		{
			return ReadingDataObjectCreator.getInstance().createNote(false);
		}
		else if (typeName.equals("DeleteLine"))
		{
			return ReadingDataObjectCreator.getInstance().createDeleteline(false, false);
		}
		else if (typeName.equals("Highlight"))
		{
			return ReadingDataObjectCreator.getInstance().createHighlight(false, false);
		}
		else if (typeName.equals("FreeHand")){
			return new FreeLine();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Each name is cast to the class that createType builds for the same name, so a name handled
	 * here must be created there with a matching type.
	 */
	private static void saveReadingDataElement(String typeName, BaseData baseData, ReadingDataSerializer readingDataRetriever, int accessMode, EditTableManger apabiidTable)
	{
		if (typeName.equals("Bookmark"))
			readingDataRetriever.onBookmarkLoaded((Bookmark)baseData, accessMode, apabiidTable);
		else if (typeName.equals("UnderLine"))
			readingDataRetriever.onUnderlineLoaded((UnderLine)baseData, accessMode, apabiidTable);
		else if (typeName.equals("Note"))
			readingDataRetriever.onNoteLoaded((Note)baseData, accessMode, apabiidTable);
		else if (typeName.equals("DeleteLine"))
			readingDataRetriever.onDeletelineLoaded((DeleteLine)baseData, accessMode, apabiidTable);
		else if (typeName.equals("Highlight"))
		{
			readingDataRetriever.onHighlightLoaded((Highlight)baseData, accessMode, apabiidTable);
		}
	}

	/**
	 * Deletes any existing file at path, creates it anew and writes the list into it. Returns null
	 * if the file cannot be created or opened; otherwise returns what the stream overload returns.
	 */
	protected static String save(List<BaseData> list, String path) throws IllegalArgumentException, IllegalStateException, IOException
	{
		String ret = null;
		File file = new File(path);
		file.delete();
		try
		{
			file.createNewFile();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return ret;
		}

		FileOutputStream fileStream;
		try
		{
			fileStream = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return ret;
		}
		ret = save(list, fileStream);
		return ret;
	}

	/**
	 * Writes a UTF-8 ReadingData root with a Version attribute and lets each item serialize itself
	 * in list order. It then flushes and closes os, so callers must not use the stream afterwards.
	 */
	protected static String save(List<BaseData> list, OutputStream os) throws IllegalArgumentException, IllegalStateException, IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(os, ENCODING);
		serializer.startDocument(ENCODING, true);
		serializer.startTag(null, READINGDATA_ROOT);
		serializer.attribute(null, "Version", READING_DATA_VERSION_VALUE);
		for (BaseData data: list)
		{
			data.save(serializer);
		}
		serializer.endTag(null, READINGDATA_ROOT);
		serializer.endDocument();
		String ret = serializer.toString();
		os.flush();
		os.close();
		return ret;
	}

	/**
	 * Element order is fixed: highlights, delete lines, underlines, bookmarks, notes. Each type's
	 * preparation callback fires after its items are written, even when the list is null or empty,
	 * so the source gets all five callbacks in that order whenever no write throws. With one
	 * highlight and nothing else, the output is the standalone XML declaration followed by a
	 * ReadingData root that holds that highlight's element.
	 */
	protected static String readingDataElementsToXmlStr(ReadingDataSerializer dataSrc, StringWriter stringWriter, int accessMode) throws IllegalArgumentException, IllegalStateException, IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(stringWriter);

		serializer.startDocument(ENCODING, true);
		serializer.startTag(null, READINGDATA_ROOT);
		serializer.attribute(null, "Version", READING_DATA_VERSION_VALUE);

		ArrayList<Highlight> highs = dataSrc.getAllHighlights(accessMode);
		if (highs != null && !highs.isEmpty())
			for (Highlight highlight: highs)
				highlight.save(serializer);
		dataSrc.onSavePreparationOK4Highlights(accessMode);

		ArrayList<DeleteLine> dels = dataSrc.getAllDeletelines(accessMode);
		if (dels != null && !dels.isEmpty())
			for (DeleteLine deleteLine: dels)
				deleteLine.save(serializer);
		dataSrc.onSavePreparationOK4DeleteLines(accessMode);

		ArrayList<UnderLine> underlines = dataSrc.getAllUnderlines(accessMode);
		if (underlines != null && !underlines.isEmpty())
			for (UnderLine underLine: underlines)
				underLine.save(serializer);
		dataSrc.onSavePreparationOK4UnderLines(accessMode);

		ArrayList<Bookmark> bookmarks = dataSrc.getAllBookmarks(accessMode);
		if (bookmarks != null && !bookmarks.isEmpty())
			for (Bookmark bookmark: bookmarks)
				bookmark.save(serializer);
		dataSrc.onSavePreparationOK4Bookmarks(accessMode);

		ArrayList<Note> notes = dataSrc.getAllNotes(accessMode);
		if (notes != null && !notes.isEmpty())
			for (Note note: notes)
				note.save(serializer);
		dataSrc.onSavePreparationOK4Notes(accessMode);

		serializer.endTag(null, READINGDATA_ROOT);
		serializer.endDocument();
		// Read before close; the result is the whole document text written so far.
		String ret = stringWriter.toString();
		stringWriter.flush();
		stringWriter.close();
		return ret;
	}


	/**
	 * 将书签， 高亮， 划线， 批注的Xml节点拼接起来，生成字符串，用于上传服务器

	 */
	protected static String editReadingDataElementsToXmlStr(ReadingDataSerializer dataSrc, StringWriter stringWriter, int accessMode) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Builds the upload document: a NotesData root carrying progress attributes, then a User
		// element with the token, id and sign from the upload account. After that comes the same
		// ReadingData block as in readingDataElementsToXmlStr, with the same order and callbacks.
		// The parser reads NotesData back into the ProgressInfo, so both sides rely on that
		// element name.
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(stringWriter);

		serializer.startDocument(ENCODING, true);
		serializer.startTag(null, "NotesData");

		ProgressInfo info = dataSrc.getProgressInfo();
		// Attributes must be written right after startTag and before any child, which is why
		// saveAttributes comes before the User element; writing them later makes the serializer
		// throw IllegalStateException.
		info.saveAttributes(serializer);

		//进入签名尖括号
		UploadAccount account = dataSrc.getUploadAccount();

		serializer.startTag(null, "User");
		serializer.startTag(null, "Token");
		serializer.text(account.getToken());
		serializer.endTag(null,"Token");

		serializer.startTag(null, "Id");
		serializer.text(account.getApabiid());
		serializer.endTag(null,"Id");

		serializer.startTag(null, "Sign");
		serializer.text(account.getSign());
		serializer.endTag(null,"Sign");

		serializer.endTag(null, "User");
		//结束签名尖括号

		serializer.startTag(null, READINGDATA_ROOT);
		serializer.attribute(null, "Version", READING_DATA_VERSION_VALUE);

		ArrayList<Highlight> highs = dataSrc.getAllHighlights(accessMode);
		if (highs != null && !highs.isEmpty())
			for (Highlight highlight: highs)
				highlight.save(serializer);
		dataSrc.onSavePreparationOK4Highlights(accessMode);

		ArrayList<DeleteLine> dels = dataSrc.getAllDeletelines(accessMode);
		if (dels != null && !dels.isEmpty())
			for (DeleteLine deleteLine: dels)
				deleteLine.save(serializer);
		dataSrc.onSavePreparationOK4DeleteLines(accessMode);

		ArrayList<UnderLine> underlines = dataSrc.getAllUnderlines(accessMode);
		if (underlines != null && !underlines.isEmpty())
			for (UnderLine underLine: underlines)
				underLine.save(serializer);
		dataSrc.onSavePreparationOK4UnderLines(accessMode);

		ArrayList<Bookmark> bookmarks = dataSrc.getAllBookmarks(accessMode);
		if (bookmarks != null && !bookmarks.isEmpty())
			for (Bookmark bookmark: bookmarks)
				bookmark.save(serializer);
		dataSrc.onSavePreparationOK4Bookmarks(accessMode);

		ArrayList<Note> notes = dataSrc.getAllNotes(accessMode);
		if (notes != null && !notes.isEmpty())
			for (Note note: notes)
				note.save(serializer);
		dataSrc.onSavePreparationOK4Notes(accessMode);

		serializer.endTag(null, READINGDATA_ROOT);
		serializer.endTag(null, "NotesData");
		serializer.endDocument();

		String ret = stringWriter.toString();
		stringWriter.flush();
		stringWriter.close();
		return ret;
	}

	/**
	 * Counterpart of save4Server for the document save: it uses the same error handling but
	 * produces the plain ReadingData document, returning null if serialization throws.
	 */
	protected String getReadingDataString4Save(ReadingDataSerializer src, int accessMode)
	{
		String ret = null;
		try
		{
			StringWriter strWriter = new StringWriter();
			ret = readingDataElementsToXmlStr(src, strWriter, accessMode);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();

		}
		catch (IllegalStateException e) {
			e.printStackTrace();

		}
		catch (IOException e) {
			e.printStackTrace();

		}

		return ret;
	}

	/**
	 * Produces the plain ReadingData document through readingDataElementsToXmlStr; errors are
	 * printed and null is returned.
	 */
	protected String getEditReadingDataString4Post(ReadingDataSerializer src, int accessMode)
	{
		String ret = null;
		try
		{
			StringWriter strWriter = new StringWriter();
			ret = readingDataElementsToXmlStr(src, strWriter, accessMode);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();

		}
		catch (IllegalStateException e) {
			e.printStackTrace();

		}
		catch (IOException e) {
			e.printStackTrace();

		}

		return ret;
	}
}
