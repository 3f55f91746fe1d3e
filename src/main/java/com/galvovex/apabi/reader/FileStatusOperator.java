/*
 * Tracks per file path whether open and render steps were started and finished, as bit flags
 * packed into one integer status kept in the reader database's file-status table. Each path-based
 * method reads the stored status, changes bits with the int helpers and writes the value back. The
 * int helpers are pure and work on any value: bit 2 means open called, bit 3 open returned, bit 4
 * render called and bit 5 render returned. setOpenCalled clears the returned bit, so a record
 * reads as incomplete until setOpenReturned runs for the same path.
 */
package com.galvovex.apabi.reader;

import com.galvovex.apabi.reader.database.FileStatusTableManager;
import com.galvovex.apabi.reader.database.ReaderDatabase;

public class FileStatusOperator {
	/**
	 * Returns true at once when the path already has a row, so existing status bits are kept;
	 * otherwise the result is whatever putFile reports.
	 */
	public static boolean putIfNotExists(String filePath){
		FileStatusTableManager fileStatusTableMgr = ReaderDatabase.getInstance().getFileStatusTableMgr();
		if(fileStatusTableMgr.existsInTable(filePath)){
			return true;
		}
		return fileStatusTableMgr.putFile(filePath);
	}
	
	public static boolean isCompleteOpenRecord(String filePath){
		FileStatusTableManager fileStatusTableMgr = ReaderDatabase.getInstance().getFileStatusTableMgr();
		int	stat = fileStatusTableMgr.getFileStatus(filePath);
		
		// Complete unless open was called without returning; a status of 4 (bit 2 only) gives
		// false, while 0 or 12 give true.
		if(!isOpenCalled(stat) || isOpenReturned(stat)){
			return true;
		}
		
		//it means that open was called, but open() process was broken or not complete yet.
		return false;
	}
	
	public static boolean isCompleteRenderRecord(String filePath){
		FileStatusTableManager fileStatusTableMgr = ReaderDatabase.getInstance().getFileStatusTableMgr();
		int	stat = fileStatusTableMgr.getFileStatus(filePath);
		boolean bCalled = isRenderCalled(stat);
		boolean bReturned = isRenderReturned(stat);
		
		// XOR is true only when exactly one of the two bits is set, so both clear (never rendered)
		// and both set (finished) count as complete.
		if(!(bCalled ^ bReturned)){
			return true;
		}else{
			//it means that render() process was broken or not complete yet.
			return false;
		}		
	}
	
	public static void setOpenCalled(String filePath){
		FileStatusTableManager fileStatusTableMgr = ReaderDatabase.getInstance().getFileStatusTableMgr();
		int	stat = fileStatusTableMgr.getFileStatus(filePath);
		
		// Clearing the returned bit after setting the called bit makes a re-open look unfinished:
		// a stored 12 becomes 4 here, and only becomes 12 again through setOpenReturned.
		stat = setOpenCalled(stat);
		stat = clearOpenReturned(stat);
		fileStatusTableMgr.setFileStatus(filePath, stat);
	}
	
	public static void setOpenReturned(String filePath){
		FileStatusTableManager fileStatusTableMgr = ReaderDatabase.getInstance().getFileStatusTableMgr();
		int	stat = fileStatusTableMgr.getFileStatus(filePath);
		
		stat = setOpenReturned(stat);
		fileStatusTableMgr.setFileStatus(filePath, stat);
	}
	
	//-----------------------------------------helper func
	
	//bit mapped
	public static boolean isOpenCalled(int stat){
		return isBitSet(stat, 2);
	}
	
	public static int setOpenCalled(int stat){
		return orBit(stat, 2);
	}
	
	public static boolean isOpenReturned(int stat){
		return isBitSet(stat, 3);
	}
	
	public static int setOpenReturned(int stat){
		return orBit(stat, 3);
	}
	
	public static int clearOpenReturned(int stat){
		return clearBit(stat, 3);
	}
	
	public static boolean isRenderCalled(int stat){
		return isBitSet(stat, 4);
	}
	
	public static int setRenderCalled(int stat){
		return orBit(stat, 4);
	}
	
	public static boolean isRenderReturned(int stat){
		return isBitSet(stat, 5);
	}
	
	public static int setRenderReturned(int stat){
		return orBit(stat, 5);
	}
	
	//from lower to higher
	protected static boolean isBitSet(int stat, int bitPos){
		// Bit positions count from the least significant bit, so bitPos 3 tests the value 8.
		return !(((1<<bitPos) & stat) == 0);
	}
	
	protected static int orBit(int stat, int bitPos){
		return (1<<bitPos) | stat;
	}
	
	protected static int clearBit(int stat, int bitPos){
		int bitSet = 1<<bitPos;
		int bitOpposite = ~bitSet;
		// Builds a mask with every bit set except bitPos; for stat 12 and bitPos 3 the mask is ~8
		// and the result is 4.
		int bitResult = ~0 & bitOpposite;
		return bitResult & stat;
	}	
}
