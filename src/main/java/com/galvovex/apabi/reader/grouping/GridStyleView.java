/*
 * Shows the shelf's books as a grid, linking a data operator with the reader shelf. The data
 * operator holds the current list of paths, the selection and the title. The reader shelf owns the
 * grid adapter, the grid title and grid redraws. Delete, transfer and clear-selection first change
 * the operator's data, then rebuild the adapter from getCurDataset() and redraw the grid.
 * Cover-ready callbacks redraw only when the path is in the current list. The list for the current
 * view puts recent books ahead of that list.
 */
package com.galvovex.apabi.reader.grouping;

import android.util.Log;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.readershelf.ReaderShelfImageAdapter;
import com.galvovex.apabi.util.ReaderLog;

import java.util.ArrayList;
import java.util.List;

public class GridStyleView extends ShelfBodyView {

	private static final String tag = "GridWayView";

	@Override
	void checkInstance() {
	}

	@Override
	public void deleteSelectedFiles() {
		// The operator deletes first, so updateAdapterData() reads the list with those files
		// already gone before the grid is redrawn.
		getDataOperator().deleteSelectedFiles();
		updateAdapterData();
		mReaderShelf.refreshGridView();
	}

	@Override
	protected BaseAdapter getAdapter() {
		return mReaderShelf.getGridViewAdapter();
	}

	@Override
	public String getPathOfIndex(int pos) {
		return getDataOperator().getBookByPos(pos);
	}

	@Override
	public List<String> getSelectedFiles() {
		return mDataOperator.getSelectedFiles();
	}

	@Override
	public void openFile(int position) {
		String filePath = getPathOfIndex(position);
		mReaderShelf.callReaderViewActivity(filePath);
	}

	@Override
	public void transferSelectedFiles(long destGroupId) {
		getDataOperator().transferSelectedFiles(destGroupId);

		// Selection is cleared after the move, so the moved files are no longer marked.
		// updateData() then reloads the list before the adapter is rebuilt from it.
		getDataOperator().clearAllSelected();

		getDataOperator().updateData();
		updateAdapterData();
		refreshView();
	}

	@Override
	public boolean updateReadingProgress(int openFilePosition) {
		Log.e(tag, "do nothing here");

		// Grid mode never records reading progress, so this always reports false.
		return false;
	}

	@Override
	public String getFilePath(AdapterView.AdapterContextMenuInfo info) {
		// The superclass result is discarded; the path is looked up in the operator's list at the
		// menu item's position.
		super.getFilePath(info);

		String filePath = getDataOperator().getBookByPos(info.position);
		return filePath;
	}

	@Override
	public void updateAfterFileDeleted(int position, String filePath) {
		super.updateAfterFileDeleted(position, filePath);
		// Only when a list is loaded is the data entry told about the deleted file and the
		// operator's data reloaded.
		if (getDataOperator().getCurDataset() != null) {
			mReaderDataEntry.updateForPhysicalFileDeleted(filePath);
			getDataOperator().updateData();
		}
	}

	@Override
	public void setViewMode(ViewStateDef.ViewMode mode) {
		mViewMode = mode;
	}


	@Override
	public void updateViewOnDataReady() {
		updateAdapterData();
		updateViewTitle();
	}

	private void updateAdapterData() {
		List<String> dataset = getDataOperator().getCurDataset();
		// A null or empty list is only logged and is still handed to the shelf, which then shows
		// an empty grid.
		if (dataset == null || dataset.isEmpty()) {
			Log.w(tag, "no files to show");
		}
		mReaderShelf.setGridViewAdapter(dataset);
	}

	@Override
	protected void onFileClickedOnEditMode(String path) {
		// In edit mode a click toggles the file's selection instead of opening it.
		mReaderShelf.onReverseSelectedFile(path);
		mReaderShelf.refreshGridView();
	}

	@Override
	public void clearSelected() {
		getDataOperator().clearAllSelected();
		refreshView();
	}

	@Override
	protected void refreshView() {
		if (mReaderShelf != null) {
			mReaderShelf.refreshGridView();
		}
	}

	@Override
	public void refreshViewOnFileInfoReady(String path) {
		// The recent-books view is updated first, even when the grid itself cannot be.
		mReaderShelf.refreshRecentViewOnFileInfoReady(path);

		if (getAdapter() == null || getDataOperator() == null) {
			ReaderLog.e(tag, path + " cover extracted but view not updated");
			return;
		}

		List<String> currentShowingList = getDataOperator().getCurDataset();

		if (currentShowingList == null) {
			return;
		}

		// only refresh when the file is among the ones currently shown
		if (currentShowingList.contains(path)) {
			getAdapter().notifyDataSetChanged();
		}

	}

	@Override
	public void updateViewTitle() {
		if (mDataOperator == null) {
			Log.e(tag, "not ready to set title for data operator not created.");
			return;
		}

		String title = mDataOperator.getTitle();
		// An empty or null title is logged but still passed to the grid.
		if (title == null || title.length() == 0) {
			Log.e(tag, "title null or emtpy");
		}

		mReaderShelf.setGridViewTitle(title);
	}

	@Override
	List<String> getFilePathsOfCurrentView() {
		if (getDataOperator() == null) {
			Log.e(tag, "IllegalState : mDataOperator is null in getFilePathsOfCurrentView.");

			// Returns null rather than an empty list when no operator exists, so callers must
			// check for it.
			return null;
		}
		List<String> dataset = getDataOperator().getCurDataset();
		// A null dataset from getCurDataset() is taken as an empty list. The copy
		// keeps the operator's dataset untouched when recents are prepended.
		List<String> ret = dataset == null ? new ArrayList<String>() : cloneList(dataset);

		// recent books come first, followed by the current dataset
		List<String> recents = createPathList(mReaderDataEntry.getRecentReadingMgr().getRecentBookList());
		// For example, recents [a, b] and list [c] give [a, b, c]; a null recent list leaves just
		// the copy [c]. A path in both lists appears twice.
		if (recents != null) {
			recents.addAll(ret);
			ret = recents;
		}

		return ret;
	}

	private List<String> createPathList(List<BookInfo> recentBookList) {
		// Null maps to null so the caller skips prepending; an empty list yields an empty path
		// list.
		if (recentBookList == null) {
			return null;
		}

		List<String> paths = new ArrayList<String>();
		for (BookInfo e : recentBookList) {
			paths.add(e.getFilePath());
		}

		return paths;
	}

	private List<String> cloneList(List<String> list) {
		List<String> ret = new ArrayList<String>();
		ret.addAll(list);

		return ret;
	}

	@Override
	public void refreshViewTimeLeftChanged(int pos, int timeLeft) {
		// Negative positions are ignored. The adapter is cast to ReaderShelfImageAdapter to set
		// that cell's time-left value.
		if (pos < 0) {
			return;
		}

		if (getAdapter() == null) {
			return;
		}

		((ReaderShelfImageAdapter) getAdapter()).setTimeLeft(pos, timeLeft);
	}

	@Override
	public boolean updateReadingProgress(int openFilePosition, int mPreOffset) {
		// This overload also reports false without updating any progress.
		return false;
	}

}
