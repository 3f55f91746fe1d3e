/*
 * Hosts the reading screen for one book file. onCreate checks the "FilePath" intent extra and
 * builds a ReadingViewHandler for that path, then records the display size and orientation and
 * prepares the gesture listener. Touches go to a touch responder that is created lazily, and keys
 * become page flips, menu toggles or search toggles, all handled by the handler. The flags
 * mIsTopShowed and mIsBottomShowed track the top prompt bar and the bottom menu, and the selector
 * button manager shows the annotation popups. Reading history is saved in onStop and on the back
 * key, and onDestroy hands the final save or delete and the handler teardown to a BackgroundTask.
 */
package com.galvovex.apabi.reader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.Size;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.common.MenuParam;
import com.galvovex.apabi.reader.view.common.MotionDirection;
import com.galvovex.apabi.reader.view.compatibleapi.MultiTouchApiInvoker;
import com.galvovex.apabi.reader.view.readingdatacmndef.ReadingDataType;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.reader.view.touchprocessing.MultiPointTouchResponser;
import com.galvovex.apabi.reader.view.touchprocessing.SinglePointTouchResponser;
import com.galvovex.apabi.reader.view.touchprocessing.TouchResponser;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.IOSettings;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Implements OnBackGroundTask so onDestroy can pass itself to a BackgroundTask, whose callback is
 * onBackgroundRunning. Implements SelectionCallback so that selection events (shadeRect,
 * setMenuPosition, the popup methods) reach the selector button manager.
 */
