/*
 * Drives the paged list form of the bookshelf: the data operator holds the file paths, the current
 * page number, the selection and the page count, and this view turns one page of paths into a list
 * adapter. Almost every action (paging, deleting, transferring, reloading) changes the operator's
 * state and then calls updateViewOnDataReady. That method fixes the page number to the valid
 * range, fetches that page's paths and builds a fresh adapter. It then sets the footer buttons and
 * page label, starts the cover tasks and sets the title. When there are no pages, it shows the
 * empty-list layout instead.
 */
package com.galvovex.apabi.reader.grouping;

import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.readershelf.FileViewAdapterOfEditMode;
import com.galvovex.apabi.reader.readershelf.ShowListViewAdapter;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

/**
 * List-style shelf body; mFileListViewAdapter is null until the first page with files has been
 * built, so the methods that use it check for null first.
 */
public class ListStyleView extends ShelfBodyView {

    private static final String tag = "ListStyleView";
    protected ShowListViewAdapter mFileListViewAdapter = null;

    @Override
    public void onNextPageBtnClicked() {
        super.onNextPageBtnClicked();
        // The parent handler runs first; on the last page the next button is greyed out and a
        // toast is shown instead of moving, otherwise the page number goes up by one and the whole
        // page is rebuilt.
        if (mDataOperator.isReadingLastPage()) {
            mBtnBookNextView.setBackgroundResource(R.drawable.online_nextview_no_responser);
            ReaderToast.getInstance().show(mReaderShelf, R.string.prompt_online_lastview, true);
        } else {
            mDataOperator.setCurPage(mDataOperator.getCurPageNum() + 1, true);
            updateViewOnDataReady();
        }
    }

    @Override
    public void onPrePageBtnClicked() {
        super.onPrePageBtnClicked();

        // Mirror of the next-page handler: on page 1 the previous button is greyed out and a toast
        // is shown, otherwise the page number drops by one and the page is rebuilt.
        if (mDataOperator.isReadingFirstPage()) {
            mBtnBookPreView.setBackgroundResource(R.drawable.online_preview_no_responser);
            ReaderToast.getInstance().show(mReaderShelf, R.string.prompt_online_firstview, true);
        } else {
            mDataOperator.setCurPage(mDataOperator.getCurPageNum() - 1, true);
            updateViewOnDataReady();
        }
    }

    // =====================================================
    /**
     * 获得指定的filePath
     */
    @Override
    public String getFilePath(AdapterView.AdapterContextMenuInfo menuInfo) {
        super.getFilePath(menuInfo);
        // The menu position is an index within the current page, so it resolves through
        // getPathOfIndex rather than into the whole dataset.
        String filePath = getPathOfIndex(menuInfo.position);
        return filePath;
    }

    @Override
    public void updateAfterFileDeleted(int deletePos, String deletefile) {
        super.updateAfterFileDeleted(deletePos, deletefile);
        // With no dataset there is nothing to remove the path from, so the view is only rebuilt;
        // otherwise the data entry first drops the deleted path so that the rebuilt page no longer
        // lists it.
        if (getDataOperator().getCurDataset() == null) {
            updateViewOnDataReady();
        } else {
            // Only logs when the shelf setting is not the list form; the update still goes ahead.
            if (SettingsInfo.getInstance().mBookshelf.mBookshelfState != SettingsInfo.MY_BOOKSHELF_LIST_VIEW) {
                Log.e(deletefile, "view type error. should be list way");
            }
            mReaderDataEntry.updateForPhysicalFileDeleted(deletefile);
            updateViewOnDataReady();
        }
    }

