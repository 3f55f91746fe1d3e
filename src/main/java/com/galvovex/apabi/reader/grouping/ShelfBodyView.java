/*
 * Abstract base for a bookshelf body that shows books in the list view owned by the ReaderShelf.
 * The setters wire in the shelf, data entry, buttons and footer layout, and setReaderShelf has to
 * come before initialize, because list setup returns early without a shelf. showView then prepares
 * brief data, lets the subclass fill the view, and starts two cover jobs over the current view's
 * file paths: a decoding task and an extraction thread. The extraction thread reports back through
 * a Handler, file by file. Item clicks go through doOnItemClick, which sends edit-mode clicks to
 * onFileClickedOnEditMode and throttles opening files to one per 3000 ms.
 */
package com.galvovex.apabi.reader.grouping;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.CoverDecodingTask;
import com.galvovex.apabi.reader.readershelf.CoverExtractingThread;
import com.galvovex.apabi.reader.readershelf.DataOperator;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.util.ReaderLog;

import java.util.List;

public abstract class ShelfBodyView {
	private static final String tag = "ShelfBodyView";
	protected ReaderShelf mReaderShelf = null;
	protected ViewStateDef.ViewMode mViewMode;
	protected Button mBtnBookPreView = null;
	protected Button mBtnBookNextView = null;
	protected ReaderDataEntry mReaderDataEntry = null;
	protected Button mGroupBtn = null;

	private Handler mHandler = null;

	/**
	 * The list view counts as ready only when this layout was set before createAndInitListView
	 * ran.
	 */
	private RelativeLayout mFootLayout = null;// 控制是否拖满，有foot为部分

	protected boolean mFileListViewReady = false;

	/**
	 * Starting at -3000 means the first click clears the 3000 ms gap for any current time above
	 * zero.
	 */
	private long mLastTime = -3000;
	private long mCurTime = 0;

	protected DataOperator mDataOperator = null;
	private boolean mRegistered = false;// 是否观察数据质性
	private CoverDecodingTask mCoverDecodingTask = null;

	public ShelfBodyView() {
		super();
	}

	public void clearSelected() {
		if (mDataOperator == null) {
			ReaderLog.e(tag, "no data operator to do this.");
			return;
		}
		mDataOperator.clearAllSelected();
	}

	public boolean isEditMode() {
		return mViewMode == ViewStateDef.ViewMode.EDIT;
	}

	protected void refreshView() {

	}

	abstract void checkInstance();

	public void setReaderShelf(ReaderShelf readerShelf) {
		mReaderShelf = readerShelf;
	}

	protected GroupUIInfoManager getGroupUIInfoMgr() {
		return mReaderShelf.getGroupUIInfoMgr();
	}

	public void setReaderDataEntry(ReaderDataEntry readerData) {
		mReaderDataEntry = readerData;
	}

	public void setGroupButton(Button groupBtn) {
		mGroupBtn = groupBtn;
	}

	public void setFootLayout(RelativeLayout footerLayout) {
		mFootLayout = footerLayout;
	}

	public void setBookPreViewBtn(Button bookPrevViewBtn) {
		mBtnBookPreView = bookPrevViewBtn;
	}

	public void setBookNextViewBtn(Button btnBookNextView) {
		mBtnBookNextView = btnBookNextView;
	}

	/**
	 * The list is created before the operator is set, so list setup never depends on the operator.
	 */
	public void initialize(DataOperator dataOperator) {
		createAndInitListView();
		setDataOperator(dataOperator);
	}

	/**
	 * 显示正常View
	 */
	public void showView() {
		// Every step below reads the operator, so nothing runs without one.
		if (getDataOperator() == null) {
			ReaderLog.e(tag, "data operator not set");
			return;
		}
		// Brief data is prepared first so the subclass's view update and the path lists used by
		// the two cover jobs reflect it.
		getDataOperator().prepareBriefData();
		updateViewOnDataReady();
		runDecodingCoverTask();
		runExtractCoverThread();

	}

	/**
	 * 书架的FileListView是否准备就绪
	 * 
	 * @return true if ready
	 */
	public boolean isFileListViewReady() {
		return mFileListViewReady;
	}