public class ReadingViewAtv extends Activity implements
		View.OnClickListener, OnBackGroundTask, SelectionCallback,
		ReadingContextProvider {
	/**
	 * 阅读界面的宽 高
	 */
	private int mPageViewWidth = 0;
	/**
	 * Together with the width above, holds the display size in pixels from DisplayMetrics, not a
	 * measured layout size. Both are refreshed in onCreate and onConfigurationChanged and returned
	 * by getViewWidth and getViewHeight.
	 */
	private int mPageViewHeight = 0;

	/**
	 * onCreate derives this from the pixel size, for example 800x480 gives landscape because width
	 * > height. After a configuration change it is taken from newConfig.orientation instead.
	 * isLandscapeOriented reads it.
	 */
	private int mOrientation; // 屏幕方向

	public static final int DEFAULT_SCREEN_HEIGHT = 480;

	/**
	 * Static, so it is shared by every instance and overwritten with the display density on each
	 * onCreate; the value 96 holds only until then.
	 */
	public static int densityDpi = 96;

	public static final String FILE_EXTENSION_NAME = "FileExtName";

	/**
	 * Broadcast action that mOnShareBackListener is registered for in onStart and checks again in
	 * onReceive.
	 */
	public static final String READER_VIEW_ACTIVITY_SHARE_BACK = "com.galvovex.apabi.reader.view.ReaderViewActivity.ShareBackListner";

	/**
	 * Created once by createGestureFacilities, with the handler as its gesture responder and this
	 * activity as its owner.
	 */
	private ReadingViewGestureListener mGestureListener = null; // 手势在此处处理

	/**
	 * Rebuilt by createAndInitTouchResponser whenever it is null or reports that it is not ready.
	 */
	private TouchResponser mTouchResponser = null; // 手势被识别后就给该类处理

	/**
	 * Stays null until setContentViewFlipper is called. takeTheme dereferences it, so theme
	 * switching needs that call first.
	 */
	private ViewFlipper mContentViewFlipper = null; // 页面管理器，处理左右滑动

	/**
	 * Built together with the flipper in setContentViewFlipper. While it is null, flipScreen still
	 * flips the page but skips the animation.
	 */
	private ReadingAnimationPerformer mReadingAnimationPerformer = null; // 动画管理器

	/**
	 * Intent extras, which are null when the launching intent had none. haveExtraData reports
	 * whether they are present.
	 */
	private Bundle mExtraData = null; // 额外参数

	private String mFilePath;

	/**
	 * Set to false in onCreate. It gates the hide animations of both bars and the show animation
	 * of the top bar; showBottomMenu animates whether it is set or not.
	 */
	private boolean mWhetherAddAnimation = false; // 是否添加显示菜单时的动画

	/**
	 * True only after showTopInfo obtained a non-null prompt bar and made it visible.
	 */
	private boolean mIsTopShowed = false;

	private boolean mIsBottomShowed = false;

	private ReadingViewHandler mReaderHandler = null;

	/**
	 * Either injected through setReaderViewSelectorButtonMgr or created lazily by
	 * popupReadingDataMenu, so every use checks it for null.
	 */
	private ReaderViewSelectorButtonMgr mReaderViewSelectorButtonMgr = null;

	/**
	 * Stays null until setHistoryRecord is called. Theme handling, saving on stop and
	 * putDataOnDestroy all skip their work while it is null.
	 */
	private HistoryRecord mHistoryRecord;// 当前图书的阅读记录

	private View mCurrentContentLayout;

	private View mNextContentLayout;

	private AnimationLoader mAnimationLoader = new AnimationLoader();

	// 分享结果广播接收器是否已注册
	private boolean mIsShareBackListenerRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before any content view is set. The window starts
		// fullscreen, and showTopInfo and hideTopInfo toggle that flag later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setScreenOrientation();
		// Result code 2110 means the path extra is missing or names no existing file. The method
		// returns before the handler is created.
		if (!setFileBriefInfo()) {
			this.setResult(2110);
			finish();
			return;
		}
		mWhetherAddAnimation = false;// 默认是没有显示菜单动画的
		// The creator chooses the handler from the file path; a null result finishes the activity
		// with result 2120.
		mReaderHandler = ReadingViewHandlerCreator.create(getFilePath());
		if (null == mReaderHandler) {
			this.setResult(2120);
			finish();
			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mPageViewWidth = dm.widthPixels;
		mPageViewHeight = dm.heightPixels;
		mOrientation = ((mPageViewWidth > mPageViewHeight) ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT);
		densityDpi = dm.densityDpi;
		// The handler gets its back reference before initialize, so initialization can already
		// call into this activity.
		mReaderHandler.setReaderViewActivity(this);
		mReaderHandler.initialize();

		// Only the gesture listener is built here. The touch responder waits until the first touch
		// event.
		createGestureFacilities();
	}

	public AnimationLoader getAnimationLoader() {
		return mAnimationLoader;
	}

	public boolean haveExtraData() {
		if (mExtraData != null) {
			return true;
		}
		return false;
	}

	public Bundle getExtraData() {
		return mExtraData;
	}

	/**
	 * 调用当前类之前，检查
	 */
	public boolean initBaseResourceIfNec() {
		// Loads the native library first if it is not loaded yet and returns false if that fails.
		// Base resources are then initialized only if they are not already. The result is true
		// when they were already initialized or initialization succeeded.
		boolean bOk = false;
		ReaderDataEntry dataEntry = ReaderDataEntry.getInstance();
		if (!dataEntry.isLibLoaded()) {
			if (!dataEntry.loadLibrary()) {
				ReaderLog.e("initPrerequisitesIfNeed",
						"Failed to load lib.");
				return false;
			}
		}
		if (ReaderDataEntry.getInstance().isBaseResInitialized()) {
			ReaderLog.t("initBaseResourceIfNec",
					"isBaseResInitialized", " yes");
			bOk = true;
		} else {
			if (!ReaderDataEntry.getInstance().initReaderBaseResources(this,
					false)) {
				ReaderLog.t("initBaseResourceIfNec",
						"initReaderBaseResources", " failed");
			} else {
				bOk = true;
			}
		}
		return bOk;
	}

	private boolean setFileBriefInfo() {
		// Reads the "FilePath" extra into mFilePath. The result is true only for a non-null path
		// whose file exists; onCreate aborts otherwise.
		mExtraData = getIntent().getExtras();
		if (mExtraData != null) {
			setFilePath(mExtraData.getString("FilePath"));
		}

		return getFilePath() != null && FileUtil.isFileExist(getFilePath());
	}

	public long getPageCount() {
		return mReaderHandler.getPageCount();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The reading brightness is applied here and the system brightness is restored in onPause
		// and onStop, so the reading brightness lasts only while the activity is started.
		ScreenUtil.setReadingViewBrightness(this);
		registerReceiver(mOnShareBackListener, new IntentFilter(
				READER_VIEW_ACTIVITY_SHARE_BACK));
		// Records the registration so onDestroy unregisters the receiver only when it was
		// registered.
		mIsShareBackListenerRegistered = true;
	}

	protected void onStop() {
		Log.e("ReadingViewAtv--->", "onStop");

		// History is saved only for a book that opened successfully and has a record, and the
		// settings are persisted at the same time.
		if (mReaderHandler.isBookOpenedSuccessfully()
				&& null != getHistoryRecord()) { 
			mReaderHandler.saveHistory(true);
			IOSettings.saveSettingsInfo();
		}
		super.onStop();
		ScreenUtil.setSysBrightness(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the orientation setting on every resume, so a change made in the settings
		// while away takes effect.
		setScreenOrientation();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause(); 
		MobclickAgent.onPause(this);
		ScreenUtil.setSysBrightness(this);
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver, then starts the BackgroundTask with this activity. Its
		// onBackgroundRunning saves or deletes the history and destroys the handler.
		if (mOnShareBackListener != null && mIsShareBackListenerRegistered) {
			unregisterReceiver(mOnShareBackListener);
			mIsShareBackListenerRegistered = false;
		}
		BackgroundTask task = new BackgroundTask();
		task.init(this);
		task.execute();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The gesture listener's screen partition depends on the screen size, so it is reset
		// before the new metrics are read.
		setScreenOrientation();
		if (mGestureListener != null) {
			mGestureListener.resetHasPartitionScreen();
		}
		mOrientation = newConfig.orientation;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mPageViewWidth = dm.widthPixels;
		mPageViewHeight = dm.heightPixels;
		// Before the handler's layout is ready, only the stored size and orientation are updated.
		// After that, open selector popups are hidden before the handler relayouts.
		if (!mReaderHandler.isLayoutReady()) {
			super.onConfigurationChanged(newConfig);
			return;
		}
		hideMenu();
		mReaderHandler.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	private void putDataOnDestroy() {
		// Runs on the back key once no menu is open. It passes true to saveHistory only when no
		// history file exists yet. It then returns the progress to the shelf screen, with the long
		// page numbers cast to int; for example curPageNum 12 and pageCount 300 give Progress 12
		// and TotalCount 300.
		if (mReaderHandler != null && null != getHistoryRecord()) {
			mReaderHandler.saveHistory(!getHistoryRecord().existsHistoryFile());

			Intent intent = new Intent();
			intent.putExtra("Progress",
					(int) getHistoryRecord().curPageNum);// 设置返回给架子界面的阅读进度
			intent.putExtra("TotalCount",
					(int) getHistoryRecord().pageCount);// 设置返回给架子界面的阅读总页数

			setResult(ReaderShelf.HOMECONTENT_BOOKSHELF_READING, intent);
		}

	}

	/**
	 * Reads the metrics fresh on each call instead of returning the cached fields, so the result
	 * reflects the current rotation.
	 */
	public synchronized Size getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new Size(dm.widthPixels, dm.heightPixels);
	}

	public boolean isLandscapeOriented() {
		return (mOrientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * The menu key toggles the bottom menu and the top prompt bar instead of showing an options
	 * menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		showMenuAndTime();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every path except the last default reports the key as consumed. While the layout is not
		// ready or the handler is in goto-page state, all keys are swallowed, including back.
		boolean processed = true;

		if (!mReaderHandler.isLayoutReady()
				|| mReaderHandler.isGotoPageState()) {
			return processed;
		}

		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			hideMenuAndTime();
			mReaderHandler.changeSearchShowingState();
			return processed;
		}

		// An open selector popup takes precedence: the key only closes it.
		if (hideSelectorLayout()) {
			return processed;
		}

		switch (keyCode) {
		// Back closes the search first, then any open menu bar. Only when neither is showing does
		// it save the progress and fall through to the default back handling in super.
		case KeyEvent.KEYCODE_BACK:
			if (mReaderHandler.isSearchShowing()) {
				mReaderHandler.showSearch(false);
				return processed;
			}

			if (mIsTopShowed || mIsBottomShowed) {
				hideMenuAndTime();
				return processed;
			} else {
				putDataOnDestroy();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Volume-up and D-pad up flip with coercion, while volume-down and D-pad down flip
			// without it.
			flipScreen(MotionDirection.UP, true);
			return processed;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			flipScreen(MotionDirection.DOWN, false);
			return processed;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// For left and right, coercion depends on the turn-page habit: left coerces under the
			// normal habit, and right coerces under the reversed habit.
			flipScreen(MotionDirection.LEFT, isLeftToRightConfig());

			return processed;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			flipScreen(MotionDirection.RIGHT, !isLeftToRightConfig());

			return processed;
		}

		processed = super.onKeyDown(keyCode, event);

		return processed;
	}

	private boolean isLeftToRightConfig() {
		final SettingsInfo settingsInfo = SettingsInfo.getInstance();
		return settingsInfo.mCommon.getCommonTurnPageArea().isNormalHabit();
	}

	/**
	 * Returns true only when a selector layout was visible and has been hidden, which lets callers
	 * treat the event as consumed.
	 */
	public boolean hideSelectorLayout() {
		if (null != mReaderViewSelectorButtonMgr) {

			final View selectorView = mReaderViewSelectorButtonMgr
					.getCurrentLayout();
			if (selectorView != null
					&& selectorView.getVisibility() == View.VISIBLE) {
				mReaderViewSelectorButtonMgr.hideAll();
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Makes sure a ready responder exists before every event. A null event goes to super,
		// which avoids passing null to the responder.
		createAndInitTouchResponser();

		return (ev == null) ? super.onTouchEvent(ev) : mTouchResponser
				.onTouchEvent(ev);
	}

	private void createGestureFacilities() {
		if (null == mGestureListener) {
			mGestureListener = new ReadingViewGestureListener();
			mGestureListener.setGestureResponser(mReaderHandler);
			mGestureListener.setReaderViewActivity(this);
		}
	}

	private void createAndInitTouchResponser() {
		// MultiTouchApiInvoker decides at creation time between the multi-point and single-point
		// responders. Both share the same gesture listener and handler.
		if ((null == mTouchResponser) || (!mTouchResponser.isReady())) {
			createGestureFacilities();

			// 如果支持多点触摸，则创建多点触摸响应器。否则，创建单点触摸响应器
			if (MultiTouchApiInvoker.isMultiTouchSupported()) {
				mTouchResponser = new MultiPointTouchResponser(mGestureListener,
						mReaderHandler);
			} else {
				mTouchResponser = new SinglePointTouchResponser(mGestureListener,
						mReaderHandler);
			}
		}
	}

	/**
	 * 设置阅读主题
	 * 
	 */
	public void onThemeSettings() {
		// Does nothing without a history record. Otherwise it stores the page view's current scale
		// in the record's reflowScale after the handler updates the theme, then closes the menus
		// and repaints the backgrounds.
		if (null != getHistoryRecord()) {
			mReaderHandler.updateTheme();
			getHistoryRecord().reflowScale = mReaderHandler
					.getPageViewShowing().getScale();
			hideMenuAndTime();

			switchThemeBackground();
		}
	}

	/**
	 * Closes the menus and any selector popup before asking the handler to flip. The flip
	 * direction is passed on to the animation performer.
	 */
	public void flipScreen(final int flipDirection,
			final boolean coercingActionIfNeeded) {
		hideMenuAndTime();
		hideSelectorLayout();
		if (mReaderHandler.flipScreen(flipDirection, coercingActionIfNeeded)) {
			// only when a flip operation is actually initiated, in other words,
			// a animation task is actually submitted, will it be needed to
			// perform animation.
			if (mReadingAnimationPerformer != null) {
				ReaderLog.t("atv", "mem filter",
						"to call animate4Flip");
				mReadingAnimationPerformer.animate4Flip(flipDirection);
			}
		}
	}

	@Override
	public void onClick(View view) {

		// Open menu bars close on any click except a click on the zoom menu, and the click is
		// always forwarded to the handler afterwards.
		if ((mIsBottomShowed || mIsTopShowed)
				&& !mReaderHandler.isOnClickZoomMenu(view)) {
			hideMenuAndTime();
		}
		mReaderHandler.onClick(view);
		return;
	}

	public void hideMenuAndTime() {
		if (mIsTopShowed) {
			hideTopInfo();
		}
		if (mIsBottomShowed) {
			hideBottomMenu();
		}
	}

	/**
	 * Toggles each bar on its own. If only the bottom menu was showing, one call hides it and
	 * shows the top bar.
	 */
	void showMenuAndTime() {
		if (mIsBottomShowed) {
			hideBottomMenu();
		} else {
			showBottomMenu();
		}
		if (mIsTopShowed) {
			hideTopInfo();
		} else {
			showTopInfo();
		}
	}

	private void showBottomMenu() {
		mIsBottomShowed = true;
		// The bottom menu always slides in, whatever mWhetherAddAnimation says.
		mReaderHandler.getReadingMenu().startAnimation(
				mAnimationLoader.getUpInAnimation(this));
		mReaderHandler.getReadingMenu().setVisibility(View.VISIBLE);
	}

	private void hideBottomMenu() {
		mIsBottomShowed = false;
		if (mWhetherAddAnimation) {
			// When the system status bar setting is on, a different exit animation is used for the
			// bottom menu.
			if (SettingsInfo.getInstance().mCommon.getCommonShowSystemStatus() == SettingsInfo.STATE_ON) {
				mReaderHandler.getReadingMenu().startAnimation(
						mAnimationLoader.getHideActionStatusShown(this));
			} else {
				mReaderHandler.getReadingMenu().startAnimation(
						mAnimationLoader.getDownOutAnimation(this));
			}
		}
		mReaderHandler.getReadingMenu().setVisibility(View.GONE);
	}

	private void showTopInfo() {
		// 设置状态栏是否显示
		if (SettingsInfo.getInstance().mCommon.getCommonShowSystemStatus() == SettingsInfo.STATE_ON) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// A null prompt bar leaves mIsTopShowed false, so the next toggle tries to show it again.
		RelativeLayout view = mReaderHandler.updatePromptBar();
		if (null == view) {
			return;
		}
		mIsTopShowed = true;

		if (mWhetherAddAnimation) {
			view.startAnimation(mAnimationLoader.getDownInAnimation(this));
		}
		view.setVisibility(View.VISIBLE);
	}

	private void hideTopInfo() {
		// 设置状态栏是否显示
		if (SettingsInfo.getInstance().mCommon.getCommonShowSystemStatus() == SettingsInfo.STATE_ON) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// updatePromptBar is called again for the check, the animation and the hide, and any null
		// result stops before the flag is cleared.
		if (null == mReaderHandler.updatePromptBar()) {
			return;
		}
		mIsTopShowed = false;
		if (mWhetherAddAnimation) {
			mReaderHandler.updatePromptBar().startAnimation(
					mAnimationLoader.getUpOutAnimation(this));
		}
		mReaderHandler.updatePromptBar().setVisibility(View.GONE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the handler after the framework handling.
		mReaderHandler.onActivityResult(requestCode, resultCode, data);
	}

	public void switchThemeBackground() {
		// The background color resource comes from the current theme in ThemeManager.
		final int idOfColorResource = ThemeManager.getInstance()
				.getBgColorIDByTheme();

		takeTheme(idOfColorResource);
	}

	private void takeTheme(final int idOfColorResource) {
		// The flipper and both content layouts must already be set, since each is dereferenced
		// here.
		mContentViewFlipper.setBackgroundResource(idOfColorResource);
		mContentViewFlipper.refreshDrawableState();

		getCurrentContentLayout().setBackgroundResource(idOfColorResource);
		getNextContentLayout().setBackgroundResource(idOfColorResource);
	}

	public void onReflowTheme() {
		if (null != mReaderHandler) {
			// Saves the history before the dialog opens, passing false.
			mReaderHandler.saveHistory(false);
		}
		ScrollView dlgLayout = (ScrollView) this.getLayoutInflater().inflate(
				R.layout.reader_settings_reflow_theme_dlg, null);
		final AlertDialog reflowThemeDlg = new AlertDialog.Builder(this)
				.create();
		reflowThemeDlg.setTitle(getString(R.string.reader_settings_reflow_theme));
		reflowThemeDlg.setView(dlgLayout);

		final RadioGroup radioGroup = (RadioGroup) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme);
		final RadioButton themeWhite = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_white);
		final RadioButton themeDefault = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_default);
		final RadioButton themeNight = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_night);
		final RadioButton themeGreen = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_blue);
		final RadioButton themePink = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_pink);
		final RadioButton themeYellow = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_yellow);
		final RadioButton themeBlue = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_green);

		final RadioButton themeRiceYellow = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_rice_yellow);
		final RadioButton themeLambSkin = (RadioButton) dlgLayout
				.findViewById(R.id.reader_settings_reflow_theme_lamb_skin);

		// Preselects the stored theme, and an unknown value selects the default button. This
		// happens before the listener is attached, so it neither triggers the listener nor closes
		// the dialog.
		int theme = SettingsInfo.getInstance().mCommon.getCommonTheme();
		switch (theme) {
		case SettingsInfo.REFLOW_THEME_WHITE:
			themeWhite.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_DEFALT:
			themeDefault.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_NIGHT:
			themeNight.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_GREEN:
			themeGreen.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_PINK:
			themePink.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_YELLOW:
			themeYellow.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_BLUE:
			themeBlue.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_RICE_YELLOW:
			themeRiceYellow.setChecked(true);
			break;

		case SettingsInfo.REFLOW_THEME_LAMBSKIN:
			themeLambSkin.setChecked(true);
			break;

		default:
			themeDefault.setChecked(true);
			break;
		}

		// D-pad down from any theme button moves focus to the radio group.
		themeWhite.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeDefault.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeNight.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeBlue.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themePink.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeYellow.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeGreen.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeRiceYellow.setNextFocusDownId(R.id.reader_settings_reflow_theme);
		themeLambSkin.setNextFocusDownId(R.id.reader_settings_reflow_theme);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any check change resolves the theme from the checked button, defaulting
						// to white if none matches. It stores the theme, closes the dialog, marks
						// the settings as changed, reapplies the theme and refreshes the view.
						int theme = SettingsInfo.REFLOW_THEME_WHITE;

						if (themeWhite.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_WHITE;
						} else if (themeDefault.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_DEFALT;
						} else if (themeBlue.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_BLUE;
						} else if (themePink.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_PINK;
						} else if (themeYellow.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_YELLOW;
						} else if (themeGreen.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_GREEN;
						} else if (themeRiceYellow.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_RICE_YELLOW;
						} else if (themeLambSkin.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_LAMBSKIN;
						} else if (themeNight.isChecked()) {
							theme = SettingsInfo.REFLOW_THEME_NIGHT;
						}
						SettingsInfo.getInstance().mCommon.setCommonTheme(theme);

						reflowThemeDlg.dismiss();
						// Both change flags are set, marking the settings and their common part as
						// modified.
						SettingsInfo.getInstance().mHasChanges = true;
						SettingsInfo.getInstance().mCommon.mHasChanges = true;
						ReadingViewAtv.this.onThemeSettings();
						mReaderHandler.refreshView();

					}
				});
		reflowThemeDlg.show();
	}

	/**
	 * 获得文件浏览页的宽度
	 * 
	 * @return int
	 */
	public int getViewWidth() {
		return mPageViewWidth;
	}

	/**
	 * 获得文件浏览页的高度
	 * 
	 * @return int
	 */
	public int getViewHeight() {
		return mPageViewHeight;
	}

	public ReadingViewHandler getViewHandler() {
		return mReaderHandler;
	}

	/**
	 * 文件屏幕方向设置
	 */
	private void setScreenOrientation() {
		// A stored landscape or portrait setting locks the orientation, and any other value lets
		// the sensor decide.
		int screenOrientation = SettingsInfo.getInstance().mCommon
				.getCommonScreenOrientation();
		if (screenOrientation == SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (screenOrientation == SettingsInfo.SCREEN_ORIENTATION_STATE_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		return;
	}

	//
	// 非UI线程，退出时更新阅读记录，以及销毁UI
	//
	public Integer onBackgroundRunning() {
		// Always returns 0. A book that opened successfully gets its history saved, while a record
		// belonging to a failed open is deleted. The handler is destroyed afterwards in both
		// cases.
		if (mReaderHandler == null) {
			return 0;
		} else {
			if (mReaderHandler.isBookOpenedSuccessfully()
					&& null != getHistoryRecord()) {
				mReaderHandler.saveHistory(true);
			} else {
				if (null != getHistoryRecord()) {
					getHistoryRecord().deleteHistoryRecord();
				}
			}
			mReaderHandler.onDestroy();
		}

		return 0;
	}

	/**
	 * Nothing remains to do after the background exit work.
	 */
	public void onPostExecute(Integer result) {
	}

	public void onMenuItemClicked(final int menuItemClickID) {

		if (null == mReaderHandler) {
			return;
		}

		// Menu ID 31 prepares the selector's color layout locally, using the type of the active
		// annotation, but only when a selector manager exists. Every other ID goes to the handler
		// with this activity as the callback.
		if (31 == menuItemClickID
				&& null != mReaderViewSelectorButtonMgr) {

			mReaderViewSelectorButtonMgr
					.prepareLayoutSelectorColor(getColorAdapterType());
		} else {
			final MenuParam param = new MenuParam();
			param.callback = this;
			mReaderHandler.onMenuItemClicked(menuItemClickID, param);
		}
	}

	int getColorAdapterType() {
		// Underline and delete-line annotations get their own color adapters, and every other type
		// falls back to the highlight adapter.
		int ret = ColorAdapter.HIGH_LIGHT_LINE_ADAPTER;
		switch (mReaderHandler.getTypeOfActivatedAnnotation()) {
		case ReadingDataType.UNDERLINE:
			ret = ColorAdapter.UNDER_LINE_COLOR_ADAPTER;
			break;
		case ReadingDataType.DELETELINE:
			ret = ColorAdapter.DELETE_LINE_COLOR_ADAPTER;
			break;
		default:
			break;
		}
		return ret;
	}

	public void setReaderViewSelectorButtonMgr(
			ReaderViewSelectorButtonMgr selectorButtonMgr) {
		mReaderViewSelectorButtonMgr = selectorButtonMgr;
	}

	public ReaderViewSelectorButtonMgr getReaderViewSelectorButtonMgr() {
		return mReaderViewSelectorButtonMgr;
	}

	public void shadeRect(final int x, final int y) {
		// Copies the field into a local before the null check and the call.
		final ReaderViewSelectorButtonMgr selectorButtonMgr = mReaderViewSelectorButtonMgr;
		if (selectorButtonMgr != null) {
			selectorButtonMgr.showLayoutToShade(x, y);
		}

		return;
	}

	public void setMenuPosition(final Rect tapRect) {

		final ReaderViewSelectorButtonMgr readerViewSelectorButtonMgr = mReaderViewSelectorButtonMgr;
		if (readerViewSelectorButtonMgr != null) {
			readerViewSelectorButtonMgr.showLayoutToShade(tapRect);
		}
	}

	public void hideMenu() {
		if (null != mReaderViewSelectorButtonMgr) {
			mReaderViewSelectorButtonMgr.hideAll();
		}
	}

	/**
	 * Hides the selector popups before the handler applies the chosen color to the active
	 * annotation.
	 */
	public void setColorOfActivated(final int color) {
		if (null != mReaderViewSelectorButtonMgr) {
			mReaderViewSelectorButtonMgr.hideAll();
		}
		mReaderHandler.setColorOfActivatedAnnotation(color);
	}

	public void popupMenuForAnnotationEdit() {
		// Layout ID 3 is the annotation-edit popup and ID 1 the text-selection popup; both go
		// through popupReadingDataMenu.
		popupReadingDataMenu(3);
	}

	public void popupMenuOnTextSelected(final boolean bDictEntryEnabled) {
		popupReadingDataMenu(1);
	}
	
	// do nothing
	public void popupMenuOnNothingSelected() {
		ReaderLog.e("ReadingVewAtv", "popupMenuOnNothingSelected : Not implemented");
	}

	private void popupReadingDataMenu(final int id) {
		ReaderViewSelectorButtonMgr readerViewSelectorButtonMgr = getReaderViewSelectorButtonMgr();
		// Creates and registers the selector manager on the first popup, so later calls reuse it.
		if (null == readerViewSelectorButtonMgr) {
			readerViewSelectorButtonMgr = new ReaderViewSelectorButtonMgr(this);
			setReaderViewSelectorButtonMgr(readerViewSelectorButtonMgr);
		}
		readerViewSelectorButtonMgr.prepareLayout(id, true);
	}

	public boolean isMenuShowing() {
		final ReaderViewSelectorButtonMgr readerViewSelectorButtonMgr = getReaderViewSelectorButtonMgr();
		// Reports false while no selector manager exists.
		return (null == readerViewSelectorButtonMgr) ? false
				: readerViewSelectorButtonMgr.isMenuShowing();
	}

	public Context getContext() {
		return this;
	}

	/*
	 * reception share ok
	 */
	private BroadcastReceiver mOnShareBackListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the share-back action is handled, and missing extras end it silently.
			// getBoolean returns false when "ShareResult" is absent, so a missing result shows the
			// failure toast.
			if (READER_VIEW_ACTIVITY_SHARE_BACK.equals(intent.getAction())) {
				Bundle b = intent.getExtras();
				if (b == null) {
					return;
				}
				Boolean res = b.getBoolean("ShareResult");
				if (res == null) {
					return;
				}
				if (res == false) {
					ReaderToast.getInstance().show(
							ReadingViewAtv.this,
							R.string.reader_reading_mode_share_submit_failed,
							false);
				} else {
					ReaderToast.getInstance().show(
							ReadingViewAtv.this,
							R.string.reader_reading_mode_share_submit_ok,
							false);
				}
			}
		}
	};

	public void setContentViewFlipper(ViewFlipper viewFlipper) {
		// The animation performer is rebuilt around each new flipper, so flipScreen always
		// animates the current one.
		mContentViewFlipper = viewFlipper;
		mReadingAnimationPerformer = new ReadingAnimationPerformer(
				mContentViewFlipper, this);
	}

	public String getFileTitle() {
		// Returns an empty string while no handler exists.
		return mReaderHandler == null ? "" : mReaderHandler.getFileTitle();
	}

	/**
	 * The current and next content layouts are used by takeTheme, which repaints both with the
	 * theme background.
	 */
	public void setCurrentContentLayout(View currentContentLayout) {
		mCurrentContentLayout = currentContentLayout;
	}

	public View getCurrentContentLayout() {
		return mCurrentContentLayout;
	}

	public void setNextContentLayout(View nextContentLayout) {
		mNextContentLayout = nextContentLayout;
	}

	public View getNextContentLayout() {
		return mNextContentLayout;
	}

	public void setFilePath(String filepath) {
		mFilePath = filepath;
	}

	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * Stays null until set, and history saving, the theme update and the result sent to the shelf
	 * all skip their work while it is null.
	 */
	public void setHistoryRecord(HistoryRecord record) {
		mHistoryRecord = record;
	}

	public HistoryRecord getHistoryRecord() {
		return mHistoryRecord;
	}
}
