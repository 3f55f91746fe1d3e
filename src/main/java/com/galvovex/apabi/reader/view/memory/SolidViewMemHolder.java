/*
 * Lazily allocates one int buffer of the given size, holds a strong reference to it, and returns
 * the same array until recyleData drops it.
 */
package com.galvovex.apabi.reader.view.memory;

public class SolidViewMemHolder implements ViewMemHolder {
	private int mSize = 0;
	private int[] mMem = null;
	
	public SolidViewMemHolder(int size) {
		mSize = size;
	}
	
	@Override
	public int[] getMemory() {

		return getMemory(null);
	}

	@Override
	public int[] getMemory(AllocInfo allocInfo) {
		if (null != allocInfo) {
			allocInfo.isAllocated = false;
		}
		
		if (null != mMem) {
			return mMem;
		} else {
			try { 
				mMem = new int[mSize];
				
				if (null != allocInfo) {
					allocInfo.isAllocated = true;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				
				return null;
			}
			
			return mMem;
		}
	}

	@Override
	public void recyleData() {
		if (null != mMem) {
			mMem = null;
		}
	}
}
