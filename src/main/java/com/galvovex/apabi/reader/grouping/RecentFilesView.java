/*
 * Shows the recently read books as up to three clickable covers laid out side by side on the
 * shelf's recent layout. The path list comes from the recent-reading manager and is cached until
 * mNeedUpdateList is set. updateViewOnDataReady and updateReadingProgress set that flag to force a
 * reload. doRecentViewShowing rebuilds every cover view and records each cover's hash code against
 * its list position in mRecentMap. The click listener uses that map to find which book was tapped.
 * It then opens the book, or shows a tip dialog when the file is missing or its lending time has
 * run out.
 */
package com.galvovex.apabi.reader.grouping;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.CoverHolder;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.FontUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentFilesView extends ShelfBodyView {

    private static final String tag = "RecentFilesView";

    /**
     * Cached recent paths, rebuilt lazily by getRecentFilesList whenever mNeedUpdateList is true
     * or the cache is null.
     */
    private List<String> mRecentFiles = null;
    private boolean mNeedUpdateList = true;
    /**
     * Maps a cover view's hash code, as a string, to its position in the recent list; it is
     * replaced on every redraw, so only the covers currently shown can be looked up.
     */
    private HashMap<String, String> mRecentMap;

    /**
     * 纪录当前的哈希值以确定点下的是哪一个
     */
    private View.OnClickListener mOnBookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped view is found by its hash code, which doRecentViewShowing stored when it
            // attached this listener, so the map always exists by the time a click arrives.
            String viewTag = String.valueOf(view.hashCode());
            String indexString;
            indexString = mRecentMap.get(viewTag);
            int index = Integer.valueOf(indexString);
            BookInfo bookInfo = mReaderDataEntry.getRecentBook(index);
            if (bookInfo == null) {
                return;
            }
            final String message;
            boolean showOverTime = false;
            String filePath = bookInfo.getFilePath();
            // 判断文件路径是否有效
            if (FileUtil.isFileExist(bookInfo.getFilePath())
                    && mReaderDataEntry.getFileStatus(bookInfo.getFilePath(), mReaderShelf)) {
                if (mReaderDataEntry.isFromNetwork(filePath)) {
                    int timeLeft = mReaderDataEntry.getTimeLeft(filePath);
                    // For books from the network, a negative time left or either lending error
                    // code counts as expired and shows the time-error message instead of opening
                    // the book.
                    if (timeLeft < 0 || timeLeft == JusCenter.ERROR_REMAINTIME_OUT
                            || timeLeft == JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
                        message = mReaderShelf.getResources()
                                .getString(R.string.book_shelf_on_item_click_time_error_dlg_msg);
                        showOverTime = true;
                    } else {
                        message = null;
                    }

                } else {
                    message = null;
                }

            } else {
                message = mReaderShelf.getResources()
                        .getString(R.string.book_shelf_on_item_click_book_path_error_dlg_msg);
                showOverTime = true;
            }

            if (showOverTime) {
                mReaderShelf.createTipDlgFileNotFound(message);
            } else {
                mReaderShelf.callReaderViewActivity(bookInfo.getFilePath());
            }
        }
    };

    // ---------------------------------------------------------
    @Override
    public void openFile(int position) {
    }

    // ---------------------------------------------------------
    @Override
    public void transferSelectedFiles(long destDirId) {
    }

    @Override
    public void deleteSelectedFiles() {
    }

    /**
     * This view builds its covers directly and has no adapter, so any caller of getAdapter gets
     * null.
     */
    @Override
    protected BaseAdapter getAdapter() {
        ReaderLog.e(tag, "I don't have a adapter.");
        return null;
    }

    @Override
    public void checkInstance() {
    }

    @Override
    public List<String> getFilePathsOfCurrentView() {
        return this.getRecentFilesList();
    }

    /**
     * Copies each book's path in order; a null list gives null rather than an empty list.
     */
    private List<String> createPathList(List<BookInfo> list) {
        List<String> localList = null;
        if (list == null) {
            return null;
        }

        localList = new ArrayList<String>();
        for (BookInfo bookInfo : list) {
            localList.add(bookInfo.getFilePath());
        }

        return localList;
    }

    @Override
    public String getPathOfIndex(int position) {
        return null;
    }

    @Override
    public List<String> getSelectedFiles() {
        return null;
    }

    // ---------------------------------------------------------
    @Override
    public void updateViewOnDataReady() {
        // Forces the path list to reload before redrawing, so books added or removed since the
        // last redraw show up.
        mNeedUpdateList = true;
        this.doRecentViewShowing();
    }

    @Override
    public void refreshViewOnFileInfoReady(String filePath) {
        // A file-info update triggers a redraw only when its path is one of the recent books.
        if (this.isInRecentList(filePath)) {
            this.doRecentViewShowing();
        }
    }

    public List<String> getRecentFilesList() {
        if (mNeedUpdateList || mRecentFiles == null) {
            mNeedUpdateList = false;

            mRecentFiles = createPathList(mReaderDataEntry.getRecentReadingMgr().getRecentBookList());

        }

        return mRecentFiles;
    }

    private boolean isInRecentList(String filePath) {
        List<String> recentFiles = getRecentFilesList();
        if (filePath != null && recentFiles != null && recentFiles.contains(filePath)) {
            return true;
        } else {
            return false;
        }
    }

    private void doRecentViewShowing() {
        if (mReaderShelf.mRecentLayout == null) {
            ReaderLog.e(tag, "recent view's parent layout not created.");
            return;
        }
        // This local list shadows the field; it is the same cached list returned by
        // getRecentFilesList.
        List<String> mRecentFiles = this.getRecentFilesList();

        if (mRecentFiles == null) {
            return;
        }
        // Every cover is removed and rebuilt on each call, so the covers never pile up across
        // redraws.
        mReaderShelf.mRecentLayout.removeAllViews();
        DisplayMetrics dm = null;
        dm = new DisplayMetrics();
        mReaderShelf.getWindowManager().getDefaultDisplay().getMetrics(dm);

        double x = Math.pow(dm.widthPixels, 2);
        double y = Math.pow(dm.heightPixels, 2);
        // 屏幕尺寸
        double diagonal = Math.sqrt(x + y);
        // The diagonal in pixels divided by 160 dpi times density gives inches. For example,
        // 1080x1920 at density 3 gives about 2203/480, or 4.6 inches, so multi stays 1. At
        // 1600x2560 with density 2 it gives about 3019/320, or 9.4 inches, and since the height is
        // above 960 the cover sizes are doubled.
        double screenInches = (diagonal / (DisplayMetrics.DENSITY_DEFAULT * dm.density));
        boolean ismoreThanSixInches = false;
        if (screenInches > 6) {
            ismoreThanSixInches = true;
        }

        int multi = 1;
        if (mReaderShelf.getWindowManager().getDefaultDisplay().getHeight() > 960
                && ismoreThanSixInches) {
            multi = 2;
        }

        mRecentMap = new HashMap<String, String>();

        final LayoutInflater inflater = LayoutInflater.from(mReaderShelf);
        int localSize = mRecentFiles.size();
        for (int pos = 0; pos < localSize; pos++) {
            {
                // 最多显示三本
                if (pos > 2) {
                    break;
                }
                View convertView = null;
                convertView = inflater.inflate(R.layout.home_recent_bookcover, null);

                CoverHolder cover = new CoverHolder();
                cover.cover = (ImageView) convertView.findViewById(R.id.reader_book_cover);
                cover.shadow = (ImageView) convertView.findViewById(R.id.reader_book_cover_shadow);
                // 标识过期
                cover.mTimeOutIcon = (ImageView) convertView
                        .findViewById(R.id.reader_shelf_book_time_out_symbol);
                // The book at this position is assumed to line up with the path at the same index
                // in mRecentFiles.
                BookInfo bookInfo = mReaderDataEntry.getRecentBook(pos);
                // If the recent entry has no cover bitmap, the full book info for the same path is
                // tried before falling back to the default cover image.
                if (bookInfo != null && bookInfo.getCoverBmp() == null) {
                    bookInfo = mReaderDataEntry.getBookInfo(bookInfo.getFilePath());
                }
                if (bookInfo != null && bookInfo.getCoverBmp() != null) {
                    cover.cover.setImageBitmap(bookInfo.getCoverBmp());
                } else {
                    cover.cover.setImageResource(R.drawable.cebx_default_cover);
                }

                String file = mRecentFiles.get(pos);
                if (null != file) {
                    int timeLeft = ReaderDataEntry.getInstance().getTimeLeft(file);
                    // The expired icon is hidden for time left of -1 or more, unless the value
                    // equals one of the two lending error codes; a null path also hides it.
                    if (timeLeft >= -1 && timeLeft != JusCenter.ERROR_REMAINTIME_OUT
                            && timeLeft != JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
                        cover.mTimeOutIcon.setVisibility(View.GONE);
                    } else {
                        cover.mTimeOutIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    cover.mTimeOutIcon.setVisibility(View.GONE);
                }

                cover.cover.setOnClickListener(mOnBookClickListener);
                mRecentMap.put((new StringBuilder().append(cover.cover.hashCode()).toString()),
                        (new StringBuilder().append(pos).toString()));
                // The covers shrink from left to right. Each top margin plus height comes to 100
                // dp (times multi): 0+100, 20+80 and 40+60.
                if (pos == 0) {
                    int width = FontUtil.dip2Px(mReaderShelf, multi * 76);
                    int height = FontUtil.dip2Px(mReaderShelf, multi * 100);
                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(width,
                            height);
                    // 书封
                    cover.cover.setLayoutParams(para);
                } else if (pos == 1) {
                    int width = FontUtil.dip2Px(mReaderShelf, multi * 66);
                    int height = FontUtil.dip2Px(mReaderShelf, multi * 80);
                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(width,
                            height);
                    para.topMargin = FontUtil.dip2Px(mReaderShelf, multi * 20);
                    cover.cover.setLayoutParams(para);
                } else if (pos == 2) {
                    int width = FontUtil.dip2Px(mReaderShelf, multi * 52);
                    int height = FontUtil.dip2Px(mReaderShelf, multi * 60);
                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(width,
                            height);
                    para.topMargin = FontUtil.dip2Px(mReaderShelf, multi * 40);
                    cover.cover.setLayoutParams(para);
                }
                mReaderShelf.mRecentLayout.addView(convertView);
            }
        }

    }

    @Override
    public boolean updateReadingProgress(int openFilePosition) {
        // Only marks the cached list stale so that the next redraw reloads the recent order; false
        // is returned because nothing is redrawn here.
        mNeedUpdateList = true;
        return false;
    }

    @Override
    public void setViewMode(ViewStateDef.ViewMode viewMode) {
    }

    @Override
    public void refreshViewTimeLeftChanged(int pos, int timeLeft) {
    }

    @Override
    public void refreshViewOnBitmapDecoded() {
        doRecentViewShowing();
    }

    @Override
    public boolean updateReadingProgress(int openFilePosition, int progress) {
        return false;
    }

    @Override
    public void updateViewTitle() {
    }
}
