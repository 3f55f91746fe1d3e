/*
 * Activity that shows the book shelf. It also routes shelf actions on books: opening, deleting,
 * giving back, renewing, re-borrowing, moving between groups and searching. The first instance
 * loads the reader libraries on a background task and builds the shelf when that task finishes. A
 * later instance builds the shelf at once and rescans the storage folder. What the shelf shows
 * comes from two pieces of state that are rebuilt together: mDataOperator (a group or search
 * dataset) and mBodyView (a grid or list ShelfBodyView made by GroupViewCreator). The operator
 * must be replaced before createBodyViewAndLinkDataOperator runs, so the new view links to it.
 * Results from the reading, store, settings and grouping activities come back through
 * onActivityResult. The shown group's view state is saved to the database in onDestroy.
 */
package com.galvovex.apabi.reader.readershelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.apabiid.MD5Encryption;
import com.galvovex.apabi.domain.ApabiUserDownloadStatus;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.BookInfoMgr;
import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.common.GroupRecord;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.database.ReaderDbOpHelper;
import com.galvovex.apabi.reader.grouping.GroupSelectActivity;
import com.galvovex.apabi.reader.grouping.GroupUIInfoManager;
import com.galvovex.apabi.reader.grouping.GroupViewCreator;
import com.galvovex.apabi.reader.grouping.GroupingActivity;
import com.galvovex.apabi.reader.grouping.ShelfBodyView;
import com.galvovex.apabi.reader.grouping.ViewStateDef;
import com.galvovex.apabi.reader.shuyuan.AppManager;
import com.galvovex.apabi.reader.shuyuan.ShuyuanLoginDialog;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;
import com.galvovex.apabi.reader.view.reusable.OnTouchFinishDlg;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.BookUtils;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.Statis;
import com.galvovex.apabi.util.StringUtil;
import com.galvovex.apabi.util.WirelessNetworkChecker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReaderShelf extends Activity implements AdapterView.OnItemClickListener {
	private static final String tag = "ReaderShelf";
	/**
	 * Read once, when the instance is built. onSwitchToGridViewListener compares it with the shown
	 * group to pick which slide-in animation to run.
	 */
	private final long HOMECONTENT_BOOKSHELF_LOCAL = ConstantHolder.getInstance()
			.getLocalGroupId(); 
	/**
	 * Read once, when the instance is built. refreshWhenBackFromAtv compares it with the shown
	 * group to decide whether to reload downloads after the store activity returns.
	 */
	private final long HOMECONTENT_BOOKSHELF_DOWNLOAD = ConstantHolder
			.getInstance().getDownloadGroupId(); 
	/**
	 * Static, so every shelf instance shares the one ReaderDataEntry singleton. onCreate assigns
	 * it.
	 */
	private static ReaderDataEntry mReaderDataEntry;


	/**
	 * Request codes for startActivityForResult. HOMECONTENT_BOOKSHELF_READING is also compared
	 * with the result code in onActivityResult.
	 */
	public static final int HOMECONTENT_BOOKSHELF_STORE = 11, HOMECONTENT_BOOKSHELF_SETTINGS = 12, HOMECONTENT_BOOKSHELF_READING = 13;

	/**
	 * Default click type. GroupViewCreator.setViewMode applies it to each newly created body view.
	 */
	public static final int HOMECONTENT_BOOKSHELF_GROUP = 101;

	public static final int HOMECONTENT_BOOKSHELF_EDIT = 102;

	/**
	 * Pixels that one tap on a recent-reading arrow scrolls: the right arrow scrolls by +132 and
	 * the left arrow by -132.
	 */
	public static final int RECENT_ITEM_WIDTH = 132;	

	public static final int READER_SHELF_BOOK_DETAIL_SINGLE_LINE_CHN_CHAR_COUNT = 9;	
	public static final int READER_SHELF_BOOK_DETAIL_SINGLE_LINE_ENG_CHAR_COUNT = 18;	

	/**
	 * Id of the group now shown. initMyBookshelfState loads it from the database, with the local
	 * group as fallback for an invalid id. showViewOfGroup, processGroupActivityResult and
	 * setCurGroupId change it, and saveStateToDatabase writes it back.
	 */
	private long mHomeContentGroupType;

	/**
	 * View mode that is applied again each time the body view is recreated.
	 */
	int mHomeContentClickType = HOMECONTENT_BOOKSHELF_GROUP;
	RelativeLayout mSearchLayout;

	TextView mSearchContent;

	private Button mBtnBookNextView;

	private Button mBtnBookPreView;

	private Animation mAnimationLocal, mAnimationDownload;

	private RelativeLayout mFooterLayout;

	/**
	 * Row clicked last. It is the fallback when the reading-progress lookup by path returns -1
	 * after the reader activity returns.
	 */
	private int mOpenFilePosition = 0;
	/**
	 * Set only by callReaderViewActivity, after the file-exists check. It is used to find the
	 * opened book's row again when the reader returns.
	 */
	private String mOpenFilePath = null;

	public TextView mListItemCurView;

	Button mBtnGroupOrSort,
			mBtnOpenFile, mBtnSearch, mBtnSearchExe, mBtnEditModeOrMove, mBtnDelete;
	
	Button mBtnSettings,mBtnShuyuan,mBtnQuit;
	

	/**
	 * Storage folder as of the last scan; after settings return, a different path triggers a
	 * rescan. Only the branch for an already-created instance assigns it. On the first-instance
	 * path it stays "", so any non-null path returned from settings starts a scan.
	 */
	private String mSourceLocalPath = "";

	/**
	 * Looked up lazily by getFileListView, and added to mShowListContainer again by
	 * updateLayoutWhenThereAreFiles.
	 */
	protected ListView mFileListView = null;

	/**
	 * Null until showShelfContent runs. Key handling and the view switches check for null before
	 * using it.
	 */
	private ReaderShelfBottomButtonMgr mReaderShelfBottomButtonMgr = null;
	/**
	 * Replaced by each createBodyViewAndLinkDataOperator call, which first destroys the previous
	 * view.
	 */
	ShelfBodyView mBodyView = null;
	/**
	 * Created on first use by updateRecentFileList and kept afterwards.
	 */
	private ShelfBodyView mRecentFilesView = null;

	private GroupUIInfoManager mGroupUIInfoMgr = null;

	public RelativeLayout mLayout4EmptyFileList = null;

	/**
	 * Either a GroupDataOperator or a SearchDataOperator. The body view reads its dataset, and the
	 * back key asks it whether to exit.
	 */
	private DataOperator mDataOperator = null;
	
	/**
	 * Intent to ShuyuanReader, built in showShelfBrief. The search listener adds the "kw" extra
	 * before starting it.
	 */
	private Intent mIntent;
	
	/**
	 * Set when the back key goes down; onKeyUp reads it and clears it, so the activity finishes
	 * only when the key is released.
	 */
	private boolean mShouldQueryQuit = false;

	/**
	 * Set by setCurGroupId when the id really changes, and cleared by showViewOfGroup.
	 * onActivityResult rebuilds the group view only while it is set.
	 */
	private boolean mGroupIdChanged = false;

	/**
	 * Shared by all four grid/list buttons, and flips the current mode. The body view for the
	 * target mode is built first, so the switch method's checkDataOperator and showView act on the
	 * new view. Only then is the new mode stored in SettingsInfo. isListViewWay therefore still
	 * reports the old mode while the switch runs.
	 */
	View.OnClickListener mListViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isListViewWay()) {
				createBodyViewAndLinkDataOperator(false);
				onSwitchToGridViewListener(false);
				SettingsInfo.getInstance().mBookshelf.mBookshelfState = SettingsInfo.MY_BOOKSHELF_GRID_VIEW;
			} else {
				createBodyViewAndLinkDataOperator(true);
				onSwitchToListViewListener(false);
				SettingsInfo.getInstance().mBookshelf.mBookshelfState = SettingsInfo.MY_BOOKSHELF_LIST_VIEW;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before getInstance, because getInstance creates the instance and afterwards
		// the flag could no longer tell a first launch apart.
		boolean isInstCreated = ReaderDataEntry.isInstanceCreated();
		mReaderDataEntry = ReaderDataEntry.getInstance();
		mReaderDataEntry.ensureDatabaseOpen(this);
		AppManager.getAppManager().addActivity(this);
		// Inflates and sets the home layout first, so the views that later steps look up by id
		// already exist.
		LayoutInflater factory = showShelfBrief();	
		// First launch: the native library and reader resources load off the UI thread, and the
		// shelf is built in onPostExecute. Otherwise the shelf is built now and a scan runs with
		// no dialog, keeping old files and updating only if records changed.
		if (!isInstCreated) {
			initializeAsyncly(factory);
		} else {
			showShelfContentAndUpdateIfNeed(factory);
			startScanningFolderTask(false, true, true);
			mSourceLocalPath = SettingsInfo.getInstance().getFileStorePath();
		}
	}
	
	private void showShelfContentAndUpdateIfNeed(LayoutInflater li)
	{
		// The shelf content is built before setLanguage resets the configuration locale.
		showShelfContent(li);
		updateIfNeed();
		setLanguage();		
	}
	
	private void updateIfNeed()
	{
	}
	
	/**
	 * Order matters. The grid and list lookups fill mFooterLayout, mBtnBookNextView and
	 * mBtnBookPreView, which initMyBookshelfState hands to GroupViewCreator.create. Only after
	 * that can the bottom buttons and the body view be set up, and the grid view registered for
	 * long-press menus.
	 */
	private void showShelfContent(LayoutInflater factory)
	{
		createViewForGridWay();
		createViewsForListWay(factory);
		mReaderShelfBottomButtonMgr = new ReaderShelfBottomButtonMgr();
		mReaderShelfBottomButtonMgr.setReaderShelfActivity(this);
		mReaderShelfBottomButtonMgr.initialize();
		initMyBookshelfState();
		registerForContextMenu(mBookShelfGridView);
		showToastIfRequired();
	}
	
	/**
	 * Returns the inflater so the caller can reuse it for the list footer once the data is ready.
	 */
	private LayoutInflater showShelfBrief()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout homeLayout = (RelativeLayout) factory.inflate(R.layout.reader_home, null);
		setContentView(homeLayout);
		mIntent = new Intent(Intent.ACTION_MAIN).setClass(
				this,
				ShuyuanReader.class);
		return factory;
	}

	/**
	 * Background step: loads the library, sets the device id if missing, loads base resources and
	 * the CEBX kit, then initializes the reader. The result is -1 if initReader fails or the
	 * reader still reports itself uninitialized, and 0 otherwise. onPostExecute builds the shelf
	 * whatever the result was.
	 */
	private void initializeAsyncly(final LayoutInflater factory) {
		BackgroundTask task = new BackgroundTask();
		OnBackGroundTask called = new OnBackGroundTask() {
			@Override
			public Integer onBackgroundRunning() {
				mReaderDataEntry.loadLibrary();
				Context context = ReaderShelf.this;
				mReaderDataEntry.setDeviceIdIfNotSet(context);
				mReaderDataEntry.initReaderBaseResources(context, false);
				if (!mReaderDataEntry.isCEBXKitInitialized()) {
					mReaderDataEntry.initCEBXKitWrapper(context);
				}
				BookUtils.ScanningParam scanningParam = new BookUtils.ScanningParam();
				Integer result;
				if (!mReaderDataEntry.isReaderInitialized()
						&& !mReaderDataEntry.initReader(context, scanningParam)) {
					result = -1;
				} else if (!mReaderDataEntry.isReaderInitialized()) {
					ReaderLog.e(tag, "program error.");
					result = -1;
				} else {
					result = 0;
				}
				return result;
			}
			
			@Override
			public void onPostExecute(Integer result) {
				showShelfContentAndUpdateIfNeed(factory);
			}			
		};
		task.init(this, null, called);
		task.execute();
	}

	public long getCurGroupId() {
		return mHomeContentGroupType;
	}

	/**
	 * Marks the group as changed only when the id differs. Passing the current id leaves
	 * mGroupIdChanged untouched.
	 */
	public void setCurGroupId(long groupId) {
		if (mHomeContentGroupType != groupId) {
			mGroupIdChanged = true;
		}
		mHomeContentGroupType = groupId;
	}

	/**
	 * Shows ToastContent only when the launching intent carries FileOpenFlag=true. A missing
	 * ToastContent is logged, and no toast is shown.
	 */
	private void showToastIfRequired() {
		Intent intent = getIntent();
		if (intent != null) {
			boolean haveToast = intent.getBooleanExtra(
					"FileOpenFlag", false);
			if (haveToast) {
				String toastContent = intent
						.getStringExtra("ToastContent");
				if (null == toastContent) {
					ReaderLog.e(tag, "content of toast is empty!");
				} else {
					ReaderToast.getInstance().show(this, toastContent, true);
				}
			}
		}
	}
	

	/**
	 * The footer holds the previous/next page buttons and the current-page label that the list
	 * body view pages with. It is added to the list view as a footer. Both list-area mode buttons
	 * use the shared toggle listener.
	 */
	private void createViewsForListWay(LayoutInflater factory) {
		mShowListLayout = (LinearLayout) findViewById(R.id.reader_home_listview_layout);
		mShowListContainer = (LinearLayout) findViewById(R.id.reader_home_listview_container);
		mListViewTitle = (TextView) findViewById(R.id.reader_home_listview_title);
		mFooterLayout = (RelativeLayout) factory.inflate(
				R.layout.control_store_listitem, null);
		getFileListView().addFooterView(mFooterLayout);
		mBtnBookPreView = (Button) mFooterLayout
				.findViewById(R.id.btn_cnotrol_listitem_preview);
		mBtnBookNextView = (Button) mFooterLayout
				.findViewById(R.id.btn_control_listitem_nextview);
		mBtnBookPreView.setOnClickListener(mPrePageListener);
		mBtnBookNextView.setOnClickListener(mNextPageListener);
		mListItemCurView = (TextView) mFooterLayout
				.findViewById(R.id.control_listItem_cur_view);
		mBtnGridView2 = (ImageButton) findViewById(R.id.btn_reader_home_gridview2);
		mBtnGridView2.setOnClickListener(mListViewListener);
		mBtnListView2 = (ImageButton) findViewById(R.id.btn_reader_home_listview2);
		mBtnListView2.setOnClickListener(mListViewListener);
		btnSearchInXuezhi = (Button)findViewById(R.id.btn_reader_search_in_xuezhi);
		btnSearchInXuezhi.setOnClickListener(mSearchInXuezhiListener);
	}

	/**
	 * The id comes from ReaderDbOpHelper, not from mHomeContentGroupType. A missing or invalid
	 * group record yields an empty title.
	 */
	private String getCurGroupName() {
		long groupId = ReaderDbOpHelper.getCurGroupId();
		GroupRecord rec = ReaderDatabase.getInstance().getGroupTableManager()
				.getGroupRecord(groupId);
		String name;
		if (rec == null) {
			name = "";
			Log.e("ReaderShelf","group record null,exception in getCurGroupName");
		}else {
			name = rec.isValid()?rec.getGroupName():"";
		}
		
		
		return name;
	}
	
	/**
	 * Finds the grid-mode views, sets the grid title to the current group name and loads the two
	 * slide-in animations. The grid button starts disabled, and the switch methods set the final
	 * enabled states later.
	 */
	private void createViewForGridWay() {
		// init all the controls
		mShelfCenterContent = (LinearLayout) findViewById(R.id.layout_home_shelfCenter);
		mContentAll = (RelativeLayout) findViewById(R.id.layout_home_content_all);
		mRecentReadContent = (RelativeLayout) findViewById(R.id.layout_home_recentRead);	
		mRecentLayout = (LinearLayout) findViewById(R.id.recent_scroll_linearLayout);
		mRecentHorScroll = (HorizontalScrollView) findViewById(R.id.recent_scroll);
		mBtnLeft = (ImageButton) findViewById(R.id.bt_left);
		mBtnRight = (ImageButton) findViewById(R.id.bt_right);
		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 mRecentHorScroll.smoothScrollBy(-RECENT_ITEM_WIDTH, 0);	
			}
		});
		mBtnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 mRecentHorScroll.smoothScrollBy(RECENT_ITEM_WIDTH, 0);					
			}
		});
		
		mHomeContentLayout = (RelativeLayout) findViewById(R.id.layout_home_content);
		mShelfBottomTitle = (TextView) findViewById(R.id.home_bookList_tittle);
		mShelfBottomTitle.setText(getCurGroupName());
		mBookShelfGridView = (GridView) findViewById(R.id.home_gridView);

		mAnimationLocal = AnimationUtils.loadAnimation(this,
				R.anim.bookshelf_local_right_in);
		mAnimationDownload = AnimationUtils.loadAnimation(this,
				R.anim.bookshelf_download_left_in);
		// event register
		mBtnGridView = (ImageButton) findViewById(R.id.btn_reader_home_gridview);
		mBtnGridView.setEnabled(false);
		mBtnGridView.setOnClickListener(mListViewListener);
		mBtnListView = (ImageButton) findViewById(R.id.btn_reader_home_listview);
		mBtnListView.setOnClickListener(mListViewListener);
	}

	/**
	 * Cached after the first lookup, so later calls return the same view even after it is removed
	 * from its container.
	 */
	public ListView getFileListView() {
		if (mFileListView != null) {
			return mFileListView;
		}
		mFileListView = (ListView) findViewById(R.id.reader_home_local_listView);
		return mFileListView;
	}

	/**
	 * The group comes from the database's extra-info table, and an invalid id falls back to the
	 * local group. The switch runs with isBootTime=true, so no slide animation plays at startup.
	 */
	private void initMyBookshelfState() {
		long curGroupId = ReaderDatabase.getInstance()
				.getExtraInfoTableManager().getCurrentGroupId();
		if (!ConstantHolder.getInstance().isValidGroupId(curGroupId)) {
			mHomeContentGroupType = ConstantHolder.getInstance()
					.getLocalGroupId();
		} else {
			mHomeContentGroupType = curGroupId;
		}

		createGroupDataOperator();
		createBodyViewAndLinkDataOperator(isListViewWay());
		GroupViewCreator.setViewMode(mBodyView, mHomeContentClickType);

		if (!getGroupUIInfoMgr().loadGroupViewState()) {
			Log.e(tag, "load group view state failed");
		}
		if (isListViewWay()) {
			onSwitchToListViewListener(true);
		} else {
			onSwitchToGridViewListener(true);
		}
	}



	public boolean isListViewWay() {
		return SettingsInfo.getInstance().mBookshelf.mBookshelfState == SettingsInfo.MY_BOOKSHELF_LIST_VIEW;
	}

	/**
	 * Delegates to mBodyView, so it must not be called before the first body view exists.
	 */
	public boolean isEditMode() {
		return mBodyView.isEditMode();
	}

	/**
	 * Does nothing unless the UI info manager exists. If the database was closed, it tries to
	 * reopen it and skips the save when reopening fails.
	 */
	private void saveMyBookshelfState() {
		if (mGroupUIInfoMgr != null) {
			if (!ReaderDatabase.getInstance().isDatabaseOpen()) {
				ReaderLog.e("ReaderShelf", "save failed for db is close.");
				if (!ReaderDatabase.getInstance()
						.openOrCreateDatabase(this)) {
					return;
				}
			}
			saveStateToDatabase();
		}
	}

	@Override
	public void onStop() {
		// Destroys the current body view. onRestart restarts only its cover decoding.
		closeBodyView();
		super.onStop();
	}

	/**
	 * onStop stopped the cover decoding; it starts again here for the paths in view.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (mBodyView != null) {
			mBodyView.runDecodingCoverTask();
		}
	}

	@Override
	public void onDestroy() {
		// State is saved before the data entry's reference to the body view is cleared.
		saveMyBookshelfState();
		if (mReaderDataEntry != null) {
			mReaderDataEntry.setShelfBodyView(null);
		}
		super.onDestroy();
	}

	public void updateDownloadData() {
		updateDataOfGroup(ConstantHolder.getInstance().getDownloadGroupId());
	}

	/**
	 * Returns early if the group's list or the BookInfoMgr is missing. Otherwise it empties the
	 * grid container first, because setGridBodyViewAdapter adds the grid view again.
	 */
	public void updateDataOfGroup(long groupId) {
		if (mReaderDataEntry.getBooklistOfGroup(groupId) == null
				|| mReaderDataEntry.getBookInfoMgr() == null) {
			Log.e("ReaderShelf", "null ...,updateDataOfGroup");
			return;
		}
		clearGridviewInfo();
		List<String> fileList = mReaderDataEntry.getBooklistOfGroup(groupId);
		setGridBodyViewAdapter(fileList);
	}

	/**
	 * fileList must be an ArrayList, because it is cast for getTimeLeft and getIdentifier; those
	 * return per-file lists in the same order. The dataset comparison is by reference and only
	 * logs. The edit-mode adapter is chosen while the body view is in edit mode. The caller must
	 * empty mHomeContentLayout first, since a view that already has a parent cannot be added
	 * again.
	 */
	public void setGridBodyViewAdapter(List<String> fileList) {
		if (fileList == null) {
			return;
		}
		List<String> curDataset = mDataOperator.getCurDataset();
		if (curDataset != fileList) {
			Log.e("ReaderShelf",
					"not the same list"
							+ Integer.toString(curDataset == null ? 0
									: curDataset.size()));
		} else {
			Log.i("ReaderShelf", "same");
		}
		BaseAdapter adapter = null;
		BookInfoMgr bookInfoMgr = mReaderDataEntry.getBookInfoMgr();
		ArrayList<Integer> timeLeft = mReaderDataEntry
				.getTimeLeft((ArrayList<String>) fileList);
		ArrayList<Boolean> identifier = mReaderDataEntry.getIdentifier(
				(ArrayList<String>) fileList, this);
		if (isEditMode()) {
			adapter = new ReaderShelfImageAdapterOfEditMode(this, fileList,
					bookInfoMgr, timeLeft, identifier);
		} else {
			adapter = new ReaderShelfImageAdapter(this, fileList, bookInfoMgr,
					timeLeft, identifier);
		}
		mBookShelfGridView.setAdapter(adapter);
		mBookShelfGridView.setOnItemClickListener(this);
		mHomeContentLayout.addView(mBookShelfGridView);
	}

	/**
	 * Like setGridBodyViewAdapter, except that this method empties the grid container itself just
	 * before adding the grid view back. A null list does nothing.
	 */
	public void setGridViewAdapter(List<String> fileList) {
		if (fileList != null) {
			BaseAdapter adapter = null;
			BookInfoMgr bookInfoMgr = mReaderDataEntry.getBookInfoMgr();
			ArrayList<Integer> timeLeft = mReaderDataEntry
					.getTimeLeft((ArrayList<String>) fileList);
			 ArrayList<Boolean> identifier = mReaderDataEntry.getIdentifier(
					(ArrayList<String>) fileList, this);
			if (isEditMode()) {
				adapter = new ReaderShelfImageAdapterOfEditMode(this,
						fileList, bookInfoMgr, timeLeft, identifier);
			} else {
				adapter = new ReaderShelfImageAdapter(this, fileList,
						bookInfoMgr, timeLeft, identifier);
			}
			mBookShelfGridView.setAdapter(adapter);
			mBookShelfGridView.refreshDrawableState();
			clearGridviewInfo();
			mBookShelfGridView.setOnItemClickListener(this);
			mHomeContentLayout.addView(mBookShelfGridView);
		}
	}

	public BaseAdapter getGridViewAdapter() {
		return (BaseAdapter) mBookShelfGridView.getAdapter();
	}

	private ContextMenu mContextMenu;

	/**
	 * The full menu is inflated and stored in mContextMenu, and adjustMenu then removes items per
	 * book. Re-borrow stays only when the time left equals ERROR_REMAINTIME_OUT. If the path or
	 * the BookInfo is missing, the menu is left whole and super is not called.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.readerhome_gridview_menu, menu);
		mContextMenu = menu;
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null) {
			String filePath = mBodyView.getFilePath(info);
			if (filePath != null && filePath.length() != 0) {
				BookInfo bookInfo = mReaderDataEntry.getBookInfoMgr()
						.getBookInfo(filePath);
				if (bookInfo != null) {
					adjustMenu(bookInfo);
					// renew goes with give back; re-borrow is for a borrowed book whose time is out
					if (menu.findItem(R.id.giveback) == null) {
						menu.removeItem(R.id.renew);
					}
					if (mReaderDataEntry.getTimeLeft(filePath) != JusCenter.ERROR_REMAINTIME_OUT) {
						menu.removeItem(R.id.reborrow);
					}
					super.onCreateContextMenu(menu, v, menuInfo);
				}
			}
		}
	}

	/**
	 * The path comes from the body view, and a mismatch with the BookInfo's own path is only
	 * logged. Every branch returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			final String filePath = mBodyView.getFilePath(info);
			if (filePath != null && filePath.length() != 0) {
				final BookInfo bookInfo = mReaderDataEntry.getBookInfoMgr()
						.getBookInfo(filePath);
				if (bookInfo != null) {
					final String path = filePath;
					final String fullPath = bookInfo.getFilePath();
					if (path == null || fullPath == null
							|| !path.equals(fullPath)) {
						ReaderLog.e(path, "Unexpected occasion. path is "+path);
					}
					switch (item.getItemId()) {
					case R.id.delete:
						AlertDialog.Builder viewDialog = new AlertDialog.Builder(
								this);
						viewDialog.setTitle(getResources().getString(
								R.string.shelf_delete_file_dlg_title));
						String rawPrompt = getResources().getString(
								R.string.shelf_ask_del);
						// The quoted book title is put into the delete prompt at '%'. A null
						// result ends the case without showing any dialog.
						String resultStr = StringUtil.replace(rawPrompt, '%',
								"\"" + bookInfo.getTitle() + "\"");
						if (null == resultStr)
							break;
						viewDialog.setMessage(resultStr);
						viewDialog.setPositiveButton(
								R.string.caption_confirmButton,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											int whichButton) {
										// A downloaded, borrowed, unexpired book is given back
										// first. Both the done and the failed callback then delete
										// the file, so a failed give-back still removes the local
										// copy.
										if (JusCenter
												.isOfDownloaded(fullPath)
												&& JusCenter
														.isBorrowedBook(fullPath)
												&& !JusCenter
														.isExpiredByContentPath(fullPath)) {
											ApabiBookBusiness apabiReturnBook = new ApabiBookBusiness();
											apabiReturnBook
													.initTask(
															ReaderShelf.this,
															1,
															new PostReturnListener() {
																@Override
																public void refreshOnDone(
																		String fullPath,
																		int position) {
																	deleteFileAndRefresh(
																			info,
																			path,
																			dialog,
																			fullPath);
																}

																@Override
																public void refreshOnFailed(
																		String fullPath,
																		int position) {
																	deleteFileAndRefresh(
																			info,
																			path,
																			dialog,
																			fullPath);
																}
															});
											apabiReturnBook
													.execute(new String[] {
															fullPath,
															String.valueOf(info.position) });
										} else {
											deleteFileAndRefresh(info, path,
													dialog, fullPath);
										}

									}
								});
						viewDialog.setNegativeButton(
								R.string.caption_cancelButton,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
						viewDialog.show();
						break;
					case R.id.giveback:
						// Give-back runs only for books from the network, and only while a
						// wireless connection is on. PostReturnListener deletes the file once the
						// task finishes.
						if (mReaderDataEntry.isFromNetwork(fullPath)) {
							if (checkNetworkConnect()) {
								ApabiBookBusiness apabiReturnBook = new ApabiBookBusiness();
								apabiReturnBook
										.initTask(this, 1,
												new PostReturnListener());
								apabiReturnBook.execute(new String[] {
										fullPath, String.valueOf(info.position) });
							}
						}
						break;
					case R.id.renew:
						// Renew needs a connection. PostRenewListener redraws the list only in
						// list mode.
						if (checkNetworkConnect()) {
							ApabiBookBusiness renewBook = new ApabiBookBusiness();
							renewBook.initTask(this, ApabiBookBusiness.TYPE_RENEW, new PostRenewListener());
							renewBook.execute(new String[] { fullPath, String.valueOf(info.position) });
						}
						break;
					case R.id.reborrow:
						onReborrowContextMenu(fullPath, info.position);
						break;
					case R.id.detail:
						OnTouchFinishDlg touchFinishDlg = new OnTouchFinishDlg(
								this);
						touchFinishDlg.setTitle(getString(R.string.menu_book_detail));
						touchFinishDlg.setMessage(getFormattedDetail(bookInfo));
						touchFinishDlg.show();
						break;
					default:
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The body view, recent list and history record are updated whether or not File.delete
	 * succeeded. The toast reports that result. The recent-reading strip is refreshed only in grid
	 * mode.
	 */
	private void deleteFileAndRefresh(AdapterView.AdapterContextMenuInfo info,
			String path, DialogInterface dialog, String fullPath) {
		File file = new File(path);
		boolean sucess = file.delete();
		mBodyView.updateAfterFileDeleted(info.position, path);
		mBodyView.showView();
		mReaderDataEntry.getRecentReadingMgr().delRecentReading(path);
		if (!isListViewWay()) {
			updateRecentFileList();
		}
		deleteHistoryRecord(fullPath);
		ReaderToast.getInstance().show(
				getApplicationContext(),
				sucess ? R.string.shelf_del_success
						: R.string.shelf_del_fail, false);
		dialog.dismiss();
	}

	/**
	 * After a successful give-back, the recent entry, history record and body view row are cleared
	 * only if the file existed and was actually deleted. A failed give-back changes nothing.
	 */
	private class PostReturnListener implements
			ApabiBookBusinessPostListener {
		@Override
		public void refreshOnDone(String fullPath, int position) {
			if (fullPath != null && position >= 0) {
				File returnBook = new File(fullPath);
				if (returnBook.exists()) {
					if (returnBook.delete()) {
						mReaderDataEntry.getRecentReadingMgr()
								.delRecentReading(fullPath);
						deleteHistoryRecord(fullPath);
						mBodyView.updateAfterFileDeleted(position, fullPath);
						if (!isListViewWay()) {
							updateRecentFileList();
						}					}
				}
			}
		}

		@Override
		public void refreshOnFailed(String fullPath, int position) {
			
		}
	}

	/**
	 * After a renewal, the list is redrawn only in list mode and only if the file still exists.
	 * Grid mode is left as is.
	 */
	private class PostRenewListener implements
			ApabiBookBusinessPostListener {
		@Override
		public void refreshOnDone(String fullPath, int position) {
			if (fullPath != null) {
				File returnBook = new File(fullPath);
				if (returnBook.exists()) {
					if (ReaderShelf.this.isListViewWay()) {
						if (mBodyView != null) {
							mBodyView.showView();
						}
					}
				}
			}
		}

		@Override
		public void refreshOnFailed(String fullPath, int position) {

		}
	}

	/**
	 * After a re-borrow, the row's remaining time is refreshed only when the new value is
	 * non-negative and neither error code. The position must also be non-negative and the body
	 * view present.
	 */
	private class PostReborrowListener implements
			ApabiBookBusinessPostListener {
		@Override
		public void refreshOnDone(String fullPath, int position) {
			if (fullPath != null) {
				if (position >= 0) {
					if (mBodyView != null) {
						int remain = mReaderDataEntry
								.getTimeLeft(fullPath);
						if (remain >= 0) {
							if (remain != JusCenter.ERROR_REMAINTIME_OUT
									&& remain != JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
								mBodyView.refreshViewTimeLeftChanged(position,
										remain);
							}
						}
					}
				}
			}
		}

		@Override
		public void refreshOnFailed(String fullPath, int position) {
			
		}
	}

	/**
	 * If the account saved with the download matches the current account's organization and user,
	 * re-borrow runs at once with the stored password. Otherwise the login dialog opens. When no
	 * status was saved, an empty status for the path is created, so the dialog callback always has
	 * a status to read.
	 */
	private void onReborrowContextMenu(String fullPath, int position) {
		ApabiUserDownloadStatus apabiUserDownloadStatus = ApabiUserDownloadStatus
				.getApabiUserDownloadStatus(fullPath);
		if (apabiUserDownloadStatus != null) {
			String organization = apabiUserDownloadStatus.getOrganization();
			String user = apabiUserDownloadStatus.getUserName();
			String baseUrl = apabiUserDownloadStatus.getBaseUrl();
			AccountAssistant assistant = ReaderDataEntry.getInstance()
					.getShuyuanAccountAssistant();
			String curOrg = assistant.getOrganization();
			String curUserId = assistant.getShuyuanUserId();
			String curPwd = assistant.getShuyuanPwd();
			if (user != null && organization != null && organization.equals(curOrg)
					&& user.equals(curUserId)) {
				ApabiBookBusiness reBorrowBook = new ApabiBookBusiness();
				reBorrowBook.initTask(this,
						3,
						new PostReborrowListener());
				reBorrowBook.execute(new String[] { fullPath,
						String.valueOf(position), baseUrl, organization, user,
						curPwd });
				return;
			}
		} else {
			apabiUserDownloadStatus = new ApabiUserDownloadStatus(null, null, null,fullPath);
		}
		showApabiLoginDlg(fullPath, apabiUserDownloadStatus, position);
	}

	/**
	 * Give-back survives only for network books that are borrowed and whose time left is valid,
	 * and only when the download status is not the mobile one. Every other path removes it.
	 * mContextMenu must already hold the menu being built.
	 */
	private void adjustMenu(BookInfo bookInfo) {
		if (bookInfo != null) {
			String filePath = bookInfo.getFilePath();
			if (filePath != null) {
				if (mReaderDataEntry.isFromNetwork(filePath)) {
					if (JusCenter.isBorrowedBook(filePath)) {
						int remain = mReaderDataEntry.getTimeLeft(filePath);
						if (remain >= 0
								&& remain != JusCenter.ERROR_REMAINTIME_OUT
								&& remain != JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
							boolean isStatusOfMobile = ApabiUserDownloadStatus
									.isMobileUserDownloadStatus(filePath);
							if (isStatusOfMobile) {
								mContextMenu.removeItem(R.id.giveback);
							}
						} else {
							mContextMenu.removeItem(R.id.giveback);
						}
					} else {
						mContextMenu.removeItem(R.id.giveback);
					}
				} else {
					mContextMenu.removeItem(R.id.giveback);
				}
			}
		}
	}
	

	/**
	 * In browse mode a click first checks that the file exists and, for network books, that the
	 * time left is valid. Either failure shows a tip dialog instead of opening. In edit mode both
	 * checks are skipped.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		mOpenFilePosition = position;
		String path = mBodyView.getPathOfIndex(position);
		if (!mBodyView.isEditMode()) {
			String message = null;
			boolean isDialogShow = false;
			if (!FileUtil.isFileExist(path)) {
				message = getResources()
						.getString(
								R.string.book_shelf_on_item_click_book_path_error_dlg_msg);
				isDialogShow = true;
			} else {
				if (mReaderDataEntry.isFromNetwork(path)) {
					int remain = mReaderDataEntry.getTimeLeft(path);
					if (remain < 0 || remain == JusCenter.ERROR_REMAINTIME_OUT
							|| remain == JusCenter.ERROR_REMAINTIME_NOVOUCHER) {
						message = getResources()
								.getString(
										R.string.book_shelf_on_item_click_time_error_dlg_msg);
						isDialogShow = true;
					}
				}
			}
			if (isDialogShow) {
				createTipDlgFileNotFound(message);
				return;
			}
		}
		doOnItemClick(position);
	}

	private void doOnItemClick(int position) {
		mBodyView.doOnItemClick(position);
		
		if (mReaderShelfBottomButtonMgr != null) {
			mReaderShelfBottomButtonMgr.hideSortChoiceView();
		}	
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Vital group ids are refreshed before the group result is used, so showViewOfGroup and
		// transferBooks see current ids.
		super.onActivityResult(requestCode, resultCode, data);
		
		ReaderDbOpHelper.updateVitalGroupsInfo(this, true); // 更新几个关键分组的id信息

		processGroupActivityResult(resultCode, data);

		// The check is on the result code, not the request code. processGroupActivityResult sets
		// the group field directly, so it never raises mGroupIdChanged; only setCurGroupId does.
		if(mGroupIdChanged && resultCode == HOMECONTENT_BOOKSHELF_READING){
			refreshWithUpdatedGroup(requestCode, data);
		}else{
			refreshWhenBackFromAtv(requestCode, data);
		}
	}

	private void refreshWithUpdatedGroup(int requestCode, Intent data) {
		showViewOfGroup(mHomeContentGroupType);
	}

	/**
	 * Store return: reloads the download group if it is shown, then refreshes recent reading in
	 * grid mode. Settings return: rescans with a dialog when the storage path changed. Reading
	 * return: redraws the body view, then updates the list progress or the grid's recent strip.
	 */
	private void refreshWhenBackFromAtv(int requestCode, Intent data) {
		switch (requestCode) {
		case HOMECONTENT_BOOKSHELF_STORE:
			if (mHomeContentGroupType == HOMECONTENT_BOOKSHELF_DOWNLOAD) {
				if (isListViewWay()) {
					if (mBodyView != null) {
						mBodyView.showView();
					}
				} else {
					if (SettingsInfo.getInstance().mBookshelf.mBookshelfState == SettingsInfo.MY_BOOKSHELF_GRID_VIEW) {
						updateDownloadData();
					}
				}
			}
			if (SettingsInfo.getInstance().mBookshelf.mBookshelfState == SettingsInfo.MY_BOOKSHELF_GRID_VIEW) {
				// 如果最近阅读列表是显示状态，就更新最近阅读列表
				updateRecentFileList();
			}
			break;
		case HOMECONTENT_BOOKSHELF_SETTINGS:
			String filePath = SettingsInfo.getInstance().getFileStorePath();
			if (filePath != null) {
				if (!mSourceLocalPath.equals(filePath)) {
					boolean showOldWhenObservedFolderChanged = SettingsInfo
							.getInstance().isReserveOldBooksWhenFolderChanged();
					startScanningFolderTask(true,
							showOldWhenObservedFolderChanged, false);
					mSourceLocalPath = filePath;
				}
			}
			break;
		case HOMECONTENT_BOOKSHELF_READING:
			if (mBodyView != null) {
				mBodyView.showView();
			}

			if (isListViewWay()) {
				if (data == null)
					break;
				// Progress defaults to 0. The row is found by path in the current group's UI info,
				// and -1 falls back to the clicked row, e.g. the row stays at 3 if the book was
				// clicked at 3 and the lookup fails.
				int progresss = data.getIntExtra("Progress", 0);
				int openFilePosition = getGroupUIInfoMgr().getIndexOfItem(
						getCurGroupId(), mOpenFilePath);
				if (openFilePosition == -1) {
					openFilePosition = mOpenFilePosition;
				}
				mBodyView.updateReadingProgress(openFilePosition, progresss);
			} else {
				updateRecentFileList();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only this method starts BookScanningForShelf. The third flag lets the task update the shelf
	 * only when records changed.
	 */
	private void startScanningFolderTask(boolean showDialog,
			boolean reservedOldFiles, boolean updateIffRecordsChanged) {
		BookScanningForShelf bookScanningTask = new BookScanningForShelf();
		bookScanningTask.initialize(this, updateIffRecordsChanged);
		bookScanningTask.startScanningTask(showDialog, reservedOldFiles);
	}

	/**
	 * True only while a GroupDataOperator shows the local group. A search operator always gives
	 * false.
	 */
	public boolean isLocalGroupViewShowing() {
		boolean isShowing = true;
		if (!(mDataOperator instanceof GroupDataOperator)) {
			isShowing = false;
		} else {
			long idOfGroupshowing = ((GroupDataOperator) mDataOperator)
					.getGroupId();
			isShowing = idOfGroupshowing == ConstantHolder.getInstance()
					.getLocalGroupId();
		}
		return isShowing;
	}

	/**
	 * A null data intent ends the method. CurGroupId defaults to the local group. A grouping
	 * result shows that group; a group-select result moves the selected books into it.
	 */
	private void processGroupActivityResult(int resultCode, Intent data) {
		//data, should not be null
		if (data == null) {
			ReaderLog.p("ReaderShelf", "Put group ID in intent.");
			return;
		}
		long returnedGroup = data.getLongExtra("CurGroupId", ConstantHolder.getInstance().getLocalGroupId());
		if (resultCode == ActivityCode.RESULTCODE_GROUPATV) {
			mHomeContentGroupType = returnedGroup;
			// show data of group
			showViewOfGroup(returnedGroup);
		} else if (resultCode == ActivityCode.RESULTCODE_GROUPSELECTATV) {
			// transfer selected books to group
			transferBooks(returnedGroup);
		}
	}

	/**
	 * Does nothing if the group record is missing. Otherwise it clears the change flag, prepares
	 * the layout for the current mode, then rebuilds the operator before the body view so the view
	 * links to the new group.
	 */
	void showViewOfGroup(long groupId) {
		GroupRecord groupInfo = mReaderDataEntry.getGroupInfo(groupId);
		if (groupInfo != null) {
			mHomeContentGroupType = groupId;
			mGroupIdChanged = false;
			
			boolean isListWay = isListViewWay();
			if(isListWay){
				prepareLayoutForListWay();
			}else{
				prepareLayoutForGridWay();
			}
			
			if (isListWay) {
				switchToFullScreen();
			}			
			
			createGroupDataOperator();
			createBodyViewAndLinkDataOperator(isListViewWay());
			GroupViewCreator.setViewMode(mBodyView, mHomeContentClickType);
			mBodyView.showView();
		}
	}

	/**
	 * The previous view is destroyed before the new one is created. The view takes the footer and
	 * page buttons, so createViewsForListWay must have run first.
	 */
	void createBodyViewAndLinkDataOperator(boolean listWay) {
		if (mBodyView != null) {
			GroupViewCreator.destroy(mBodyView);
		}
		mBodyView = GroupViewCreator.create(listWay, this, mReaderDataEntry,
				mBtnBookNextView, mBtnBookPreView, mBtnEditModeOrMove,
				mFooterLayout);
		GroupViewCreator.linkDataOperatorToView(mBodyView, mDataOperator);
		GroupViewCreator.setViewMode(mBodyView, mHomeContentClickType);
	}

	void closeBodyView() {
		if (mBodyView == null) {
			ReaderLog.e("ReaderShelf", "null pointer when close body view");
			return;
		}
		GroupViewCreator.destroy(mBodyView);
	}

	/**
	 * Takes mHomeContentGroupType as it is now, so callers set the group id before calling this.
	 */
	void createGroupDataOperator() {
		GroupDataOperator dataOperator = new GroupDataOperator();
		dataOperator.setGroupId(mHomeContentGroupType);
		dataOperator.setGroupUIInfoMgr(getGroupUIInfoMgr());
		dataOperator.setReaderShelf(this);
		mDataOperator = dataOperator;
	}

	void createSearchOperator(String key) {
		SearchDataOperator dataOperator = new SearchDataOperator();
		dataOperator.setKey(key);
		dataOperator.setReaderShelf(this);
		mDataOperator = dataOperator;
	}

	/**
	 * Skipped until the recent-reading manager has a list. The view is created once and then only
	 * told that data is ready.
	 */
	private void updateRecentFileList() {
		if (mReaderDataEntry != null
				&& mReaderDataEntry.getRecentReadingMgr().getRecentBookList() != null) {
			if (mRecentFilesView == null) {
				mRecentFilesView = GroupViewCreator
						.createRecentReadingsView(this, mReaderDataEntry);
			}
			mRecentFilesView.updateViewOnDataReady();
		}
	}

	/**
	 * Returns silently if the file is gone or its type is unsupported. The path is recorded before
	 * the type check. The reader starts with request code HOMECONTENT_BOOKSHELF_READING, so its
	 * result reaches refreshWhenBackFromAtv.
	 */
	public void callReaderViewActivity(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		mOpenFilePath = filePath;
		FileTypeRecognizer fileTypeRecg = new FileTypeRecognizer();
		int fileType = fileTypeRecg.getFileType(filePath);
		if (fileType == FileTypeRecognizer.TYPE_UNSUPPORTED) {
			return;
		}
		Statis.openEvent(this, fileType);

			Bundle bundle = new Bundle();
			bundle.putString("FilePath", filePath);
			Intent urIntent = new Intent(this, ReadingViewAtv.class);
			urIntent.putExtras(bundle);
			startActivityForResult(urIntent, HOMECONTENT_BOOKSHELF_READING);

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns the saved page number as the list progress. A failed load gives 0, and a negative
	 * page is clamped to 0.
	 */
	public int getListProgress(String strFilePath) {
		HistoryRecord historyRecord = ReaderDataEntry.getInstance()
				.getHistoryRecordMgr().getHistoryRecord(strFilePath);
		boolean result = historyRecord.loadHistoryRecord();

		int progressBar = result ? (int) historyRecord.curPageNum : 0;
		if (progressBar < 0) {
			progressBar = 0;
		}
		return progressBar;
	}

	/**
	 * The list button becomes disabled and the grid button enabled, so the active mode's button
	 * cannot be pressed again.
	 */
	void onSwitchToListViewListener(boolean isBootTime) {
		if (mReaderShelfBottomButtonMgr != null) {
			mReaderShelfBottomButtonMgr.hideSortChoiceView();
		}
		prepareLayoutForListWay();
		mBodyView.checkDataOperator(mDataOperator);
		mBodyView.showView();
		mBtnGridView2.setEnabled(true);
		mBtnListView2.setEnabled(false);
		updateRecentFileList();
	}
	
	void onSwitchToGridViewListener(boolean isBootTime) {
		if (mReaderShelfBottomButtonMgr != null) {
			mReaderShelfBottomButtonMgr.hideSortChoiceView();
		}
		prepareLayoutForGridWay();
		mBodyView.checkDataOperator(mDataOperator);
		mBodyView.showView();
		// The local group slides in from the right and other groups from the left. No animation
		// plays during startup.
		if (mHomeContentGroupType == HOMECONTENT_BOOKSHELF_LOCAL) {
			if (!isBootTime) {
				mHomeContentLayout
						.startAnimation(mAnimationLocal);
			}
		} else {
			if (!isBootTime) {
				mHomeContentLayout
						.startAnimation(mAnimationDownload);
			}
		}

		mBtnGridView.setEnabled(false);
		mBtnListView.setEnabled(true);
		updateRecentFileList();
	}

	/**
	 * List mode empties the grid container; grid mode empties the list container. Both hide the
	 * shelf center and show the recent-reading area.
	 */
	private void prepareLayoutForListWay() {
		clearInfoWhenSwitchToList();
		mRecentReadContent.setVisibility(View.VISIBLE);
		mShelfCenterContent.setVisibility(View.GONE);
		mContentAll.setVisibility(View.VISIBLE);
		mShowListLayout.setVisibility(View.VISIBLE);
	}

	private void prepareLayoutForGridWay() {
		clearListviewInfo();
		mRecentReadContent.setVisibility(View.VISIBLE);
		mShelfCenterContent.setVisibility(View.GONE);
		mContentAll.setVisibility(View.VISIBLE);
		mShowListLayout.setVisibility(View.GONE);
	}

	public void updateLayoutVisibilityWhenNoFile() {
		setVisibilityOfFileListView(View.GONE);
		setVisibilityOfNullView(View.VISIBLE);
	}

	/**
	 * The list container is emptied before mFileListView is added back; adding a view that already
	 * has a parent would throw.
	 */
	public void updateLayoutWhenThereAreFiles() {
		clearListviewInfo();
		mShowListContainer.addView(mFileListView);
		setVisibilityOfFileListView(View.VISIBLE);
		setVisibilityOfNullView(View.GONE);
	}

	private void setVisibilityOfFileListView(int attribute) {
		ListView fileListView = getFileListView();
		if (fileListView == null) {
			ReaderLog.e(tag, "null pointer , list view not create !");
			return;
		}
		fileListView.setVisibility(attribute);
	}

	private void setVisibilityOfNullView(int attribute) {
		if (mLayout4EmptyFileList != null) {
			mLayout4EmptyFileList.setVisibility(attribute);
		}
	}

	/**
	 * Resets the resource configuration's locale to the JVM default locale.
	 */
	private void setLanguage() {
		Resources resource = getResources();
		Configuration config = resource.getConfiguration();
		DisplayMetrics dm = resource.getDisplayMetrics();
		config.locale = Locale.getDefault();
		resource.updateConfiguration(config, dm);
	}

	private void clearInfoWhenSwitchToList() {
		clearGridviewInfo();
	}

	void clearListviewInfo() {
		if (mShowListContainer.getChildCount() != 0) {
			mShowListContainer.removeAllViews();
		}
	}

	private void clearGridviewInfo() {
		if (mHomeContentLayout.getChildCount() != 0) {
			mHomeContentLayout.removeAllViews();
		}
	}

	@SuppressWarnings("unused")
	private void clearRecentViewInfo() {
		if (mRecentLayout.getChildCount() != 0) {
			mRecentLayout.removeAllViews();
		}
	}

	public void switchToFullScreen() {
		if (mShelfCenterContent.getVisibility() != View.GONE) {
			mShelfCenterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * The layout methods in this class all set the shelf center to GONE, so after any of them runs
	 * this returns false.
	 */
	public boolean isOriginalScreenMode() {
		return (mRecentReadContent != null
				&& mRecentReadContent.getVisibility() == View.VISIBLE
				&& mShelfCenterContent != null && mShelfCenterContent
				.getVisibility() == View.VISIBLE);
	}

	public void switchToOriginalScreen() {
		mRecentReadContent.setVisibility(View.VISIBLE);
		mShelfCenterContent.setVisibility(View.GONE);
	}

	/**
	 * Deletes only the on-disk history file. A null or empty path is ignored.
	 */
	private void deleteHistoryRecord(String strBookPath) {
		if ((strBookPath == null) || (strBookPath.length() == 0)) {
			return;
		}

		HistoryRecord historyRecord = ReaderDataEntry.getInstance()
				.getHistoryRecordMgr().getHistoryRecord(strBookPath);
		if (historyRecord != null) {
			String strHistoryPath = historyRecord.getHistoryRecordPath();
			File file = new File(strHistoryPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Builds the detail text: title, author, publisher label and storage path, each followed by a
	 * blank line.
	 */
	private String getFormattedDetail(BookInfo bookInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.book_deatail_title)).append(
				bookInfo.getTitle()).append("\n");
		sb.append("\n").append(getString(R.string.book_deatail_author))
				.append(bookInfo.getAuthor()).append("\n");
		sb.append("\n").append(getString(R.string.book_deatail_publisher)).append("\n");
		sb.append("\n").append(getString(R.string.book_deatail_store_path)).append(bookInfo.getFilePath()).append("\n");

		return sb.toString();
	}

	public long getGroupId() {
		return mHomeContentGroupType;
	}

	/**
	 * Creates and loads the manager if needed. Then it creates the local group's sub-page info, or
	 * resets it if it already exists.
	 */
	public void initGroupUIInfoMgr() {
		if (mGroupUIInfoMgr == null) {
			mGroupUIInfoMgr = new GroupUIInfoManager(mReaderDataEntry);
			mGroupUIInfoMgr.loadGroupViewState();
		}
		long localGroupId = ConstantHolder.getInstance().getLocalGroupId();
		if (!mGroupUIInfoMgr.existSubPageInfoOfGroup(localGroupId)) {
			mGroupUIInfoMgr.createSubPageInfoForGroup(localGroupId);
		}else{
			mGroupUIInfoMgr.resetSubPageInfoForGroup(localGroupId);
		}
	}

	/**
	 * Unlike initGroupUIInfoMgr, this creates the manager without loading saved view state.
	 */
	public GroupUIInfoManager getGroupUIInfoMgr() {
		if (mGroupUIInfoMgr == null) {
			if (mReaderDataEntry == null) {
				ReaderLog.e("ReaderShelf", "reader home is null.");
			}
			mGroupUIInfoMgr = new GroupUIInfoManager(mReaderDataEntry);
		}
		return mGroupUIInfoMgr;
	}

	/**
	 * The current group goes out as CurGroupId. The chosen group comes back through
	 * processGroupActivityResult.
	 */
	void groupingActivity() {
		Intent intent = new Intent();
		intent.setClass(ReaderShelf.this, GroupingActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		intent.putExtra("CurGroupId", mHomeContentGroupType);
		startActivityForResult(intent, ActivityCode.REQUESTCODE_GROUPATV);
	}

	boolean openDatabase() {
		if (ReaderDatabase.getInstance().isDatabaseOpen()) {
			return true;
		}
		return ReaderDatabase.getInstance().openOrCreateDatabase(this);
	}

	/**
	 * Requires mGroupUIInfoMgr to be set; saveMyBookshelfState checks this before calling.
	 */
	private void saveStateToDatabase() {
		mGroupUIInfoMgr.saveGroupViewState(mHomeContentGroupType);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is consumed. The bottom buttons handle it unless they ignore it. Otherwise an
		// operator that allows exit, or none at all, arms finishing on key up. Any other operator,
		// such as search results, returns to the current group's view.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mReaderShelfBottomButtonMgr != null
					&& !mReaderShelfBottomButtonMgr.isBackKeyIgnored()) {
				mReaderShelfBottomButtonMgr.onBackKeyPressed();
			}else{
				if (mDataOperator == null
						|| mDataOperator.shouldExitOnSystemBackKey()) {
					mShouldQueryQuit = true;
				}else{
					showViewOfGroup(getGroupId());
				}
			}
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			if (mReaderShelfBottomButtonMgr != null) {
				mReaderShelfBottomButtonMgr.setSearchLayoutReverseState();
			}
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			// Menu shows the popup and then falls through to the default handling.
			showMenu();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showMenu() {
		ShelfPopupMenuProxy.showPopupMenu(this);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (mShouldQueryQuit) {
				mShouldQueryQuit = false;
				finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Sorts the operator's dataset and redraws. Nothing happens while there is no body view.
	 */
	void sortFilesInCurrentView(String optionStr) {
		if (mBodyView != null) {
			mDataOperator.sort(optionStr);
			mBodyView.showView();
		}
	}

	void moveGroupBook() {
		selectGroupActivity();
	}

	/**
	 * Returns with RESULTCODE_GROUPSELECTATV, and onActivityResult then calls transferBooks with
	 * the chosen group.
	 */
	void selectGroupActivity() {
		Intent intent = new Intent();
		intent.setClass(ReaderShelf.this, GroupSelectActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		intent.putExtra("CurGroupId", mHomeContentGroupType);
		startActivityForResult(intent, ActivityCode.REQUESTCODE_GROUPSELECTATV);
	}

	/**
	 * Moves the selection in the view first, then rebuilds the destination group's file list.
	 */
	void transferBooks(long destGroupId) {
		mBodyView.transferSelectedFiles(destGroupId);
		mReaderDataEntry.updateFileListOfGroupCustomizedly(destGroupId, false);
	}

	/**
	 * Selected books that are downloaded, borrowed and not expired are handed to a return task,
	 * and deleteSelectedFiles runs when that task finishes; otherwise it runs right away.
	 */
	void deleteGroupBook() {
		if (mBodyView == null) {
			return;
		}
		DataOperator dataOperator = getDataOperator();
		if (dataOperator == null) {
			ReaderLog.e("ReaderShelf", "Illegal state : data operator is null.");
			return;
		}
		List<String> selected = dataOperator.getSelectedFiles();
		if (selected == null || selected.isEmpty()) {
			return;
		}
		// borrowed books are given back before the files are removed
		final ArrayList<String> booksNeedsReturn = new ArrayList<String>();
		for (String selectedPath : selected) {
			if (JusCenter.isDownloadedContentFile(selectedPath)
					&& JusCenter.isBorrowedBook(selectedPath)
					&& !JusCenter.isExpiredByContentPath(selectedPath)) {
				booksNeedsReturn.add(selectedPath);
			}
		}
		if (!booksNeedsReturn.isEmpty()) {
			ApabiReturnBooksBusiness task = new ApabiReturnBooksBusiness();
			ApabiReturnBooksBusinessListener listener = new ApabiReturnBooksBusinessListener() {
				@Override
				public void refreshOnDone(ArrayList<String> failedPaths) {
					if (mBodyView != null) {
						mBodyView.deleteSelectedFiles();
					}
					if (failedPaths != null) {
						ReaderLog.t("ReaderShelf",
								"Succeeded to return books count ",
								booksNeedsReturn.size() - failedPaths.size());
						ReaderLog.t("ReaderShelf",
								"Failed to return books count ",
								failedPaths.size());
					}
				}
			};
			task.initTask(this, booksNeedsReturn, listener);
			task.execute(new String[0]);
			return;
		}
		mBodyView.deleteSelectedFiles();
	}

	/**
	 * Empty input shows a toast prompt. Otherwise the keyword goes into mIntent as kw, this
	 * activity finishes and the search activity starts.
	 */
	View.OnClickListener mSearchInXuezhiListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String searchContent = mSearchContent.getText().toString();			
			if("".equals(searchContent)){ 
				Toast.makeText(context_rs, "请输入检索关键词", Toast.LENGTH_SHORT).show();
			}else{
				mIntent.putExtra("kw", searchContent);
				ReaderShelf.this.finish();
				startActivity(mIntent);
			}
		}

	};
	
	final ReaderShelf context_rs = this;
	
	
	/**
	 * A search replaces the group operator, rebuilds the body view in the current mode and shows
	 * it. A toast follows when there are no results.
	 */
	void searchBook(String searchContent) {
		createSearchOperator(searchContent);
		createBodyViewAndLinkDataOperator(isListViewWay());
		GroupViewCreator.setViewMode(mBodyView, mHomeContentClickType);
		showSearchResultView();
	}

	void showSearchResultView() {
		mBodyView.showView();
		if (mDataOperator.isEmptyData()
				&& mBodyView.needShowToastForEmptyResult()) {
			showToastForEmptyData();
		}
	}

	/**
	 * No toast is shown when the operator gives a null or empty hint.
	 */
	private void showToastForEmptyData() {
		String hint = getDataOperator().getHintForEmptyDataset();
		if (hint == null
				|| getDataOperator().getHintForEmptyDataset().length() == 0) {
			return;
		}
		ReaderToast.getInstance().show(this, hint, true);
	}

	/**
	 * List mode returns to full screen, and grid mode brings the recent area back. Then the view
	 * leaves edit mode and redraws.
	 */
	void backFromEditMode2BrowseMode() {
		if (isListViewWay()) {
			switchToFullScreen();
		} else {
			switchToOriginalScreen();
		}
		mBodyView
				.setViewMode(ViewStateDef.ViewMode.GROUP);
		mBodyView.showView();
	}
	
	/**
	 * Clears the selection before leaving edit mode, so no stale selection remains after the
	 * switch.
	 */
	public void onBtnDoneClicked() {
		if (mDataOperator != null) {
			mDataOperator.clearAllSelected();
		}
		backFromEditMode2BrowseMode();
	}

	/**
	 * checkDataOperator runs before showView, so the edit view reads the current operator.
	 */
	public void switchToEditMode() {
		switchToFullScreen();
		mBodyView.setViewMode(ViewStateDef.ViewMode.EDIT);
		mBodyView.checkDataOperator(mDataOperator);
		mBodyView.showView();
	}

	View.OnClickListener mPrePageListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mBodyView.onPrePageBtnClicked();
		}
	};

	View.OnClickListener mNextPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mBodyView.onNextPageBtnClicked();
		}
	};

	/**
	 * Only logs when the database's current group differs from the one shown. Nothing is
	 * corrected.
	 */
	void checkCurrentGroup() {
		long groupId = ReaderDatabase.getInstance().getExtraInfoTableManager()
				.getCurrentGroupId();
		if (groupId != mHomeContentGroupType) {
			ReaderLog.e("ReaderShelf", "group id error , in db : "
					+ Long.toString(groupId));
		}
	}

	/**
	 * Tip dialog with a custom message. The OK button only closes it.
	 */
	public void createTipDlgFileNotFound(String message) {
		AlertDialog filePathNotFoundDlg = new AlertDialog.Builder(this).create();
		filePathNotFoundDlg
				.setTitle(getResources()
						.getString(
								R.string.book_shelf_on_item_click_book_path_error_dlg_title));
		filePathNotFoundDlg.setMessage(message);
		filePathNotFoundDlg.setButton(getResources().getString(
				R.string.btn_gotopage_Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		filePathNotFoundDlg.show();
	}

	public void createTipDlgFileNotFound() {
		AlertDialog filePathNotFoundDlg = new AlertDialog.Builder(this).create();
		filePathNotFoundDlg
				.setTitle(getResources()
						.getString(
								R.string.book_shelf_on_item_click_book_path_error_dlg_title));
		filePathNotFoundDlg.setMessage(getResources()
				.getString(
						R.string.book_shelf_on_item_click_book_path_error_dlg_msg));
		filePathNotFoundDlg.setButton(getResources().getString(
				R.string.btn_gotopage_Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		filePathNotFoundDlg.show();
	}

	/**
	 * Redraws the grid from its current adapter. Nothing happens while no adapter is set.
	 */
	public void refreshGridView() {
		BaseAdapter adapter = (BaseAdapter) mBookShelfGridView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			mBookShelfGridView.refreshDrawableState();
		}
	}

	/**
	 * The grid's adapter must be a ReaderShelfImageAdapter, or the cast throws.
	 */
	public void onReverseSelectedFile(String path) {
		ReaderShelfImageAdapter adapter = (ReaderShelfImageAdapter) mBookShelfGridView
				.getAdapter();
		adapter.reverseSelectedState(path);
	}

	public void setGridViewTitle(String title) {

		if (mShelfBottomTitle == null) {
			ReaderLog.e("ReaderShelf", "control not create when set title");
			return;
		}
		mShelfBottomTitle.setText(title);
	}

	public void setListViewTitle(String title) {
		mListViewTitle.setText(title);
	}

	public DataOperator getDataOperator() {
		return mDataOperator;
	}

	public void refreshRecentViewOnFileInfoReady(String path) {
		if (mRecentFilesView != null) {
			mRecentFilesView.refreshViewOnFileInfoReady(path);
		}
	}

	/**
	 * On login, the base URL is taken from the download status. When that is missing and the path
	 * contains the default directory name, that name plus the organization is used; otherwise
	 * null. The password is hashed with MD5Encryption before the task gets it. The dialog is
	 * prefilled and locked when both organization and user are known. The organization field is
	 * hidden for online-shop paths.
	 */
	public void showApabiLoginDlg(final String filePath,
			final ApabiUserDownloadStatus apabiUserDownloadStatus,
			final int pos) {
		ShuyuanLoginDialog.OnApabiLoginListener onApabiLoginListener = new ShuyuanLoginDialog.OnApabiLoginListener() {
			@Override
			public void OnApabiLoginOk(String baseUrl, String strOrganization,
					String strUser, String strPwd) {
				ApabiBookBusiness reBorrowBook = new ApabiBookBusiness();
				reBorrowBook.initTask(
						ReaderShelf.this,
						3,
						new PostReborrowListener());
				String baseUrlOfStatus = apabiUserDownloadStatus.getBaseUrl();
				String apabiDirName = JusCenter.getApabiDefaultDirName();
				String baseUrlToUse = baseUrlOfStatus != null ? baseUrlOfStatus
						: filePath.contains(apabiDirName) ? apabiDirName
								+ strOrganization : baseUrlOfStatus;
				reBorrowBook.execute(new String[] { filePath,
						String.valueOf(pos), baseUrlToUse, strOrganization,
						strUser, MD5Encryption.getMD5Str(strPwd) });
			}

			@Override
			public void OnApabiLoginOk() {

			}

			@Override
			public void OnApabiLoginFailed() {
				ReaderToast.getInstance().show(ReaderShelf.this,
						R.string.error_log_apabi, false);
			}
		};
		ShuyuanLoginDialog apabiLoginDialog = new ShuyuanLoginDialog(this,
				onApabiLoginListener,false);
		if (apabiUserDownloadStatus != null) {
			String user = apabiUserDownloadStatus.getUserName();
			String organization = apabiUserDownloadStatus.getOrganization();
			String baseUrl = apabiUserDownloadStatus.getBaseUrl();
			if (organization != null) {
				apabiLoginDialog.setOrgnaization(organization);
			}
			if (user != null) {
				apabiLoginDialog.setUserName(user);
			}
			if (baseUrl != null) {
				apabiLoginDialog.setBaseUrl(baseUrl);
			}
			if (organization != null && user != null) {
				apabiLoginDialog.setEditable(false);
			}
		}
		if (filePath.contains(JusCenter.getOnlineShopLocalDirName())) {
			apabiLoginDialog.setOrganizationVisiable(false);
		}
		apabiLoginDialog.setNeedCompleteLogon(false);
		apabiLoginDialog.showApabiLoginDlg();
	}

	/**
	 * Shows a toast and returns false when wireless is off.
	 */
	private boolean checkNetworkConnect() {
		boolean connect = true;
		if (!WirelessNetworkChecker.checkWirelessEnable(this)) {
			ReaderToast.getInstance().show(this, R.string.error_log_on_online,
					false);
			connect = false;
		}
		return connect;
	}
	
	/**
	 * Every layout method in this class hides this area, and isOriginalScreenMode tests it.
	 */
	private LinearLayout mShelfCenterContent;
	
	private ImageButton mBtnGridView,mBtnListView,mBtnGridView2,mBtnListView2,mBtnLeft,mBtnRight;
	
	private RelativeLayout mContentAll;

	private Button btnSearchInXuezhi;

	public LinearLayout mRecentLayout;

	private HorizontalScrollView mRecentHorScroll;

	private RelativeLayout mRecentReadContent;

	/**
	 * Container that the grid view is added to and removed from on each adapter change.
	 */
	private RelativeLayout mHomeContentLayout;

	private TextView mShelfBottomTitle;

	private GridView mBookShelfGridView;

	public LinearLayout mShowListLayout;

	/**
	 * Container that the file list view is added to, and emptied before each re-add.
	 */
	public LinearLayout mShowListContainer;

	public TextView mListViewTitle;

}
