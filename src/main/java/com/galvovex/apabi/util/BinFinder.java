/*
 * Binary searches a list of TxtSearchResult sorted by offset in non-decreasing order, within a
 * half-open window [mStart, mEnd) of indices. initialize must succeed first: it checks the order,
 * stores the list and opens the window to the whole list. setSearchRange and setMaxSearchRange
 * then narrow or reset the window, and both find methods read it, returning an index or -1.
 */
package com.galvovex.apabi.util;

import com.galvovex.apabi.domain.doc.txt.searchcore.TxtContentSearcher.TxtSearchResult;

import java.util.ArrayList;

/**
 * 在排序的ArrayList里面用二分查找法定位元素
 *
 * 变量mStart,变量mEnd 标注当前的查找范围为 [ mStart, mEnd),可以
 * 通过外界进行设置
 *
 * 此排序好的ArrayList 必须是升序才可以的。
 */
 public class BinFinder {

	public boolean initialize(ArrayList<TxtSearchResult> arrayList) {
		// A null or out-of-order list returns false and leaves the previous list and window
		// untouched; equal neighbouring offsets pass.
		boolean ret = false;
		if (this.checkPreconditionValidity(arrayList)) {
			mArrayList = arrayList;
			mStart = 0;
			mEnd   = mArrayList.size();
			
			ret = true;
		}
		
		return ret;
	}

	public void setSearchRange(int begin, int end) {
		// A range with begin not below end is ignored; otherwise begin is clamped up to 0 and end
		// down to the list size, e.g. (-3, 99) on 10 items gives [0, 10).
		if (begin < end) {
			mStart = begin < 0 ? 0 : begin;
			mEnd = end > mArrayList.size() ? mArrayList.size() : end;
		}
	}

	public void setMaxSearchRange() { // init it to full
		mStart = 0;
		mEnd = mArrayList.size();
	}

	/**
	 * 在已经排好序的ArrayList中，查找第一个Index值大于等于currentIndex值的元素
	 * @param currentIndex
	 * @return  -1 : error
	 * 	 		>= 0 : 查找的结果
	 */
	public int findFirstNoLessThan(long currentIndex) {

		// 先做一些前期的判断
		if (null == mArrayList || mArrayList.isEmpty() ) {
			return -1;
		}

		final int size = mArrayList.size();
		if ( !(mStart < mEnd && mStart >= 0 && mEnd <= size)) {
			return -1;
		}

		// 首个元素就满足要求的情况
		if (mStart + 1 == mEnd && mArrayList.get(mStart).offset >= currentIndex) {
			return mStart;
		}

		int B = mStart,M;
		int E = mEnd - 1;

		if (mArrayList.get(B).offset >= currentIndex) {
			return B;
		}
		
		if (mArrayList.get(E).offset < currentIndex) {
			return -1;
		} else if (mArrayList.get(E).offset == currentIndex) {
			return E;
		}

		// 以下情况，头元素小，尾元素大，排除首尾元素相等的情况
		// ok,简单处理了，下面就用循环处理
		long thisIndex = 0;
		long prevIndex = 0;
		
		while (B <= E) {
			M = (B + E) >> 1;
			
			TxtSearchResult currentElem = mArrayList.get(M);
			thisIndex = currentElem.offset;
			if (M - 1 >= 0) {
				TxtSearchResult prevElem = mArrayList.get(M-1);
				prevIndex = prevElem.offset;
			} else if (thisIndex >= currentIndex) {
				return M;
			} else {
				B = M +1;
				continue;
			}

			// 0 <= M - 1 < size - 1
			// 0 < M < size

			if (thisIndex == currentIndex || (thisIndex > currentIndex && prevIndex < currentIndex)) {
				return M;
			} else if (thisIndex > currentIndex && prevIndex >= currentIndex) {
				E = M -1;
			} else {
				B = M + 1;
			}
		}
		return -1;
	}


	/**
	 * 在已经排好序的ArrayList中，查找最后一个Index值小于currentIndex值的元素
	 * @param currentIndex
	 * @return  -1 : error
	 * 	 		>= 0 : 查找的结果
	 */
	public int findLastLessThan(long currentIndex) {
		
		// 前期的错误处理
		if (null == mArrayList || mArrayList.isEmpty()) {
			return -1;
		}

		final int size = mArrayList.size();
		if ( !(mStart < mEnd && mStart >= 0 && mEnd <= size)) {
			return -1;
		}

		if (mStart + 1 == mEnd) {
			if (mArrayList.get(mStart).offset < currentIndex) {
				return mStart;
			} else {
				return -1;
			}
		}
		
		int B = mStart;
		int M;
		int E = mEnd - 1;


		// A head already at or above the key means nothing in the window is below it.
		if (mArrayList.get(B).offset >= currentIndex) {
			return -1;
		}
		
		if (mArrayList.get(E).offset < currentIndex) {
			return E;
		}

		// 以下情况,头元素小，尾元素大
		long thisIndex;
		long nextIndex;
		while (B <= E) {
			M = (B + E) >> 1;
			TxtSearchResult currentElem = mArrayList.get(M);
			thisIndex = currentElem.offset;
			if (M + 1 < mEnd) {
				TxtSearchResult nextElem = mArrayList.get(M+1);
				nextIndex = nextElem.offset;
			} else if (thisIndex == currentIndex) {
				return M - 1;
			} else if (thisIndex < currentIndex) {
				return M;
			} else { // thisIndex > currentIndex
				E = M -1;
				continue;
			}

			// 0 <= M + 1 <= size -1
			// 0 <= M < size -1

			if (thisIndex < currentIndex && nextIndex >= currentIndex) {
				return M;
			} else if (thisIndex >= currentIndex && nextIndex >= currentIndex) {
				E = M - 1;
			} else {
				B = M + 1;
			}
		}

		return -1;
	}
	
	private boolean checkPreconditionValidity(final ArrayList<TxtSearchResult> arrayList) {
		boolean ret = false;
		if (arrayList == null) {
			return ret;
		}

		// check the array is the ascendening order.
		if (arrayList.isEmpty() == false) {
			long prevIndex = arrayList.get(0).offset;
			final int size = arrayList.size();
			for (int i = 1; i < size; i++) {
				// Equal offsets count as ordered; the first decrease fails the whole list.
				if (arrayList.get(i).offset >= prevIndex) {
					prevIndex = arrayList.get(i).offset;
				} else {
					return ret;
				}
			}
			ret = true;
		} else {
			// it is empty
			// it's ok.
			ret = true;
		}

		// all ok
		return ret;
	}

	/**
	 * Prints the element at index and, unless it is the head or the tail, its predecessor, to
	 * standard output; index must be a valid list index.
	 */
	public void outputInfo(int index) {
		long indexVal = mArrayList.get(index).offset;
		
		if (0 == index) {
			System.out.print(" HEAD ");

			System.out.println("index is " +
					Integer.toString(index) +
					" , offset is " + Long.toString(indexVal));

		} else {
			System.out.println("result info : " +
					"index is " +
					Integer.toString(index) +
					" , offset is " + Long.toString(indexVal));

			if (index == mArrayList.size() -1) {
				System.out.println("it is the tail element.");
				return;
			}

			int prevIndex = index -1;
			indexVal = mArrayList.get(prevIndex).offset;
			System.out.println("prevous Info for Reference : " +
					"index is " +
					Integer.toString(prevIndex) +
					" , offset is " + Long.toString(indexVal));

		}
	}


	private  ArrayList<TxtSearchResult> mArrayList = null;

	private int mStart = 0;
	/**
	 * Window end, exclusive; 0 until initialize sets it to the list size.
	 */
	private int mEnd   = 0;

}
