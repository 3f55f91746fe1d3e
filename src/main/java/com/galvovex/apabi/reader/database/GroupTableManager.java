/*
 * Manages the group table, whose name comes from the database object: it creates and drops the
 * table, lists groups sorted by id, name or order, and adds, renames, reorders and deletes groups.
 * Each row also stores a saved page position (CurPage, StartPos) and a sort field name (OrderBy),
 * which the state and sort-field methods read and write by GroupId. A new group gets a GroupOrder
 * one above the current maximum, found through getGroupsCount and getGroupsMaxOrder. Cursor reads
 * use column positions that follow the order in createTable: GroupId, GroupName, GroupOrder,
 * CurPage, StartPos, OrderBy.
 */
package com.galvovex.apabi.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager;

import java.util.ArrayList;
import java.util.List;

public class GroupTableManager extends TableManager{
	private static final String tag = "GroupTableManager";
	private static final String GroupId = "GroupId";
	private static final String GroupName = "GroupName";
	private static final String GroupOrder = "GroupOrder";
	
	/**
	 * Holds the name of the field a group's contents are sorted by, as written by
	 * setGroupSortField.
	 */
	private static final String GroupOrderBy = "OrderBy";
	
	/**
	 * CurPage and StartPos together hold the BreakPageInfo that updateGroupState saves and
	 * getGroupState rebuilds.
	 */
	private static final String GroupSubPage_PageNo = "CurPage";
	private static final String GroupSubPage_StartPos = "StartPos";
	
	/**
	 * One shared sentinel that both addGroup overloads return on failure, so a failed add never
	 * yields null.
	 */
	private GroupRecord mInvalidGroupRecord =new GroupRecord();
	public GroupTableManager(ReaderDatabase database){
		super(database);
	}
	
	public void createTable(){
		// GroupId is declared LONG PRIMARY KEY, not INTEGER PRIMARY KEY, so SQLite does not assign
		// it from the rowid. Every insert must supply the id, which addGroup takes from
		// mDatabase.getUniqueId.
		if (!mDatabase.isTableExisted(getGroupTableName())){
			String creationStr="CREATE TABLE "+getGroupTableName()+"("
			+"GroupId LONG PRIMARY KEY"
			+",GroupName TEXT"
			+",GroupOrder INTEGER"
			+",CurPage INTEGER"
			+",StartPos INTEGER"
			+",OrderBy TEXT"
			+");";
			
			try{
				getInnerDatabase().execSQL(creationStr);		
			}catch(SQLiteException e){
				e.printStackTrace();
			}
		}
	}
	public void deleteTable(){
		// Dropping the table removes every group together with its saved page state. Exceptions
		// are printed, not thrown.
		if (mDatabase.isTableExisted(getGroupTableName())){
			String sqlStr=""
			+"DROP TABLE "+getGroupTableName()+";"
			;
			try{
				getInnerDatabase().execSQL(sqlStr);		
			}catch(SQLiteException e){
				e.printStackTrace();
			}
		}
	}
	public boolean checkReady(){
		
		
		return checkOpen() && mDatabase.isTableExisted( mDatabase.getGroupTableName());
	}
	
	/**
	 * 得到分组信息表的GroupId字段名
	 * @return 分组信息表的GroupId字段名
	 */
	public static String getGroupIdFieldName(){
		return GroupId;
	}

	/**
	 * 得到所有的分组。返回的列表是以分组的Id排序的
	 * @return 所有的分组。列表以分组的Id排序
	 */
	public List<GroupRecord> getAllGroupsOrderById(){
		return getAllGroups(GroupId);
	}
	/**
	 * 得到所有的分组。返回的列表是以分组的名字排序
	 * @return 所有的分组。列表以分组名字排序
	 */
	public List<GroupRecord> getAllGroupsOrderByName(){
		return getAllGroups(GroupName);
	}
	
	/**
	 * 得到所有的分组。返回的列表是以分组的排序字段排序
	 * @return 所有的分组。列表以分组排序字段排序
	 */
	public List<GroupRecord> getAllGroupsOrderByOrder(){
		return getAllGroups(GroupOrder);
	}
	