    @Override
    public boolean updateReadingProgress(int openFilePosition) {
        boolean changed = false;
        if (mReaderShelf != null && this.getDataOperator().getCurDataset() != null
                && mFileListViewAdapter != null) {
            // The progress comes from the shelf for the path at this page position; true is
            // returned only when the shelf, dataset and adapter all exist and the value was
            // pushed.
            mFileListViewAdapter.setProgress(openFilePosition, mReaderShelf
                    .getListProgress(mDataOperator.getPageItem(openFilePosition)));
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean updateReadingProgress(int openFilePosition, int progress) {
        boolean changed = false;
        // A negative progress is ignored and reported as unchanged.
        if (mReaderShelf != null && this.getDataOperator().getCurDataset() != null && progress >= 0
                && mFileListViewAdapter != null) {
            mFileListViewAdapter.setProgress(openFilePosition, progress);
            changed = true;
        }
        return changed;
    }

    /**
     * Builds a new adapter for one page, choosing the edit-mode adapter when edit mode is on; a
     * null list leaves the previous adapter in place. The list must be an ArrayList because of the
     * casts below, and the time-left and identifier lists are looked up for the same paths, in the
     * same order.
     */
    private void createAdapter(List<String> nextPageList) {
        if (nextPageList != null) {
            BookInfoMgr bookInfoMgr = mReaderDataEntry.getBookInfoMgr();
            ArrayList<Integer> timeLeftList = mReaderDataEntry
                    .getTimeLeft((ArrayList<String>) nextPageList);
            ArrayList<Boolean> identifiable = mReaderDataEntry.getIdentifier(
                    ((ArrayList<String>) nextPageList), mReaderShelf);
            mFileListViewAdapter = (isEditMode() ? (new FileViewAdapterOfEditMode(mReaderShelf,
                    nextPageList, bookInfoMgr, timeLeftList, identifiable)) : (new ShowListViewAdapter(
                    mReaderShelf, nextPageList, bookInfoMgr, timeLeftList, identifiable)));
        }
    }

    @Override
    protected BaseAdapter getAdapter() {
        return mFileListViewAdapter;
    }

    @Override
    protected void checkFilePath(int position) {
        if (mFileListViewAdapter == null) {
            Log.e(tag, "null list view adapter in checkFilePath");
            return;
        }
        // Only logs the adapter's item at this position, as a diagnostic for getPathOfIndex.
        String str = (String) mFileListViewAdapter.getItem(position);
        Log.e(tag, str);
    }

    /**
     * 将选中文件分配到特定的目录
     * 
     * @param destDirId
     *            对应的目录id
     */
    @Override
    public void transferSelectedFiles(long destDirId) {
        // The selection is cleared after the transfer, and the page is rebuilt so that the
        // adapters drop the old checked state.
        getDataOperator().transferSelectedFiles(destDirId);
        getDataOperator().clearAllSelected();
        // 修改了选中状态，莫忘更新ui
        updateViewOnDataReady();
    }

    @Override
    public void openFile(int position) {
        String filePath = this.getPathOfIndex(position);
        mReaderShelf.callReaderViewActivity(filePath);
    }

    @Override
    public void deleteSelectedFiles() {
        List<String> selected = this.getSelectedFiles();
        // Nothing happens with an empty selection; otherwise the file list is reloaded after the
        // delete so that the page count and page contents are recomputed before the rebuild.
        if (!selected.isEmpty()) {
            this.getDataOperator().deleteSelectedFiles();
            mDataOperator.updateFileList();
            updateViewOnDataReady();
        }
    }

    @Override
    void checkInstance() {
    }

    @Override
    public String getPathOfIndex(int position) {
        // The position is relative to the current page; a null path means the page data and the
        // view disagree, so diagnostics are logged and null is returned to the caller.
        String pathStr = mDataOperator.getPageItem(position);

        if (pathStr == null) {
            checkFilePath(position);
            Log.e(tag, "unexpected error,probably caused by data inconsistence.");
        }

        return pathStr;
    }

    @Override
    public List<String> getSelectedFiles() {
        return this.getDataOperator().getSelectedFiles();
    }

    @Override
    public void setViewMode(ViewStateDef.ViewMode viewMode) {
        if (viewMode != this.mViewMode || this.mFileListViewAdapter == null) {
            this.mViewMode = viewMode;
        }
    }

    @Override
    protected void onFileClickedOnEditMode(String filePath) {
        mFileListViewAdapter.onFileClicked(filePath);
        Log.i(tag, filePath);
    }

    @Override
    public void clearSelected() {
        if (mFileListViewAdapter != null) {
            mFileListViewAdapter.clearSelected();
        }
    }

    @Override
    protected void refreshView() {
        // Redraws the existing adapter without rebuilding it, after first clearing its selection;
        // when the dataset has become empty, the empty-list layout takes over.
        if (this.mFileListViewAdapter == null) {
            Log.e(tag, "null list view adapter.");
        } else {
            mReaderShelf.switchToFullScreen();
            this.mFileListViewAdapter.clearSelected();
            this.getAdapter().notifyDataSetChanged();

            if (this.getDataOperator().isEmptyData()) {
                this.setBgWhenNoData();
            }
        }
    }

    @Override
    public void updateViewOnDataReady() {
        // Full rebuild path; the title is refreshed on every branch, including when there are no
        // pages.
        mReaderShelf.switchToFullScreen();

        if (getDataOperator().getTotalPage() <= 0) {
            setBgWhenNoData();
            updateViewTitle();
            return;
        }

        // 填充footer
        int curPage = correctCurPageNo();
        // The page number is corrected before the fetch, so an out-of-range value left by a delete
        // or transfer still yields a page; an empty result despite a positive page count falls
        // back to the empty layout.
        List<String> nextPageList = getDataOperator().getOnePageList(curPage, true);
        if (nextPageList == null || nextPageList.isEmpty()) {
            Log.e(tag, "interface not inconsistent.");
            setBgWhenNoData();
        } else {
            createAdapter(nextPageList);
            // The order matters: the new adapter must exist before the list is updated, and the
            // cover tasks start only after the page is on screen.
            updateFileListViewWhenAdapterChanged();
            setFooterToList(curPage);
            mReaderShelf.updateLayoutWhenThereAreFiles();
            runDecodingCoverTask();
            runExtractCoverThread();
        }

        updateViewTitle();
    }

    /**
     * 检测当前页码的合理性，并进行一定的调节.
     * <ul>
     * <li>页码超过了最大页数</li>
     * <li>页码刚进入view的未初始化值</li>
     * </ul>
     */
    private int correctCurPageNo() {
        int curPage = getDataOperator().getCurPageNum();
        if (curPage < 1) {
            curPage = 1;
            getDataOperator().setCurPage(curPage, false);
        }

        if (curPage > getDataOperator().getTotalPage()) {
            curPage = getDataOperator().getTotalPage();
            getDataOperator().setCurPage(curPage, false);
        }
        return curPage;
    }

    @Override
    public void setBgWhenNoData() {
        // The empty layout is inflated once and kept on the shelf, then reused on later calls.
        if (mReaderShelf.mLayout4EmptyFileList == null) {
            mReaderShelf.mLayout4EmptyFileList = (RelativeLayout) mReaderShelf.getLayoutInflater().inflate(
                    R.layout.reader_home_book_list_null, null);
        }

        mReaderShelf.updateLayoutVisibilityWhenNoFile();

        DisplayMetrics dm = null;
        dm = new DisplayMetrics();
        mReaderShelf.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The empty layout gets the full screen width and the screen height less 129 pixels; the
        // list container is emptied before it is added, so it is the container's only child.
        int height = dm.heightPixels - 129;
        mReaderShelf.mLayout4EmptyFileList.setLayoutParams(new LinearLayout.LayoutParams(width,
                height));
        mReaderShelf.mShowListContainer.removeAllViews();

        mReaderShelf.mShowListContainer.addView(mReaderShelf.mLayout4EmptyFileList);

        TextView tvListNull = (TextView) mReaderShelf.mLayout4EmptyFileList
                .findViewById(R.id.reader_home_list_null_text);
        tvListNull.setText(getDataOperator().getHintForEmptyDataset());
    }

    /**
     * 设置"下一页"的按钮等的响应.
     */
    protected void setFooterToList(int curPage) {
        int totalPageNum = getDataOperator().getTotalPage();
        // 只有0页的情况
        if (totalPageNum <= 0) {
            // 也不要刻意将上一页下一页按钮状态设为灰，而是显示提示
            Toast.makeText(mReaderShelf, R.string.error_null_book_list, Toast.LENGTH_SHORT).show();
        } else {
            if (curPage == 1) {
                // 第一页
                mBtnBookPreView.setBackgroundResource(R.drawable.online_preview_no_responser);

                if (curPage == totalPageNum) {
                    // 没有下一页
                    mBtnBookNextView.setBackgroundResource(R.drawable.online_nextview_no_responser);
                } else {
                    // 还有下一页
                    mBtnBookNextView.setBackgroundResource(R.drawable.online_nextview);
                }
            } else {
                // 不是第一页，
                if (curPage == totalPageNum) {
                    mBtnBookNextView.setBackgroundResource(R.drawable.online_nextview_no_responser);

                    if (curPage == 1) {
                        mBtnBookPreView
                                .setBackgroundResource(R.drawable.online_preview_no_responser);
                    } else {
                        // 不是第一页
                        mBtnBookPreView.setBackgroundResource(R.drawable.online_preview);
                    }
                } else {
                    // 既不是第一页也不是最后一页
                    mBtnBookPreView.setBackgroundResource(R.drawable.online_preview);
                    mBtnBookNextView.setBackgroundResource(R.drawable.online_nextview);
                }
            }

            // 显示页码
            mReaderShelf.mListItemCurView.setText(new StringBuilder().append(curPage).append('/')
                    .append(totalPageNum).toString());
        }
    }

    @Override
    public void updateViewTitle() {
        if (mDataOperator == null) {
            Log.e(tag, "not ready to set title for data operator not created.");
            return;
        }
        String title = mDataOperator.getTitle();
        // A null or empty title is replaced by an empty string, so the shelf never receives null.
        if (title == null || title.length() == 0) {
            Log.e(tag, "title null or emtpy");
            title = "";
        }
        mReaderShelf.setListViewTitle(title);
    }

    @Override
    List<String> getFilePathsOfCurrentView() {
        if (getDataOperator().getTotalPage() <= 0) {
            return null;
        }
        int curPage = correctCurPageNo();
        List<String> nextPageList = getDataOperator().getOnePageList(curPage, true);
        return nextPageList;
    }

    @Override
    public void refreshViewOnFileInfoReady(String filePath) {
        if (getAdapter() == null) {
            ReaderLog.e(tag,
                    new StringBuilder(String.valueOf(filePath)).append(" cover extracted but view not updated")
                            .toString());
            return;
        }
        // A cover or info update for a path that is not on the visible page causes no redraw.
        List<String> curShowPathList = this.getFilePathsOfCurrentView();
        if (curShowPathList == null) {
            return;
        }
        if (curShowPathList.contains(filePath)) {
            this.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void refreshViewTimeLeftChanged(int pos, int timeLeft) {
        if (pos >= 0 && this.getAdapter() != null) {
            ((ShowListViewAdapter) this.getAdapter()).setTimeLeft(pos, timeLeft);
        }
    }

    @Override
    public boolean needShowToastForEmptyResult() {
        return false;
    }
}
