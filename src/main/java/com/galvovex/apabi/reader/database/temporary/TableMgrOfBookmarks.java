/*
 * Gives the bookmark table its name and returns null as its creation statement.
 */
package com.galvovex.apabi.reader.database.temporary;

public class TableMgrOfBookmarks extends ReadingDataTableMgr
{

	@Override
	protected String getTableName()
	{
		return "TableMgrOfBookmarks";
	}

	@Override
	protected String getCreationStr()
	{
		return null;
	}

}
