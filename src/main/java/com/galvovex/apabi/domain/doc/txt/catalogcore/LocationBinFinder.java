/*
 * Finds the catalog element covering a text position, meaning the last element whose pos is not
 * greater than it, by binary search. initialize must succeed before findElement, because
 * findElement reads mCatalog without checking for null. A position before the first element gives
 * null, and a position past the last element gives the last one.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;

import java.util.List;

/**
 * 采用二分搜索法查找当前位置对应的catalog element
 * 
 * */
public class LocationBinFinder implements LocationFinder {

	/**
	 * 书本目录
	 */
	private TxtCatalog mCatalog = null;

	@Override
	public boolean initialize(TxtCatalog catalog) {
		boolean successful = true;

		// On failure the previously set catalog, or null, stays in place.
		if (!checkPreconditionValidity(catalog)) {
			successful = false;
		} else {
			this.mCatalog = catalog;
		}

		return successful;
	}

	/**
	 * 二分查找当前位置所在的catalog element
	 * 
	 */
	@Override
	public TxtCatalogElement findElement(long txtPos) {
		// 错误预处理
		List<TxtCatalogElement> elems = mCatalog.getElements();
		if (elems == null) {
			return null;
		}
		if (elems.size() <= 0) {
			return null;
		}
		if (elems.size() == 1) {
			return elems.get(0).pos <= txtPos ? elems.get(0) : null;
		}

		TxtCatalogElement element = null;

		final int elemsSize = elems.size();
		int left = 0;
		int right = elems.size() - 1;
		TxtCatalogElement e = elems.get(left);

		// 先试左边
		if (e.pos == txtPos) {
			return e;
		} else if (e.pos > txtPos) {
			return null;
		}

		// 试右边
		e = elems.get(right);
		if (e.pos == txtPos) {
			return e;
		} else if (e.pos < txtPos) {
			// 位置在最后一个元素之后
			return e;
		} else {
			// binary search
			while (left <= right) {
				if (left == right) {
					e = elems.get(left);
					if (e.pos < txtPos) {
						e = null;
					}
					return e;
				}

				final int middle = (left + right) / 2;
				e = elems.get(middle);
				long pos = e.pos;

				if (middle == elemsSize - 1) {
					if (pos < txtPos) {
						e = null;
					}
					return e;
				}

				TxtCatalogElement nextElem = elems.get(middle + 1);
				long nextPos = nextElem.pos;

				// 找到一处，middle的pos不大于txtpos，且后面一个的pos大于txtpos
				if (pos <= txtPos && nextPos > txtPos) {
					return e;
				} else if (pos > txtPos) {
					// 在左边
					right = middle;
				} else if (nextPos == txtPos) {
					e = nextElem;
					return e;
				} else {
					// pos < txtPos
					// 在右边
					left = middle;
				}
			}
		}

		return element;
	}

	/**
	 * @return true if every element's pos in catalog is no greater than those
	 *         which are after it, false otherwise.
	 */
	private boolean checkPreconditionValidity(TxtCatalog catalog) {
		if (catalog == null) {
			return false;
		}

		List<TxtCatalogElement> elems = catalog.getElements();
		if (elems == null || elems.isEmpty()) {
			return false;
		}

		// Equal neighbouring positions pass the check; only a decrease fails.
		long prevPos = elems.get(0).pos;
		final int n = elems.size();
		for (int i = 1; i < n; ++i) {
			long nextPos = elems.get(i).pos;
			if (nextPos < prevPos) {
				return false;
			} else {
				prevPos = nextPos;
			}
		}

		return true;
	}

}
