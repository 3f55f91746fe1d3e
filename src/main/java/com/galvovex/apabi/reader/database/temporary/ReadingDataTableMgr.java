/*
 * Base for the reading-data table managers: each subclass names its table through getTableName and
 * lists its columns, and this class turns Pair lists of name and type code into CREATE TABLE SQL,
 * creates the table when missing, and drops or empties it. createTable, clearTable and dropTable
 * return false when mDatabase is null.
 */
package com.galvovex.apabi.reader.database.temporary;

import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.galvovex.apabi.reader.database.TableManager;

public abstract class ReadingDataTableMgr extends TableManager
{
	protected final String CREATE_TIME = "CreateTime";
	protected final String AUTHOR = "Author";
	
	
	protected static final int TYPE_INT 	= 1;
	protected static final int TYPE_LONG 	= 2;
	protected static final int TYPE_STRING 	= 3;
	protected static final int TYPE_DOUBLE 	= 4;

	
	protected abstract String getTableName();

	
	/**
	 * Maps the TYPE_ codes to SQL type names; any other code returns null.
	 */
	private String getTypeString(int type)
	{
		String typeStr = null;
		switch (type)
		{
			case TYPE_INT:
				typeStr = "INT";
				break;
			case TYPE_LONG:
				typeStr = "LONG";
				break;
				
			case TYPE_STRING:
				typeStr = "TEXT";
				break;
				
			case TYPE_DOUBLE:
				typeStr = "DOUBLE";
				break;
				
				
			default:
				break;
		}
		
		return typeStr;
	}
	
	protected static class Pair
	{
		String name;
		int type;
		
		Pair(String name, int type)
		{
			this.name = name;
			this.type = type;
		}
		
	}
	

	protected boolean isTypeCanAutoCre(int type)
	{
		return type == TYPE_INT || type == TYPE_LONG;
	}
	
	
	protected abstract String getCreationStr();
	
	
	
	protected String getCreationStr(Pair[] pairs, boolean ifUsePrimary, boolean useIt)
	{
		// Needs at least one pair. Each pair but the last gets a trailing comma, and with
		// ifUsePrimary the first becomes the key: INTEGER PRIMARY KEY AUTOINCREMENT when useIt is
		// set, else its own type plus PRIMARY KEY. For a table T, {(ID,TYPE_INT),(Color,TYPE_INT)}
		// with true, true gives CREATE TABLE T(ID INTEGER PRIMARY KEY AUTOINCREMENT,Color INT).
		// The last pair is written after the loop, so a lone pair never becomes the key.
		StringBuilder ret = new StringBuilder();
		
		ret.append("CREATE TABLE " + getTableName() + "(");
		
		int len = pairs.length;
		for(int i=0; i < pairs.length - 1; i ++)
		{
			Pair pair = pairs[i];
			ret.append(pair.name);
			ret.append(" ");
			
			if(i == 0 && ifUsePrimary)
			{
				if(useIt)
					ret.append("INTEGER PRIMARY KEY AUTOINCREMENT");
				else
				{
					ret.append(getTypeString(pair.type));
					ret.append(" PRIMARY KEY");
					
				}
			}
			else
			{
				ret.append(getTypeString(pair.type));
			}
			
			ret.append(",");
		}
		
		Pair pair = pairs[len-1];
		ret.append(pair.name);
		ret.append(" ");
		ret.append(getTypeString(pair.type));
		
		ret.append(")");
		
		
		return ret.toString();
		
	}

	
	
	
	public final boolean createTable()
	{
		// False when the database is closed or CREATE TABLE throws; true when the table exists
		// already or was created.
		boolean ret = false;
		
		if (isDbClosed())
		{
			return ret;
		}
		
		
		if(mDatabase.isTableExisted(getTableName()))
		{
			ret = true;
		}
		
        else
		{
			String sql = getCreationStr();
			try
			{
				getInnerDatabase().execSQL(sql);
				ret = true;
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		}
	
		return ret;
	}

	
	
	/**
	 * Returns true when the database is missing or not open.
	 */
	private boolean isDbClosed()
	{
		return mDatabase == null || !mDatabase.isDatabaseOpen();
	}
	
	
	public final boolean clearTable(boolean create)
	{
		boolean ret = false; 
		
		if(isDbClosed())
			return ret;
		
		if(mDatabase.isTableExisted(getTableName()))
		{
			// Existence was just checked, so dropTable(false) skips repeating it; the table is
			// created again only if the drop succeeds.
			if(dropTable(false))
			{
				ret = createTable();
			}
		}
		else
		{
			if(create)
			{
				ret = createTable();
			}
			else 
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	
	
	public boolean dropTable(boolean check)
	{
		boolean ret = false;
		
		if(mDatabase == null)
			return ret;
		
		if(check && !mDatabase.isTableExisted(getTableName()))
		{
			return true;
		}
		
		
		String sql = "DROP TABLE " + getTableName();
		
		try
		{
			getInnerDatabase().execSQL(sql);
			ret = true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}

	
	public boolean dropTable()
	{
		return dropTable(true);
	}
	
	
	
	public final boolean isTableExisted()
	{
		return mDatabase.isTableExisted(getTableName());
	}

	
}