	/**
	 * 点击上一页按钮
	 */
	public void onPrePageBtnClicked() {
		checkInstance();
	}

	/**
	 * 点击下一页按钮
	 */
	public void onNextPageBtnClicked() {
		checkInstance();
	}

	/**
	 * brief .点击列表点击 param
	 */
	public void doOnItemClick(int position) {
		// The time is taken before the edit check, but only a file that actually opens moves
		// mLastTime. Edit-mode clicks are therefore never throttled and never reset the gap.
		mCurTime = System.currentTimeMillis();
		checkInstance();
		if (isEditMode()) {
			String filePath = getPathOfIndex(position);
			onFileClickedOnEditMode(filePath);
			return;
		}
		// Example: a file opens at 10000 ms; a click at 12000 is ignored (gap 2000); a click at
		// 13500 opens (gap 3500) and becomes the new mark.
		if (mCurTime - mLastTime > 3000) {// 点击不能过快
			openFile(position);
			mLastTime = mCurTime;
		}
	}

	/**
	 * 打开文件
	 * 
	 * @param position
	 *            打开书籍的位置
	 */
	public abstract void openFile(int position);

	/**
	 * 检查文件路径，子类可重载
	 */
	protected void checkFilePath(int position) {
	}

	/**
	 * 获得文件路径
	 * 
	 * @param info
	 *            上下文菜单信息
	 */
	public String getFilePath(AdapterView.AdapterContextMenuInfo info) {
		// Subclasses supply the real path; this base version returns an empty string after the
		// instance check.
		checkInstance();
		return "";
	}

	/**
	 * 文件删除后更新
	 * 
	 * @param position
	 *            选中删除文件的位置
	 */
	public void updateAfterFileDeleted(int position, String filePath) {
		checkInstance();
	}

	/**
	 * 删除选中文件
	 */
	public abstract void deleteSelectedFiles();

	/**
	 * 传递选中的文件
	 * 
	 * @param groupId
	 */
	public abstract void transferSelectedFiles(long groupId);

	/**
	 * 获得选中文件路径列表
	 */
	public abstract List<String> getSelectedFiles();

	/**
	 * 封装实例化FileListView方法，可被重载 brief .
	 */
	protected void createAndInitListView() {
		if (mReaderShelf == null) {
			ReaderLog.e(tag, "unexpected null pointer.");
			return;
		}
		ListView lv = createFileListView();

		lv.setVerticalScrollBarEnabled(false);// disable scrollbar

		/** 设置列表项被单击时候的响应函数 */
		lv.setOnItemClickListener(mReaderShelf);

		mReaderShelf.registerForContextMenu(lv);

		// The ready flag depends only on the footer layout, not on whether a list view was
		// obtained.
		mFileListViewReady = mFootLayout != null ? true : false;
	}

	protected abstract BaseAdapter getAdapter();

	/**
	 * Rebinds the shelf's shared list view to whichever adapter the subclass currently provides.
	 */
	public final void updateFileListViewWhenAdapterChanged() {
		BaseAdapter adp = getAdapter();
		if (adp == null) {
			ReaderLog.e(tag, "null adapter.");
			return;
		}
		mReaderShelf.getFileListView().setAdapter(adp);
	}

	/**
	 * Returns null when no shelf is set; createAndInitListView checks for the shelf before calling
	 * this.
	 */
	protected final ListView createFileListView() {
		ListView lv = null;
		if (mReaderShelf == null) {
			ReaderLog.e(tag, "reader shelf not set.");
		} else {
			lv = mReaderShelf.getFileListView();
		}
		return lv;
	}

	public ViewStateDef.ViewMode getViewMode() {
		return mViewMode;
	}

	protected void onFileClickedOnEditMode(String filePath) {
	}

	/**
	 * Returns -1 when the book has no record or its group id was never set; the data entry must be
	 * set beforehand.
	 */
	protected long getGroupId(String pathname) {
		long groupId = -1;
		BookInfo fi = mReaderDataEntry.getBookInfoMgr().getBookInfo(pathname);
		if (fi != null && fi.isGroupIdSet()) {
			groupId = fi.getGroupId();
		} else {
			ReaderLog.e(tag, pathname + "have no group id set");
		}

		return groupId;
	}

