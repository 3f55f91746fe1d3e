/*
 * Fills a shelf grid with one cover cell per book file path. getView reuses or inflates a cell,
 * then prepareBookCover draws the cover, title and reading progress from the book info and history
 * managers. The time-left and openable lists, when not null, are read at the same position as the
 * path list, so they must be at least as long. getView also keeps the holder it last filled, and
 * check works on that holder only, so check is meaningful right after getView for the same cell.
 */
package com.galvovex.apabi.reader.readershelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.HistoryRecordMgr;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.CoverHolder;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.ArrayList;
import java.util.List;

public class ReaderShelfImageAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;

	protected Context mContext;
	protected BookInfoMgr mBookInfoMgr;
	protected List<String> mItems = null;
	private CoverHolder mHolder = null;

	/**
	 * Per-position flag, false when the file cannot be opened; a null list hides the cannot-open
	 * icon in every cell.
	 */
	protected List<Boolean> mIsIdentifierable;
	protected List<Integer> mTimeLeft;
	private HistoryRecordMgr historyRecordMgr = null;

	public ReaderShelfImageAdapter(Context c, List<String> items,
			BookInfoMgr bookinfomgr, ArrayList<Integer> itemsTimeLeft,
			ArrayList<Boolean> isIdentifierable) {
		super();
		mContext = c;
		// A null list becomes an empty one, so getCount returns 0.
		mItems = (items == null) ? new ArrayList<String>() : items;
		mInflater = LayoutInflater.from(mContext);
		mBookInfoMgr = bookinfomgr;
		mTimeLeft = itemsTimeLeft;
		mIsIdentifierable = isIdentifierable;

		historyRecordMgr = ReaderDataEntry.getInstance().getHistoryRecordMgr();
	}

	public int getCount() {
		return mItems.size();
	}

	/**
	 * Callers reach paths through getFilePath; no item object or stable id is offered.
	 */
	public Object getItem(int position) {
		return null;
	}

	protected String getFilePath(int pos) {
		return mItems.get(pos);
	}

	public long getItemId(int position) {
		return -1;
	}

	/**
	 * Does nothing here; the edit-mode subclass flips the book's selection.
	 */
	public void reverseSelectedState(String filePath) {
		/*
		 * for override
		 */
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CoverHolder holder;
		// A new cell finds its child views once and stores them as its tag; a recycled cell gets
		// them back through getTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.home_shelf_bookcover,
					null);
			holder = new CoverHolder();
			holder.cover = (ImageView) convertView
					.findViewById(R.id.reader_book_cover);
			holder.mTimeOutIcon = (ImageView) convertView
					.findViewById(R.id.reader_shelf_book_time_out_symbol);
			holder.mSelectorIcon = (ImageView) convertView
					.findViewById(R.id.reader_shelf_book_selector_btn);
			holder.mUnidentifyIcon = (ImageView) convertView
					.findViewById(R.id.reader_shelf_gridview_can_not_open_file_symbol);
			holder.mTtextView = (TextView) convertView
					.findViewById(R.id.reader_book_title);
			holder.mReadProgress = (ProgressBar) convertView
					.findViewById(R.id.reader_home_listitem_rating_bar);
			holder.mNewBookIcon = (ImageView) convertView
					.findViewById(R.id.reader_shelf_new_book_symbol);
			convertView.setTag(holder);
		} else {
			holder = (CoverHolder) convertView.getTag();
		}
		mHolder = holder;

		prepareBookCover(position, holder);

		if ((mTimeLeft != null)) {
			Integer timeLeft = mTimeLeft.get(position);
			if (timeLeft != null) {
				// A negative time, or either of the two service error codes, counts as expired.
				if ((timeLeft < 0)
						|| (timeLeft == JusCenter.ERROR_REMAINTIME_OUT)
						|| (timeLeft == JusCenter.ERROR_REMAINTIME_NOVOUCHER)) {
					holder.mTimeOutIcon.setVisibility(View.VISIBLE);
				} else {
					holder.mTimeOutIcon.setVisibility(View.GONE);
				}
			} else {
				holder.mTimeOutIcon.setVisibility(View.GONE);
			}
		} else {
			holder.mTimeOutIcon.setVisibility(View.GONE);
		}
		if ((mIsIdentifierable != null)) {
			boolean canOpen = mIsIdentifierable.get(position);
			if (canOpen) {
				holder.mUnidentifyIcon.setVisibility(View.GONE);
			} else {
				holder.mUnidentifyIcon.setVisibility(View.VISIBLE);
			}
		} else {
			holder.mUnidentifyIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	protected void prepareBookCover(int position, CoverHolder holder) {
		BookInfo bookInfo = mBookInfoMgr.getBookInfo(mItems.get(position));
		// When there is no book info, only the default cover is set, and the title and progress
		// views are left untouched.
		if (bookInfo != null) {
			if (bookInfo.getCoverBmp() != null) {
				holder.cover.setImageBitmap(bookInfo.getCoverBmp());
			} else {
				holder.cover.setImageResource(R.drawable.cebx_default_cover);
			}

			String title = subString(bookInfo.getTitle(), 10);
			holder.mTtextView.setText(title);
			// The bar's maximum is the total page count. Progress is the saved current page, or 0
			// when there is no history manager or no record loads.
			holder.mReadProgress.setMax(bookInfo.getTotolPageCount());
			int process = 0;

			if (historyRecordMgr != null) {
				HistoryRecord historyRecord = historyRecordMgr
						.getHistoryRecord(bookInfo.getFilePath());
				if (historyRecord.loadHistoryRecord()) {
					process = (int) historyRecord.curPageNum;
				}
			}

			holder.mReadProgress.setProgress(process);

		} else {
			holder.cover.setImageResource(R.drawable.cebx_default_cover);
		}
	}

	/**
	 * Shortens text to about num width units and appends "..." when it cuts. OTHER_LETTER
	 * characters, such as ideographs, count 2 units and all other characters count 1. Text made
	 * only of such characters gets 4 extra units. With num 10, a 12-ideograph title gets a limit
	 * of 14, so 7 fit and the result is those 7 plus "...". For "abcdefghi" followed by two
	 * ideographs, the nine letters reach 9 units. The next ideograph would reach 11, one past the
	 * limit, so it is dropped: "abcdefghi...".
	 */
	public String subString(String str, int num) {
		if (str.length() > num) {
			char[] charArray = str.toCharArray();
			int index = 0;
			boolean isChs = true;
			for (int i = 0; i < charArray.length; i++) {
				char tempchar = charArray[i];
				if (Character.getType(tempchar) != Character.OTHER_LETTER) {
					isChs = false;
					break;
				}
			}
			if (isChs) {
				num += 4;
			}

			for (int i = 0, j = 0; i < num; j++) {
				char tempchar = charArray[j];
				if (Character.getType(tempchar) == Character.OTHER_LETTER) {
					i += 2;
					// A wide character that overshoots by one unit is not counted in index; the
					// loop then stops because i is past num.
					if (i > num && i == num + 1) {
						continue;
					}
				} else {
					i += 1;
				}
				index += 1;
			}

			String rtn = str.substring(0, index);
			if (index < str.length()) {
				rtn += "...";
			}

			return rtn;
		} else {
			return str;
		}
	}

	protected void check(boolean select) {
		if (mHolder != null) {
			if (mHolder.mSelectorIcon != null) {
				mHolder.mSelectorIcon.setVisibility(select ? View.VISIBLE
						: View.GONE);
			}
		}
	}

	/**
	 * Needs a non-null time list and a valid position; the redraw refreshes the expired icon.
	 */
	public void setTimeLeft(int pos, int timeLeft) {
		mTimeLeft.set(pos, timeLeft);
		notifyDataSetChanged();
	}

}
