/*
 * Manages the SQLite table of imported book files: it creates or upgrades the table, inserts,
 * updates, deletes and searches rows, and maps each row to a BookInfo. Rows are written through
 * createFileRecord, which builds ContentValues from a BookInfo, and read back by
 * getResultsFromCursor and getFileInfoFromCursor, which read columns by position in the order
 * getCreationStr declares them. Several lookups by path scan every row and compare paths
 * case-insensitively in Java, while updates and deletes match the path with SQL equality.
 * createTable should run before the other calls, and checkReady or checkOpen guard some methods.
 */
package com.galvovex.apabi.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 文件信息表manager
 */
public class FileInfoTableManager extends TableManager {
    private static final String tag = "FileInfoTableManager";
    
    /**
     * Column names used both in SQL text and as ContentValues keys; TimeImported is stored as the
     * ImportTime column and CoverPath as Cover. Reading code uses column positions from
     * getCreationStr, not this declaration order, so FilePath is 1, GroupID 3, FileSourceId 4 and
     * Cover 12.
     */
    public static final String FileID = "FileID";
    public static final String FilePath = "FilePath";
    public static final String FileFormat = "FileFormat";
    public static final String GroupID = "GroupID";
    public static final String Title = "Title";
    public static final String Author = "Author";
    public static final String Publisher = "Publisher";
    public static final String PublishDate = "PublishDate";
    public static final String TimeImported = "ImportTime";
    public static final String TotalPageCount = "TotalPageCount";
    public static final String FileSize = "FileSize";
    public static final String CoverPath = "Cover";
    public static final String OrderInGroup = "OrderInGroup";
    public static final String FileSourceId = "FileSourceId";
    
    /**
     * FileName and FileStatus are declared in getCreationStr too, but an existing table may lack
     * them until appendFieldsNewlyAdded adds them.
     */
    public static final String FileName = "FileName";
    public static final String FileStatus = "FileStatus";
    
    
    
    public FileInfoTableManager(ReaderDatabase database) {
        super(database);
    }
    
    /**
     * Ready means the database is open and this manager's table exists; outputBriefInfoOfTable
     * checks it before counting.
     */
    public boolean checkReady() {
    	return checkOpen() && mDatabase.isTableExisted(getFileInfoTableName());
    }
    
