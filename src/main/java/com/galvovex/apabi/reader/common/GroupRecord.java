/*
 * A group record with an id, a name and a sort order, compared and hashed by id alone.
 */
package com.galvovex.apabi.reader.common;

final public class GroupRecord
{
	private long mGroupId;
	private String mGroupName = "";
	private int mGroupOrder;
	
	public GroupRecord(){
		this.mGroupId = 0;
		this.mGroupOrder = 0;
	}
	
	public GroupRecord(long id, String name){
		this.mGroupId = id;
		this.mGroupName = name;
		
	}
	
	/**
	 * A record from the two-argument constructor has order 0, so it stays invalid until
	 * setGroupOrder is given a positive value.
	 */
	public boolean isValid() {
		return mGroupId != 0 && mGroupOrder > 0;
	}

	public GroupRecord(long id, String name, int order){
		this.mGroupId = id;
		this.mGroupName = name;
		this.mGroupOrder = order;
	}
	
	public void setGroupId(long mGroupId) {
		this.mGroupId = mGroupId;
	}

	public long getGroupId() {
		return mGroupId;
	}

	public void setGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupOrder(int mGroupOrder) {
		this.mGroupOrder = mGroupOrder;
	}

	public int getGroupOrder() {
		return mGroupOrder;
	}
	
	/**
	 * Gives the form "id name,order", for example "3 Novels,2".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(Long.toString(mGroupId));
		sb.append(" ");
		sb.append(mGroupName);
		sb.append(",");
		sb.append(Integer.toString(mGroupOrder));
		return sb.toString();
	}
	
	/**
	 * Name and order are ignored, so records with the same id are equal even when their names
	 * differ.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof GroupRecord) {
			GroupRecord obj2 = (GroupRecord) obj;
			
			return obj2.getGroupId() == mGroupId;
		}
		
		return false;
	}
	
	public int hashCode() {
		// Only the low 16 bits of the id are used, so ids 65537 and 1 both hash to 1. Equal ids
		// always give equal hashes, which keeps this in line with equals.
		return (int) (mGroupId & 0xFFFF);
	}
}
