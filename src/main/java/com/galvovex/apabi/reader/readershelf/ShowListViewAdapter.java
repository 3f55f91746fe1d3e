/*
 * Binds a list of book file paths to bookshelf rows, one row per path, showing cover, title,
 * author, file size, a read-progress bar, an optional days-left label and a can-not-open marker.
 * The constructor resolves each path once through the BookInfoMgr and the shared HistoryRecordMgr
 * and caches the saved page number for each position. getView reads that cache, plus the time-left
 * and recognisability lists the caller passed in, by the same position, so all of them must stay
 * in step with the path list. setProgress and setTimeLeft change one position and call
 * notifyDataSetChanged to redraw. The selection, click and replace hooks do nothing here and are
 * left to subclasses; checkIcon acts only on the holder most recently bound by getView.
 */
package com.galvovex.apabi.reader.readershelf;

import android.content.Context;
import android.util.Log;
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
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.FileUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ShowListViewAdapter extends BaseAdapter {
    private static final String tag = "ShowListViewAdapter";
    private LayoutInflater mInflater;
    protected List<String> mItemsBookPath = null;/**< 文件路径列表 */
    protected BookInfoMgr mItemsBookInfoMgr;/**< 书籍列表管理器  @see BookInfoMgr*/
    private Context mContext;/**< Context对象 */
    /**
     * Saved page number per position, built in the constructor and used as the bar value against
     * the book's total page count.
     */
    private List<Integer> mProgressOfBar;/**< 进度条list*/
    protected List<Integer> mTimeLeft;/**< 书籍有效期list(单位:day)*/
    /**
     * Holder of the row last bound by getView, set even when that row's book did not resolve;
     * checkIcon changes only this row's selector icon.
     */
    private ListItemHolder mInstantHolder = null;
    protected List<Boolean> mIsIdentifierable;/**<书籍是否可识别list*/
    /**
     * 构造函数 <br>
     * 
     * @param context
     *            上下文环境
     * @param itemsBookPath
     *            文件路径列表
     * @param itemsBookInfoMgr
     *            书籍列表管理器
     */
    public ShowListViewAdapter(Context context, List<String> itemsBookPath, BookInfoMgr itemsBookInfoMgr,
            List<Integer> timeLeft,
            ArrayList<Boolean> isidentifierable) {
        mContext = context;
        // A null path list becomes an empty list, so getCount returns 0 and the progress loop
        // below runs zero times; a non-null list is kept by reference.
        mItemsBookPath = itemsBookPath == null ? new ArrayList<String>() : itemsBookPath;
        mItemsBookInfoMgr = itemsBookInfoMgr;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTimeLeft = timeLeft;
        mProgressOfBar = new ArrayList<Integer>();
        mIsIdentifierable = isidentifierable;
        final HistoryRecordMgr historyMgr = ReaderDataEntry.getInstance().getHistoryRecordMgr();
        // Every path gets a progress entry (0 when it does not resolve to a BookInfo), so
        // mProgressOfBar lines up with mItemsBookPath by position.
        final int historyMgrCount = mItemsBookPath.size();
        for (int i = 0; i < historyMgrCount; i++) {
            final BookInfo bookInfo = mItemsBookInfoMgr.getBookInfo_loadFromDbIfNec(mItemsBookPath.get(i));
            if (null != bookInfo) {
                final HistoryRecord historyRecord = historyMgr.getHistoryRecord(bookInfo.getFilePath());
                int value = 0;
                // When no saved history loads the bar starts at 0; otherwise the saved page number
                // is cast to int, so a saved page 42 gives progress 42.
                if (historyRecord.loadHistoryRecord()) {
                    value = (int) historyRecord.curPageNum;
                }
                mProgressOfBar.add(value);
            } else {
                Log.e(tag, new StringBuilder().append(mItemsBookPath.get(i)).append("not found in manager.")
                        .toString());
                mProgressOfBar.add(0);
            }
        }
    }

    /**
     * 重新设置选中项(空)。 <br>
     * 子类可重载该方法用于实现具体功能。
     * 
     * @param newDataList
     *            书籍文件路径列表
     */
    public void replaceSelected(List<String> newDataList) {

    }
    
    /**
     * 判断书籍是否带有网络获取的有效期 <br>
     * @param position 条目位置
     * @return [true:书籍取自网络 / false:书籍不是取自网络]
     *
     */
    private boolean isFromNetworkByMem(int position) {
        // True only when a time-left list was given and its entry for this position is non-null.
        // The position must be within that list, or get throws IndexOutOfBoundsException.
        if (mTimeLeft == null || mTimeLeft.get(position) == null)
            return false;
        else
            return true;
    }

    @Override
    public synchronized int getCount() {
        return mItemsBookPath.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        // Returns the path string for an in-range position and null for an empty list or any
        // position outside 0..size-1, e.g. position 5 of a five-path list gives null.
        if (!mItemsBookPath.isEmpty() && position >= 0 && position < mItemsBookPath.size()) {
            Object result = mItemsBookPath.get(position);
            return result;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        View rowView = convertView;
        // A new row is inflated and its child views cached in a ListItemHolder stored as the view
        // tag; a recycled view reuses the holder from its tag, so each field set below must be set
        // again for every position.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.reader_home_listview, parent, false);
            holder = new ListItemHolder();
            holder.mIcon = (ImageView) rowView.findViewById(R.id.reader_home_listitem_icon);
            holder.mTitle = (TextView) rowView.findViewById(R.id.reader_home_listitem_title);
            holder.mAuthor = (TextView) rowView.findViewById(R.id.reader_home_listitem_author);
            holder.mTimeLeft = (TextView) rowView.findViewById(R.id.reader_home_listitem_time_left);
            holder.mFileSize = (TextView) rowView.findViewById(R.id.reader_home_listitem_file_size);
            holder.mReadProgress = (ProgressBar) rowView.findViewById(R.id.reader_home_listitem_rating_bar);
            holder.mSelectorIcon = (ImageView) rowView.findViewById(R.id.reader_home_listitem_selector_icon);
            // The selector icon is made invisible only at inflation; after that only checkIcon
            // changes it.
            holder.mSelectorIcon.setVisibility(View.INVISIBLE);
            holder.mUnidentifyIcon =
                    (ImageView) rowView.findViewById(R.id.reader_shelf_listview_can_not_open_file_symbol);
            rowView.setTag(holder);
        } else {
            holder = (ListItemHolder) rowView.getTag();
        }
        // Odd positions get solid white and even ones the list item colour, e.g. position 3 (3 & 1
        // = 1) is white and position 4 takes the item colour.
        rowView.setBackgroundResource((position & 1) == 0x01 ? R.color.solid_white
                : R.color.book_listitem_background_color);

        final BookInfo bookInfo = mItemsBookInfoMgr.getBookInfo_loadFromDbIfNec(mItemsBookPath.get(position));
        // When the path does not resolve, only the background is updated and the other child views
        // keep their current content.
        if (null == bookInfo) {
            Log.e(tag, "null book info !");
            mInstantHolder = holder;
            return rowView;
        }

        setViewBodyOfRow(position, holder, bookInfo);

        // The maximum is the book's total page count and the value the cached saved page, so a
        // 200-page book saved at page 50 shows a quarter filled.
        holder.mReadProgress.setMax(bookInfo.getTotolPageCount());
        final int value = mProgressOfBar.get(position);
        holder.mReadProgress.setProgress(value);

        if (null != mIsIdentifierable) {
            // A false entry shows the can-not-open marker and a null list hides it on every row;
            // the entry is unboxed, so each position needs a non-null Boolean.
            boolean mIsIdentified = mIsIdentifierable.get(position);
            if (mIsIdentified == true) {
                holder.mUnidentifyIcon.setVisibility(View.GONE);
            } else {
                holder.mUnidentifyIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mUnidentifyIcon.setVisibility(View.GONE);
        }

        mInstantHolder = holder;
        return rowView;
    }

    /**
     * Fills the cover, texts and time-left label of one row from the BookInfo and the time-left
     * list.
     */
    private void setViewBodyOfRow(int position, ListItemHolder holder, BookInfo bookInfo) {
        holder.mIcon.setDrawingCacheEnabled(true);
        if (null != bookInfo.getCoverBmp()) {
            holder.mIcon.setImageBitmap(bookInfo.getCoverBmp());
        } else {
            holder.mIcon.setImageResource(R.drawable.cebx_default_cover);
        }

        String titleStr = bookInfo.getTitle();
        // A null or empty title falls back to the file name taken from the path, and a still-null
        // title becomes an empty string before setText.
        if (null == titleStr || 0 == titleStr.length()) {
            String filePath = bookInfo.getFilePath();
            if (null != filePath) {
                titleStr = FileUtil.getFileNameByPath(filePath);
            }
        }
        if (null == titleStr) {
            titleStr = "";
        }
        holder.mTitle.setText(titleStr);

        String authorStr = bookInfo.getAuthor();
        if (null == authorStr) {
            authorStr = "";
        }
        holder.mAuthor.setText(authorStr);

        long fileSize = bookInfo.getFileSize();
        // The pattern prints two decimals followed by a literal M, e.g. an approximate 1.5
        // megabytes shows as 1.50M and 0 as 0.00M.
        DecimalFormat decimalFormat = new DecimalFormat("0.00M");
        holder.mFileSize.setText(decimalFormat.format(FileUtil.getApproximateMegabytes(fileSize)));
        
        // 用网络获取得到的剩余时间
        if (!isFromNetworkByMem(position)) {
            holder.mTimeLeft.setVisibility(View.GONE);
        } else if (mTimeLeft == null) {
            holder.mTimeLeft.setVisibility(View.GONE);
        } 
        else {        	
            // Reached only with a non-null entry, so the intValue calls below are safe from null.
            // The purchased code is tested before the negative check, so it hides the label
            // whatever its value; a negative value or the out-of-time or no-voucher code shows the
            // red out-of-date text; any other value shows prefix, day count and suffix, e.g. 7
            // reads as the prefix, 7, then the suffix.
            Integer timeLeft = mTimeLeft.get(position);
            
            // 书籍阅读权限 ：已购买
	        if (timeLeft.intValue() == JusCenter.ERROR_REMAINTIME_BUY) {
	            holder.mTimeLeft.setVisibility(View.GONE);
	        }
	        // 书籍已过期
	        else if(timeLeft.intValue() < 0 || timeLeft.intValue() == JusCenter.ERROR_REMAINTIME_OUT
	        		|| timeLeft.intValue() == JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
	            holder.mTimeLeft.setVisibility(View.VISIBLE);
	            holder.mTimeLeft.setText(mContext.getString(R.string.book_out_date));
	            holder.mTimeLeft.setTextColor(mContext.getResources().getColor(R.color.solid_red));
	        }
	        // 显示剩余天数
	        else {
	            holder.mTimeLeft.setVisibility(View.VISIBLE);
	            holder.mTimeLeft.setTextColor(mContext.getResources().getColor(R.color.context_text_color));
	            holder.mTimeLeft.setText(new StringBuilder(String.valueOf(mContext.getString(R.string.book_time_left)))
	                    .append(timeLeft).append(mContext.getString(R.string.book_time_left_symbol)).toString());
	        }
        
        }
    }
    
    /**
     * 阅读进度条控制
     *   <br>
     * @param value
     *            进度值
     */
    public void setProgress(int position, int value) {
        // Out-of-range positions are ignored with no redraw; an accepted value reaches the bar on
        // the next getView that notifyDataSetChanged triggers.
        if (null != mProgressOfBar) {
        	if(position >= 0 && position < mProgressOfBar.size()) {
        		 mProgressOfBar.set(position, value);
        		 notifyDataSetChanged();
        	}            
        }
    }

    public void setTimeLeft(int position, int value) {
        // No check is made here: mTimeLeft must be non-null and the position in range, or the call
        // throws.
        mTimeLeft.set(position, value);
        notifyDataSetChanged();
    }

    /**
     * 打开列表中的文件(空)。 <br>
     * 子类可重载该方法用于实现具体功能。
     * 
     * @param path
     *            书籍路径
     */
    public void onFileClicked(String path) {

    }

    /**
     * Caches one row's child views so a recycled row needs no further findViewById calls.
     */
    private class ListItemHolder {
        ImageView mIcon;
        TextView mTitle;
        TextView mAuthor;
        TextView mTimeLeft;
        TextView mFileSize;
        ProgressBar mReadProgress;
        ImageView mSelectorIcon;
        ImageView mUnidentifyIcon;
    }

    /**
     * 更新选择Icon显示。 <br>
     */
    protected void checkIcon(boolean checkAction) {
        // Does nothing before the first getView, since no holder has been bound yet.
        if (mInstantHolder != null) {
            if (mInstantHolder.mSelectorIcon != null) {
                final int check_state = checkAction ? View.VISIBLE : View.INVISIBLE;
                mInstantHolder.mSelectorIcon.setVisibility(check_state);
            }
        }
    }

    /**
     * 得到选择的item。(编辑模式下调用) <br>
     * 子类可重载该方法用于实现具体功能。
     * 
     * @return 选择的item
     */
    public List<String> getSelected() {
        // The base version logs an error and returns null, so callers that need a selection must
        // use a subclass that overrides it.
        Log.e(tag, "this should not be called");
        return null;
    }

    /**
     * 清除选择模式。(编辑模式下调用) <br>
     * 子类可重载该方法用于实现具体功能。
     */
    public void clearSelected() {

    }
}
