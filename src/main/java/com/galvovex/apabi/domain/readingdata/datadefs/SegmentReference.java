/*
 * Text range between a start and an end position, each carrying a page number and a
 * paragraph/element index pair. It is stored as a SegmentReference XML node whose only children
 * are those two positions, with no attributes or text. Positions are ordered paragraph first and
 * element second, and the range is half-open: the start is included and the end is not. intersects
 * and getIntersected first require valid reflow info on both ends and then compare indexes with
 * that ordering, while the page queries read just pageNum.
 */
package com.galvovex.apabi.domain.readingdata.datadefs;

import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessLogic;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.cebxkit.CxFlowPosition;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public class SegmentReference extends XmlAccessLogic implements Serializable {

	private static final long serialVersionUID = -1051424073577789552L;

	public StartRefPos startRefPos;
	public EndRefPos endRefPos;

	public SegmentReference() {
		startRefPos = new StartRefPos();
		endRefPos = new EndRefPos();
	}

	public boolean isBothflowInfoValid() {
		return startRefPos.isBothflowInfoValid()
				&& endRefPos.isBothflowInfoValid();

	}

	public boolean isValidFixedflowInfo() {
		return startRefPos.isValidFixedflowInfo()
				&& endRefPos.isValidFixedflowInfo();
	}

	public boolean isValidReflowInfo() {
		return startRefPos.isValidReflowInfo()
				&& endRefPos.isValidReflowInfo();
	}

	public int getStartPageNo() {
		// A page number of 0 counts as unset and is reported as -1; getEndPageNo returns the raw
		// value.
		return startRefPos.pageNum == 0 ? -1 : startRefPos.pageNum;
	}

	public int getEndPageNo() {
		return endRefPos.pageNum;
	}

	public boolean isOnOnePage() {
		// Both ends must be on the same page, and 0 is excluded as an unset page.
		return startRefPos.pageNum == endRefPos.pageNum && 0 != endRefPos.pageNum;
	}

	public boolean intersects(int para1, int elem1, int para2, int elem2) {
		// Without valid reflow info on both ends the indexes are not compared and no intersection
		// is reported.
		if (!startRefPos.isValidReflowInfo() || !endRefPos.isValidReflowInfo()) {
			return false;
		}

		// A query ending strictly before the segment start misses it; a query ending exactly at
		// the start still counts, since isBefore is strict.
		if (isBefore(para2, elem2, startRefPos.paragraphIndex,
				startRefPos.elementIndex)) {
			return false;
		}
		// isEqualOrAfter includes equality, so a query starting exactly at the segment end does not
		// intersect. With segment (2,0)-(5,3), query (5,3)-(6,0) gives false, while query
		// (1,0)-(2,0) gives true.
		if (isEqualOrAfter(para1, elem1, endRefPos.paragraphIndex,
				endRefPos.elementIndex)) {
			return false;
		}
		return true;
	}

	/**
	 * @param intersectedStartRefPos
	 *            the result
	 * @param intersectedEndRefPos
	 *            the result
	 * @return true if the segment intersect, false otherwise.
	 */
	public boolean getIntersected(int para1, int elem1, int para2, int elem2,
			CxFlowPosition intersectedStartRefPos,
			CxFlowPosition intersectedEndRefPos) {
		if (!intersects(para1, elem1, para2, elem2)) {
			return false;
		}

		// The result is the overlap: the later of the two starts and the earlier of the two ends.
		// With segment (2,0)-(5,3) and query (3,1)-(7,0), the start stays (3,1) and the end is
		// clamped to (5,3).
		if (isEqualOrAfterStart(para1, elem1)) {
			intersectedStartRefPos.paraIndex = para1;
			intersectedStartRefPos.elemIndex = elem1;
		} else {
			intersectedStartRefPos.paraIndex = startRefPos.paragraphIndex;
			intersectedStartRefPos.elemIndex = startRefPos.elementIndex;
		}

		if (isBeforeEnd(para2, elem2)) {
			intersectedEndRefPos.paraIndex = para2;
			intersectedEndRefPos.elemIndex = elem2;
		} else {
			intersectedEndRefPos.paraIndex = endRefPos.paragraphIndex;
			intersectedEndRefPos.elemIndex = endRefPos.elementIndex;
		}

		return true;
	}

	public boolean contains(int para, int elem) {
		// Half-open test: with segment (2,0)-(5,3), (2,0) is contained and (5,3) is not.
		boolean isEqualOrAfterStart = isEqualOrAfterStart(para, elem);
		boolean isBeforeEnd = isBeforeEnd(para, elem);

		return isEqualOrAfterStart && isBeforeEnd;
	}

	private boolean isBeforeEnd(int para, int elem) {
		return !isEqualOrAfter(para, elem, endRefPos.paragraphIndex, endRefPos.elementIndex);
	}

	private boolean isEqualOrAfterStart(int para, int elem) {
		return !isBefore(para, elem,
				startRefPos.paragraphIndex, startRefPos.elementIndex);
	}

	/**
	 * @param para1
	 * @param elem1
	 * @param para2
	 * @param elem2
	 * @return true if para1:elem1 != para2:elem2 && para1:elem1<para2:elem2.
	 *         false otherwise.
	 */
	public static boolean isBefore(int para1, int elem1, int para2, int elem2) {
		// The paragraph decides first, and elements are compared only within the same paragraph,
		// so (1,9) is before (2,0).
		if (para1 < para2) {
			return true;
		} else {
			if (para1 == para2) {
				if (elem1 < elem2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param para1
	 * @param elem1
	 * @param para2
	 * @param elem2
	 * @return true if para1:elem1 is not before para2:elem2 (equal positions
	 *         included), false otherwise.
	 */
	public static boolean isEqualOrAfter(int para1, int elem1, int para2, int elem2) {

		return !isBefore(para1, elem1, para2, elem2);
	}

	@Override
	public String toString() {
		String ret = "";
		if (null != startRefPos) {
			ret += startRefPos.toString();
			ret += " ";
		}

		{
			if (null != endRefPos) {
				ret += endRefPos.toString();
			}
		}
		return ret;
	}

	@Override
	public String getType() {
		return "SegmentReference";
	}

	@Override
	public int getSubNodeCount() {
		return 2;
	}

	@Override
	public XmlAccessor getSubNodeAccessor(int index) {
		// Index 0 is the start and 1 the end; a null child is recreated before it is handed out,
		// and any other index gives null.
		XmlAccessor ret = null;

		if (0 == index) {
			if (null == startRefPos) {
				startRefPos = new StartRefPos();
			}

			ret = startRefPos;
		} else if (1 == index) {
			if (null == endRefPos) {
				endRefPos = new EndRefPos();
			}

			ret = endRefPos;
		}

		return ret;
	}

	@Override
	public void onTextLoaded(String text) {

	}

	@Override
	public void onAttributesLoaded(AttributeTempStore attributesTempStore) {

	}

	@Override
	public void saveAttributes(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {

	}

	@Override
	public void saveText(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {

	}

	public void copyTo(SegmentReference segRef) {
		// Copies into the target's existing position objects, so both must be non-null on the
		// target.
		startRefPos.copyTo(segRef.startRefPos);
		endRefPos.copyTo(segRef.endRefPos);
	}
}
