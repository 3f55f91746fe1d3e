/*
 * Drives the bookshelf screen's bottom button bar. setReaderShelfActivity must supply the
 * ReaderShelf first; initialize then looks up the buttons and search views on that activity,
 * stores them in its fields and attaches the listeners held here. The bar has two states, keyed by
 * ReaderShelf.mHomeContentClickType. In group state the buttons group books, open files, search,
 * open settings and enter edit mode; in edit state they toggle a sort list, move or delete the
 * selected books and return to group state. Labels, icons and visibility change with the state,
 * delete confirmation comes back through onConfirmOK, and the back-key hooks close the sort list
 * and search bar.
 */
package com.galvovex.apabi.reader.readershelf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.UserData;
import com.galvovex.apabi.reader.common.SystemKeyResponser;
import com.galvovex.apabi.reader.file.ExtensionShowingPair;
import com.galvovex.apabi.reader.file.FilePathBrowserDlg;
import com.galvovex.apabi.reader.settings.SettingsHome;
import com.galvovex.apabi.reader.shuyuan.AppManager;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ChoiceDataDef;
import com.galvovex.apabi.reader.view.reusable.ChoicesAdapter;
import com.galvovex.apabi.reader.view.reusable.ConfirmationDialog;
import com.galvovex.apabi.reader.view.reusable.OnConfirmDialog;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.reusable.SimpleConfirmationDialog;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.StringUtil;
import com.galvovex.apabi.util.UIUtils;
import com.galvovex.apabi.util.WirelessNetworkChecker;

import java.util.ArrayList;
import java.util.List;

/*
 * 底部按钮响应
 */
public class ReaderShelfBottomButtonMgr implements OnConfirmDialog, SystemKeyResponser {
   
    /**
     * Owning activity; every listener and helper dereferences it, so setReaderShelfActivity must
     * run before initialize or any click.
     */
    private ReaderShelf mReaderShelf = null;
    
    /**
     * The sort list views and data are created on first show by initSortChoiceView and stay null
     * until then; hideSortChoiceView and isSortChoiceShowing treat null as hidden.
     */
    private LinearLayout mSortChoicesContainer = null;
    private ListView mSortChoiceListView = null;
    private ArrayList<ChoiceDataDef> mChoiceData = null;
    private ChoicesAdapter mSortChoicesAdapter = null;
    