	/**
	 * 获取指定排序的表
	 * @param fieldOrderBy 排序的依据 
	 * @return 所有的分组。列表以指定字段排序。
	 */
	protected List<GroupRecord> getAllGroups(String fieldOrderBy){
		// fieldOrderBy is concatenated into the SQL text, so it must be a column name such as the
		// three constants passed by the public callers.
		String sql="SELECT * FROM "+getGroupTableName()+" ORDER BY "+fieldOrderBy+" ASC"; //ASC指定为升序排列
		Cursor cursor = rawQuery(sql, null);
		int len = cursor.getCount();
	
		// Fewer than two rows only logs a warning; the list is still returned, possibly empty.
		if (len < 2){
			String strLen = Integer.toString(2);
			Log.w(tag, "less than "+strLen+" groups, the local and download groups are perhaps not added.");
		}
			
		
		List<GroupRecord> ret=getResultFromCursor(cursor);
		cursor.close();
		return ret;
	}
		
	/*
	 * 根据排序的cursor得到对应的GroupRecord的列表。该cursor已经按照指定字段排序的。 
	 */
	private List<GroupRecord> getResultFromCursor(Cursor cursor){
		
		List<GroupRecord> ret=new ArrayList<GroupRecord>();
		if (cursor.moveToFirst()){
			while(cursor.isAfterLast()==false){
				// Reads columns 0 to 2 by position, which match GroupId, GroupName and GroupOrder
				// in createTable. Reordering the schema would mix up these fields.
				long id=cursor.getLong(0);
				String name=cursor.getString(1);
				int order = cursor.getInt(2);
				GroupRecord groupRec=new GroupRecord(id, name,order);
				
				ret.add(groupRec);
				cursor.moveToNext();
			}
		}
		
		return ret;
	}
	
