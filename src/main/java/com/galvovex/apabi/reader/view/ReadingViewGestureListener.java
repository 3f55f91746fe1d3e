/*
 * Turns Android gesture callbacks on the reading view into reader actions: page flips, showing or
 * hiding menus, text selection, annotation edit menus, page panning and brightness changes. Each
 * callback first checks shared state before acting: the enabled flag and its 500 ms grace period,
 * mDownEaten set by onDown, and handler states such as layout readiness, go-to-page mode and an
 * open search. Taps are placed in a 3x3 grid of rectangles built lazily from display metrics,
 * while swipes are reduced to a direction and a previous/next choice passed to the activity's
 * flipScreen. setGestureResponser and setReaderViewActivity must be called before the first
 * gesture, because onDown, onScroll and the tap callbacks use both without null checks.
 */
package com.galvovex.apabi.reader.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.common.MotionDirection;
import com.galvovex.apabi.reader.view.readingdatacmndef.ReadingDataType;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.ScreenUtil;

import java.util.Calendar;

/**
 * 阅读视图手势监听器
 * 
 */
public class ReadingViewGestureListener implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener {
	/**
	 * 翻页判定距离
	 */
	private static final int DIST_FOR_FLIPPING = 40;
	/**
	 * 忽略移动距离
	 */
	private int mIgnorableDistance = 5;
	/**
	 * 忽略移动使能
	 */
	private boolean mIsIgnorableDistanceUsed = false;
	/**
	 * 最后滚动时间
	 */
	private long mLastScrollTime = 0;
	/**
	 * 翻页1个屏幕的时间间隔
	 */
	private int mTimeInterval4FlippingPage = 80;

	/**
	 * 阅读视图响应处理类
	 */
	private ReadingViewHandler mReaderHandler = null;
	/**
	 * 阅读视图Activity
	 */
	private ReadingViewAtv mAtv = null;
	// 屏幕位置枚举
	/*
	 * 1 2 3 
	 * 4 5 6 
	 * 7 8 9
	 */

	/**
	 * 左上
	 */
	private static final int TOP_LEFT_ON_SCREEN_VIEW = 1;
	/**
	 * 顶部中间
	 */
	private static final int TOP_CENTER_SCREEN_VIEW = 2;
	/**
	 * 顶部右侧
	 */
	private static final int TOP_RIGHT_ON_SCREEN_VIEW = 3;
	/**
	 * 中间左侧
	 */
	private static final int CENTER_LEFT_ON_SCREEN_VIEW = 4;
	/**
	 * 中间
	 */
	private static final int CENTER_ON_SCREEN_VIEW = 5;
	/**
	 * 中间右侧
	 */
	private static final int CENTER_RIGHT_ON_SCREEN_VIEW = 6;
	/**
	 * 底部左侧
	 */
	private static final int BOTTOM_LEFT_ON_SCREEN_VIEW = 7;
	/**
	 * 底部中间
	 */
	private static final int BOTTOM_CENTER_SCREEN_VIEW = 8;
	/**
	 * 底部右侧
	 */
	private static final int BOTTOM_RIGHT_ON_SCREEN_VIEW = 9;
	/**
	 * 是否空间已划分
	 */
	private boolean mHasPartitionScreen = false;
	/**
	 * 显示屏
	 */
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	// 屏幕被划分成九个矩形
	/**
	 * 左上屏幕矩形
	 */
	private static Rect mTopLeftOnScreen;
	/**
	 * 顶部中心屏幕矩形
	 */
	private static Rect mTopCenterOnScreen;
	/**
	 * 顶部右侧屏幕矩形
	 */
	private static Rect mTopRightOnScreen;
	/**
	 * 中间左侧屏幕矩形
	 */
	private static Rect mCenterLeftOnScreen;
	/**
	 * 中央屏幕矩形
	 */
	private static Rect mCenterCenterOnScreen;
	/**
	 * 中间右侧屏幕矩形
	 */
	private static Rect mCenterRightOnScreen;
	/**
	 * 底部左侧屏幕矩形
	 */
	private static Rect mBottomLeftOnScreen;
	/**
	 * 底部中间屏幕矩形
	 */
	private static Rect mBottomCenterOnScreen;
	/**
	 * 底部右侧屏幕矩形
	 */
	private static Rect mBottomRightOnScreen;
	// 屏幕位置枚举end

	// 点击动作枚举
	/**
	 * 上一页
	 */
	private static final int PREVIOUS_PAGE_MOTION = 1;
	/**
	 * 下一页
	 */
	private static final int NEXT_PAGE_MOTION = 2;
	/**
	 * 显示菜单
	 */
	private static final int MENU_MOTION = 3;
	// 点击动作枚举end

	/**
	 * 不处理多点触摸状态时，制定一个短的时间阈值，用来识别过滤点击事件。
	 * 
	 */
	private static final int THRESHOLD_4_MULTITOUCH_STATE_TIMEOUT = 500;

	/**
	 * down事件是否被处理
	 */
	private boolean mDownEaten = false;

	/**
	 * Master switch set by setOperationState. onDown refuses every gesture while it is false, and
	 * together with the grace period it also gates scrolls, flings, long presses and confirmed
	 * taps.
	 */
	private boolean mIsOperationEnabled = true;

