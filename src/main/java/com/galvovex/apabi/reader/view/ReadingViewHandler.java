/*
 * Abstract base that each document format's reading handler extends to receive touch events as an
 * IMotionEventReceiver and to serve a ReadingViewAtv bound through setReaderViewActivity. Most
 * navigation, touch, annotation and layout hooks default to doing nothing or returning false, null
 * or NONE, so a subclass overrides only what its format supports. The concrete helpers build a
 * shortened caption from the activity's history record and block until DataAccessor reports its
 * work done. The caption helpers read the activity, so setReaderViewActivity must be called before
 * them.
 */
package com.galvovex.apabi.reader.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvovex.apabi.domain.HistoryRecord;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.common.MenuParam;
import com.galvovex.apabi.reader.view.readingdatacmndef.ReadingDataType;
import com.galvovex.apabi.reader.view.touchprocessing.PageViewZoomOperator;
import com.galvovex.apabi.util.ReaderLog;

/**
 * 
 * <b> 主要处理弹跳控制菜单操作，以及各种不同的 文件解析阅读界面逻辑。   </b>
 *    Handle the menu ops and various parsing & rendering depending on the specified file type.
 */
public abstract class ReadingViewHandler implements IMotionEventReceiver{

	/**
	 * Result of checkMovable for a drag by dx, dy: either the page can move, it is blocked in one
	 * direction, or moving is not supported at all.
	 */
	public enum MovableState{
		/**
		 * 可以移动
		 */
		E_OK,
		/**
		 * 不能向上移动
		 */
		E_CANNOTMOVEUPWARD,
		/**
		 * 不能向下移动
		 */
		E_CANNOTMOVEDOWNWARD,
		/**
		 * 不能向左移动
		 */
		E_CANNOTMOVELEFTWARD,
		/**
		 * 不能向右移动
		 */
		E_CANNOTMOVERIGHTWARD,
		/**
		 * 不支持移动操作
		 */
		E_UNSUPPORTEDOPERATION
	}
	
	/**
	 * Owning activity. It is null until setReaderViewActivity runs, and getCaptionForShowing and
	 * getZippedNameForShowing(String) throw NullPointerException before then.
	 */
	private ReadingViewAtv mReaderViewAtv = null;

	public abstract void initialize();
	
	public abstract boolean isTextSelectionSupported();
	
	public abstract boolean doNextPage();
	
	public abstract boolean doPrevPage();
	
	public abstract PageView getCurrentPageView();

	public abstract PageView getNextPageView();
	
	public abstract PageView getPageViewShowing();
	
	public abstract void refreshView();

	
	public ReadingViewAtv getReaderViewActivity() {
		return mReaderViewAtv;
	}
	public void setReaderViewActivity(ReadingViewAtv atv) {
		mReaderViewAtv = atv;
	}
	
	public abstract void onDestroy();
	
	/**
	 * 
	 * <b>功能：</b>
	 *     切换（到）下一页或上一页
	 * @param direction 翻页方向
	 * @param turnLastPageAlso 
	 */
	public boolean flipScreen(int direction, boolean turnLastPageAlso) {
		// The base handler cannot flip and reports false; formats that page override this.
		return false;
	}
	
	public MovableState checkMovable(int dx, int dy){
		// Default for formats without drag support; a subclass that overrides movePage should also
		// override this to report which directions are blocked.
		return MovableState.E_UNSUPPORTEDOPERATION;
	}

	public boolean movePage(int dx, int dy) {

		return false;

	}
	
	/**
	 * Whether screen can be moved by SCROLL EVENT.
	 */
	public boolean shouldMovePageOnTouch() {
		// Defaults to false, so scroll events move nothing unless a subclass opts in.
		return false;
	}

	public abstract void onClick(View v);
	
	public abstract void onConfigurationChanged(Configuration newConfig);
	
	
	public abstract void showSearch(boolean bVisibility);
	
	public boolean isGotoPageState(){
		// Delegates to the page view currently shown; with no page view showing, this reports
		// false.
		PageView pv = getPageViewShowing();
		if ( pv != null ) {
			return pv.getGotoPageState();
		}else {
			return false;
		}
	}

	public abstract void changeSearchShowingState();

	public abstract boolean isSearchShowing();
	
	
	public abstract boolean isLayoutReady();
	
	public abstract boolean isBookOpenedSuccessfully();
	/*得到选中区域，用于Copy**/
	public  abstract String getCurSelectedText();
	
	public abstract long getPageCount();
	
	public abstract String getFileTitle();

	//Annotations
	public abstract boolean isOnClickZoomMenu(View v);
	
	public void setColorOfActivatedAnnotation(int index) {
	}

	/**
	 * 
	 * <b>功能：</b>
	 *     设置行间间隔
	 */
    public void setLineGap(float gap) {
    }
    


    /**
     * 
     * <b>功能：</b>
     *     设置段落间隔
     */
    
    public void setParaSpacing(float para) {
    }
    
    
	/**
	 * 
	 * <b>功能：</b>
	 *     设置空行策略
	 */
      
