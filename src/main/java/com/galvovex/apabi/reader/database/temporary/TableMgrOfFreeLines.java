/*
 * Names the free-line table and defines its schema: an autoincrement FreeLineID key, then PageNum,
 * Color, Width and text Points columns. Its own COLOR field hides the inherited one, which has the
 * same value.
 */
package com.galvovex.apabi.reader.database.temporary;

public class TableMgrOfFreeLines extends TableMgrOfAnnotations
{

	private final String ID = "FreeLineID";
	private final String PAGENUM = "PageNum";
	private final String COLOR = "Color";
	public final String WIDTH="Width";
	public final String POINTS = "Points";
	
	@Override
	protected
	String getTableName()
	{
		return "TableMgrOfFreeLines";
	}
	
	
	private Pair[] getPairsForTableCreation()
	{
		Pair[] ret = 
				{
				new Pair(ID,   			TYPE_INT),
				new Pair(PAGENUM,   TYPE_INT),
				new Pair(COLOR,   	TYPE_INT),
				
				new Pair(WIDTH,  	TYPE_DOUBLE),
				
				new Pair(POINTS,  TYPE_STRING),
				
				};
		
		return ret;
		
	}

	
	
	@Override
	protected String getCreationStr()
	{
		return getCreationStr(getPairsForTableCreation(), true, true);
	}

}
