/*
 * Handles a file picked in the path browser: stores its directory in the user data, adds it to the
 * shelf database with a DatabaseUpdater, then asks the shelf to open it in the reader.
 * setReaderShelf must be called first, since with no shelf or a null path nothing happens. The
 * updater reports its result code back here, and nonzero codes are logged.
 */
package com.galvovex.apabi.reader.readershelf;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.UserData;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.file.OnFilePathBrowserListener;
import com.galvovex.apabi.reader.view.DatabaseUpdater;
import com.galvovex.apabi.reader.view.DbUpdateReceiver;
import com.galvovex.apabi.util.ReaderLog;

public class OnFileOpenListener implements OnFilePathBrowserListener, DbUpdateReceiver
{
	private ReaderShelf mShelf = null;

	public void setReaderShelf(ReaderShelf shelf)
	{
		mShelf = shelf;
	}

	@Override
	public void onOkListener(String filePath)
	{
		ReaderShelf callerShelf = mShelf;
		if (callerShelf != null && filePath != null)
		{
			// The reader is opened after these steps even when adding to the shelf fails.
			saveUserChoice(filePath);
			addToShelf(filePath);
			callerShelf.callReaderViewActivity(filePath);
		}
	}

	@Override
	public void onCancelListener(String filePath)
	{

	}

	private void saveUserChoice(String filePath)
	{
		UserData userData = ReaderDataEntry.getInstance().getUserData();
		if (userData != null)
		{
			// User data is set up on first use from the cache root; with no root or a failed
			// setup, the directory is not saved.
			if (!userData.isInitialized())
			{
				String cacheDir = ReaderDataEntry.getInstance().getApabiReaderCacheRoot();
				if (cacheDir != null)
				{
					if (!userData.initialize(cacheDir))
					{
						return;
					}
				}
				else
				{
					return;
				}
			}
			userData.setDirectoryForOpenFile(filePath);
		}

	}

	private boolean addToShelf(String filePath)
	{
		boolean success = false;
		ReaderShelf callerShelf = mShelf;
		if (callerShelf != null && filePath != null)
		{
			DatabaseUpdater updater = new DatabaseUpdater();
			updater.setReceiver(this);
			if (updater.initialize(callerShelf, filePath, false))
			{
				updater.setAsLocalRecord();
				// E.g. when the shelf is on the download group, the record goes to the local group
				// and the shelf switches to it.
				long idOfGroupAffected = callerShelf.getCurGroupId();
				// 下载分组不接收手动打开的文件，改为放入本地分组
				if (idOfGroupAffected == ConstantHolder.getInstance().getDownloadGroupId())
				{
					idOfGroupAffected = ConstantHolder.getInstance().getLocalGroupId();
					callerShelf.setCurGroupId(idOfGroupAffected);
				}
				updater.setGroupID(idOfGroupAffected);
				success = updater.doUpdate();
			}
		}
		return success;
	}

	@Override
	public void onResultOfDbUpdate(int errCode)
	{
		// 0 means the update succeeded, so only other codes are logged.
		if (errCode != 0)
		{
			ReaderLog.p("result code of db update", errCode);
		}
	}
}