    /**
     * The clicked position indexes mChoiceData, the same list given to the adapter, so position 1
     * yields the option key "Title". The list is hidden before the sort runs.
     */
    private AdapterView.OnItemClickListener mSortChoiceListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            hideSortChoiceView();
            mReaderShelf.sortFilesInCurrentView(mChoiceData.get(position).optionStr);
        }
    };
    
    /**
     * Leaves mReaderShelf null; the activity is attached later through setReaderShelfActivity.
     */
    public ReaderShelfBottomButtonMgr() {
    }
    
    public ReaderShelf getReaderShelfActivity() {
        return mReaderShelf;
    }
    
    public void setReaderShelfActivity(ReaderShelf activity) {
        mReaderShelf = activity;
    }

    /**
     * Each view is looked up on the activity and written into that activity's own fields, so
     * ReaderShelf and this class share the same view references. The settings and quit buttons
     * share one listener, which branches on the current state.
     */
    public void initialize() {     
    	mReaderShelf.mBtnOpenFile = (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_open_file);
    	mReaderShelf.mBtnOpenFile.setOnClickListener(mFileOpenListener);
        mReaderShelf.mBtnGroupOrSort = (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_group_or_sort_button);
        mReaderShelf.mBtnGroupOrSort.setOnClickListener(mListenerGroupOrSortButton);
        mReaderShelf.mBtnEditModeOrMove = (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_edit_or_move_button);
        mReaderShelf.mBtnEditModeOrMove.setOnClickListener(mListenerForEditMode);
        mReaderShelf.mBtnShuyuan= (Button)mReaderShelf.findViewById(R.id.btn_book_store);
        mReaderShelf.mBtnShuyuan.setOnClickListener(mShuyuanListener);
        mReaderShelf.mBtnDelete = (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_delete_button);
        mReaderShelf.mBtnDelete.setOnClickListener(mDeleteListener);
        mReaderShelf.mBtnSearch= (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_search);
        mReaderShelf.mBtnSearch.setOnClickListener(mSearchListener);
        mReaderShelf.mBtnSettings= (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_settings_or_quit_button);
        mReaderShelf.mBtnSettings.setOnClickListener(mSettingsOrQuitListener);
        mReaderShelf.mBtnQuit= (Button)mReaderShelf.findViewById(R.id.btn_reader_home_bottom_quit_button);
        mReaderShelf.mBtnQuit.setOnClickListener(mSettingsOrQuitListener);
        mReaderShelf.mSearchLayout = (RelativeLayout)mReaderShelf.findViewById(R.id.relative_layout_reader_home_search);
        mReaderShelf.mSearchContent = (TextView)mReaderShelf.findViewById(R.id.textview_reader_home_search_content);
        mReaderShelf.mBtnSearchExe = (Button)mReaderShelf.findViewById(R.id.btn_reader_home_search_execute);
        mReaderShelf.mBtnSearchExe.setOnClickListener(mBtnExecSearchListener);
        mReaderShelf.mSearchContent.setOnKeyListener(mInputBoxListener);
    }
    
    /**
     * Runs only while a view reference is missing, so the adapter and choice list are built once.
     * The initially checked option is the data operator's current sort type, or null when there is
     * no operator.
     */
    private void initSortChoiceView() {
        if (mSortChoicesContainer == null || mSortChoiceListView == null) {
            mSortChoicesContainer = (LinearLayout)mReaderShelf.findViewById(R.id.layout_sort_choices);
            mSortChoiceListView = (ListView)mReaderShelf.findViewById(R.id.listview_sort_choices_content);
            mSortChoiceListView.setOnItemClickListener(mSortChoiceListener);
            
            mSortChoicesAdapter = new ChoicesAdapter(mReaderShelf, mChoiceData = getChoiceData(), 
                    (mReaderShelf.getDataOperator() != null) ? mReaderShelf.getDataOperator().getCurSortType() : null);
            mSortChoiceListView.setAdapter(mSortChoicesAdapter);
        }
    }
    
    /**
     * Five options in fixed order, each pairing a localized label with the key handed to
     * sortFilesInCurrentView; reordering them changes which key each list position maps to.
     */
    private ArrayList<ChoiceDataDef> getChoiceData() {
        ArrayList<ChoiceDataDef> ret = new ArrayList<ChoiceDataDef>();
        
        (ret).add(new ChoiceDataDef(getString(R.string.sort_books_choice_import_time), 
                "ImportTime"));
        (ret).add(new ChoiceDataDef(getString(R.string.sort_books_choice_title), 
                "Title"));
        (ret).add(new ChoiceDataDef(getString(R.string.sort_books_choice_author), 
                "Author"));
        (ret).add(new ChoiceDataDef(getString(R.string.sort_books_choice_publisher), 
                "Publisher"));
        (ret).add(new ChoiceDataDef(getString(R.string.sort_books_choice_file_size), 
                "FileSize"));
        
        return ret;
    }


	String getString(int id) {
       return mReaderShelf.getString(id);
    }

    /**
     * A container that was never built is skipped.
     */
    public void hideSortChoiceView() {
        if (mSortChoicesContainer != null) {
            mSortChoicesContainer.setVisibility(View.GONE);
        }
    }
    
    private boolean isSortChoiceShowing() {
        return (mSortChoicesContainer != null && mSortChoicesContainer.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Builds the list on first use, then marks the current sort type on every show, since the sort
     * type may have changed after the list was built.
     */
    private void showSortChoiceView() {
        if (mSortChoicesContainer == null) {
            initSortChoiceView();
        }
        if (mSortChoicesAdapter != null && mReaderShelf.getDataOperator() != null) {
            mSortChoicesAdapter.setChecked(mReaderShelf.getDataOperator().getCurSortType());
        }
        mSortChoicesContainer.setVisibility(View.VISIBLE);
    }
    
    private void reverseSortChoiceViewShow() {
        if (isSortChoiceShowing()) {
            hideSortChoiceView();
        } else {
            showSortChoiceView();
        }
    }

    /**
     * Always reports false, whatever the layout state.
     */
    public boolean isLayoutReady() {
        return (false);
    }
    
    /**
     * Opens the file chooser only when an activity is attached.
     */
    View.OnClickListener mFileOpenListener = new View.OnClickListener(){
    	public void onClick(View v){
    		if (null != getReaderShelfActivity()){
        		onSelFilePath();
        	}
    		
    	}
    };
    
    /**
     * In group state the button starts grouping; in edit state it toggles the sort list. Any other
     * state value does nothing.
     */
    View.OnClickListener mListenerGroupOrSortButton = new View.OnClickListener(){
		public void onClick(View v) {
			if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP){
				mReaderShelf.groupingActivity();
			}
			else if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_EDIT){
				reverseSortChoiceViewShow();
			}
		}
    };
    
    /**
     * From group state it switches to edit. The state is set before setEditStateBtnVisibility
     * because that method acts only in edit state. In any other state the button hides the sort
     * list and moves the selected books, or shows a toast when none are selected.
     */
    View.OnClickListener mListenerForEditMode = new View.OnClickListener(){	
		public void onClick(View v) {
			if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP){
				mReaderShelf.mHomeContentClickType = ReaderShelf.HOMECONTENT_BOOKSHELF_EDIT;
				setEditStateBtnVisibility();
				mReaderShelf.switchToEditMode();
			 }
			 else {
				hideSortChoiceView();
				if (isEmptySelectedBooks()) {
					ReaderToast.getInstance().show(mReaderShelf,getString(R.string.no_books_selected),true);
				}
				else {
					mReaderShelf.moveGroupBook();
				}
			}
		}

    };
    
    /**
     * When checkNetworkEnable reports no network, a dialog is shown whose OK exits the whole app
     * through AppManager and whose cancel does nothing; otherwise only this activity is finished.
     */
    View.OnClickListener mShuyuanListener = new View.OnClickListener(){
    	public void onClick(View v){
    		if(!WirelessNetworkChecker.checkNetworkEnable(mReaderShelf)) {
                new SimpleConfirmationDialog(mReaderShelf, R.string.notwireless_prompt_exit_shelf, new OnConfirmDialog() {
                    @Override
                    public void onConfirmQuit() {
                    }
    
                    @Override
                    public void onConfirmOK() {
                        AppManager.getAppManager().AppExit(mReaderShelf);
                    }

					@Override
					public void OnKeyDown(int keyCode, KeyEvent event) {
					}
                 });    
            }else {
                mReaderShelf.finish();
            }
    	}
    };    
    
	/**
	 * In group state it records that settings were entered from the main screen and starts
	 * SettingsHome for a result under request code HOMECONTENT_BOOKSHELF_SETTINGS. In other states
	 * it resets the state to group before setGroupStateBtnVisibility, which only acts in group
	 * state, and then calls onBtnDoneClicked.
	 */
	View.OnClickListener mSettingsOrQuitListener =new View.OnClickListener(){
		public void onClick(View v){
			if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP){
				SettingsInfo.getInstance().mLastStateGotoSet = SettingsInfo.LAST_STATE_GOTO_SET_FROM_MAIN;
		        Bundle args = new Bundle();
		        Intent intent = new Intent(mReaderShelf, SettingsHome.class);
		        intent.putExtras(args);
		        mReaderShelf.startActivityForResult(intent, ReaderShelf.HOMECONTENT_BOOKSHELF_SETTINGS);
				
			}
			else{
				mReaderShelf.mHomeContentClickType = ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP;
				setGroupStateBtnVisibility();
				mReaderShelf.onBtnDoneClicked();
			}
		}
	};
	
    /**
     * With nothing selected only a toast appears; otherwise the selection count is taken and the
     * sort list hidden before the confirmation dialog opens.
     */
    private View.OnClickListener mDeleteListener =new View.OnClickListener(){
		public void onClick(View v){
			if (isEmptySelectedBooks()) {
				ReaderToast.getInstance().show(mReaderShelf,getString(R.string.no_books_selected),true);
			}
			else {
				
				final int count = getSizeOfSelectedBooks();
				
				hideSortChoiceView();
				
				final String msgDeleteWarning = mReaderShelf.getString(R.string.msg_delete_books);
				// The count replaces the '%' in the delete message template; with 3 books selected
				// the '%' becomes "3".
				String warning = StringUtil.replace(msgDeleteWarning, '%', Integer.toString(count));
				// This manager is the dialog's listener, so confirming reaches onConfirmOK, which
				// calls deleteGroupBook; the dialog object itself is not kept.
				new ConfirmationDialog(mReaderShelf, 
						mReaderShelf.getString(R.string.title_confirm_change_observed_folder),
						warning, 
						ReaderShelfBottomButtonMgr.this);
				
			}
		}

    };
    
    /**
     * Only shows the search bar, and only in group state; the search itself runs from the execute
     * button or the Enter key.
     */
    private View.OnClickListener mSearchListener = new View.OnClickListener()
    {
		public void onClick(final View v)
		{
			if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP)
			{ 
				mReaderShelf.mSearchLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	 /**
	  * Runs the search only in group state; in edit state the click is ignored.
	  */
	 View.OnClickListener mBtnExecSearchListener = new View.OnClickListener()
	 {
	 	public void onClick(View v)
	 	{
			if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP)
			{ 
				doSearch();
			}
		}
	 };
	
	 View.OnKeyListener mInputBoxListener = new View.OnKeyListener()
    {
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// If the event is a key-up event on the "enter" button
		    if ((v != null) && (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
		    {
		    	// Perform action on key press
		    	doSearch();
		    	// Returning true consumes the Enter release; any other key returns false and
		    	// reaches the text field as usual.
		    	return true;
		    }

		    return false;
		}
	 };
	
	/**
	 * Empty input leaves the bar open and does nothing. Otherwise the bar is hidden and the soft
	 * keyboard closed before the query goes to searchBook.
	 */
	private void doSearch()
	{
		final String content = mReaderShelf.mSearchContent.getText()
				.toString();
		if ((null == content) || (0 == content.length()))
			return;
		mReaderShelf.mSearchLayout.setVisibility(View.GONE);
		UIUtils.hideVirtualKeyboard(mReaderShelf, mReaderShelf.mSearchLayout);
		mReaderShelf.searchBook(content);
	}
	
	public void setSearchLayoutVisibility()
	{
		mReaderShelf.mSearchLayout.setVisibility(View.VISIBLE);
	}
	
    public void setSearchLayoutInVisibility(){
    	mReaderShelf.mSearchLayout.setVisibility(View.GONE);
    }
	
	/**
	 * Only VISIBLE and GONE are toggled; a layout left INVISIBLE stays as it is.
	 */
	public void setSearchLayoutReverseState()
	{
		if (mReaderShelf.mSearchLayout.getVisibility() == View.VISIBLE)
		{
			setSearchLayoutInVisibility();
		}
		else if (mReaderShelf.mSearchLayout.getVisibility() == View.GONE)
		{
			setSearchLayoutVisibility();
		}
	}
	
	/**
	 * Acts only when the state is already edit. setCompoundDrawables draws each drawable within
	 * its own bounds, so every icon gets explicit bounds from the button-picture dimensions before
	 * it is attached. Delete and quit appear; open, search and settings are hidden.
	 */
	private void setEditStateBtnVisibility(){
		if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_EDIT){
			mReaderShelf.mBtnGroupOrSort.setText(mReaderShelf.getResources().getString(R.string.text_btn_reader_home_bottom_sort_button));
			Drawable sortBtnImage = mReaderShelf.getResources().getDrawable(R.drawable.reader_shelf_shuyuan_btn_order_tip);
			sortBtnImage.setBounds(0, 0,  (int)mReaderShelf.getResources().getDimension(R.dimen.reader_shelf_view_btn_pic_width), (int)mReaderShelf.getResources().getDimension(R.dimen.reader_shelf_view_btn_pic_height));
			mReaderShelf.mBtnGroupOrSort.setCompoundDrawables(sortBtnImage, null, null, null);
			mReaderShelf.mBtnEditModeOrMove.setText(mReaderShelf.getResources().getString(R.string.text_btn_reader_home_bottom_move_button));
			Drawable moveBtnImage = mReaderShelf.getResources().getDrawable(R.drawable.reader_shelf_shuyuan_btn_move_tip);
			moveBtnImage.setBounds(0, 0,  (int)mReaderShelf.getResources().getDimension(R.dimen.reader_shelf_view_btn_pic_width), (int)mReaderShelf.getResources().getDimension(R.dimen.reader_shelf_view_btn_pic_height));
			mReaderShelf.mBtnEditModeOrMove.setCompoundDrawables(moveBtnImage, null, null, null);
			mReaderShelf.mBtnDelete.setVisibility(View.VISIBLE);
			Drawable delBtnImage = mReaderShelf.getResources().getDrawable(R.drawable.reader_shelf_shuyuan_btn_dell_tip);
			delBtnImage.setBounds(0, 0,  (int)mReaderShelf.getResources().getDimension(R.dimen.reader_shelf_view_btn_pic_width), (int)mReaderShelf.getResources().getDimension(R.dimen.reader_shelf_view_btn_pic_height));
			mReaderShelf.mBtnDelete.setCompoundDrawables(delBtnImage, null, null, null);
			mReaderShelf.mBtnQuit.setVisibility(View.VISIBLE);
			mReaderShelf.mBtnOpenFile.setVisibility(View.GONE);
			mReaderShelf.mBtnSearch.setVisibility(View.GONE);
			mReaderShelf.mBtnSettings.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Hides the sort list in any state. In group state it then restores the group and edit labels,
	 * shows the group-state buttons again and removes the icons the edit state attached.
	 */
	private void setGroupStateBtnVisibility(){
		hideSortChoiceView();
		if (mReaderShelf.mHomeContentClickType == ReaderShelf.HOMECONTENT_BOOKSHELF_GROUP){
			mReaderShelf.mBtnGroupOrSort.setText(mReaderShelf.getResources().getString(R.string.text_btn_reader_home_bottom_group_button));
			mReaderShelf.mBtnEditModeOrMove.setText(mReaderShelf.getResources().getString(R.string.text_btn_reader_home_bottom_edit_button));
			mReaderShelf.mBtnOpenFile.setVisibility(View.VISIBLE);
			mReaderShelf.mBtnDelete.setVisibility(View.GONE);
			mReaderShelf.mBtnSearch.setVisibility(View.VISIBLE);
			mReaderShelf.mBtnSettings.setVisibility(View.VISIBLE);
			mReaderShelf.mBtnQuit.setVisibility(View.GONE);
			mReaderShelf.mBtnEditModeOrMove.setCompoundDrawables(null, null, null, null);
			mReaderShelf.mBtnGroupOrSort.setCompoundDrawables(null, null, null, null);
		}
	}

	//文件对话框确定删除的回调方法（删除已勾选文件），不绑定按钮触发
	public void onConfirmOK() {
		 mReaderShelf.deleteGroupBook();
		
	}
	//文件对话框取消删除的回调方法（不操作勾选文件），不绑定按钮触发
	public void onConfirmQuit() {
	}
	
	/**
	 * Reports false while the sort list or the search bar is visible, and true when neither is
	 * shown.
	 */
	public boolean isBackKeyIgnored() {
		//含列表类型对话框结构，需做按键响应处理
		if (  (isSortChoiceShowing())
				|(mReaderShelf.mSearchLayout != null & (mReaderShelf.mSearchLayout.getVisibility() == View.VISIBLE)) ){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Closes both the sort list and the search bar.
	 */
	public void onBackKeyPressed() {
		 hideSortChoiceView();
		 setSearchLayoutInVisibility();
	}

	
	//打开选择文件对话框
	private void onSelFilePath() {
		 OnFileOpenListener fileOpenListener = new OnFileOpenListener();
		 fileOpenListener.setReaderShelf(getReaderShelfActivity());
		 String title = getReaderShelfActivity().getString(R.string.reader_open_file);
		 // Only these four extensions are offered to the browser, each paired with its own icon.
		 ArrayList<ExtensionShowingPair> streamExtension = new ArrayList<ExtensionShowingPair>();
		 streamExtension.add(new ExtensionShowingPair("txt", R.drawable.txt));
		 streamExtension.add(new ExtensionShowingPair("cebx", R.drawable.cebx));
		 streamExtension.add(new ExtensionShowingPair("pdf", R.drawable.pdf));
		 streamExtension.add(new ExtensionShowingPair("epub", R.drawable.epub));
		 String directory = null;
		 // The starting folder is the one saved in user data. If user data has not loaded yet, it
		 // is initialized from the cache root and loaded first. When no folder is saved or it no
		 // longer exists, the reader root is used instead.
		 UserData userData = ReaderDataEntry.getInstance().getUserData();
	     if (userData != null) {
	     	if (!userData.isDataLoadedOK()) {
	     		userData.initialize(ReaderDataEntry.getInstance().getApabiReaderCacheRoot());
	     		userData.load(true);
	     	}
	     	directory = userData.getDirectoryForOpenFile();
	     }
	     if (directory == null || !FileUtil.isDirectoryExist(directory)) {
	    	 directory = ReaderDataEntry.getInstance().getApabiReaderRoot();
	     }
	     new  FilePathBrowserDlg(getReaderShelfActivity(), title, 
	      		 2, streamExtension, directory, 
	      		 fileOpenListener); 
	}
	
	/**
	 * Empty: key events passed here are not handled.
	 */
	public void OnKeyDown(int keyCode, KeyEvent event) {
	}
	
	private boolean isEmptySelectedBooks() {
		return getSizeOfSelectedBooks() <= 0;
	}
	
	/**
	 * Counts the data operator's selected paths; a missing operator or a null list counts as 0,
	 * which isEmptySelectedBooks treats as no selection.
	 */
	private int getSizeOfSelectedBooks() {
		int ret = 0;
		DataOperator operator = mReaderShelf.getDataOperator();
		if (operator != null) {
			List<String> paths = operator.getSelectedFiles();
			if (paths != null) {
				ret = paths.size();
			}
		}
		return ret;
	}
}
