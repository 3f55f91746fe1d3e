/*
 * Parses a book file's metadata and records it in the reader's file-info table, then reports an
 * integer result to a DbUpdateReceiver. Callers first call initialize. They may then set the
 * receiver, a progress message and group or source IDs, and finally call doUpdate, which hands
 * this object to a BackgroundTask as its OnBackGroundTask. onBackgroundRunning checks the tables
 * and reader resources, fills bookInfo through parseBookInfo, stamps group and source IDs on it
 * and adds it. onPostExecute forwards the code to the receiver: 0 for success or one of the
 * negative ERROR_ constants.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.domain.doc.cebx.CEBXDocInfoParser;
import com.galvovex.apabi.domain.doc.txt.TXTDocInfoParser;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.database.FileInfoTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.database.ReaderDbOpHelper;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;

public class DatabaseUpdater implements OnBackGroundTask {
	private Context context = null;
	private String filePath = null;
	private String voucherPath = null;
	
	private BookInfo bookInfo = null;
	
	/**
	 * When false, a file already in the table is left untouched and the update still reports 0.
	 */
	private boolean updateRecordIfExisted = false;
	private long groupID = -1;		//用户本地导入文件同步进数据库时, 可设置对其是否归类到一个组
	private int fileSrcID = -1;		//用于在界面上分类显示该文件
	
	//以下与前台交互
	private DbUpdateReceiver receiver = null;
	private String msgShowing = null;

	/**
	 * Result codes handed to the receiver; 0 means success, so every error code here is negative.
	 */
	public static final int ERROR_DATABASE = -1;
	public static final int ERROR_PARSECEBX = -2;
	public static final int ERROR_OPENCEBX = -3;
	public static final int ERROR_INPUTINVALID = -4;
	public static final int ERROR_READERUNINITED = -5;
	public static final int ERROR_FORMATUNSUPPORTED = -6;
	public static final int ERROR_OTHER = -100;
		
	public DatabaseUpdater() {
	}
	
	/**
	 * Stores the inputs only when both context and filePath are non-null; on false nothing
	 * changes, and doUpdate will later report ERROR_INPUTINVALID.
	 */
	public boolean initialize(Context context, String filePath,
			boolean updateIfExistedInDb) {
		boolean res = false;
		
		if (null != context && null != filePath) {
			this.context = context;
			this.filePath = filePath;
			updateRecordIfExisted = updateIfExistedInDb;
            res = true;
		}
		
		return res;
	}
    /**
     * voucherPath is kept even if the delegated initialize fails, and is later passed to the CEBX
     * parser when the file is opened.
     */
    public boolean initialize(Context context, String filePath, String voucherPath, boolean updateIfExistedInDb) {
        this.voucherPath = voucherPath;
        return initialize(context, filePath, updateIfExistedInDb);
    }

	public void setReceiver(DbUpdateReceiver receiver) {
		this.receiver = receiver;
	}
	
	public void setMessageOnUpdate(String msg) {
		msgShowing = msg;
	}
	
	/**
	 * Local imports use source ID 0 and the local group, while setAsNetworkRecord uses 99 and the
	 * download group; either can be overridden afterwards with setGroupID or setFileSourceID.
	 */
	public void setAsLocalRecord() {
		this.groupID = ConstantHolder.getInstance().getLocalGroupId();
		this.fileSrcID = 0;
	}

	public void setAsNetworkRecord() {
		this.groupID = ConstantHolder.getInstance().getDownloadGroupId();
		this.fileSrcID = 99;
	}
	
	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}
	
	public void setFileSourceID(int fileSrcID) {
		this.fileSrcID = fileSrcID;
	}
	
	/**
	 * Returns true as soon as the task is started, so it says nothing about the eventual result,
	 * which arrives through the receiver. Without a prior successful initialize, the receiver (if
	 * set) gets ERROR_INPUTINVALID immediately and false is returned.
	 */
	public boolean doUpdate() {
		boolean res = false;
		
		if (null != context && null != filePath) {
			BackgroundTask updaterTask = new BackgroundTask();
			// Only when a message was set are the context and message also passed to the task.
			if (null == msgShowing) {
                updaterTask.init(this);
            } else {
                updaterTask.init(context, msgShowing, this);
            }
			updaterTask.execute();
			
			res = true;
		} else {
	        if (null != receiver) {
	        	receiver.onResultOfDbUpdate(ERROR_INPUTINVALID);
	        }
		}
		
		return res;
	}

	@Override
	public Integer onBackgroundRunning() {
		Integer res = null;

		// Table creation and reader initialization are checked before parsing, so their failures
		// yield ERROR_DATABASE or ERROR_READERUNINITED without the file being read.
		ReaderDbOpHelper dbOpHelper = new ReaderDbOpHelper();
		if (!dbOpHelper.createTables(context)) {
			res = ERROR_DATABASE;
		} 
		else if (!ReaderDataEntry.getInstance().isBaseResInitialized()) {
			res = ERROR_READERUNINITED;
		}
		else {
			//解析书籍信息
			res = parseBookInfo();
			// Any parse error returns at once; parsing runs even when the record already exists
			// and will not be rewritten.
			if (0 != res) {
				return res;
			}
			
			ReaderDatabase rdb= ReaderDatabase.getInstance();
			FileInfoTableManager fileInfomgr = rdb.getFileInfoTableManager();
			if (!fileInfomgr.isTableExisted()) {
				res = ERROR_DATABASE;
			}
			else {
				boolean existed = fileInfomgr.isFileExistedInTable(filePath);
				// An existing record with updating disabled counts as success without any write.
				if (existed && !updateRecordIfExisted) {
					res = 0;
				}
				else {
					if (null == bookInfo) {
						res = ERROR_OTHER;
					}
					else {
						// IDs must be stamped before addFile so that the stored record carries
						// them.
						fillFileSourceIdAndGroupId();
						
						if (!fileInfomgr.addFile(bookInfo)) {
							res = ERROR_DATABASE;
						} else {
							res = 0;
						}
					}
				}
			}
		}
		
		return res;
	}

	private void fillFileSourceIdAndGroupId() {
		bookInfo.setFileSourceId(fileSrcID);
		// An invalid group ID falls back to the current group, and the fallback is written back to
		// the field, so a reused updater keeps it.
		if (!ConstantHolder.getInstance().isValidGroupId(groupID)) {
			groupID = ReaderDbOpHelper.getCurGroupId();
		}
		bookInfo.setGroupId(groupID);
	}
	
	private int parseBookInfo() {
		// Starts as ERROR_PARSECEBX, so a CEBX file that opens but yields no info returns -2,
		// while an open failure returns ERROR_OPENCEBX (-3).
		int res = ERROR_PARSECEBX;
		
		FileTypeRecognizer fileTypeMatch = new FileTypeRecognizer();
		int fileType = fileTypeMatch.getFileType(filePath);
		// -1 from the recognizer means unsupported; type 2 goes to the CEBX parser and every other
		// type goes to the TXT parser.
		if (fileType == -1)
		{
			res = ERROR_FORMATUNSUPPORTED;
		}
		else
		{
			if (fileType == 2)
			{
				CEBXDocInfoParser parser = new CEBXDocInfoParser();
				if (!parser.open(filePath, voucherPath)) {
					res = ERROR_OPENCEBX;
					parser.close();
					return res;
				}
				
				if (!parser.extractInfo()) {
					parser.close();
					return res;
				}
				
				bookInfo = parser.getBookInfo();
				if (null == bookInfo) {
					parser.close();
					return res;
				}
				
				// The CEBX parser is closed on each exit path, including success.
				parser.close();
			} 
			else
			{
				TXTDocInfoParser txtParser = new TXTDocInfoParser();
				if (!txtParser.open(filePath))
				{
					// TXT failures map to ERROR_INPUTINVALID when the file cannot be opened and to
					// ERROR_OTHER when no info is produced.
					return ERROR_INPUTINVALID;
				}
				bookInfo = txtParser.getBookInfo();
				if (null == bookInfo)
				{
					return ERROR_OTHER;
				}
			}
			res = 0;
		}
		return res;
	}
	
	@Override
	public void onPostExecute(Integer result) {
        if (null != receiver) {
            // A null result from the task becomes ERROR_OTHER; nothing is reported when no
            // receiver is set.
            receiver.onResultOfDbUpdate(result == null ? ERROR_OTHER : result.intValue());
        }
	}
}