	/**
	 * 
	 * 设置手势功能响应者
	 * 
	 * @param handler
	 */
	public void setGestureResponser(ReadingViewHandler handler) {
		// The handler is called without null checks by the gesture callbacks, so it must be set
		// before touches arrive.
		this.mReaderHandler = handler;
	}

	/**
	 * 设置阅读视图Activity
	 */
	public void setReaderViewActivity(ReadingViewAtv atv) {
		// The activity is used for menus, screen flips and display metrics. Only onHorizontalFling
		// and onVerticalFling check it for null.
		mAtv = atv;
	}

	/**
	 * Time in ms when touch was last re-enabled. isTimeoutFromLastNonMultiTouch blocks normal
	 * operations until 500 ms after this moment. The initial 0 means no block applies at startup.
	 */
	private long mLastNonMultiTouchTime = 0;

	/**
	 * 设置触屏操作的使能状态
	 * 
	 * @param enable
	 *            : true，使能；false，禁止
	 */
	public void setOperationState(boolean enable) {
		// Only a change from disabled to enabled restarts the grace period. Enabling again while
		// already enabled leaves the timestamp alone, so repeated calls do not keep extending the
		// block.
		if (enable && !mIsOperationEnabled) {
			// 记录从禁用触屏到开始可用触屏的时刻
			mLastNonMultiTouchTime = Calendar.getInstance().getTimeInMillis();
		}
		this.mIsOperationEnabled = enable;
	}

	/**
	 * 检测正常触屏操作使能状态
	 * 
	 * @return : true：正常操作被禁用；false：正常操作可用
	 */
	public boolean isNormalOperationForbidden() {
		return !isNormalOperationEnable();
	}

	/**
	 * 检测正常触屏操作使能状态
	 * 
	 * @return : true：正常操作可用；false：正常操作被禁用
	 */
	public boolean isNormalOperationEnable() {
		/*
		 * 当使能开启，并且已经过了一定的空白期，就证明可以正常使能触屏
		 */
		return mIsOperationEnabled && isTimeoutFromLastNonMultiTouch();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean rc = false;
		// 每次手势开始时重新记录亮度调节的起始数据
		mLightAdjustData = null;
		// Brightness data is cleared before the enabled check, so the next brightness drag always
		// starts from the current level, even after a refused gesture.
		if (!mIsOperationEnabled) {
			return rc;
		}
		// The handler gets the first chance at the press point. Its result decides whether this
		// touch can later act as a tap or a long press.
		rc = mReaderHandler.onDownClick(getPointOfMotionEvent(e), mAtv);

		// 未被处理且菜单显示时，本次点击用于隐藏菜单
		if (!rc && mAtv.isMenuShowing()) {
			mAtv.hideMenu();
			mDownEaten = true;
		} else {
			mDownEaten = rc;
		}

		return mDownEaten;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean r = false;

		// note edit/delete
		int annotationType = this.mReaderHandler.getTypeOfActivatedAnnotation();
		// Only taps made while the handler reports an activated annotation are handled here. The
		// first tap closes an open menu; otherwise it opens the edit menu over the annotation's
		// box. Either way the tap returns true, and all other taps return false.
		if (ReadingDataType.isAnnotationHit(annotationType)) {
			if (isMenuShowing()) {
				mAtv.hideMenu();
				r = true;
			} else {
				Rect rect = new Rect();
				// getBoundingBoxOfInvolved fills rect in place. When it returns false, no menu
				// appears but the tap still counts as handled.
				if (mReaderHandler.getBoundingBoxOfInvolved(rect) == true) {
					ReaderLog.t("rect of menu", String.format(
							"left %d , top %d , right %d, botttom %d", rect.left,
							rect.top, rect.right, rect.bottom), 1);
					this.popupEditAnnotationsMenu(rect);
				}
				r = true;
			}
		}

		return r;
	}

