/*
 * Keeps a SQLite table that maps a file path to an integer status, creating the table on demand
 * and reading or writing a path's status through parameterized queries on the Path column. putFile
 * stores only the path, so a new row's Status stays NULL until setFileStatus updates it, and
 * getFileStatus reports that NULL as FileStatus_Unknown. setFileStatus changes only paths that
 * existsInTable already finds, so putFile has to run first. A path that is not in the table makes
 * getFileStatus return FileStatus_NotExistedInDb (-1).
 */
package com.galvovex.apabi.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.galvovex.apabi.util.ReaderLog;

public class FileStatusTableManager extends TableManager {
	
	
	
	/**
	 * getFileStatus returns this when a matching row exists but its Status column is NULL or
	 * cannot be found.
	 */
	public static final int FileStatus_Unknown=0;

	public static final int FileStatus_NotExistedInDb=-1;
	
	private static final String FileID="ID";
	
	private static final String FilePath="Path";
	private static final String FileStatus="Status";

	
	private static final String TABLE_NAME = "FileStatusTable";
	public boolean checkReady(){
		
		// Both checks must pass; createTable is what makes the table half true.
		return checkOpen() && mDatabase.isTableExisted(TABLE_NAME);
	}
	public FileStatusTableManager(ReaderDatabase database){
		super(database);
	}
	public void createTable(){
		
		// Creation is skipped when the table already exists. An SQLiteException is printed rather
		// than thrown, so a caller can detect the failure only through checkReady.
		if ( !mDatabase.isTableExisted(TABLE_NAME)){			
			
			String creationStr=getCreationStr();
			try{
				getInnerDatabase().execSQL(creationStr);		
			}catch(SQLiteException e){
				e.printStackTrace();
			}
		}
	}
	
	private String getCreationStr(){
		// Path has no UNIQUE constraint, so the same path can occur in several rows, which is the
		// case existsInTable logs.
		String creationStr="CREATE TABLE "+TABLE_NAME+"("
		+"ID INTEGER PRIMARY KEY AUTOINCREMENT"
		+",Path TEXT"
		+",Status INT"
		+")"; 
		return creationStr;
	}
	
	/**
	 * 该文件是否已在table中存在。 如果文件路径已经在该table中存在，则返回true，否则返回false
	 * @param filePath 文件路径
	 * @return 文件路径是否已经存在于table中
	 */
	public boolean existsInTable(String filePath){
		boolean ret=false;
		
		String sql="SELECT * FROM "+TABLE_NAME+" WHERE "+"Path = ?";
		
		Cursor cursor=rawQuery(sql, new String[]{filePath});
		
		int len = cursor.getCount();
		cursor.close();
		if (len > 1){
			ReaderLog.e("FileStatusTableManager", "more than 1 file ID is "+filePath);
		}
		if (len > 0){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 将文件路径插入table中
	 * @param filePath 文件路径
	 * @return 插入是否成功。
	 */
	public boolean putFile(String filePath){
		ContentValues values = new ContentValues();
		
		values.put(FilePath,filePath);
		
		
		// SQLiteDatabase.insert returns -1 on failure. Nothing here checks existsInTable, so
		// calling this twice with one path adds two rows.
		long ret=getInnerDatabase().insert(TABLE_NAME, null, values);
		if (ret==-1){
			return false;
		}
		return true;
		
	}
	
	/**
	 * 获取文件的status，如果指定的文件不存在，则返回FileStatus_NotExistedInDb。
	 * @param filePath 文件路径
	 * @return 文件的status
	 */
	public int getFileStatus(String filePath){
		int status=FileStatus_NotExistedInDb;
		
		String sql="SELECT * FROM "+TABLE_NAME+" WHERE "+"Path=? ";
		
		Cursor cursor=rawQuery(sql, new String[]{filePath});
		if (cursor.getCount()<1){
			cursor.close();	
		}
		else {
			// When a path has duplicate rows, only the first row is read.
			cursor.moveToFirst();
			int idxStatus=cursor.getColumnIndex(FileStatus);
			if (idxStatus==-1){
				status=FileStatus_Unknown;
				cursor.close();
			}
			else if (cursor.isNull(idxStatus)){
				status=FileStatus_Unknown;
				cursor.close();
			}
			else {
				status=cursor.getInt(idxStatus);
				cursor.close();
			}
		}
		return status;
	}
	
	

	/*
	 * 设置文件的状态
	 * 如果成功设置则返回true， 否则返回false
	 */
	public boolean setFileStatus(String filePath, int status){
		
		boolean ret = false;
		if (existsInTable(filePath)){
			ContentValues values = new ContentValues();
			values.put(FileStatus, status);
			int affectedRows=updateWhenFilePathGiven(filePath, values);
			// If a path has duplicate rows, update changes all of them but returns more than 1,
			// and this reports false.
			if (affectedRows != 1){
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
	}

	private int updateWhenFilePathGiven(String filePath,ContentValues values){
		
		return getInnerDatabase().update(TABLE_NAME, values, "Path=?", new String[]{filePath});
	}
}
