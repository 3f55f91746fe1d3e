package com.galvovex.apabi.domain;

import com.galvovex.apabi.util.ReaderLog;

import java.util.HashMap;

/**
 * Hands out history records by book path; only newly created records with no file on disk are kept
 * in the map.
 */
public class HistoryRecordMgr
{
	private HashMap<String, HistoryRecord> mRecords;
	private FileTypeRecognizer mFileTypeReconizer;
	
	public HistoryRecordMgr()
	{
		mRecords = new HashMap<String, HistoryRecord>();
		mFileTypeReconizer = new FileTypeRecognizer();
	}
	public boolean existsHistoryRecord(String filePath, boolean checkOnDisk)
	{
		return existsRecordInMap(filePath) || (checkOnDisk && existsRecordOnDisk(filePath));
	}
	
	/** 
	 * check history record and get it
	 * 
	 * get history record of the given file, notice that this method may cache related record in memory
	 *
	 * @param filePath 
	 * 		the path of the book file
	 *
	 * @return If the record is created successfully, history record of the given file, otherwise, null is returned
	 */
	public HistoryRecord getHistoryRecord(String filePath)
	{
		HistoryRecord record = null;
		
		if((record = mRecords.get(filePath))!= null)
		{
			// found in cache
		}
		else if(existsRecordOnDisk(filePath))	// record file exists on disk
		{
			// Records loaded from disk are not cached, so each call for such a book builds and
			// loads a new one. A failed load is only logged and the record is still returned.
			record = createRecord(filePath);
			// load history record
			if(!record.loadHistoryRecord())
			{
				ReaderLog.e("HistoryManager", "logic error");
			}
		}
		else
		{
			record = createRecord(filePath);
			
			if(record == null)
			{
				ReaderLog.e("HistoryRecordMgr", "Failed to create record, probably the format of the given file is not supported");
				record = null;
			}
			else
			{
				mRecords.put(filePath, record);
			}
		}
		return record;
	}
	
	/**
	 * @param filePath 书籍的全路径
	 */
	private HistoryRecord createRecord(String filePath)
	{
		HistoryRecord record = null;
		// Types 1 and 2 use the base record, 3 the PDF one and 4 the EPUB one; any other type
		// gives null.
		switch(mFileTypeReconizer.getFileType(filePath))
		{
			case FileTypeRecognizer.TYPE_TXT:
			case FileTypeRecognizer.TYPE_CEBX:
			{
				record  = new HistoryRecord(filePath);
				break;
			}
			case FileTypeRecognizer.TYPE_PDF:
			{
				record = new PDFHistoryRecord(filePath);
				break;
			}
			case FileTypeRecognizer.TYPE_EPUB:
			{
				record = new EPUBHistoryRecord(filePath);
				break;
			}
			default:
			{
				break;
			}
		}
		return record;
	}
	
	private boolean existsRecordOnDisk(String filePath)
	{
		boolean ret = false;
		// Builds a full record just to test for its file; its constructor also creates the History
		// folder if needed.
		HistoryRecord tmpRecord = createRecord(filePath);
		ret = (tmpRecord != null && tmpRecord.existsHistoryFile());
		return ret;
	}
	
	private boolean existsRecordInMap(String filePath)
	{
		return mRecords.containsKey(filePath);
	}
}