	/**
	 * 页面滑动抬起手时触发
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean r = false;

		// Flings made while touch is disabled or within the grace period are consumed (true) but
		// do nothing.
		if (isNormalOperationForbidden()) {
			return true;
		}

		if (!mReaderHandler.isLayoutReady()) {
			return r;
		}

		if (mReaderHandler.isGotoPageState()) {
			return r;
		}

		// With search open, a fling only closes the search and does not turn the page.
		if (mReaderHandler.isSearchShowing()) {
			mReaderHandler.showSearch(false);
			return r;
		}

		// Without both events no distance can be measured, so the fling is reported unhandled.
		if (null != e1 && null != e2) {

			// 现拟行的操作（手写拟行等）没完成时
			if (mReaderHandler.haveUnfinishedOperation()) {
			} else {
				// 如果不是按照屏幕中间滚动翻页，使用onFling解决
				if (mReaderHandler.shouldMovePageOnTouch() == false) {
					// When touch does not pan the page, the fling is judged by the distance
					// between its start and end points and mapped to a flip according to the slide
					// settings.
					onFlingMotionEvent(e1, e2);
				}

				else {
					// 如果时按照屏幕中间滚动翻页，从e1到e2的速度过快就会出现很多错误，在此进行过滤
					long curTime = Calendar.getInstance().getTimeInMillis();
					// In pan mode, a fling arriving less than mTimeInterval4FlippingPage (80 ms)
					// after onScroll last moved the page is dropped, so one fast drag does not
					// both pan and flip. Example: last move at 1000, fling at 1050 gives 50 < 80,
					// so it is ignored.
					if (curTime - mLastScrollTime >= mTimeInterval4FlippingPage) {
						processTouchForFixedStyleView(e1, e2);
					}
				}
			}
		} else {
			return r;
		}

		// Every fling with both events that gets this far is reported handled, including one
		// skipped because of an unfinished operation.
		return true;
	}

	/**
	 * 固定版式下的滑动处理
	 * 
	 * @param e1
	 * @param e2
	 */
	private void processTouchForFixedStyleView(MotionEvent e1, MotionEvent e2) {
		// downward holds the x difference and rightward the y difference, each start minus end.
		// They are passed to checkMovable in that order, matching the distanceX, distanceY order
		// onScroll uses.
		int downward = (int) (e1.getX() - e2.getX());
		int rightward = (int) (e1.getY() - e2.getY());

		// 忽略上下左右移动的距离，只保留其中一个即可，以防翻页翻的过多
		boolean isHorIgnorable = isDistanceIgnorable(downward);
		boolean isVerIgnorable = isDistanceIgnorable(rightward);
		// 如果上下左右运动，只改变一个过于小的
		if (isHorIgnorable ^ isVerIgnorable) {
			if (isHorIgnorable) {
				downward = 0;
			}

			if (isVerIgnorable) {
				rightward = 0;
			}
		}

		// 方向：1 左，2 上，3 右，4 下
		int direction = -1;
		boolean needFlipPage = false;
		// A flip happens only when the handler reports that the page cannot move further. E_OK
		// means the page can still pan, so nothing happens. If the state matches none of the four
		// listed values, direction stays -1 while needFlipPage is still set.
		ReadingViewHandler.MovableState movableState = mReaderHandler
				.checkMovable(downward, rightward);
		if (ReadingViewHandler.MovableState.E_OK != movableState) {
			if (ReadingViewHandler.MovableState.E_CANNOTMOVELEFTWARD == movableState) {
				direction = MotionDirection.LEFT;
			} else if (ReadingViewHandler.MovableState.E_CANNOTMOVERIGHTWARD == movableState) {
				direction = MotionDirection.RIGHT;
			} else if (ReadingViewHandler.MovableState.E_CANNOTMOVEUPWARD == movableState) {
				direction = MotionDirection.UP;
			} else if (ReadingViewHandler.MovableState.E_CANNOTMOVEDOWNWARD == movableState) {
				direction = MotionDirection.DOWN;
			}

			needFlipPage = true;
		}

		if (needFlipPage) {
			boolean isPrevPage = false;
			// Being unable to move upward gives the previous page; any other vertical direction
			// gives the next page.
			if (MotionDirection.isVertical(direction)) {
				if (direction == MotionDirection.UP) {
					isPrevPage = true;
				} else {
					isPrevPage = false;
				}
			} else {
				isPrevPage = direction == MotionDirection.LEFT;
				// XOR with the page-turn habit. With the normal habit (true), LEFT gives false ^
				// ... = true ^ true = false (next page) and RIGHT gives true (previous page). The
				// reverse habit swaps these.
				isPrevPage ^= isLeftToRightConfig();
			}

			mAtv.flipScreen(direction, isPrevPage);
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (!mReaderHandler.isLayoutReady()) {
			return;
		}

		if (mReaderHandler.isGotoPageState()) {
			return;
		}

		if (mReaderHandler.isSearchShowing()) {
			mReaderHandler.showSearch(false);
			return;
		}

		// Selection starts only if the press was not eaten by onDown and normal operation is
		// allowed at this moment.
		if (null != e && !isNormalOperationForbidden()
				&& !mDownEaten) {
			if (mReaderHandler.isTextSelectionSupported()) {
				doSelect(e);

				// The menu and time overlay are hidden through the handler's activity reference,
				// not through mAtv.
				mReaderHandler.getReaderViewActivity().hideMenuAndTime();
			}
		}
	}

	/**
	 * 
	 * <br>
	 * <b>说明:</b><br>
	 * 长按时发起文本选择，通过回调弹出相应菜单
	 * 
	 * @param e
	 */
	private void doSelect(MotionEvent e) {
		// A new SelCallback keeps this event so the handler's later callbacks can place the
		// selector menu at the press's y position.
		SelectionCallback callback = this.new SelCallback(e);
		mReaderHandler.onLongPress(getPointOfMotionEvent(e), callback);
	}

	/**
	 * No selected text leads to selector layout 2 shaded at the press row; selected text leads to
	 * layout 1.
	 */
	private void onSelector(MotionEvent e) {
		String strSelectText = mReaderHandler.getCurSelectedText();
		if (null == strSelectText) {
			onSelectorNullText(e);
		} else {
			onSelectorText(e, strSelectText);
		}
	}

	private void onSelectorText(MotionEvent e, String strSelectText) {
		if (null != strSelectText) {
			// Layout 1 is prepared enabled, so popupMenu does not hide its buttons.
			popupMenu(1, true);
		}
	}

	private void onSelectorNullText(MotionEvent e) {
		// Layout 2 is prepared disabled, so popupMenu hides all its buttons. It is shaded and
		// shown only when the event is present.
		ReaderViewSelectorButtonMgr readerViewSelectorButtonMgr = popupMenu(
				2, false);
		if (null != e) {
			int clickY = (int) e.getY();
			// The shaded band spans one pixel above and below the touch row. Example: y = 300
			// shades 299 to 301.
			int t = clickY - 1;
			int b = clickY + 1;
			readerViewSelectorButtonMgr.showLayoutToShade(t, b);
			readerViewSelectorButtonMgr.showCurLayout();
		}
	}

	public void popupEditAnnotationsMenu(Rect rect) {
		// Layout 3 is prepared disabled, so popupMenu hides its buttons, and it is then shaded
		// over the annotation's bounding rect.
		popupMenu(3, false).showLayoutToShade(
				rect);
		
	}

	public ReaderViewSelectorButtonMgr popupMenu(int menuID, boolean enable) {
		// The manager is created once and stored on the activity, so all three layouts share one
		// instance. Each call prepares the layout again for menuID.
		ReaderViewSelectorButtonMgr selectMenuMgr = mAtv
				.getReaderViewSelectorButtonMgr();
		if (selectMenuMgr == null) {
			selectMenuMgr = new ReaderViewSelectorButtonMgr(mAtv);
			mAtv.setReaderViewSelectorButtonMgr(selectMenuMgr);
		}
		selectMenuMgr.prepareLayout(menuID, enable);

		// Disabled layouts have all buttons hidden after preparation. Callers then shade or show
		// what they need.
		if (!enable) {
			selectMenuMgr.hideAll();
		}
		return selectMenuMgr;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// As with flings, scrolls are consumed while touch is disabled or within the grace period.
		if (isNormalOperationForbidden()) {
			return true;
		}

		if (null == e1 || null == e2) {
			return true;
		}

		// While the handler is waiting for move events, it receives only the current point, and
		// neither panning nor brightness runs.
		if (mReaderHandler.isWaitingMoveEvent()) {
			mReaderHandler.onMove(getPointOfMotionEvent(e2), mAtv);
		} else if (mReaderHandler.shouldMovePageOnTouch() == false) {

			/*
			 * 竖直滑动设置为调节亮度时，以上下滑动为主才调节亮度
			 */

			if (SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical == SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS) {
				int distanceXint = (int) distanceX;
				int distanceYint = (int) distanceY;
				// Brightness changes only when this scroll step is more vertical than horizontal.
				// Example: distanceX 3 and distanceY -8 qualify. The level then follows the total
				// offset from the down point, not this step.
				if (Math.abs(distanceXint) < Math.abs(distanceYint)) {
					onScreenLight((int)e1.getY(), (int) e2.getY());
				}
			}
		}

		else {
			// GestureDetector's distances are previous minus current position. They go unchanged
			// to checkMovable and movePage.
			int rightward = (int) distanceX;
			int downward = (int) distanceY;
			ReadingViewHandler.MovableState movableState = mReaderHandler.checkMovable(
					rightward, downward);
			if (ReadingViewHandler.MovableState.E_OK == movableState) {
				mReaderHandler.movePage(rightward, downward);
				// onFling reads this time to suppress a flip that arrives right after a pan.
				mLastScrollTime = Calendar.getInstance().getTimeInMillis();
			}
			/*
			 * 页面无法移动时，按设置调节亮度
			 */
			else {
				// When the page cannot pan further, a vertical drag can still adjust brightness if
				// the setting asks for it.
				if (SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical == SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS) {
					onScreenLight((int)e1.getY(), (int) e2.getY());
				}
			}
		}

		// Every scroll is reported handled, including ones that changed nothing.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * 
	 * <br>
	 * <b>说明:</b><br>
	 * 根据序列滑动事件分发页面事件
	 * 
	 * @param e1
	 * @param e2
	 */
	private void onFlingMotionEvent(MotionEvent e1, MotionEvent e2) {
		// When both slide settings equal 1, neither swipe direction flips pages and the fling is
		// ignored.
		if(!(SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideHorizontal == 1 &&
				SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical == 1)){
			// 01. 水平滑动不翻页时，只处理上下滑动
			if(SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideHorizontal == 1){
				// Only the vertical travel counts here, and it must reach 40 px.
				int y1 = (int) e1.getY();
				int y2 = (int) e2.getY();
				int distY = Math.abs(y2 - y1);
				if (distY >= DIST_FOR_FLIPPING) {
					onVerticalFling(y1, y2);
				}
			}
			// 02. 竖直滑动不翻页时，只处理左右滑动
			else if(SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical == 1){
				// Only the horizontal travel counts here, and it must reach 40 px.
				int x1 = (int) e1.getX();
				int x2 = (int) e2.getX();
				int distX = Math.abs(x2 - x1);
				if (distX >= DIST_FOR_FLIPPING) {
					onHorizontalFling(x1, x2);
				}
			}
			// 03. 不区分左、右、上、下，直接翻页
			else{
				// Calls the two-argument overload below, not the listener callback.
				onFling(e1, e2);
			}
		}
	}

	/**
	 * 按滑动距离较大的方向翻页
	 * 
	 * @param e1
	 * @param e2
	 */
	public void onFling(MotionEvent e1, MotionEvent e2) {
		// The longer axis wins, and a tie goes to vertical. Example: dx 60, dy 20 is horizontal;
		// dx 50, dy 50 is vertical; dx 30, dy 35 is ignored because neither reaches 40.
		int x1 = (int) e1.getX();
		int y1 = (int) e1.getY();
		int x2 = (int) e2.getX();
		int y2 = (int) e2.getY();
		int distX = Math.abs(x2 - x1);
		int distY = Math.abs(y2 - y1);
		if (distX >= DIST_FOR_FLIPPING || distY >= DIST_FOR_FLIPPING
				) {
			if (distX > distY) {
				onHorizontalFling(x1, x2);
			} else {
				onVerticalFling(y1, y2);
			}
		}
	}

	/**
	 * 左右滑动翻页事件处理函数
	 * 
	 * @param x1
	 *            起始点横坐标
	 * @param x2
	 *            当前点横坐标
	 */
	public void onHorizontalFling(int x1, int x2) {
		if (null == mAtv) {
			return;
		}
		// A horizontal slide setting of 1 turns off flips from horizontal swipes.
		if(!(SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideHorizontal == 1)){
			boolean isAscend = x2 > x1;
			// isAscend means the finger moved right. With the normal habit, !(true ^ true) = true,
			// so a right swipe goes to the previous page and a left swipe to the next. The reverse
			// habit swaps them.
			boolean isPrevPage = !(isLeftToRightConfig() ^ isAscend);

			// 方向：1 左，3 右
			int direction = isAscend ? MotionDirection.LEFT : MotionDirection.RIGHT;
			mAtv.flipScreen(direction, isPrevPage);
		}
	}

	/**
	 * 上下滑动翻页事件处理函数
	 * 
	 * @param y1
	 *            起始点纵坐标
	 * @param y2
	 *            当前点纵坐标
	 */
	public void onVerticalFling(int y1, int y2) {
		if (null == mAtv) {
			return;
		}
		// Vertical flips are off when the vertical slide setting is 1 or set to brightness.
		if(!(SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical == 1 ||
				SettingsInfo.getInstance().mCommon.getCommonSlideEvent().mSlideVertical == SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS)){
			// A finger moving down (y increasing) means the previous page, with direction UP.
			boolean isPrevPage = y2 > y1;
			// 方向：2 上，4 下
			int direction = isPrevPage ? MotionDirection.UP : MotionDirection.DOWN;

			mAtv.flipScreen(direction, isPrevPage);
		}
	}
	
	/**
	 * 根据上下滑动距离调节屏幕亮度
	 * @param histY
	 * 		初始位置
	 * @param currY
	 * 		当前位置
	 */
	private void onScreenLight(int histY,int currY){
		// Positive when the finger moved up, which raises brightness.
		int difference = histY - currY;
		// 01. 亮度达到上限
		int currentScreenLight = SettingsInfo.getInstance().getScreenLightState();
		// At the maximum while moving up, or at the minimum while moving down, only a toast is
		// shown and the level is left alone.
		if(currentScreenLight >= SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE && 
				difference > 0){
			ReaderToast.getInstance().show(mAtv, R.string.reader_settings_set_screen_light_reach_max,false);
		}
		// 02. 亮度达到下限
		else if(currentScreenLight <= SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE &&
				difference < 0){
			ReaderToast.getInstance().show(mAtv,R.string.reader_settings_set_screen_light_reach_min,false);
		}
		// 03. 亮度没有达到上限、下限，根据手指滑动距离调整亮度
		else{
			int tmpViewHeight = mAtv.getViewHeight();
			int viewHeight = tmpViewHeight;
			if ( viewHeight == 0 ) {
				viewHeight = 480;
			}
			// 在一次亮度调节中需要计算每滑动一个像素需要把亮度提高或降低多少
			if(mLightAdjustData == null || mLightAdjustData.viewHeight != viewHeight){
				// 移动一半屏幕的距离算作一个有效操作
				int maxMoveLen = viewHeight >> 1;
				// A height of 1 shifts to 0, so this fallback keeps the division below from
				// dividing by zero.
				if(maxMoveLen == 0){
					maxMoveLen = 480;
				}
				// 每次调节有效距离能够完成全部的亮度调节
				int indexVal = 229;
				// Integer division plus one. Example: height 1920 gives maxMoveLen 960, then
				// 229/960 + 1 = 1 level per pixel; height 200 gives 100, then 2 + 1 = 3.
				int changePerDot = indexVal / maxMoveLen + 1;
				// Within one gesture, the base brightness and step are read again only when the
				// stored height differs from viewHeight. When getViewHeight returns 0, the stored 0
				// never equals the 480 fallback, so this data is rebuilt on every call.
				mLightAdjustData = new LightAdjustInfo(changePerDot , 
						tmpViewHeight , currentScreenLight);
			}
			// The new level is the brightness at gesture start plus step times the total offset
			// from the down point. Example: start 100, step 1, finger up 40 px gives 140. Because
			// the base is fixed for the gesture, the level follows finger position instead of
			// piling up.
			int newScreenLight = mLightAdjustData.startLightness + (mLightAdjustData.changePerDot * difference);
			// 限制亮度范围，手指向上移动调亮
			if (newScreenLight < SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE) { 
				newScreenLight = SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE;  
			}else if(newScreenLight > SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE){  
				newScreenLight = SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE;
			}
			// Settings are written and applied only when the clamped value differs, which avoids
			// repeated updates while the finger rests at a limit.
			if(newScreenLight != SettingsInfo.getInstance().getScreenLightState()){
				SettingsInfo.getInstance().setScreenLightState(newScreenLight);
				ScreenUtil.setReadingViewBrightness(mAtv);
			  }
		}
	}
	
	/**
	 * 亮度调节信息
	 *
	 */
	private static class LightAdjustInfo{
		/**
		 * 每一个像素点改变的亮度级别
		 */
		public int changePerDot;
		/**
		 * 屏幕高度
		 */
		public int viewHeight;
		/**
		 * 开始的亮度级别
		 */
		public int startLightness;
		/**
		 * 
		 * @param cp
		 * 			每一个像素点改变的亮度级别
		 * @param vh
		 * 			屏幕高度
		 * @param sl
		 * 			开始的亮度级别
		 */
		public LightAdjustInfo(int cp,int vh,int sl){
			changePerDot = cp;
			viewHeight = vh;
			startLightness = sl;
		}
	}
	/**
	 * 亮度调节数据
	 */
	private LightAdjustInfo mLightAdjustData = null;
	/**
	 * 是否在忽略距离之内
	 * 
	 * @param dist
	 *            距离
	 * @return 区间判定
	 */
	private boolean isDistanceIgnorable(int dist) {
		// Strict comparison: with the default 5, a distance of 4 is ignorable and a distance of 5
		// is not. Nothing is ignorable unless mIsIgnorableDistanceUsed is true.
		return mIsIgnorableDistanceUsed && Math.abs(dist) < mIgnorableDistance;
	}

	/**
	 * 
	 * <br>
	 * <b>功能：</b>检测距离重新允许触屏操作是否已超时<br>
	 * 
	 * @return
	 */
	private boolean isTimeoutFromLastNonMultiTouch() {
		long curTime = Calendar.getInstance().getTimeInMillis();// 当前时间
		// Example: re-enabled at 10000 ms, a call at 10499 still counts as forbidden and one at
		// 10500 is allowed. The wall clock from Calendar is used, so a change to the system clock
		// shifts this window.
		return (curTime - mLastNonMultiTouchTime) >= 
			THRESHOLD_4_MULTITOUCH_STATE_TIMEOUT;
	}

	/**
	 * 得到一个手势动作的Point数据
	 * 
	 * @param e
	 * @return
	 */
	private Point getPointOfMotionEvent(MotionEvent e) {
		// The cast truncates the float coordinates toward zero.
		return new Point((int) e.getX(), (int) e.getY());
	}

	/**
	 * 双击事件
	 * 
	 * @param e
	 * @return
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Point pt = new Point((int) e.getX(), (int) e.getY());
		return mReaderHandler.onDoubleTap(pt);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		Point pt = new Point((int) e.getX(), (int) e.getY());
		// GestureDetector calls this for events inside the second tap, so the handler's
		// onDoubleTap can receive several points for one double tap.
		return mReaderHandler.onDoubleTap(pt);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Not-ready and go-to-page return false, while closing an open search returns true. Taps
		// that change nothing still return true.
		boolean r = true;

		if (!mReaderHandler.isLayoutReady()) {
			r = false;
			return r;
		}

		if (mReaderHandler.isGotoPageState()) {
			r = false;
			return r;
		}

		if (mReaderHandler.isSearchShowing()) {
			mReaderHandler.showSearch(false);
			return r;
		}

		// The tap acts only if onDown did not eat the press and normal operation is allowed.
		if (null != e && !mDownEaten
				&& !isNormalOperationForbidden()) {
			actAccording2MotionPos(e);
		}

		return r;
	}

	/**
	 * 
	 * <br>
	 * <b>说明:</b><br>
	 * 做对应的动作
	 * 
	 * @param e
	 */
	private void actAccording2MotionPos(MotionEvent e) {
		// getSideAreaMotionType stores the tapped cell here, so the flip direction matches the
		// side that was tapped.
		ExtraClickInfo extraClickInfo = new ExtraClickInfo();
		int motionType = getSideAreaMotionType(e, extraClickInfo);
		// A motionType of -1 (no cell found) matches no case, so nothing happens.
		switch (motionType) {
		// previous page
		case PREVIOUS_PAGE_MOTION:
			mAtv.flipScreen(
					extraClickInfo.getMotionDirection(), true);
			break;
		// next page
		case NEXT_PAGE_MOTION:
			mAtv.flipScreen(
					extraClickInfo.getMotionDirection(), false);
			break;
		case MENU_MOTION:
			mAtv.showMenuAndTime();
			break;
		}
	}

	/**
	 * 
	 * <br>
	 * <b>说明:</b><br>
	 * 依据事件获取当前的活动类型
	 * 
	 * @param event
	 * @return
	 */
	private int getSideAreaMotionType(MotionEvent event,
			ExtraClickInfo extraClickInfo) {
		int motionType = -1;

		if (null != event) {
			int posX = (int) event.getX();
			int posY = (int) event.getY();

			boolean isNormalHabit = SettingsInfo.getInstance().mCommon
					.getCommonTurnPageArea().isNormalHabit();
			// The cell number is recorded even when it is 0 (no cell), in which case
			// getMotionDirection yields -1.
			int posOnScreen = getPointTypeOnScreen(posX, posY);
			if (null != extraClickInfo) {
				extraClickInfo.clickedPosType = posOnScreen;
			}
			switch (posOnScreen) {
			// center on screen
			case CENTER_ON_SCREEN_VIEW:
				motionType = MENU_MOTION;
				break;
			// bottom center on screen
			case BOTTOM_CENTER_SCREEN_VIEW:
				motionType = NEXT_PAGE_MOTION;
				break;
			// top center on screen
			case TOP_CENTER_SCREEN_VIEW:
				motionType = PREVIOUS_PAGE_MOTION;
				break;
			// bottom, top, center left on screen
			case TOP_LEFT_ON_SCREEN_VIEW:
			case CENTER_LEFT_ON_SCREEN_VIEW:
			case BOTTOM_LEFT_ON_SCREEN_VIEW:
				// With the normal habit the left column goes back and the right column goes
				// forward; the other habit swaps the two columns.
				motionType = isNormalHabit ? PREVIOUS_PAGE_MOTION
						: NEXT_PAGE_MOTION;
				break;
			// bottom, top, center right on screen
			case TOP_RIGHT_ON_SCREEN_VIEW:
			case CENTER_RIGHT_ON_SCREEN_VIEW:
			case BOTTOM_RIGHT_ON_SCREEN_VIEW:
				motionType = isNormalHabit ? NEXT_PAGE_MOTION
						: PREVIOUS_PAGE_MOTION;
				break;
			default:
				break;
			}
		}

		return motionType;
	}

	/**
	 * <br>
	 * <b>功能：根据触点判定是屏幕的哪一个位置上</b><br>
	 * 
	 * @param posX
	 *            触点横坐标
	 * @param posY
	 *            触点纵坐标
	 * @return 屏幕的区域编号
	 */
	private int getPointTypeOnScreen(int posX, int posY) {
		// Returns 0 for negative coordinates or for points in no rectangle. Rect.contains excludes
		// the right and bottom edges, so x == widthPixels or y == heightPixels also gives 0. The
		// grid uses the full display size, not the view's size.
		int ret = 0;
		// 如果该坐标信息合法
		if (posX >= 0 && posY >= 0) {

			// 如果界面空间没有被划分，需要首先进行空间划分
			partitionScreen();

			// Neighbouring cells share edges, but contains excludes right and bottom edges, so
			// each point inside the display matches exactly one cell.
			if (mTopLeftOnScreen.contains(posX, posY)) {
				ret = TOP_LEFT_ON_SCREEN_VIEW;
			} else if (mTopCenterOnScreen.contains(posX, posY)) {
				ret = TOP_CENTER_SCREEN_VIEW;
			} else if (mTopRightOnScreen.contains(posX, posY)) {
				ret = TOP_RIGHT_ON_SCREEN_VIEW;
			} else if (mCenterLeftOnScreen.contains(posX, posY)) {
				ret = CENTER_LEFT_ON_SCREEN_VIEW;
			} else if (mCenterCenterOnScreen.contains(posX, posY)) {
				ret = CENTER_ON_SCREEN_VIEW;
			} else if (mCenterRightOnScreen.contains(posX, posY)) {
				ret = CENTER_RIGHT_ON_SCREEN_VIEW;
			} else if (mBottomLeftOnScreen.contains(posX, posY)) {
				ret = BOTTOM_LEFT_ON_SCREEN_VIEW;
			} else if (mBottomCenterOnScreen.contains(posX, posY)) {
				ret = BOTTOM_CENTER_SCREEN_VIEW;
			} else if (mBottomRightOnScreen.contains(posX, posY)) {
				ret = BOTTOM_RIGHT_ON_SCREEN_VIEW;
			}

		}

		return ret;
	}

	/**
	 * <br>
	 * <b>功能：将屏幕划分成多个区域</b><br>
	 */
	private void partitionScreen() {
		// The rectangles are static and shared by all instances, but the built flag belongs to
		// each instance. So each listener rebuilds the grid once after creation or after
		// resetHasPartitionScreen.
		if (!mHasPartitionScreen) {
			mAtv.getWindowManager().getDefaultDisplay()
					.getMetrics(mDisplayMetrics);
			// Integer thirds leave the remainder in the right column and bottom row. Example:
			// width 1081 gives 360 and 720, so the right column spans 720 to 1081.
			int oneThirdWidth = mDisplayMetrics.widthPixels / 3;
			int oneThirdHeight = mDisplayMetrics.heightPixels / 3;
			int twoThirdWidth = oneThirdWidth * 2;
			int twoThirdHeight = oneThirdHeight * 2;

			// 为9个区域分别初始化
			mTopLeftOnScreen = new Rect(0, 0, oneThirdWidth, oneThirdHeight);
			mTopCenterOnScreen = new Rect(oneThirdWidth, 0, twoThirdWidth,
					oneThirdHeight);
			mTopRightOnScreen = new Rect(twoThirdWidth, 0,
					mDisplayMetrics.widthPixels, oneThirdHeight);

			mCenterLeftOnScreen = new Rect(0, oneThirdHeight, oneThirdWidth,
					twoThirdHeight);
			mCenterCenterOnScreen = new Rect(oneThirdWidth, oneThirdHeight,
					twoThirdWidth, twoThirdHeight);
			mCenterRightOnScreen = new Rect(twoThirdWidth, oneThirdHeight,
					mDisplayMetrics.widthPixels, twoThirdHeight);

			mBottomLeftOnScreen = new Rect(0, twoThirdHeight, oneThirdWidth,
					mDisplayMetrics.heightPixels);
			mBottomCenterOnScreen = new Rect(oneThirdWidth, twoThirdHeight,
					twoThirdWidth, mDisplayMetrics.heightPixels);
			mBottomRightOnScreen = new Rect(twoThirdWidth, twoThirdHeight,
					mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

			mHasPartitionScreen = true;
		}
	}

	/**
	 * 设置屏幕划分标记：false
	 */
	public void resetHasPartitionScreen() {
		// Clearing the flag makes the next tap re-read display metrics and rebuild the grid, which
		// is needed after the display size changes.
		mHasPartitionScreen = false;
	}

	/**
	 * 
	 * 是否为正常的翻页习惯
	 * 
	 * @return
	 */
	private boolean isLeftToRightConfig() {
		// This is the same habit setting that getSideAreaMotionType uses to decide which column
		// goes back.
		return SettingsInfo.getInstance().mCommon.getCommonTurnPageArea()
				.isNormalHabit();// 按照习惯设定
	}

	private boolean isMenuShowing() {
		return mAtv.isMenuShowing();
	}

	/**
	 * Records the grid cell of a confirmed tap: 1 to 9, or 0 when no cell matched. Its methods
	 * translate that cell into a flip direction or a side of the screen.
	 */
	public static class ExtraClickInfo {
		public int clickedPosType;

		/**
		 * 根据当前的点击区域获取当前的运动方向
		 * 
		 * @return 1 左，2 上，3 右，4 下，-1 无
		 */
		public int getMotionDirection() {
			// The center cell and 0 match no case and return -1.
			int motionDirection = -1;
			switch (clickedPosType) {
			// left
			case TOP_LEFT_ON_SCREEN_VIEW:
			case CENTER_LEFT_ON_SCREEN_VIEW:
			case BOTTOM_LEFT_ON_SCREEN_VIEW:
				motionDirection = MotionDirection.LEFT;
				break;

			case TOP_CENTER_SCREEN_VIEW:
				motionDirection = MotionDirection.UP;
				break;

			case BOTTOM_CENTER_SCREEN_VIEW:
				motionDirection = MotionDirection.DOWN;
				break;
			case TOP_RIGHT_ON_SCREEN_VIEW:
			case CENTER_RIGHT_ON_SCREEN_VIEW:
			case BOTTOM_RIGHT_ON_SCREEN_VIEW:
				motionDirection = MotionDirection.RIGHT;
				break;

			default:
				break;
			}

			return motionDirection;
		}

		/**
		 * 是否是屏幕左侧的单击
		 * 
		 * @return : true：是
		 */
		public boolean isLeftClick() {
			boolean isLeftClick = false;
			switch (clickedPosType) {
			case TOP_LEFT_ON_SCREEN_VIEW:
			case CENTER_LEFT_ON_SCREEN_VIEW:
			case BOTTOM_LEFT_ON_SCREEN_VIEW:
				isLeftClick = true;
				break;

			default:
				break;
			}

			return isLeftClick;
		}

		/**
		 * 是否是屏幕右侧的单击
		 * 
		 * @return : true：是
		 */

		public boolean isRightClick() {
			boolean isRightClick = false;
			switch (clickedPosType) {
			case TOP_RIGHT_ON_SCREEN_VIEW:
			case CENTER_RIGHT_ON_SCREEN_VIEW:
			case BOTTOM_RIGHT_ON_SCREEN_VIEW:
				isRightClick = true;
				break;

			default:
				break;
			}

			return isRightClick;
		}

		/**
		 * 是否是屏幕上侧的单击
		 * 
		 * @return : true：是
		 */
		public boolean isTopClick() {
			return clickedPosType == TOP_CENTER_SCREEN_VIEW;
		}

		/**
		 * True only for the bottom-center cell, not the bottom corners.
		 */
		public boolean isBottomClick() {
			return clickedPosType == BOTTOM_CENTER_SCREEN_VIEW;
		}

		public boolean isHorizontalSideClick() {
			return isLeftClick() || isRightClick();
		}

		public boolean isVerticalSideClick() {
			// True for top-center and bottom-center, and also for 0, since only the side columns
			// and the center are excluded.
			return !isHorizontalSideClick() && clickedPosType != CENTER_ON_SCREEN_VIEW;
		}
	}

	/**
	 * 文本选择回调
	 */
	private class SelCallback implements SelectionCallback {

		/**
		 * The long-press event, kept so the selector menus can be shaded at its row; it may be
		 * null.
		 */
		private MotionEvent mMotionEvent = null;

		public SelCallback(MotionEvent motionEvent) {
			mMotionEvent = motionEvent;
		}

		@Override
		public void hideMenu() {
			mAtv.hideMenu();
		}

		@Override
		public boolean isMenuShowing() {
			return mAtv.isMenuShowing();
		}

		@Override
		public void popupMenuForAnnotationEdit() {
			mAtv.popupMenuForAnnotationEdit();

		}

		@Override
		public void popupMenuOnTextSelected(boolean isEnabled) {
			// onSelector first prepares the selector layout based on the current selected text,
			// and then the activity's own menu is shown.
			onSelector(mMotionEvent);
			mAtv.popupMenuOnTextSelected(isEnabled);
		}

		@Override
		public void setMenuPosition(Rect r) {
			mAtv.setMenuPosition(r);
		}

		@Override
		public void shadeRect(int t, int b) {
			mAtv.shadeRect(t, b);
		}

		/**
		 * 展示无文本的标注选择菜单
		 */
		@Override
		public void popupMenuOnNothingSelected() {
			// Shows layout 2 hidden and shaded at the press row. The shading is skipped when
			// mMotionEvent is null.
			onSelectorNullText(mMotionEvent);
		}

	}
}