    /**
     * An existing table is upgraded in place by adding any missing FileName or FileStatus column;
     * otherwise the full schema is created. SQL errors are printed and swallowed, so callers learn
     * of a failed creation only through checkReady.
     */
    public void createTable(){
        if(mDatabase.isTableExisted(getFileInfoTableName())){
            appendFieldsNewlyAdded();
        }else{
            String createTable = getCreationStr();
            try {
                getInnerDatabase().execSQL(createTable);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Values stored in the FileStatus column; correctFileStatus maps anything else read from the
     * table to FileStatus_Unknown. FileStatus_NotExistedInDb is only returned by getFileStatus,
     * never written by setFileStatus.
     */
    public final static int FileStatus_Unknown = 0;
    public final static int FileStatus_OK = 1;
    public final static int FileStatus_Corrupted = 2;
    public final static int FileStatus_NotExistedInDb = 3;
    
    /**
     * Scans every row and stops at the first whose path equals filePath ignoring case. Unknown is
     * returned when the table has no FileStatus column or the value is NULL, and NotExistedInDb
     * when no row matches. Each early return closes the cursor itself.
     */
    public int getFileStatus(String filePath){
        int ret = FileStatus_Unknown;
        
        String sql = "SELECT * FROM " + getFileInfoTableName();
        Cursor cursor = rawQuery(sql, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // Column 1 is FilePath in the getCreationStr layout.
                String inner_filePath = cursor.getString(1);
                if(filePath.equalsIgnoreCase(inner_filePath)) {
                    //可以开始读取信息了
                    int fsCol = cursor.getColumnIndex(FileStatus);
                    if(fsCol == -1){
                        //表中无此列，可能升级，返回unknown
                        cursor.close();
                        return ret;
                    }
                    if(cursor.isNull(fsCol)){
                        cursor.close();
                        return ret;
                    }
                    int fs = cursor.getInt(fsCol);
                    cursor.close();
                    return correctFileStatus(fs);
                }
                cursor.moveToNext();
            }
        }
        
        cursor.close();
        return FileStatus_NotExistedInDb;
    }
    
    /**
     * Writes OK or Corrupted for the path and returns true only if exactly one row was updated.
     * The existence check ignores case but the update uses SQL equality, so a path that differs
     * from the stored one only in case is found yet updates nothing and gives false.
     */
    public boolean setFileStatus(String filePath,boolean bIsOK){
        boolean ret = false;
        if(isFileExistedInTable(filePath)){
            ContentValues values = new ContentValues();
            values.put(FileStatus,bIsOK?FileStatus_OK:FileStatus_Corrupted);
            
            int affectedRows = this.updateWhenFilePathGiven(filePath, values);
            
            ret = (affectedRows==1);
        }
        
        return ret;
    }
    
    //undefined values -> FileStatus_Unknown
    protected int correctFileStatus(int input){
        int out = input;
        
        // Example: 1 stays 1, while 7 or -1 become 0, which is FileStatus_Unknown.
        switch (input) {
        case FileStatus_Unknown:
        case FileStatus_OK:
        case FileStatus_Corrupted:
        case FileStatus_NotExistedInDb:
            out = input;
            break;
            
        default:
            out = FileStatus_Unknown;
            break;
        }
        
        return out;
    }
    
    /**
     * Fills the FileName column of each record from the file name part of its path, updating by
     * exact path. The loop stops at the first record whose path yields no name, leaving the
     * records after it unchanged.
     */
    private void updateFileName(){
        List<BookInfo> allRecs = this.getAllRecords(null);
        if(null != allRecs){
            for(BookInfo rec : allRecs){
                String fileName = this.getFileNameByPath(rec.getFilePath());
                if(null != fileName){
                    ContentValues values = new ContentValues();
                    values.put(FileName, fileName);
                    this.updateWhenFilePathGiven(rec.getFilePath(), values);
                }else{
                    break;
                }
            }
        }
    }
    
    /**
     * A null path maps to null without calling FileUtil.
     */
    private String getFileNameByPath(String filepath){
        if(null == filepath){
            return null;
        }
        
        return FileUtil.getFileNameByPath(filepath);
    }
    
    /**
     * Called only for an existing table; each column is added only when isFieldExists does not
     * find its name in the stored CREATE statement.
     */
    private void appendFieldsNewlyAdded(){     
        if(!isFieldExists(FileName)){
            addField(FileName);
        }
        if(!isFieldExists(FileStatus)){
            addField(FileStatus);
        }
    }
    
    /**
     * Indexes FilePath under the name PersonIndex; a second run fails because the index already
     * exists, and that SQLiteException is printed and ignored.
     */
    public void createIndex(){
        String sql = "CREATE INDEX PersonIndex ON "+getFileInfoTableName() +"(FilePath)";
        try {
            getInnerDatabase().execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
    
    public void deleteTable() {
        //isTableExisted() is added just to avoid exception, the condition is just used for security purpose
        if(mDatabase.isTableExisted(getFileInfoTableName())) { 
            String sql = "DROP TABLE " + getFileInfoTableName();
            try {
                getInnerDatabase().execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns every row as a BookInfo, ascending by fieldOrderBy when one is given. The field name
     * is pasted into the SQL text as is, so it must be a real column name such as those from
     * getAllSortableFieldNames.
     */
    public List<BookInfo> getAllRecords(String fieldOrderBy){
        String sql = "SELECT * FROM " + getFileInfoTableName();
        
        if ((fieldOrderBy != null) && (isValidFieldOfFileInfoTable(fieldOrderBy))){
            sql += (" ORDER BY " + fieldOrderBy  + " ASC" /*升序排列*/);
        }
    
        Cursor cursor = rawQuery(sql, null);
        List<BookInfo> ret = getResultsFromCursor(cursor);
        cursor.close();
        
        return ret;
    }
    private boolean isValidFieldOfFileInfoTable(String fieldOrderBy){
        return true;   //目前没有处理，直接返回true
    }
    
    /**
     * Builds a new BookInfo from the cursor's current row, so the cursor must already be
     * positioned on a row.
     */
    private BookInfo creatFileInfoFromCursor(Cursor cursor) {
        BookInfo rec = new BookInfo();
        return getFileInfoFromCursor(rec, cursor);
    }
    
    /**
     * Reads by fixed position: 1 FilePath, 2 FileFormat (skipped when NULL so the BookInfo default
     * stays), 3 GroupID, 4 FileSourceId, 5 Title, 6 Author, 7 Publisher, 8 PublishDate, 9
     * ImportTime, 10 TotalPageCount, 12 Cover. Columns 11 and 13 onward are not read. Any schema
     * change must keep this order.
     */
    private BookInfo getFileInfoFromCursor(BookInfo rec, Cursor cursor) {
        rec.setFilePath(cursor.getString(1));
        
        if (!cursor.isNull(2)) {
            String format = cursor.getString(2);
            rec.setFileFormat(format);
        }
        
        rec.setGroupId(cursor.getLong(3));
        rec.setFileSourceId(cursor.getInt(4));
        rec.setTitle(cursor.getString(5));
        rec.setAuthor(cursor.getString(6));
        rec.setPublisher(cursor.getString(7));
        // PublishDate is stored as a long and turned back into a date by
        // BookInfo.timeToPublishDate, paired with publishDate2Time used when writing.
        rec.setPublishDate(BookInfo.timeToPublishDate(cursor.getLong(8)));
        rec.setCopyInTime(cursor.getLong(9));
        rec.setTotolPageCount(cursor.getInt(10));
        rec.setCoverPath(cursor.getString(12));
        
        Log.e("", "");
        return rec;        
    }    
    
    /**
     * Selects rows whose GroupID equals groupId, bound as a string argument. With a field, the
     * direction comes from shouldSortAscendly: ImportTime gives ORDER BY ImportTime DESC, Title
     * gives ORDER BY Title ASC.
     */
    protected List<BookInfo> getRecordsOfGroup(long groupId, String fieldOrderBy) {
        String sql = "SELECT * FROM " + getFileInfoTableName() + " WHERE " + GroupID + "=? ";
    
        if (fieldOrderBy != null) {
            sql += ("ORDER BY " + getOrderClause(fieldOrderBy));
        }
    
        Cursor cursor = rawQuery(sql, new String[] {Long.toString(groupId)});
        List<BookInfo> ret = getResultsFromCursor(cursor);
        cursor.close();
        
        return ret;
    }
    
    private String getOrderClause(String fieldOrderBy) {
        return " " + fieldOrderBy + (shouldSortAscendly(fieldOrderBy)?" ASC":" DESC")  ;
    }

    /**
     * A null field counts as ascending, though getRecordsOfGroup only calls this with a non-null
     * field.
     */
    private boolean shouldSortAscendly(String sortBy) {
        if(sortBy == null){
            return true;
        }
        //  如果是导入时间，那么是默认降序，其余的是默认升序；
        return !sortBy.equalsIgnoreCase(TimeImported);
    }
    
    /**
     * Passes no order, so rows come back in whatever order SQLite returns them.
     */
    public List<BookInfo> getRecordsOfGroupFast_OrderNotCared(long groupId){
        return getRecordsOfGroup(groupId, null);
    }
    
    /**
     * Searches Author, Publisher, Title and FileName for keyword in the given direction. FileName
     * is refreshed for the records first, which lets rows whose FileName is still empty be matched
     * by name.
     */
    public List<BookInfo> findFiles(String keyword, String fieldOrderBy, boolean orderASC){
        ArrayList<String> fields = createFieldsForFinding();
        
        updateFileNameIfNec();
        
        return findFiles_Private(keyword, fields, fieldOrderBy, orderASC);
    }
    
    /**
     * Same search, but the direction follows the ImportTime rule: descending for ImportTime and
     * ascending for any other field; with a null field no ORDER BY is added at all.
     */
    public List<BookInfo> findFiles(String keyword, String fieldOrderBy) {
        ArrayList<String> fields = createFieldsForFinding();

        updateFileNameIfNec();
        
        return findFiles_Private(keyword, fields, fieldOrderBy, !TimeImported.equalsIgnoreCase(fieldOrderBy)); 
    }
    
    private ArrayList<String> createFieldsForFinding(){
        ArrayList<String> fields = new ArrayList<String>();
        fields.add(Author);
        fields.add(Publisher);
        fields.add(Title);
        fields.add(FileName);        
        return fields;
    }

    /**
     * The false direction has no effect because fieldOrderBy is null, so no ORDER BY is added.
     */
    public List<BookInfo> findFiles(String keyword) {
        return findFiles(keyword,null,false);
    }
    
    /**
     * The flag is a local set to false just before the test, so updateFileName runs on every
     * search.
     */
    private void updateFileNameIfNec(){
        boolean fileNameFieldSet = false;
        if(!fileNameFieldSet){
            updateFileName();
        }
    }
    
    /**
     * Returns null for a null or empty keyword, otherwise a possibly empty list. attrs must hold
     * at least one field, because the last one is appended after the loop. Example with the four
     * search fields and keyword abc: WHERE Author LIKE ? OR Publisher LIKE ? OR Title LIKE ? OR
     * FileName LIKE ?, with %abc% bound four times.
     */
    protected List<BookInfo> findFiles_Private(String keyword, List<String> attrs,
            String fieldOrderBy, boolean orderAsc) {
        
        if (keyword == null || keyword.length() == 0) {
            return null;
        }
        
        String sql = "SELECT * FROM " + getFileInfoTableName() + " WHERE ";
        
        //生成where语句: author like ? or publisher like ? or ...
        String where = "";
        // The loop stops one short of the end so the final field gets no trailing OR.
        for (int i = 0, iEnd = attrs.size()-1; i < iEnd; i++) {
            where += (attrs.get(i) + " LIKE ? OR ");
        }
        
        where += (attrs.get(attrs.size()-1) + " LIKE ?");
        
        sql += where;
        
        if(fieldOrderBy!=null && fieldOrderBy.length()!=0){
            //orderBy 存在的话
            String orderClause = " " + fieldOrderBy + (orderAsc ? " ASC" : " DESC");
            ReaderLog.i(tag, orderClause);
            sql += (" Order BY " + orderClause);
        }
        
        // Wraps the keyword in % for a substring match; a % or _ inside the keyword also acts as a
        // LIKE wildcard.
        String patternStr = getLikeString(keyword);

        String[] selectionArgs = new String[attrs.size()];
        for (int i = 0, iend = attrs.size(); i < iend; i++) {
            selectionArgs[i] = patternStr;
        }
        
        // One argument is bound per placeholder, so selectionArgs has exactly attrs.size()
        // entries.
        Cursor cursor = rawQuery(sql, selectionArgs);
        List<BookInfo> ret = getResultsFromCursor(cursor);
        cursor.close();
        return ret;
    }
    
    /**
     * Deletes row by row through deleteFile, then reloads the table and logs an error if any row
     * is still present.
     */
    public void clearAllRecords() {
        List<BookInfo> rec = getAllRecords(null);
        if(rec!=null){
            for(BookInfo i : rec){
                deleteFile(i.getFilePath());
            }
            rec = getAllRecords(null);
            if(rec!=null && rec.size()!=0){
                ReaderLog.e(tag, "not cleared");
            }
        }
    }

    /**
     * Collects rows from first to last; an empty result gives an empty list, never null. The
     * caller still owns and closes the cursor.
     */
    private List<BookInfo> getResultsFromCursor(Cursor cursor) {
        List<BookInfo> ret = new ArrayList<BookInfo>();
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                BookInfo rec = creatFileInfoFromCursor(cursor);
                ret.add(rec);
                cursor.moveToNext();
            }
        }
        
        return ret;
    }

    private String getLikeString(String keyword) {
        return "%"+keyword+"%";
    }

    /**
     * Deletes rows matching both path and group exactly; returns true only when exactly one row
     * was removed, so zero matches or duplicates give false even though the duplicates are
     * deleted.
     */
    public boolean deleteFileInGroup(String filePath, long groupId) {
        int affectedRows = getInnerDatabase().delete(getFileInfoTableName(),
                FilePath + "=? and " + GroupID + "=?;",
                new String[] {filePath, Long.toString(groupId)});
        
        return (affectedRows == 1);
    }
    
    /**
     * Removes every row with exactly this path, but reports true only when a single row was
     * deleted.
     */
    public boolean deleteFile(String filePath) {
        int affectedRows = getInnerDatabase().delete(getFileInfoTableName(), FilePath+"=? ",
                new String[] {filePath});
        
        return (affectedRows == 1);
    }
    
    /**
     * Refuses a path already present, compared ignoring case, and returns false without touching
     * the stored row; addOrUpdateFile is the path that refreshes an existing record.
     */
    public boolean addFile(BookInfo fileRec) {
        boolean ret = false;
        if(isFileExistedInTable(fileRec.getFilePath())){
            ReaderLog.w(tag, "this file already exists, but we may have the old info , such as cover path...");
            ret = false;
        }else{
            ret = addFile_NoCheck(fileRec);
        }
        return ret;
    }
    
    /**
     * Inserts without the duplicate check. A null or invalid record is rejected, but an invalid
     * group id is only logged and the row is still inserted. The import time is set to now on the
     * passed record itself before the values are built.
     */
    public boolean addFile_NoCheck(BookInfo fileRec){
        boolean ret = false;
        if ((fileRec == null) || !fileRec.isValid()) {
            ret = false;
            ReaderLog.e(tag, "add file failed for file is invalid");
        }else{
            if(!ConstantHolder.getInstance().isValidGroupId(fileRec.getGroupId())){
                ReaderLog.e(tag, "invalid group Id");
            }
            
            fileRec.setCopyInTime(Calendar.getInstance().getTimeInMillis());   //记录导入时间
            
            ContentValues values = createFileRecord(fileRec);

            long rowId = getInnerDatabase().insert(getFileInfoTableName(), null, values);
            if(rowId != -1) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * For an existing path the stored record is fetched and merged through BookInfo.updateSmartly,
     * then written back by exact path. A new path gets the local group when its group id is
     * invalid, a fresh import time and an insert. Returns true for one updated row or a successful
     * insert.
     */
    public boolean addOrUpdateFile(BookInfo fileRec) {
        boolean ret = false;

        if ((fileRec == null) || !fileRec.isValid()) {
            ret = false;
            ReaderLog.e(tag, "add file failed for file is invalid");
        }else{
            if(isFileExistedInTable(fileRec.getFilePath())){
                //已经存在的话，需要更新信息
                BookInfo fileInfoInDb = getFileInfo(fileRec.getFilePath());
                fileRec.updateSmartly(fileInfoInDb);
                ret = updateFileRecord(fileRec);
            }else{
                if(!ConstantHolder.getInstance().isValidGroupId(fileRec.getGroupId())){
                    ReaderLog.e(tag, "invalid group Id in addOrUpdateFile, change to local group Id");
                    fileRec.setGroupId(ConstantHolder.getInstance().getLocalGroupId());
                }
                
                fileRec.setCopyInTime(Calendar.getInstance().getTimeInMillis());   //记录导入时间
                
                ContentValues values = createFileRecord(fileRec);
    
                long rowId = getInnerDatabase().insert(getFileInfoTableName(), null, values);
                if(rowId != -1) {
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Tries every record even after a failure and returns false if any addFile call failed, so an
     * already present path makes the whole result false.
     */
    public boolean addFiles(List<BookInfo> fileRecords) {
        boolean ret = true;

        for (BookInfo rec : fileRecords) {
            if (!addFile(rec)) {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Returns null when the database is closed or no row has this source id, otherwise the
     * FilePath of each matching row in query order.
     */
    public ArrayList<String> getFilesWithFileSrcID(int FileSrcID){
        //查询返回string File Path
        
        ArrayList<String> ret = null;
        
        if(checkOpen()){
            String sql = "SELECT " + FilePath + " FROM " + getFileInfoTableName() +  " WHERE " + 
                         FileSourceId + " = ?";
            
            Cursor cursor = rawQuery(sql, new String[]{ Integer.toString(FileSrcID)});
            
            if(cursor.getCount() == 0) {
                cursor.close();
                return ret;
            }
            
            if(!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }
            
            ret = new ArrayList<String>();
            int filePathCol = cursor.getColumnIndex(FilePath);
            do{
                ret.add(cursor.getString(filePathCol));
            }while(cursor.moveToNext());
            
            cursor.close();
        }
        return ret;
    }
    
    //让一个文件加入另外一个group
    public boolean updateGroupId(String filePath, long groupId) {
        boolean ret = false;
        
        if(checkOpen()){
            ContentValues values = new ContentValues();
            values.put(GroupID, groupId);
            
            int affectedRows = this.updateWhenFilePathGiven(filePath, values);
            if (1 == affectedRows) {
                ret = true;
            }
        }
        
        return ret;
    }
    
    // 更新 fileSrcID
    public boolean updateFileSourceId(String filePath, int fileSrcID) {
        boolean ret = false;
        
        if(checkOpen()){
            ContentValues values = new ContentValues();
            values.put(FileSourceId, fileSrcID);
            
            int affectedRows = this.updateWhenFilePathGiven(filePath, values);
            if (1 == affectedRows) {
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * Counts rows whose path equals filePath ignoring case by scanning the whole table; more than
     * one match is logged but still reports true.
     */
    public boolean isFileExistedInTable(String filePath) {
        String sql = "SELECT * FROM " + getFileInfoTableName();
        Cursor cursor = rawQuery(sql, null);

        int count = 0;
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String inner_filePath = cursor.getString(1);
                if(filePath.equalsIgnoreCase(inner_filePath)) {
                    ++count;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        
        if(count>1){
            ReaderLog.e(tag, "more than 1 file ID is " +filePath);
        }
        
        return count > 0 ? true : false;
    }
    
    /**
     * The scan does not stop on a hit, so the group of the last matching row wins; -1 means no row
     * matched.
     */
    public long getGroupIdOfFile(String filePath) {
        String sql = "SELECT * FROM " + getFileInfoTableName();
        Cursor cursor = rawQuery(sql, null);

        long gID = -1;
        
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String inner_filePath = cursor.getString(1);
                long groupID = cursor.getLong(3);
                if(filePath.equalsIgnoreCase(inner_filePath)) {
                    gID = groupID;
                }
                cursor.moveToNext();
            }
        }
        
        cursor.close();
        
        return gID;
    }
    
    /**
     * Both helpers return SQLite's count of updated rows, and callers treat exactly 1 as success.
     */
    protected int updateWhenFilePathGiven(String filePath,ContentValues values) {
         return getInnerDatabase().update(getFileInfoTableName(), values, FilePath+"=?",new String[]{filePath});
    }

    protected int updateWhenFileIdGiven(int fileId,ContentValues values) {
        return getInnerDatabase().update(getFileInfoTableName(), values, FileID+"=?",new String[]{Integer.toString(fileId)});
    }
    
    protected String getFileInfoTableName(){
        return mDatabase.getFileInfoTableName();
    }
    
    /**
     * Null strings, a null publish date and a zero import time or page count are left out, so an
     * insert stores NULL there and an update keeps the stored value. FilePath, GroupID and
     * FileSourceId are always written, and getGroupId must not return null because longValue is
     * called on it.
     */
    protected ContentValues createFileRecord(BookInfo fileRec) {
        ContentValues values = new ContentValues();
        
        values.put(FilePath, fileRec.getFilePath());

        // FileName is derived from the path here so that findFiles can match it.
        String fileName = getFileNameByPath(fileRec.getFilePath());
        if (null != fileName) {
            values.put(FileName, fileName);
        }

        String fileFormat = fileRec.getFileFormat();
        if (null != fileFormat) {
            values.put(FileFormat, fileFormat);
        }
        
        values.put(GroupID, fileRec.getGroupId().longValue());
        values.put(FileSourceId, fileRec.getFileSourceId());

        String title = fileRec.getTitle();
        if (null != title) {
            values.put(Title, title);
        }

        String author = fileRec.getAuthor();
        if (null != author) {
            values.put(Author, author);
        }

        String publisher = fileRec.getPublisher();
        if (null != publisher) {
            values.put(Publisher, publisher);
        }

        Date publishDate = fileRec.getPublishDate();
        if (null != publishDate) {
            values.put(PublishDate, BookInfo.publishDate2Time(publishDate));
        }

        long copyInTime = fileRec.getCopyInTime();
        if (0 != copyInTime) {
            values.put(TimeImported, copyInTime);
        }

        int totolPageCount = fileRec.getTotolPageCount();
        if (0 != totolPageCount) {
            values.put(TotalPageCount, totolPageCount);
        }

        // FileSize is measured on disk only when the path names an existing regular file;
        // otherwise the column is left out.
        File file = new File(fileRec.getFilePath());
        if (file.isFile()) {
            values.put(FileSize, file.length());
        }

        String cover = fileRec.getCoverPath();
        if (null != cover) {
            values.put(CoverPath, cover);
        }

        return values;
    }
    
    /**
     * This column order fixes the positions read by getFileInfoFromCursor; ALTER TABLE adds
     * columns at the end, so an upgraded table keeps those positions.
     */
    private String getCreationStr(){
        
        String ret = "CREATE TABLE " + getFileInfoTableName()  + "(" +
                                        FileID   +  " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                        FilePath + " TEXT," +
                                        FileFormat + " TEXT," +
                                        GroupID + " LONG," +
                                        FileSourceId + " INT," +
                                        Title + " TEXT,"+
                                        Author + " TEXT,"+
                                        Publisher + " TEXT,"+
                                        PublishDate + " LONG,"+
                                        TimeImported + " LONG,"+
                                        TotalPageCount + " INT,"+
                                        FileSize + " LONG,"+
                                        CoverPath + " TEXT,"+
                                        OrderInGroup+ " INT," +
                                        FileName + " TEXT," +
                                        FileStatus + " INT" +
                                     ")";
        return ret;
    }
    
    public boolean isTableExisted(){
        return mDatabase.isTableExisted(getFileInfoTableName());
    }
    
    /**
     * COUNT(*) yields one row; -1 is returned only when that does not hold or the cursor cannot
     * move to it.
     */
    public int getRecordsCount(){
        int ret = -1;
        
        String sql = "SELECT COUNT(*) FROM "+ getFileInfoTableName();
        Cursor cursor = rawQuery(sql, null);
        
        if(cursor.getCount() != 1) {
            ReaderLog.e(tag, "unexpected , program error of query count");
            cursor.close();
            return ret;
        }
        
        if(!cursor.moveToFirst()) {
            cursor.close();
            return ret;
        }
    
        ret = cursor.getInt(0);
        
        cursor.close();
        
        return ret;
    }
    
    public boolean updateFileRecord(BookInfo fileInfo) {
        ContentValues values = createFileRecord(fileInfo);
        return (1 == updateWhenFilePathGiven(fileInfo.getFilePath(), values));
    }
    
    /**
     * Logs the group's row count, found by loading all its rows, or an error when the table is not
     * ready.
     */
    public void outputBriefInfoOfTable(long groupId){
        if(!checkReady()){
            ReaderLog.e(tag, "not ready");
        }else{
            ReaderLog.p(tag, "size of group " + Integer.toString(this.getResultCountOfGroup(groupId)));
        }
    }
    
    /**
     * Prints the brief count and then each record's toString for the group, in no particular
     * order.
     */
    public void outputDetailInfoOfTable(long groupId){
        ReaderLog.i(tag, "details info of group " + Long.toString(groupId));
        
        outputBriefInfoOfTable(groupId);
        
        List<BookInfo> recs = getRecordsOfGroupFast_OrderNotCared(groupId);
        if(recs==null){
            ReaderLog.p(tag, "no records in group");
            return;
        }else{
            for(BookInfo rec:recs){
                ReaderLog.p(tag, rec.toString());
            }
        }
    }
    
    /**
     * Counts by loading the group's rows, since getRecordsOfGroup returns a list; null is treated
     * as zero.
     */
    public int getResultCountOfGroup(long groupId){
        int ret = 0;
        List<BookInfo> recs = getRecordsOfGroup(groupId,null);
        ret = recs==null?0:recs.size();
        return ret;
    }
    
    /**
     * Returns the first row whose path equals filePath ignoring case, or null when none matches.
     * The break leaves the cursor on the matching row, which creatFileInfoFromCursor then reads,
     * so count is 0 or 1 here.
     */
    public BookInfo getFileInfo(String filePath) {
        BookInfo record = null;
        //不能调用findFiles，因为那个会搜索所有的字段，而不是FilePath
        
        String sql = "SELECT * FROM " + getFileInfoTableName();
        Cursor cursor = rawQuery(sql, null);
        
        int count = 0;
        
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String inner_filePath = cursor.getString(1);
                if(filePath.equalsIgnoreCase(inner_filePath)) {
                    count++;
                    break;
                }
                cursor.moveToNext();
            }
        }
        
        if(count == 0 || count > 1){
            cursor.close();
            return record;
        }
        
        record = creatFileInfoFromCursor(cursor);
        
        cursor.close();
        
        return record;
    }

    /**
     * Columns offered for sorting; any of these can be passed as fieldOrderBy to getAllRecords,
     * getRecordsOfGroup or findFiles.
     */
    public List<String> getAllSortableFieldNames() {
        List<String> ret = new ArrayList<String>();
        ret.add(Title);
        ret.add(Author);
        ret.add(Publisher);
        ret.add(TimeImported);
        ret.add(FileSize);
        return ret;
    }
    
    
    /**
     * Deletes every row whose FileSourceId is 0 and returns how many rows were removed.
     */
    public int deleteLocalSourceRecords(){
        int localFileSourceId = 0;
        int affectedRows = getInnerDatabase().delete(getFileInfoTableName(), FileSourceId + "=? ", new String[] {Integer.toString(localFileSourceId)});
        return  affectedRows;
    }
    
    /**
     * Looks up this table's CREATE statement in sqlite_master and checks whether fieldName appears
     * anywhere in its text, so a name that is part of a longer column name or of the table name
     * also counts as present.
     */
    protected boolean isFieldExists(String fieldName){
        String sql = "SELECT * FROM sqlite_master WHERE type = ? and name = ? and sql like ?";
        Cursor c = rawQuery(sql, new String[] {"table", getFileInfoTableName(), "%" + fieldName + "%"});
        int count = c.getCount();
        c.close();
        return count!=0;
    }
    
    /**
     * Appends a nullable column declared TEXT for every field name passed, FileStatus included.
     * Returns false, after printing the error, when ALTER TABLE fails.
     */
    protected boolean addField(String fieldName){
        boolean ret = true;
        String sql = "ALTER TABLE " + getFileInfoTableName() + " ADD'" + fieldName + "'TEXT NULL" ;
        try{  
            getInnerDatabase().execSQL(sql);    
        }catch(SQLException e){  
            e.printStackTrace();
            ret = false;
        }  
        return ret;
    }
}
