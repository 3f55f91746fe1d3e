/*
 * Contract for handing out a reusable int buffer; AllocInfo tells the caller whether this call
 * allocated it.
 */
package com.galvovex.apabi.reader.view.memory;

public interface ViewMemHolder {
	
	public static class AllocInfo {
		public boolean isAllocated = false;
	}
	
	public int[] getMemory();
	
	public int[] getMemory(AllocInfo allocInfo);
	
	public void recyleData();
}