	public void setDataOperator(DataOperator dataOperator) {
		mDataOperator = dataOperator;
	}

	protected DataOperator getDataOperator() {
		return mDataOperator;
	}

	/**
	 * Unlike showView, this has no null check, so an operator must already be set.
	 */
	public int getTotalPage() {
		return mDataOperator.getTotalPage();
	}

	public void setBgWhenNoData() {

	}

	/**
	 * Compares by identity and only logs a mismatch; it never replaces the stored operator.
	 */
	public void checkDataOperator(DataOperator dataOperator) {
		if (dataOperator != mDataOperator) {
			ReaderLog.e(tag, "fatal error, data operator not set properly!");
		}
	}

	public abstract void updateViewOnDataReady();

	public void runDecodingCoverTask() {
		List<String> filePathList = getFilePathsOfCurrentView();
		runDecodingCoverTask(filePathList);
	}

	/**
	 * A null or empty list returns early and leaves any earlier task running. Otherwise the
	 * earlier task is cancelled first, so only the newest decoding task works on covers.
	 */
	private void runDecodingCoverTask(List<String> filepaths) {
		if (filepaths == null || filepaths.isEmpty())
			return;
		if (mCoverDecodingTask != null)
			mCoverDecodingTask.cancelRunning();
		mCoverDecodingTask = new CoverDecodingTask();
		mCoverDecodingTask.init(this, filepaths);
		mCoverDecodingTask.execute();
	}

	/**
	 * 运行抽取文件封面文件和摘要信息的工作线程
	 */
	protected void runExtractCoverThread() {
		if (mReaderShelf == null)
			return;

		List<String> filePathList = getFilePathsOfCurrentView();
		runExtractCoverThread(filePathList);
	}

	private void runExtractCoverThread(List<String> filePathList) {
		runExtractCoverThread(mReaderShelf, filePathList);
	}

	/**
	 * A new Handler is made on each call. The no-argument constructor binds it to the calling
	 * thread's looper, so results are delivered on that thread. The thread sends each finished
	 * file under the "path" key.
	 */
	private void runExtractCoverThread(final Context activity,
			List<String> filePathList) {
		if (filePathList == null || filePathList.isEmpty()
				|| mReaderShelf == null)
			return;
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				String filePathDecoded = (String) data.get("path");
				if (filePathDecoded == null) {
					Log.e(tag, filePathDecoded + " thread data transmit error");
				}
				refreshViewOnFileInfoReady(filePathDecoded);
			}
		};

		CoverExtractingThread extractingThread = new CoverExtractingThread(
				filePathList, mHandler);

		extractingThread.start();
	}

	abstract List<String> getFilePathsOfCurrentView();

	/**
	 * 数据块信息准备完毕后刷新
	 * 
	 * @param filePathDecoded
	 *            需要刷新的文件路径
	 */
	public abstract void refreshViewOnFileInfoReady(String filePathDecoded);

	/**
	 * Notifying the adapter redraws rows so that newly decoded covers appear.
	 */
	public void refreshViewOnBitmapDecoded() {
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Only the decoding task is cancelled here.
	 */
	public void closeView() {
		ReaderLog.i(tag, "Close View");
		if (mCoverDecodingTask != null)
			mCoverDecodingTask.cancelRunning();
	}

	public abstract String getPathOfIndex(int index);

	public abstract boolean updateReadingProgress(int position, int progress);

	public abstract boolean updateReadingProgress(int index);

	public abstract void updateViewTitle();

	public abstract void refreshViewTimeLeftChanged(int index, int timeLeft);

	public abstract void setViewMode(ViewStateDef.ViewMode viewMode);

	/**
	 * Synchronized so the flag is read under the instance lock.
	 */
	synchronized boolean isDataReceiverRegistered() {
		return mRegistered;
	}

	public boolean needShowToastForEmptyResult() {
		return true;
	}

}