	/**
	 * 获取分组组名为groupName 的ID。如果分组的ID>0，则表明存在指定组。
	 * 如果没有指定的分组，则返回<0
	 * @param groupName 分组的名字
	 * @return 分组的ID。如果分组的ID>0，则表明存在指定组。如果没有指定的分组，则返回<0
	 */
	public long getGroupId(String groupName){
		long ret=-1;
		if (checkOpen()){
			String sql="SELECT * FROM "+getGroupTableName()+" WHERE "+GroupName+" =?";
			Cursor cursor=rawQuery(sql,new String[]{groupName});
			
			int cursorCount = cursor.getCount();
			// No match and duplicate names both leave the result at -1, so an ambiguous name is
			// treated like a missing one.
			if (cursorCount != 1){
				cursor.close();
			} else {
				cursor.moveToFirst();
				int idxGroupId=0;
				// Column 0 is GroupId, read as text and passed to str2Long.
				ret=str2Long(cursor.getString(idxGroupId));
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * 添加名为groupName的分组。
	 * 数据库未打开或分组表不存在时，返回无效的分组记录。
	 * @param groupName 添加的分组名字
	 * @return 添加的分组记录
	 */
	public GroupRecord addGroup(String groupName){
		GroupRecord ret=null;
		
		if (mDatabase.isDatabaseOpen() && mDatabase.isTableExisted( mDatabase.getGroupTableName())){
			// Example: existing orders 1, 2 and 5 give a maximum of 5, so the new group gets order
			// 6. An empty table makes getGroupsMaxOrder return -1, and the first group gets order
			// 1.
			long newId=mDatabase.getUniqueId();
			int groupMaxOrder = getGroupsMaxOrder();
			if (groupMaxOrder == -1){
				groupMaxOrder = 1;
			} else {
				groupMaxOrder ++;
			}
			
			GroupRecord groupRec = new GroupRecord(newId, groupName,groupMaxOrder);
			ret = insertRecordToGroupTable(groupRec) ? groupRec : mInvalidGroupRecord;
		} else {
			ret = mInvalidGroupRecord;
		}
		
		return ret;
	}
	
	/**
	 * 使用一个GroupRecord直接完成组的添加
	 * @param groupRecord 组的记录实体
	 * @return 添加的分组记录，失败时为无效的分组记录
	 */
	public GroupRecord addGroup(GroupRecord groupRecord){
		GroupRecord ret=null;
		// A null record gets the sentinel without touching the database.
		if (groupRecord == null){
			ret = mInvalidGroupRecord;
		} else if (mDatabase.isDatabaseOpen() && mDatabase.isTableExisted( mDatabase.getGroupTableName())){
			
			// Here the order is the highest existing order plus 1, or 1 for an empty table. The
			// caller's record is changed in place and keeps its own GroupId.
			int newGroupOrder = getGroupsMaxOrder();
			if (newGroupOrder == -1) newGroupOrder = 0;
			 
			groupRecord.setGroupOrder(newGroupOrder + 1);
			ret = insertRecordToGroupTable(groupRecord) ? groupRecord : mInvalidGroupRecord;
		} else {
			ret = mInvalidGroupRecord;
		}
		return ret;
	}
	
	
	
	/**
	 * 指定组名为groupName的分组是否已存在。
	 * 如果已经存在返回true，否则返回false。
	 * @param groupName 指定组的组名
	 * @return 指定组是否存在
	 */
	public boolean isGroupExisted(String groupName){
		boolean ret=false;
		if (checkOpen()){
			String sql="SELECT * FROM "+getGroupTableName()+" WHERE "
			+GroupName+" =?";
			Cursor cursor=rawQuery(sql,new String[]{groupName});
			int len=cursor.getCount();
			cursor.close();
			if (len>0)	
				ret=true;
		}
		return ret;
	}
	
	/*
	 * 判断指定的GroupId组是否是存在的
	 */
	public boolean isGroupExisted(long groupId){
		boolean ret=false;
		if (checkOpen()){
			String sql="SELECT * FROM "+getGroupTableName()+" WHERE "
			+GroupId +" =?";
			Cursor cursor=rawQuery(sql,new String[]{Long.toString(groupId)});
			int len=cursor.getCount();
			cursor.close();
			if (len>0)
				ret=true;
		}
		return ret;
	}

	/**
	 * 删除组名为groupName的记录。如果删除成功，返回true，否则返回false。
	 * @param groupName 组的名字
	 * @return 表明组的删除是否成功
	 */
	public boolean deleteGroup(String groupName){
		// Succeeds only when exactly one row is deleted; if two groups share the name, both rows
		// are removed but false is returned.
		int affectedRows=getInnerDatabase().delete(getGroupTableName(), GroupTableManager.GroupName+"=?", new String[]{groupName});
		if (affectedRows==1)	return true;
		else return false;
	}
	
	/*
	 * 删除组ID为groupID的记录。如果删除成功，返回true，失败返回false
	 */
	public boolean deleteGroup(long groupId){
		boolean ret=false;
		if (checkOpen()){
			// Only a count of exactly one means success; any other count is logged before false is
			// returned.
			int affectedRows=getInnerDatabase().delete(getGroupTableName(), GroupTableManager.GroupId+"=?", new String[]{Long.toString(groupId)});
			if (affectedRows != 1){
				Log.e(tag, "affected rows "+Integer.toString(affectedRows));
			}
			if (affectedRows == 1)	ret=true;
		}
		return ret;
	}
	
	/*
	 * 该分组的名字是否是唯一的名字。如果指定名字的分组，是唯一的，则返回true，否则返回false。
	 * 如果有多个相同的分组，则返回false。如果指定的分组不存在，则返回false。
	 */
	public boolean isGroupUnique(String groupName){
		boolean ret=false;
		if (checkOpen()){
			String sql="SELECT * FROM "+getGroupTableName()+" WHERE "
			+GroupName +" =?";
			Cursor cursor=rawQuery(sql,new String[]{groupName});
			
			int len=cursor.getCount();
			
			cursor.close();
			if (len==1)	ret=true;
		}
		return ret;
	}
	
	/**
	 * 更新GroupID为groupId的组的名字为newName
	 * @param groupId 更新的组的ID
	 * @param newName 组更新后的名字
	 * @return 更新组名的操作是否成功
	 */
	public boolean updateGroupName(long groupId, String newName){
		boolean ret=false;
		if (checkOpen()){
			
			ContentValues values = new ContentValues();
			values.put(GroupName, newName);
			
			// update returns the number of changed rows. Success needs exactly one, so an unknown
			// id gives false.
			if (1 == updateWhenGroupIdGiven(groupId, values)) ret=true;
		}
		return ret;
		
	}
	
	/**
	 * 更新两个组的组的顺序，即是交换两个组的组顺序
	 * @param groupId1
	 * @param groupId2
	 * @return 更新组顺序的操作是否成功
	 */
	public boolean exchangeGroupOrder(long groupId1,long groupId2){
		boolean ret = false;
		// Swapping a group with itself returns false instead of succeeding as a no-op.
		if(groupId1==groupId2) {
			ret=false;
			return ret;
		}
		int order1 = getGroupOrder(groupId1);
		if(order1 ==-1){
			ret = false;
		} else {
			int order2 = getGroupOrder(groupId2);
			if(order2 ==-1){
				ret = false;
			} else {
				// Example: orders 3 and 7 become 7 and 3. The two updates run separately, so if
				// the second one fails, the first group already holds order2 and false is
				// returned.
				if(updateGroupOrder(groupId1, order2) && updateGroupOrder(groupId2, order1)){
					ret = true;
				}
				else ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * 分组组ID为groupId的组的排序。如果该组存在则返回改组的排序，否则返回值-1
	 * @param groupId 分组的Id
	 * @return 组的排序
	 */
	public int getGroupOrder(long groupId){
		int order=-1;
		if (checkOpen()){
			if (!isGroupExisted(groupId)){
				Log.e(tag, "failed to get order for group not existed.");
			}else{
			
			String sqlStr=""
			+"SELECT "+GroupOrder
			+" FROM "+getGroupTableName()
			+" WHERE "+GroupId+" =?"
			;
			
			Cursor cursor=rawQuery(sqlStr,new String[]{Long.toString(groupId)});
			// A count other than one leaves order at -1, the same value used for a missing group.
			if (cursor.getCount() != 1){// 分组数目不唯一
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				order =cursor.getInt(0);
				cursor.close();
			}

			}
		}
		return order;
	}
	
	/**
	 * 更新组ID为groupId的组的排序为order
	 * @param groupId 更新排序的组的ID
	 * @param order 组更新后的排序
	 * @return 更新组排序的操作是否成功
	 */
	public boolean updateGroupOrder(long groupId,int order){
		boolean ret=false;
		if (checkOpen()){
			ContentValues values = new ContentValues();
			values.put(GroupOrder, order);
			
			if (1 == updateWhenGroupIdGiven(groupId, values)) ret=true;
		}
		return ret;
	}

	/**
	 * 得到ID为groupID的组的信息。该信息在GroupRecord。GroupRecord可能为null，如果你试图获取的是一个不存在的组
	 * 或者是一个不唯一的组。
	 * @param groupId 你要获取的组的ID
	 * @return 该组的组信息。该信息在GroupRecord。GroupRecord可能为null
	 */
	public GroupRecord getGroupRecord(long groupId){
		GroupRecord ret=null;
		
		if (checkOpen()){
			String sql="SELECT * FROM "+getGroupTableName()+" WHERE "
			+GroupId+" =?";
			Cursor cursor=rawQuery(sql,new String[]{Long.toString(groupId)});
			if (cursor.getCount()!=1)	cursor.close();
			else {
				cursor.moveToFirst();
				ret=generateGroupRecord(cursor);
				cursor.close();
			}
		}
		return ret;
		
		
	}
	
	protected int updateWhenGroupIdGiven(long groupId,ContentValues values){
		
		return getInnerDatabase().update(getGroupTableName(), values, "GroupId=?", new String[]{Long.toString(groupId)});
	}
	

	
	/*
	 * 将组插入Group表中。
	 * 如果插入失败，记录错误日志
	 */
	protected boolean insertRecordToGroupTable(GroupRecord record){
		ContentValues values = new ContentValues();
		// GroupId comes from the record, so it must not already be in the table; a duplicate makes
		// the insert fail on the primary key.
		values.put(GroupId, record.getGroupId());
		values.put(GroupName, record.getGroupName());
		values.put(GroupOrder, record.getGroupOrder());
		
		// An insert failure is logged and reported as false, so both addGroup overloads return the
		// invalid record.
		if (-1 == mDatabase.getSQLiteDatabase().insert(mDatabase.getGroupTableName(), null, values)){
			Log.e(tag, "insert error "+values.toString());
			return false;
		}
		return true;
	}
	protected String getGroupTableName(){
		return mDatabase.getGroupTableName();
	}
	

	protected int getGroupsMaxOrder(){
		int ret = -1;
		if (checkOpen()){
			int groupCount = getGroupsCount();
			// An empty table is answered with -1 without querying, because MAX over no rows yields
			// NULL rather than a number.
			if (groupCount != 0){
				String sqlStr = ""
				+"SELECT MAX("+GroupOrder+")"
				+" FROM "+mDatabase.getGroupTableName()
				;
				Cursor cursor=getInnerDatabase().rawQuery(sqlStr, null);
				cursor.moveToFirst();
				ret =cursor.getInt(0);
				cursor.close();
			}
		}
		return ret;
	}
	
	protected int getGroupsCount(){
		// -1 means the database is closed or the table is missing, which differs from 0 for an
		// empty table.
		int ret =-1;
		
		if (mDatabase.isDatabaseOpen() && mDatabase.isTableExisted( mDatabase.getGroupTableName())){
			String sqlStr="SELECT * FROM "+mDatabase.getGroupTableName();
			Cursor cursor=getInnerDatabase().rawQuery(sqlStr,null);
			ret=cursor.getCount();
			cursor.close();
		} 
		return ret;
	}
	
	/**
	 * Only the first three columns go into the record; CurPage, StartPos and OrderBy are not read
	 * here.
	 */
	private GroupRecord generateGroupRecord(Cursor cursor){
		GroupRecord ret=null;
		
		long groupId=cursor.getLong(0);
		String groupName = cursor.getString(1);
		int groupOrder = cursor.getInt(2);
		
		ret = new GroupRecord(groupId, groupName,groupOrder);
		
		return ret;
	}
	
	public boolean isTableExisted(){
		return mDatabase.isTableExisted( mDatabase.getGroupTableName());
	}


/**
 * Writes the page number and start position of an existing group into CurPage and StartPos, which
 * getGroupState reads back by position.
 */
public boolean updateGroupState(long groupId,GroupUIInfoManager.BreakPageInfo value){
	boolean ret=false;
	
	if (!isGroupExisted( groupId)){
		Log.e(tag, "failed to update , for group not existed.");
	} else{
	
		ContentValues values = new ContentValues();
		values.put(GroupSubPage_PageNo, value.getCurPage());
		values.put(GroupSubPage_StartPos,value.getStartPos());
		
		if (1 == getInnerDatabase().update(getGroupTableName(), values, "GroupId=?", new String[]{Long.toString(groupId)})){
			ret=true;
		}
	}
	
	return ret;
}
public GroupUIInfoManager.BreakPageInfo getGroupState(long groupId){
	
	GroupUIInfoManager.BreakPageInfo ret= null;
	if (!isGroupExisted(groupId)){
		Log.e(tag, "failed to update , for group not existed.");
	}
	else{
	
		String sql="SELECT * FROM "+getGroupTableName()+" WHERE "
		+GroupId+" =?";
		Cursor cursor= getInnerDatabase().rawQuery(sql,new String[]{Long.toString(groupId)});
		if (cursor.getCount()!=1){
			Log.e(tag, "result size not 1.");
			cursor.close();
		} else {
			cursor.moveToFirst();
			// Positions 3 and 4 are CurPage and StartPos in the createTable order. A null return
			// means the group is missing or its id is not unique.
			int curPage=cursor.getInt(3);
			int startPos = cursor.getInt(4);
		
			ret=new GroupUIInfoManager.BreakPageInfo(curPage, startPos);
			cursor.close();
			}
	}
	return ret;
}
/*
 * Function: 设置按哪个属性排序.
 * @Return old field for order by.
 */
public String setGroupSortField(String field , long groupId){
	// The old value is fetched before the update so it can be returned; it is null when the group
	// does not exist.
	String ret=getGroupSortField(groupId);
	
	ContentValues values = new ContentValues();
	values.put(GroupOrderBy, field);
	
	// The update runs even when the group is missing; zero rows change and only an error is
	// logged.
	int affectedRows = getInnerDatabase().update(getGroupTableName(), values,  "GroupId=?", new String[]{Long.toString(groupId)});
	if (affectedRows != 1){
		Log.e(tag, "unexpected error,input group Id not exists or more than more group updated.");
	}
	return ret;
}
public String getGroupSortField(long groupId){
	String ret=null;
	if(isGroupExisted(groupId)){
			 String sql ="SELECT OrderBy FROM "+getGroupTableName() + " WHERE GroupId =?";
	         Cursor cursor = getInnerDatabase().rawQuery(sql, new String[]{Long.toString(groupId)});
	         if (cursor.getCount()!=1)	{
	        	 Log.e(tag, "result size is not unique.");
	        	 cursor.close();
	         }
	         else {
	        	 cursor.moveToFirst();
	        	 ret =cursor.getString(0);
	        	 cursor.close();
	         }
       }
	return ret;
	
}

}