	public void setBlankLineStrategy(int strategy) {
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	
    /**
     * These no-argument setters are abstract, unlike the value-taking overloads above, whose
     * default bodies are empty.
     */
    public abstract void setLineGap();
    
    public abstract void setParaSpacing();
    
    public abstract void setBlankLineStrategy();
    
    public abstract void updateTheme();
    
    public abstract void setFontSize();
    
    public abstract void setFontSize(double incr);
    
    public abstract void saveHistory(boolean pressBackBtn);
    
    public abstract RelativeLayout getReadingMenu();

    public abstract RelativeLayout getSelectorMenu();
    
    public abstract RelativeLayout updatePromptBar();
	
	@Override
	public boolean onDownClick(Point clkPnt, SelectionCallback callback) {
		return false;
	}
	
	public boolean onDoubleTap(Point clkPnt){
		return false;
	}
	
	@Override
	public void onLongPress(Point clkPnt, SelectionCallback callback) {
	}
	
	@Override
	public boolean isWaitingMoveEvent() {
		return false;
	}

	@Override
	public boolean haveUnfinishedOperation(){
		return false;
	}
	
	@Override
	public void unSelectContent() {
	}

	@Override
	public abstract boolean onMotionUp(MotionEvent moEvt, SelectionCallback callback);

	@Override
	public void onMove(Point curPnt, SelectionCallback callback) {
	}


    public PageViewZoomOperator createZoomOperator() {
    	// Null means this format provides no zoom operator.
    	return null;
    }


	public void onMenuItemClicked(int menuItemID, MenuParam menu) {
				
	}
	
	
	public boolean haveAnnotations() {
		return false;
	}
	
	public boolean getBoundingBoxOfActivatedAnnotation(Rect bb){
		return false;
	}
	
	public boolean getBoundingBoxOfInvolved(Rect bb) {
		return false;
	}
	
	public int getTypeOfActivatedAnnotation(){
		// NONE means no annotation is activated.
		return ReadingDataType.NONE;
	}
	

	public void cancelActivatedStateOfAnnotation() {
		
	}
	
	//Annotations end
	
	protected String getCaptionForShowing(){

		// Picks the caption source in order: the history title if it is non-empty, else the path
		// if it is non-empty, else the empty string. A missing history record also gives the empty
		// string, and the chosen text is shortened by getZippedNameForShowing.
		String captionForShowing;

		HistoryRecord historyRecord = getReaderViewActivity().getHistoryRecord();

		if ( historyRecord == null ) {

			captionForShowing = "";

		}else {

			String titleRawData = historyRecord.title;

			String pathRawData = historyRecord.path;

			if ( titleRawData != null && titleRawData.length() != 0 ) {

				captionForShowing = getZippedNameForShowing(titleRawData);

			}else {

				if ( pathRawData != null && pathRawData.length() != 0 ) {

					captionForShowing = getZippedNameForShowing(pathRawData);

				}else {

					captionForShowing = "";

				}

			}

		}

		return captionForShowing;

	}

	protected String getZippedNameForShowing(String nameRawData) {

		String ret;

		// The ellipsis text comes from app resources, which is why this overload needs the
		// activity.
		String suspensionPoints = getReaderViewActivity().getResources().getString(R.string.suspention_points);

		ret = getZippedNameForShowing(nameRawData, suspensionPoints);

		return ret;

	}

	protected static String getZippedNameForShowing(String nameRawData, String suspensionPoints) {

		String ret;

		int length = nameRawData.length();

		// getBytes uses the platform default charset, so a byte count above the char count means
		// some char is multi-byte, for example Chinese text under UTF-8. Such names get the
		// tighter limit below. A null name throws NullPointerException.
		int byteLen = nameRawData.getBytes().length;

		if ( byteLen > length ){

			if ( length > 12 ) {

				// Multi-byte names longer than 12 chars keep 5 chars at each end. For example, a
				// 20-char title becomes its first 5 chars, the suspension points, then its last 5
				// chars.
				ret = nameRawData.substring(0, 5) + suspensionPoints + nameRawData.substring(length - 5);

			}else {

				ret = nameRawData;

			}

		}else {

			if ( length > 24 ) {

				// Single-byte names longer than 24 chars keep 11 at each end. For example, a
				// 30-char path becomes chars 0–10, the suspension points, then chars 19–29.
				ret = nameRawData.substring(0, 11) + suspensionPoints + nameRawData.substring(length - 11);

			}else {

				ret = nameRawData;

			}

		}

		return ret;

	}
	
	/**
	 * Blocks the calling thread, polling DataAccessor every 100 ms until it reports its work done.
	 * Returns true when the work finishes and false if the wait is interrupted.
	 */
	protected boolean waitReadingDataSaving(){
        boolean ret = true;
        while (!DataAccessor.getInstance().isWorkDone()) {
			try {

				ReaderLog.t("OpenCEBXTask", "waiting", "wait for work done.");

				Thread.sleep(100);

			} catch (InterruptedException e) {

				e.printStackTrace();

				// An interrupt ends the wait early and reports false instead of waiting for the
				// work to finish.
				ret = false;

				break;

			}                
        }
        return ret;
	}
	
	
}
