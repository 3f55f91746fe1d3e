/*
 * Supplies a bookshelf view with the book list, paging, title, sorting and file selection of one
 * group, keyed by the group id given through setGroupId. Book lists and file moves go through the
 * reader data entry, the current page number of each group is kept by the GroupUIInfoManager set
 * through setGroupUIInfoMgr, and the group name and sort field are read from and written to the
 * group table of the database. Both setters must run before the paging methods, since those
 * methods read the id and the manager field on every call.
 */
package com.galvovex.apabi.reader.readershelf;

import android.util.Log;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.database.ReaderDbOpHelper;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ReaderLog;

import java.util.List;

/**
 * 分组书架的数据模型类
 * 
 */
public class GroupDataOperator extends DataOperator
{
	private static final String tag = "GroupDataOperator";

	/**
	 * Stays 0 until setGroupId is called; every query in this class passes this id.
	 */
	private long mGroupId;
	private GroupUIInfoManager mGroupUIInfoMgr;

	@Override
	public List<String> getCurDataset()
	{
		return getReaderDataEntry().getBooklistOfGroup(getGroupId());
	}

	public void setGroupId(long groupId)
	{
		mGroupId = groupId;
	}

	public long getGroupId()
	{
		return mGroupId;
	}

	@Override
	public List<String> getOnePageList(int pageNo)
	{

		return getGroupUIInfoMgr().getOnePageListOfGroup(pageNo, getGroupId());
	}

	public void setGroupUIInfoMgr(GroupUIInfoManager mgr)
	{
		mGroupUIInfoMgr = mgr;
	}

	public GroupUIInfoManager getGroupUIInfoMgr()
	{
		return mGroupUIInfoMgr;
	}

	@Override
	public String getBookByPos(int pos)
	{
		return ReaderDataEntry.getInstance().getBookByGroupIdAndPos(getGroupId(), pos);
	}

	protected ReaderDatabase getDB()
	{
		return ReaderDatabase.getInstance();
	}
	
	@Override
	public String getTitle()
	{
		String groupName = "";
		GroupRecord record;
		// The title is empty when the record is missing or invalid, but only the missing case is
		// logged.
		record = getDB().getGroupTableManager().getGroupRecord(getGroupId());
		if (record != null && record.isValid())
		{
			groupName = record.getGroupName();
		}
		else
		{
			if (null == record)
			{
				Log.e(tag, "null returned by getGroupRecord for getTitle.");
			}
		}
		return groupName;
	}

	@Override
	public void updateData()
	{
		mReaderShelf.updateDataOfGroup(getGroupId());
	}

	@Override
	public String getPageItem(int pos)
	{
		return getGroupUIInfoMgr().getPageItem(getGroupId(), pos);
	}

	@Override
	public int getCurPageNum()
	{
		return getGroupUIInfoMgr().getCurPageNum(getGroupId());
	}

	@Override
	public boolean isReadingLastPage()
	{
		boolean bRet = false;
		long groupId = getGroupId();
		// A page number of 0 also counts as the last page; e.g. with 3 pages, current 3 gives
		// true, current 2 gives false.
		if (getGroupUIInfoMgr().getCurPageNum(groupId) == getTotalPage(groupId)
				|| getGroupUIInfoMgr().getCurPageNum(groupId) == 0)
		{
			bRet = true;
		}
		return bRet;
	}

	public int getTotalPage(long groupId)
	{
		int totalPage;
		// Without a data entry the total is -1, so paging checks against it fail.
		if (getReaderDataEntry() == null)
		{
			Log.w(tag, "ReaderDataEntry instance not set");
			totalPage = -1;
		}
		else
		{
			List<String> bookList = getReaderDataEntry().getBooklistOfGroup(groupId);
			totalPage = getTotalPage(bookList);
		}
		return totalPage;
	}

	@Override
	public int getTotalPage()
	{
		return getTotalPage(getGroupId());
	}

	@Override
	public void setCurPage(int page, boolean redraw)
	{
		// Accepts only 1..total; e.g. with 4 pages, 5 is logged and the stored page stays
		// unchanged, and with 0 pages every page is rejected.
		if (page >= 1 && page <= getTotalPage())
		{
			Long groupId = getGroupId();
			// The page is stored in the manager before the visible list is rebuilt for that page.
			getGroupUIInfoMgr().setCurPageNum(page, groupId);
			updateCurViewList(groupId, page, true);
		}
		else
		{
			Log.e(tag, "page number out of range");
		}
	}

	@Override
	public boolean isReadingFirstPage()
	{
		return getCurPageNum() == 1;
	}

	@Override
	public void updateFileList()
	{
		ReaderDataEntry.getInstance().updateFileListOfGroupCustomizedly(getGroupId(), true);
	}

	@Override
	public List<String> getSelectedFiles()
	{
		List<String> selectedFiles = getReaderDataEntry().getSelectedFiles(getGroupId());
		if(selectedFiles == null)
			Log.e(tag,"error");
		return selectedFiles;
	}

	@Override
	public void transferSelectedFiles(long destId)
	{
		List<String> selectedFiles = getSelectedFiles();
		if(!selectedFiles.isEmpty())
		{
			long srcId = getGroupId();
			// Moving to the same group is skipped; otherwise each selected path is moved one by
			// one from this group to destId.
			if(destId == srcId){
				Log.w(tag, "not transfered for dest group is current group.");
			}
			else
			{
				for(String branchpath : selectedFiles)
				{
					getReaderDataEntry().transferFileRecord(srcId, branchpath, destId);
				}
				
			}
		}
	}

	@Override
	public boolean isDataReady()
	{
		// The result is false when the group's book list is not ready, or at the first book whose
		// file info is not ready.
		boolean ret = true;

		if (getReaderDataEntry() == null)
		{
			Log.w(tag, "exeception ReaderDataEntry instance not set");
		}
		else
		{
			if (getReaderDataEntry().isBooklistReady(getGroupId()))
			{
				List<String> bookList = getReaderDataEntry().getBooklistOfGroup(getGroupId());
				for (String path : bookList)
				{
					if (!super.isFileInfoDataReady(path))
					{
						Log.e(tag, "file info not ready " + path);
						ret = false;
						break;
					}
				}
			}
			else
			{
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public String getHintForEmptyDataset()
	{
		return super.getString(R.string.no_books_in_this_group);
	}

	@Override
	public boolean sort(String sortType)
	{
		// The sort field is written and the list rebuilt only when the new type differs from the
		// stored one; the method returns true in both cases.
		if (!ReaderDbOpHelper.isEqualToOldSortField(getGroupId(), sortType))
		{
			ReaderLog.i(tag, "set sort by " + sortType);
			getDB().getGroupTableManager().setGroupSortField(sortType, getGroupId());
			ReaderLog.i(tag, "sor by value in db "
					+ getDB().getGroupTableManager().getGroupSortField(getGroupId()));

			// The file list is rebuilt with false here, unlike updateFileList and
			// prepareBriefData, and the view is redrawn afterwards.
			ReaderDataEntry.getInstance().updateFileListOfGroupCustomizedly(getGroupId(), false);
			this.updateView();
		}

		return true;
	}

	@Override
	public String getCurSortType()
	{
		return getDB().getGroupTableManager().getGroupSortField(getGroupId());
	}
	
	@Override
	public void prepareBriefData()
	{
		ReaderDataEntry.getInstance().updateFileListOfGroupCustomizedly(getGroupId(), true);
	}
}
