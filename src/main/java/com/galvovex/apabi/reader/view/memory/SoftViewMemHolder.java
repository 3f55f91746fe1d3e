/*
 * Lazily allocates an int buffer of the given size behind a soft reference, so the garbage
 * collector may reclaim it under memory pressure and later calls may return null.
 */
package com.galvovex.apabi.reader.view.memory;

import java.lang.ref.SoftReference;

public class SoftViewMemHolder implements ViewMemHolder {
	private int mSize = 0;
	private SoftReference<int[]> mMem = null;
	
	private boolean mTryToGetEachTime = false;
	
	public SoftViewMemHolder(int size) {
		mSize = size;
	}
	
	public void setTryToGetEachTime(boolean tryToGetEachTime) {
		mTryToGetEachTime = tryToGetEachTime;
	}
	
	@Override
	public int[] getMemory() {
		return getMemory(null);
	}

	@Override
	public int[] getMemory(AllocInfo allocInfo) {
		if (null != allocInfo) {
			// Reset first, so the flag is true only when this call created the array.
			allocInfo.isAllocated = false;
		}
		
		int[] memory = null;
		
		if (null != mMem) {
			memory = mMem.get();
			// reallocate a collected buffer only when asked to
			if (null != memory || !mTryToGetEachTime) {
				return memory;
			}
		}
		
		try {
			mMem = new SoftReference<int[]>(new int[mSize]);
			
			if (null != allocInfo) {
				allocInfo.isAllocated = true;
			}
		} catch (OutOfMemoryError e) {
			return null;
		}
		
		memory = mMem.get();
		return memory;
	}

	@Override
	public void recyleData() {
		if (null != mMem) {
			mMem = null;
		}
	}  

}
