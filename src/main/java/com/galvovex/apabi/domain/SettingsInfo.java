/*
 * Holds the reader's settings as one lazily created singleton that groups option sections as inner
 * classes: common display and input options, TXT, CEBX, PDF and EPUB layout and fonts, bookshelf
 * view state, page margins and annotation styling. Options are stored as small integer codes
 * defined by the constants below, and the outer accessors turn those codes into booleans or float
 * multipliers. Each font holder fills its file path lazily from the default fonts in FontInfo,
 * then derives the font name from that path. The font setters and resets in the CEBX, EPUB, TXT
 * and PDF sections raise both the section's own mHasChanges and the singleton's mHasChanges. The
 * sections are non-static inner classes, so they are bound to the outer instance and call its
 * private font helpers.
 */
package com.galvovex.apabi.domain;

import android.graphics.Color;
import android.os.Environment;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.commondef.Hyphen;

import java.util.ArrayList;

public final class SettingsInfo {
	// 设置入口标识
	public static int mEntryModeFlag = -1;
	public static final int LAST_STATE_GOTO_SET_FROM_MAIN = 1;
	public static final int LAST_STATE_GOTO_SET_FROM_READ = 2;

	// 阅读状态
	public static final int READ_STATE_FIXED = 1;
	public static final int READ_STATE_REFLOW = 2;

	// 翻转控制
	public static final int SCREEN_ORIENTATION_STATE_ON = 1;
	public static final int SCREEN_ORIENTATION_STATE_LANDSCAPE = 2;
	public static final int SCREEN_ORIENTATION_STATE_PORTRAIT = 3;

	// 开关状态
	public static final int STATE_OFF = 1;
	public static final int STATE_ON = 2;

	// 书架状态
	public static final int MY_BOOKSHELF_GRID_VIEW = 1;
	public static final int MY_BOOKSHELF_LIST_VIEW = 2;
	/**
	 * These codes are long, not int, to match the type of Bookshelf.mBooklistState.
	 */
	public static final long MY_BOOKSHELF_BOOKLIST_STATE_SEARCH = 0;
	public static final long MY_BOOKSHELF_BOOKLIST_STATE_LOCAL = 1;
	public static final long MY_BOOKSHELF_BOOKLIST_STATE_DOWNLOAD = 2;

	// 默认值
	public static final int DEFAULT_SCREEN_BRIGHTNESS_VALUE = 179;
	/**
	 * setScreenLightState clamps brightness into the range
	 * MIN_SCREEN_BRIGHTNESS_VALUE..MAX_SCREEN_BRIGHTNESS_VALUE (26..255).
	 */
	public static final int MIN_SCREEN_BRIGHTNESS_VALUE = 26;
	public static final int MAX_SCREEN_BRIGHTNESS_VALUE = 255;

	// 主题值
	public static final int REFLOW_THEME_WHITE = 1;
	public static final int REFLOW_THEME_DEFALT = 2;
	public static final int REFLOW_THEME_NIGHT = 3;
	public static final int REFLOW_THEME_GREEN = 4;
	public static final int REFLOW_THEME_PINK = 5;
	public static final int REFLOW_THEME_YELLOW = 6;
	public static final int REFLOW_THEME_BLUE = 7;
	public static final int REFLOW_THEME_RICE_YELLOW = 8;
	public static final int REFLOW_THEME_LAMBSKIN = 9; // 羊皮纸

	// 排版布局值
	public static final int ALIGN_TYPE_LEFT = 1;
	public static final int ALIGN_TYPE_RIGHT = 2;
	public static final int ALIGN_TYPE_CENTER = 3;
	public static final int ALIGN_TYPE_JUSTIFY = 4;
	/**
	 * The value -10 is shared by ALIGN_TYPE_DEFAULT, STYLE_ORIGINAL, PARA_SPACEING_DEFAULT,
	 * LINE_GAP_DEFAULT and INDENT_TYPE_DEFAULT, so a stored -10 has no single meaning outside its
	 * own field.
	 */
	public static final int ALIGN_TYPE_DEFAULT = -10;
	// 保持原样
	public static final int STYLE_ORIGINAL = -10;

	// 段间距值
	public static final int PARA_SPACEING_DEFAULT = -10;
	/**
	 * Spacing values are in tenths. The paragraph getters divide by 10, so PARA_SPACEING_ONE_HALF
	 * (15) gives 1.5f and PARA_SPACEING_ZERO gives 0.0f. The -10 default is special-cased to 0.5f
	 * rather than -1.0f.
	 */
	public static final int PARA_SPACEING_HALF = 5;
	public static final int PARA_SPACEING_ONE = 10;
	public static final int PARA_SPACEING_ONE_HALF = 15;
	public static final int PARA_SPACEING_DOUBLE = 20;
	public static final int PARA_SPACEING_ZERO = 0;

	// 行间距值
	public static final int LINE_GAP_DEFAULT = -10;
	/**
	 * Line gaps are also in tenths: LINE_GAP_DOUBLE (20) gives 2.0f. LINE_GAP_DEFAULT (-10) is
	 * mapped to 1.0f, the same result as LINE_GAP_ONE.
	 */
	public static final int LINE_GAP_ONE = 10;
	public static final int LINE_GAP_ONE_HALF = 15;
	public static final int LINE_GAP_DOUBLE = 20;

	// 缩进值
	public static final int INDENT_TYPE_DEFAULT = -10;
	public static final int INDENT_TYPE_TWO = 2;

	// 双指事件配置
	public static final int EVENT_NO_COPE = 1;
	public static final int DOUBLE_FINGER_EVENT_ZOOM_PAGE = 2;

	// 滑动事件配置
	public static final int SLIDE_TURN_PAGE = 2;
	public static final int SLIDE_VERTICAL_ADGUST_BRIGHTNESS = 3;

	// 识别空行配置
	public static final int BLANKLINE_COPY = 0;
	public static final int BLANKLINE_SINGLE = 1;
	public static final int BLANKLINE_IGNOREALL = 2;

	// 方向标识配置
	public static final int TURN_PAGE_LEFT_RIGHT = 1;
	/**
	 * TurnPageArea stores these codes modulo 3, so 1 and 2 survive unchanged and any multiple of 3
	 * becomes 0.
	 */
	public static final int TURN_PAGE_RIGHT_LEFT = 2;

	// 默认标注颜色配置
	public static final int DEFAULT_FIXED_LINE_WIDTH = 5;
	public static final int DEFAULT_FIXED_LINE_COLOR = 1;
	public static final int MIN_LINE_WIDTH = 1;
	public static final int DEFAULT_NOTE_TEXT_COLOR = 1;
	public static final int DEFAULT_NOTE_BACKGROUND_COLOR = 1;

	// 流式字符字体名称
	public static final int REFLOW_FONT_NAME_SANS_SERIF = 1;
	public static final int REFLOW_FONT_NAME_SANS_CALL_BACK = 2;
	public static final int REFLOW_FONT_NAME_MONOSPACE = 3;
	public static final int REFLOW_FONT_NAME_SERIF = 4;
	//流式文字样式
	public static final int REFLOW_FONT_STYLE_NORMAL = 1;
	public static final int REFLOW_FONT_STYLE_BOLD = 2;
	public static final int REFLOW_FONT_STYLE_ITALIC = 3;

	public static final int MODE_TXT_FONT_SETTINGS = 1;
	public static final int MODE_CEBX_CN_FONT_SETTINGS = 2;
	public static final int MODE_CEBX_EN_FONT_SETTINGS = 3;
	public static final int MODE_PDF_FONT_SETTINGS = 4;
	public static final int MODE_EPUB_CN_FONT_SETTINGS = 5;
	public static final int MODE_EPUB_EN_FONT_SETTINGS = 6;

	// reader版本号
	public static final String VERSION_NAME_1_0_0 = "1.0.0";
	public static final String VERSION_NAME_1_1_0 = "1.1.0";
	public static final String VERSION_NAME_1_2 = "1.2.";
	public static final String VERSION_NAME_1_3_0 = "1.3.0";
	public static final String VERSION_NAME_1_4_0 = "1.4.0";

	/**
	 * Filled by getInstance on first call and never replaced afterwards.
	 */
	private static SettingsInfo mInstance = null;

	/**
	 * Starts as an empty string rather than null, so compareVersion and isSameVersion can call
	 * methods on it directly. It must stay non-null for them to work.
	 */
	public String mLastReaderVersion = "";
	// GOTOSET状态来源: 1.Bookshelf, 2.Read, default:1;
	public int mLastStateGotoSet = LAST_STATE_GOTO_SET_FROM_MAIN;
	// Have changes or not
	public boolean mHasChanges = false;
	public Common mCommon;
	public TXT mTXT;
	public CEBX mCEBX;
	public PDF mPDF;
	public EPUB mEPUB;
	public Bookshelf mBookshelf;
	public PageMargin mPageMargin;
	public Annotation mAnnotation;
	/**
	 * Stays null until getFileStorePath resolves it or setFileStorePath supplies a value.
	 */
	private String mFileStorePath;
	private boolean mIsReserveOldBooksWhenFolderChanged;

	/**
	 * Builds every section with its own defaults. The CEBX, EPUB, TXT and PDF constructors call
	 * FontInfo.getInstance(), so FontInfo must be usable when the singleton is first created.
	 */
	private SettingsInfo() {
		mCommon = new Common();
		mTXT = new TXT();
		mCEBX = new CEBX();
		mPDF = new PDF();
		mEPUB = new EPUB();
		mBookshelf = new Bookshelf();
		mPageMargin = new PageMargin();
		mAnnotation = new Annotation();
	};

	public CEBX getCEBXSettings() {

		return mCEBX;
	}

	public PDF getPDFSettings() {

		return mPDF;
	}

	public TXT getTXTSettings() {

		return mTXT;
	}

	public EPUB getEPUBSettings() {

		return mEPUB;
	}

	public Common getCommonSettings() {

		return mCommon;
	}

	/**
	 * Creates the instance on the first call and returns that same object on every call after.
	 */
	public static SettingsInfo getInstance() {
		if (mInstance == null) {
			mInstance = new SettingsInfo();
		}
		return mInstance;
	}

	// prefer the reader root, fall back to external storage when it is mounted
	public String getFileStorePath() {

		// A resolved path is cached and never looked up again. If the reader root is empty and
		// external storage is not mounted, the method returns null, and the next call tries again.
		if (null == mFileStorePath) {
			String apabiRootPath = ReaderDataEntry.getInstance().getApabiReaderRoot();
			// An empty root string is treated the same as a missing root.
			if (null != apabiRootPath && apabiRootPath.length() != 0)
				mFileStorePath = apabiRootPath;
			if (null == mFileStorePath) {
				// "mounted" is the string value of Environment.MEDIA_MOUNTED.
				if ("mounted".equals(Environment.getExternalStorageState())) {
					String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					mFileStorePath = sdPath;
				}
			}
		}
		return mFileStorePath;
	}

	public void setFileStorePath(String fileStorePath) {
		// A null argument is ignored, so this method cannot clear the cached path to force
		// getFileStorePath to resolve it again.
		if (null != fileStorePath)
			this.mFileStorePath = fileStorePath;
	}

	public void setReserveOldBooksWhenFolderChanged(boolean isReserveOldBooksWhenFolderChanged) {
		this.mIsReserveOldBooksWhenFolderChanged = isReserveOldBooksWhenFolderChanged;
	}

	public boolean isReserveOldBooksWhenFolderChanged() {
		return mIsReserveOldBooksWhenFolderChanged;
	}

	/**
	 * This and the annotation accessors below read or write mAnnotation directly, with no range or
	 * value checks.
	 */
	public void setLineWidth(int lineWidth) {
		mAnnotation.mLineWidth = lineWidth;
	}

	public int getLineWidth() {
		return mAnnotation.mLineWidth;
	}

	public void setHighLightColor(int highLightColor) {
		mAnnotation.mHighLightColor = highLightColor;
	}

	public int getHighLightColor() {
		return mAnnotation.mHighLightColor;
	}

	public void setDeleteLineColor(int deleteLineColor) {
		mAnnotation.mDeleteLineColor = deleteLineColor;
	}

	public int getDeleteLineColor() {
		return mAnnotation.mDeleteLineColor;
	}

	public void setUnderLineColor(int underLineColor) {
		mAnnotation.mUnderLineColor = underLineColor;
	}

	public int getUnderLineColor() {
		return mAnnotation.mUnderLineColor;
	}

	/**
	 * Turns the stored tenths into a multiplier. For example, mLineSpace 15 gives 1.5f, and the
	 * TXT default LINE_GAP_ONE gives 1.0f. The LINE_GAP_DEFAULT sentinel also returns 1.0f instead
	 * of dividing to -1.0f.
	 */
	public float getTXTLineSpace() {
		float fResultValue = 1.0f;

		switch (mTXT.mLineSpace) {
		case LINE_GAP_DEFAULT:
			fResultValue = 1.0f;
			break;
		default:
			fResultValue = mTXT.mLineSpace / 10.0f;
			break;
		}

		return fResultValue;
	}

	/**
	 * Turns the stored tenths into a paragraph multiplier. The constructor default
	 * PARA_SPACEING_HALF (5) gives 0.5f, which matches the sentinel's result, and 0 gives 0.0f.
	 */
	public float getTXTParagraphSpace() {
		float fResultValue = 0.5f;

		switch (mTXT.mParagraphSpace) {
		case PARA_SPACEING_DEFAULT:
			fResultValue = 0.5f;
			break;
		default:
			fResultValue = mTXT.mParagraphSpace / 10.0f;
			break;
		}

		return fResultValue;
	}

	/**
	 * Uses the same tenths-to-multiplier rule as getTXTLineSpace, applied to the CEBX section.
	 */
	public float getCEBXLineSpace() {
		float fResultValue = 1.0f;

		switch (mCEBX.mLineSpace) {
		case LINE_GAP_DEFAULT:
			fResultValue = 1.0f;
			break;
		default:
			fResultValue = mCEBX.mLineSpace / 10.0f;
			break;
		}

		return fResultValue;
	}

	/**
	 * Uses the same rule as getTXTParagraphSpace, applied to the CEBX section.
	 */
	public float getCEBXParagraphSpace() {
		float fResultValue = 0.5f;

		switch (mCEBX.mParagraphSpace) {
		case PARA_SPACEING_DEFAULT:
			fResultValue = 0.5f;
			break;
		default:
			fResultValue = mCEBX.mParagraphSpace / 10.0f;
			break;
		}

		return fResultValue;
	}

	/**
	 * Uses the same tenths-to-multiplier rule as getTXTLineSpace, applied to the EPUB section.
	 */
	public float getEPUBLineSpace() {
		float fResultValue = 1.0f;

		switch (mEPUB.mLineSpace) {
		case LINE_GAP_DEFAULT:
			fResultValue = 1.0f;
			break;
		default:
			fResultValue = mEPUB.mLineSpace / 10.0f;
			break;
		}
		return fResultValue;
	}

	/**
	 * Uses the same rule as getTXTParagraphSpace, applied to the EPUB section.
	 */
	public float getEPUBParagraphSpace() {
		float fResultValue = 0.5f;

		switch (mEPUB.mParagraphSpace) {
		case PARA_SPACEING_DEFAULT:
			fResultValue = 0.5f;
			break;
		default:
			fResultValue = mEPUB.mParagraphSpace / 10.0f;
			break;
		}

		return fResultValue;
	}

	public int getEPUBAlignType() {
		return mEPUB.mAlign;
	}

	/**
	 * Widens the int indent code to float with no sentinel mapping: INDENT_TYPE_TWO gives 2.0f,
	 * and INDENT_TYPE_DEFAULT would give -10.0f.
	 */
	public float getEPUBIndent() {
		return mEPUB.mIndent;
	}

	public String getReaderVersion() {
		return mLastReaderVersion;
	}

	/**
	 * Compares character by character with String.compareTo. A stored "1.3.0" against
	 * VERSION_NAME_1_4_0 gives a negative result, and equal strings give 0. A null argument throws
	 * NullPointerException.
	 */
	public int compareVersion(String strVersion) {
		return mLastReaderVersion.compareTo(strVersion);
	}

	/**
	 * Unlike compareVersion, a null argument returns false, and the match ignores letter case.
	 */
	public boolean isSameVersion(String strVersion) {
		if (null == strVersion) {
			return false;
		}
		return mLastReaderVersion.equalsIgnoreCase(strVersion);
	}

	// GOTOSET状态来源: 1.Bookshelf, 2.Read, default:1; 1/2
	public boolean isShelfGotoSettings() {
		// Returns true only for code 1; code 2 or any other stored value returns false.
		return (mLastStateGotoSet == LAST_STATE_GOTO_SET_FROM_MAIN);
	}

	// mShowSystemStatus: default: 1;
	public boolean isShowSystemState() {
		return (mCommon.mShowSystemStatus == STATE_OFF);
	}

	// mPageAnimation: ON:2; OFF:1; default: 1;
	public boolean isOnPageAnimation() {
		return (mCommon.mPageAnimation == STATE_ON);
	}

	// mScreenLightState: 26-255; default: 179;
	public int getScreenLightState() {
		return mCommon.mScreenLightState;
	}

	/**
	 * Clamps before storing: 10 becomes 26, 300 becomes 255, and 100 is kept as is. Because
	 * mCommon is public, it can be null here; if so, a fresh Common is created, which brings back
	 * defaults for every other common option.
	 */
	public void setScreenLightState(int light) {
		if (light <= MIN_SCREEN_BRIGHTNESS_VALUE) {
			light = MIN_SCREEN_BRIGHTNESS_VALUE;
		}
		if (light >= MAX_SCREEN_BRIGHTNESS_VALUE) {
			light = MAX_SCREEN_BRIGHTNESS_VALUE;
		}
		if (null == mCommon) {
			mCommon = new SettingsInfo.Common();
		}
		mCommon.mScreenLightState = light;
	}

	// mScreenOrientation: sensor:1; landscape:2; portrait:3; default: 1;
	public boolean isScreenOrientationSensor() {
		return (mCommon.mScreenOrientation == SettingsInfo.SCREEN_ORIENTATION_STATE_ON);
	}

	public boolean isScreenOrientationLandscape() {
		return (mCommon.mScreenOrientation == SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE);
	}

	public boolean isScreenOrientationPortrait() {
		return (mCommon.mScreenOrientation == SettingsInfo.SCREEN_ORIENTATION_STATE_PORTRAIT);
	}

	// TXT Settings, mFontSize default:32;
	public int getTXTFontSize() {
		return mTXT.mDefaultFontSize;
	}

	// mIngoreBlankLine: copy:0; single:1; ignore all:2; default: 2;
	public boolean isTXTIngoreBlankLineAll() {
		// Each of these three predicates matches exactly one blank-line code. An out-of-range
		// stored value makes all three return false.
		return (mTXT.mIngoreBlankLine == BLANKLINE_IGNOREALL);
	}

	public boolean isTXTBlankLineToOne() {
		return (mTXT.mIngoreBlankLine == BLANKLINE_SINGLE);
	}

	public boolean isTXTBlankLinecOPY() {
		return (mTXT.mIngoreBlankLine == BLANKLINE_COPY);
	}

	// mCEBXReadMode: fixed:1; reflow:2; default: 2;
	public boolean isCEBXReadModeReflow() {
		return (mCEBX.mReadMode == READ_STATE_REFLOW);
	}

	// BookshelfState: Gridview:1; Listview:2; default: 1;
	public boolean isBookshelfListview() {
		return (mBookshelf.mBookshelfState == MY_BOOKSHELF_LIST_VIEW);
	}

	// BookshelfState: Gridview:1; Listview:2; default: 1;
	public boolean isBookshelfGridview() {
		return (mBookshelf.mBookshelfState == MY_BOOKSHELF_GRID_VIEW);
	}

	/**
	 * Keeps the habit flag in step with the stored area code: 1 gives true, 2 gives false, and 0
	 * leaves the flag as it was. The outer class can reach TurnPageArea's private fields because
	 * both are members of the same top-level class.
	 */
	private void setTurnPageValue() {

		if (mCommon.mTurnPageArea != null) {
			int turnPageArea = mCommon.mTurnPageArea.mValue;
			switch (turnPageArea) {
			case SettingsInfo.TURN_PAGE_LEFT_RIGHT:
				mCommon.mTurnPageArea.mIsNormalHabit = true;
				break;
			case SettingsInfo.TURN_PAGE_RIGHT_LEFT:
				mCommon.mTurnPageArea.mIsNormalHabit = false;
				break;
			default:
				break;
			}
		}
	}

	public int getTurnPageAreaValue() {
		// Returns 0 when either object is missing. Otherwise the modulo keeps the result in 0..2.
		return mCommon != null && mCommon.mTurnPageArea != null ? mCommon.mTurnPageArea.mValue % 3 : 0;
	}

	public void setTurnPageAreaValue(int value) {
		// Only positive values are accepted, and they are stored modulo 3: 1 stays 1, 2 stays 2, 3
		// becomes 0, and 4 becomes 1. For a 0 result, setTurnPageValue keeps the previous habit
		// flag. mCommon must not be null here.
		if (value > 0) {
			mCommon.mTurnPageArea.mValue = value % 3;
			setTurnPageValue();
		}
	}

	/**
	 * These four helpers read the default GB and ANSI font files from the FontInfo singleton, one
	 * returning the display name and the other the file path.
	 */
	private String getGbFontName() {
		return FontInfo.getInstance().getApabiReaderGBFontFile().getFontName();
	}

	private String getGbFontFilePath() {
		return FontInfo.getInstance().getApabiReaderGBFontFile().getFontFileName();
	}

	private String getAnsiFontName() {
		return FontInfo.getInstance().getApabiReaderAnsiFontFile().getFontName();
	}

	private String getAnsiFontFilePath() {
		return FontInfo.getInstance().getApabiReaderAnsiFontFile().getFontFileName();
	}

	/**
	 * Returns null for a null path. A path containing either bundled file name maps to a fixed
	 * placeholder name, wherever the file sits. For any other path, the name is read from the file
	 * through FontInfo.readFileContent, and the file name from the path is used when that read
	 * gives null or an empty string.
	 */
	private String getFontNameByPath(String path) {
		String fontName = null;
		if (path == null) {
			fontName = null;
		} else {
			if (path.contains("DroidSansFallback.ttf")) {
				fontName = "DefaultGBFontName";
			} else if (path.contains("DroidSerif-Regular.ttf")) {
				fontName = "DefaultAnsiFontName";
			} else {
				fontName = FontInfo.getInstance().readFileContent(path);
				if (fontName == null || fontName.length() == 0) {
					fontName = FileUtil.getFileNameByPath(path);
				}
			}
		}
		return fontName;
	}

	// 公用设置
	public final class Common {
		/**
		 * The section's own change flag. No method in this class sets it.
		 */
		public boolean mHasChanges;
		// 系统状态栏: default: 1;
		private int mShowSystemStatus;
		// 翻页动画: ON:2; OFF:1; default: 1;
		private int mPageAnimation;
		// 屏幕亮度
		private int mScreenLightState;
		// 屏幕方向: sensor:1; landscape:2; portrait:3; default: 1;
		private int mScreenOrientation;
		// 流式布局背景颜色
		private int mTheme;
		// 双指事件
		private int mDoubleFingerEvent;
		// 滑动事件配置
		private SlideEvent mSlideEvent;
		// 横屏显示配置
		private int mZoomTypeForLandcape;

		/**
		 * Created by the constructor. setCommonTurnPageArea rejects null, and the getter recreates
		 * the object if it is missing, so readers always get an object back.
		 */
		private TurnPageArea mTurnPageArea;

		// 断词分词
		private Hyphen mHyphen;

		/**
		 * Defaults: status code 1, no page animation, brightness 179, orientation following the
		 * sensor, the default reflow theme, double-finger gestures not handled, and left-to-right
		 * turning.
		 */
		public Common() {
			mHasChanges = false;

			mShowSystemStatus = STATE_OFF;
			mPageAnimation = STATE_OFF;
			mScreenLightState = DEFAULT_SCREEN_BRIGHTNESS_VALUE;
			mScreenOrientation = SCREEN_ORIENTATION_STATE_ON;
			mTheme = REFLOW_THEME_DEFALT;
			mDoubleFingerEvent = EVENT_NO_COPE;

			mTurnPageArea = new TurnPageArea();

			mSlideEvent = new SlideEvent();
			mZoomTypeForLandcape = SettingsInfo.SCREEN_ORIENTATION_STATE_ON;
			mHyphen = new Hyphen();
		}

		/**
		 * The int setters in this class store the code as given, without range checks.
		 */
		public void setCommonShowSystemStatus(int showSystemStatus) {
			mShowSystemStatus = showSystemStatus;
		}

		public int getCommonShowSystemStatus() {
			return mShowSystemStatus;
		}

		public void setCommonPageAnimation(int pageAnimation) {
			mPageAnimation = pageAnimation;
		}

		public int getCommonPageAnimation() {
			return mPageAnimation;
		}
		
		public void setCommonDoubleFingerEvent(int doubleFingerEvent) {
			mDoubleFingerEvent = doubleFingerEvent;
		}

		public int getCommonDoubleFingerEvent() {
			return mDoubleFingerEvent;
		}

		/**
		 * Stores the value unclamped; only SettingsInfo.setScreenLightState clamps brightness into
		 * 26..255.
		 */
		public void setCommonScreenLightState(int screenLightState) {
			mScreenLightState = screenLightState;
		}

		public int getCommonScreenLightState() {
			return mScreenLightState;
		}

		public void setCommonScreenOrientation(int screenOrientation) {
			mScreenOrientation = screenOrientation;
		}

		public int getCommonScreenOrientation() {
			return mScreenOrientation;
		}

		public void setZoomTypeForLandscapeView(int zoomTypeForLandcape) {
			// Accepts only code 1 or 2. Any other value, such as portrait (3), is silently ignored
			// and the previous value is kept.
			if (zoomTypeForLandcape == SCREEN_ORIENTATION_STATE_ON || zoomTypeForLandcape == SCREEN_ORIENTATION_STATE_LANDSCAPE)
				mZoomTypeForLandcape = zoomTypeForLandcape;
		}

		public int getZoomTypeForLandscapeView() {
			return mZoomTypeForLandcape;
		}

		public void setCommonTheme(int theme) {
			mTheme = theme;
		}

		public int getCommonTheme() {
			return mTheme;
		}

		public void setHyphenation(int language) {
			// Passes the language code straight to Hyphen; the valid codes are defined by Hyphen,
			// not here.
			mHyphen.setLanguage(language);
		}

		public void setCommonTurnPageArea(TurnPageArea value) {
			// Null is ignored, so an existing area object is never dropped.
			if (value != null)
				mTurnPageArea = value;
		}

		/**
		 * Returns the held object itself, so changes made through it act on these settings
		 * directly.
		 */
		public TurnPageArea getCommonTurnPageArea() {
			if (null == mTurnPageArea) {
				mTurnPageArea = new TurnPageArea();
			}
			return mTurnPageArea;
		}

		public void setCommonSlideEvent(SlideEvent slideEvent) {
			if (slideEvent != null)
				mSlideEvent = slideEvent;
		}

		public SlideEvent getCommonSlideEvent() {
			if (null == mSlideEvent) {
				mSlideEvent = new SlideEvent();
			}
			return mSlideEvent;
		}

		public Hyphen getHyphen() {
			return mHyphen;
		}
	}

	// CEBX设置
	public final class CEBX {
		/**
		 * Set together with the singleton's mHasChanges by the font setters and resets below.
		 */
		public boolean mHasChanges;
		/* 阅读模式: reflow: 2; fixed: 1; default: 2; */
		public int mReadMode;
		// 行间距
		public int mLineSpace;
		// 段间距
		public int mParagraphSpace;
		// 标注
		public CEBXNote mCEBXNote;
		public CEBXFixed mCEBXFixed;
		/**
		 * Chinese and English font holders. Their path and name are filled on first read from the
		 * FontInfo defaults.
		 */
		private FontInfo.SingleFontInfo mCnFontInfo;
		private FontInfo.SingleFontInfo mEnFontInfo;

		/**
		 * Defaults: reflow reading, line multiplier 1.0 and paragraph multiplier 0.5, plus fresh
		 * note and fixed-layout annotation settings.
		 */
		public CEBX() {
			mCnFontInfo = null;
			mEnFontInfo = null;
			mCnFontInfo = FontInfo.getInstance().getNewSingleFontInfo();
			mEnFontInfo = FontInfo.getInstance().getNewSingleFontInfo();

			mHasChanges = false;
			mReadMode = READ_STATE_REFLOW;
			mLineSpace = LINE_GAP_ONE;
			mParagraphSpace = PARA_SPACEING_HALF;
			mCEBXNote = new CEBXNote();
			mCEBXFixed = new CEBXFixed();
		}

		/**
		 * A null or empty path is replaced with the default GB font file and cached. Later calls
		 * return the cached path until a setter or reset changes it.
		 */
		public String getCnCurFontFullPath() {
			if (null == mCnFontInfo.mFontFullPath || mCnFontInfo.mFontFullPath.length() == 0) {
				mCnFontInfo.mFontFullPath = getGbFontFilePath();
			}
			return mCnFontInfo.mFontFullPath;
		}

		public String getEnCurFontFullPath() {
			if (null == mEnFontInfo.mFontFullPath || mEnFontInfo.mFontFullPath.length() == 0) {
				mEnFontInfo.mFontFullPath = getAnsiFontFilePath();
			}
			return mEnFontInfo.mFontFullPath;
		}

		/**
		 * The name is derived from the current path on first need and then cached. A name set
		 * earlier is kept even if the path no longer matches it.
		 */
		public String getCnCurFontName() {
			if (null == mCnFontInfo.mFontName || mCnFontInfo.mFontName.length() == 0) {
				String fontFilePath = getCnCurFontFullPath();
				mCnFontInfo.mFontName = getFontNameByPath(fontFilePath);
			}
			return mCnFontInfo.mFontName;
		}

		public String getEnCurFontName() {
			if (null == mEnFontInfo.mFontName || mEnFontInfo.mFontName.length() == 0) {
				String fontFilePath = getEnCurFontFullPath();
				mEnFontInfo.mFontName = getFontNameByPath(fontFilePath);
			}
			return mEnFontInfo.mFontName;
		}

		// -1 when the current font is not in a non-empty custom font list
		public int getCnCurFontPos() {
			// Returns 0 when the custom list is null or empty. Otherwise it matches paths
			// case-insensitively, searching from the end, so with duplicate paths the highest
			// index wins: a match at indexes 0 and 2 gives 2.
			int iCurFontPos = 0;
			ArrayList<FontInfo.SingleFontInfo> fontFileList = ReaderDataEntry.getInstance().getCustomFontList();
			if (fontFileList != null && 0 != fontFileList.size()) {
				int iFontCount = fontFileList.size();
				iCurFontPos = -1;
				for (int iIndex = iFontCount - 1; iIndex >= 0; iIndex--) {
					if (getCnCurFontFullPath().equalsIgnoreCase(fontFileList.get(iIndex).mFontFullPath)) {
						iCurFontPos = iIndex;
						break;
					}
				}
			}
			return iCurFontPos;
		}

		public int getEnCurFontPos() {
			int iCurFontPos = 0;
			ArrayList<FontInfo.SingleFontInfo> fontFileList = ReaderDataEntry.getInstance().getCustomFontList();
			if (fontFileList != null && 0 != fontFileList.size()) {
				int iFontCount = fontFileList.size();
				iCurFontPos = -1;
				for (int iIndex = iFontCount - 1; iIndex >= 0; iIndex--) {
					if (getEnCurFontFullPath().equalsIgnoreCase(fontFileList.get(iIndex).mFontFullPath)) {
						iCurFontPos = iIndex;
						break;
					}
				}
			}
			return iCurFontPos;
		}

		public void resetCnDefaultFont() {
			if (getCnCurFontName() != getGbFontName()) {
				SettingsInfo.getInstance().mHasChanges = true;
				mHasChanges = true;
			}
			// Overwrites both the name and the path with the GB defaults, so the cached pair stays
			// consistent.
			mCnFontInfo.mFontName = getGbFontName();
			mCnFontInfo.mFontFullPath = getGbFontFilePath();
		}

		public void resetEnDefaultFont() {
			if (getEnCurFontName() != getAnsiFontName()) {
				SettingsInfo.getInstance().mHasChanges = true;
				mHasChanges = true;
			}
			mEnFontInfo.mFontName = getAnsiFontName();
			mEnFontInfo.mFontFullPath = getAnsiFontFilePath();
		}

		/**
		 * Null input is ignored. Nothing changes until a current path exists, which a prior
		 * getCnCurFontFullPath call ensures. Paths differing only by letter case count as equal. A
		 * null new path counts as different: it is stored, its derived name is null, and the next
		 * path read refills the default.
		 */
		public void setCnCurFontInfo(FontInfo.SingleFontInfo curSingleFontInfo) {
			if (null != curSingleFontInfo) {
				String oldValue = mCnFontInfo.mFontFullPath;
				if (oldValue != null && !oldValue.equalsIgnoreCase(curSingleFontInfo.mFontFullPath)) {
					mCnFontInfo.mFontFullPath = curSingleFontInfo.mFontFullPath;
					mCnFontInfo.mFontName = getFontNameByPath(mCnFontInfo.mFontFullPath);
					SettingsInfo.getInstance().mHasChanges = true;
					mHasChanges = true;
				}
			}
		}

		public void setEnCurFontInfo(FontInfo.SingleFontInfo curSingleFontInfo) {
			if (null != curSingleFontInfo) {
				String oldValue = mEnFontInfo.mFontFullPath;
				if (oldValue != null && !oldValue.equalsIgnoreCase(curSingleFontInfo.mFontFullPath)) {
					mEnFontInfo.mFontFullPath = curSingleFontInfo.mFontFullPath;
					mEnFontInfo.mFontName = getFontNameByPath(mEnFontInfo.mFontFullPath);
					SettingsInfo.getInstance().mHasChanges = true;
					mHasChanges = true;
				}
			}
		}
	}

	// EPUB设置
	public final class EPUB {
		/**
		 * Per-section change flag, raised together with the singleton's flag by this section's
		 * font setters and resets.
		 */
		public boolean mHasChanges;
		// 行间距
		public int mLineSpace;
		// 段间距
		public int mParagraphSpace;
		/**
		 * Holds an ALIGN_TYPE code; mIndent below holds an INDENT_TYPE code.
		 */
		public int mAlign;
		public int mIndent;
		// 阅读模式
		public int mReadMode;
		private FontInfo.SingleFontInfo mCnFontInfo;
		private FontInfo.SingleFontInfo mEnFontInfo;

		/**
		 * Defaults: left alignment, a two-character indent, line multiplier 1.0 and paragraph
		 * multiplier 0.5.
		 */
		public EPUB() {
			mCnFontInfo = null;
			mEnFontInfo = null;
			mCnFontInfo = FontInfo.getInstance().getNewSingleFontInfo();
			mEnFontInfo = FontInfo.getInstance().getNewSingleFontInfo();
			mHasChanges = false;
			mLineSpace = LINE_GAP_ONE;
			mParagraphSpace = PARA_SPACEING_HALF;
			mAlign = ALIGN_TYPE_LEFT;
			mIndent = INDENT_TYPE_TWO;
		}

		/**
		 * Same lazy default as in CEBX: an empty path falls back to the GB font file and is
		 * cached.
		 */
		public String getCnCurFontFullPath() {
			if (null == mCnFontInfo.mFontFullPath || mCnFontInfo.mFontFullPath.length() == 0) {
				mCnFontInfo.mFontFullPath = getGbFontFilePath();
			}
			return mCnFontInfo.mFontFullPath;
		}

		public String getEnCurFontFullPath() {
			if (null == mEnFontInfo.mFontFullPath || mEnFontInfo.mFontFullPath.length() == 0) {
				mEnFontInfo.mFontFullPath = getAnsiFontFilePath();
			}
			return mEnFontInfo.mFontFullPath;
		}

		public String getCnCurFontName() {
			if (null == mCnFontInfo.mFontName || mCnFontInfo.mFontName.length() == 0) {
				String fontFilePath = getCnCurFontFullPath();
				mCnFontInfo.mFontName = getFontNameByPath(fontFilePath);
			}
			return mCnFontInfo.mFontName;
		}

		public String getEnCurFontName() {
			if (null == mEnFontInfo.mFontName || mEnFontInfo.mFontName.length() == 0) {
				String fontFilePath = getEnCurFontFullPath();
				mEnFontInfo.mFontName = getFontNameByPath(fontFilePath);
			}
			return mEnFontInfo.mFontName;
		}

		/**
		 * Same search as CEBX.getCnCurFontPos: 0 for an empty or missing list, -1 for no match,
		 * otherwise the last matching index.
		 */
		public int getCnCurFontPos() {
			int iCurFontPos = 0;
			ArrayList<FontInfo.SingleFontInfo> fontFileList = ReaderDataEntry.getInstance().getCustomFontList();
			if (fontFileList != null && 0 != fontFileList.size()) {
				int iFontCount = fontFileList.size();
				iCurFontPos = -1;
				for (int iIndex = iFontCount - 1; iIndex >= 0; iIndex--) {
					if (getCnCurFontFullPath().equalsIgnoreCase(fontFileList.get(iIndex).mFontFullPath)) {
						iCurFontPos = iIndex;
						break;
					}
				}
			}
			return iCurFontPos;
		}

		public int getEnCurFontPos() {
			int iCurFontPos = 0;
			ArrayList<FontInfo.SingleFontInfo> fontFileList = ReaderDataEntry.getInstance().getCustomFontList();
			if (fontFileList != null && 0 != fontFileList.size()) {
				int iFontCount = fontFileList.size();
				iCurFontPos = -1;
				for (int iIndex = iFontCount - 1; iIndex >= 0; iIndex--) {
					if (getEnCurFontFullPath().equalsIgnoreCase(fontFileList.get(iIndex).mFontFullPath)) {
						iCurFontPos = iIndex;
						break;
					}
				}
			}
			return iCurFontPos;
		}

		public void resetCnDefaultFont() {
			if (getCnCurFontName() != getGbFontName()) {
				SettingsInfo.getInstance().mHasChanges = true;
				mHasChanges = true;
			}
			mCnFontInfo.mFontName = getGbFontName();
			mCnFontInfo.mFontFullPath = getGbFontFilePath();
		}

		public void resetEnDefaultFont() {
			if (getEnCurFontName() != getAnsiFontName()) {
				SettingsInfo.getInstance().mHasChanges = true;
				mHasChanges = true;
			}
			mEnFontInfo.mFontName = getAnsiFontName();
			mEnFontInfo.mFontFullPath = getAnsiFontFilePath();
		}

		/**
		 * Same update rule as CEBX.setCnCurFontInfo: it applies only when a current path exists
		 * and differs, ignoring letter case.
		 */
		public void setCnCurFontInfo(FontInfo.SingleFontInfo curSingleFontInfo) {
			if (null != curSingleFontInfo) {
				String oldValue = mCnFontInfo.mFontFullPath;
				if (oldValue != null && !oldValue.equalsIgnoreCase(curSingleFontInfo.mFontFullPath)) {
					mCnFontInfo.mFontFullPath = curSingleFontInfo.mFontFullPath;
					mCnFontInfo.mFontName = getFontNameByPath(mCnFontInfo.mFontFullPath);
					SettingsInfo.getInstance().mHasChanges = true;
					mHasChanges = true;
				}
			}
		}

		public void setEnCurFontInfo(FontInfo.SingleFontInfo curSingleFontInfo) {
			if (null != curSingleFontInfo) {
				String oldValue = mEnFontInfo.mFontFullPath;
				if (oldValue != null && !oldValue.equalsIgnoreCase(curSingleFontInfo.mFontFullPath)) {
					mEnFontInfo.mFontFullPath = curSingleFontInfo.mFontFullPath;
					mEnFontInfo.mFontName = getFontNameByPath(mEnFontInfo.mFontFullPath);
					SettingsInfo.getInstance().mHasChanges = true;
					mHasChanges = true;
				}
			}
		}
	}

	// TXT设置
	public final class TXT {
		public boolean mHasChanges;
		// 快照模式, default: 3;
		public int mSnapMode;
		// 字体大小
		public int mDefaultFontSize;
		// 空行忽略
		public int mIngoreBlankLine;
		// 行间距
		public int mLineSpace;
		// 段间距
		public int mParagraphSpace;
		/**
		 * TXT keeps a single font, which defaults to the GB font file.
		 */
		private FontInfo.SingleFontInfo mFontInfo;

		/**
		 * Defaults: snapshot mode 3, font size 32, line multiplier 1.0 and paragraph multiplier
		 * 0.5.
		 */
		public TXT() {
			mFontInfo = null;
			mFontInfo = FontInfo.getInstance().getNewSingleFontInfo();
			mHasChanges = false;
			mSnapMode = 3;
			mDefaultFontSize = 32;
			mIngoreBlankLine = BLANKLINE_IGNOREALL;// ignore all empty lines
			mLineSpace = LINE_GAP_ONE;
			mParagraphSpace = PARA_SPACEING_HALF;
		}

		public String getCurFontFullPath() {
			if (null == mFontInfo.mFontFullPath || mFontInfo.mFontFullPath.length() == 0) {
				mFontInfo.mFontFullPath = getGbFontFilePath();

			}
			return mFontInfo.mFontFullPath;
		}

		public String getCurFontName() {
			if (null == mFontInfo.mFontName || mFontInfo.mFontName.length() == 0) {
				String fontFilePath = getCurFontFullPath();
				mFontInfo.mFontName = getFontNameByPath(fontFilePath);
			}
			return mFontInfo.mFontName;
		}

		/**
		 * Returns 0 for an empty or missing custom list, -1 when no entry matches, and otherwise
		 * the last matching index.
		 */
		public int getCurFontPos() {
			int iCurFontPos = 0;
			ArrayList<FontInfo.SingleFontInfo> fontFileList = ReaderDataEntry.getInstance().getCustomFontList();
			if (fontFileList != null && 0 != fontFileList.size()) {
				int iFontCount = fontFileList.size();
				iCurFontPos = -1;
				for (int iIndex = iFontCount - 1; iIndex >= 0; iIndex--) {
					if (getCurFontFullPath().equalsIgnoreCase(fontFileList.get(iIndex).mFontFullPath)) {
						iCurFontPos = iIndex;
						break;
					}
				}
			}
			return iCurFontPos;
		}

		public void resetDefaultFont() {
			if (getCurFontName() != getGbFontName()) {
				SettingsInfo.getInstance().mHasChanges = true;
				mHasChanges = true;
			}
			mFontInfo.mFontName = getGbFontName();
			mFontInfo.mFontFullPath = getGbFontFilePath();
		}

		/**
		 * The update applies only when the current path is non-null and differs ignoring case; it
		 * then re-derives the name and raises both change flags.
		 */
		public void setCurFontInfo(FontInfo.SingleFontInfo curSingleFontInfo) {
			if (null != curSingleFontInfo) {
				String oldValue = mFontInfo.mFontFullPath;
				if (oldValue != null && !oldValue.equalsIgnoreCase(curSingleFontInfo.mFontFullPath)) {
					mFontInfo.mFontFullPath = curSingleFontInfo.mFontFullPath;
					mFontInfo.mFontName = getFontNameByPath(mFontInfo.mFontFullPath);
					SettingsInfo.getInstance().mHasChanges = true;
					mHasChanges = true;
				}
			}
		}
	}

	// PDF设置
	public final class PDF {
		public boolean mHasChanges;
		// 阅读模式
		public int mReadMode;
		// 识别空行
		public int mIngoreBlankLine;
		/**
		 * Single font holder; its path defaults to the GB font file, like TXT's.
		 */
		private FontInfo.SingleFontInfo mFontInfo;

		/**
		 * Defaults to reflow reading with all blank lines ignored. This section has no spacing
		 * fields, so no spacing getters exist for PDF.
		 */
		public PDF() {
			mFontInfo = null;
			mFontInfo = FontInfo.getInstance().getNewSingleFontInfo();
			mHasChanges = false;
			mReadMode = READ_STATE_REFLOW;
			mIngoreBlankLine = BLANKLINE_IGNOREALL;
		}

		public String getCurFontFullPath() {
			if (null == mFontInfo.mFontFullPath || mFontInfo.mFontFullPath.length() == 0) {
				mFontInfo.mFontFullPath = getGbFontFilePath();
			}
			return mFontInfo.mFontFullPath;
		}

		public String getCurFontName() {
			if (null == mFontInfo.mFontName || mFontInfo.mFontName.length() == 0) {
				String fontFilePath = getCurFontFullPath();
				mFontInfo.mFontName = getFontNameByPath(fontFilePath);
			}
			return mFontInfo.mFontName;
		}

		public int getCurFontPos() {
			int iCurFontPos = 0;
			ArrayList<FontInfo.SingleFontInfo> fontFileList = ReaderDataEntry.getInstance().getCustomFontList();
			if (fontFileList != null && 0 != fontFileList.size()) {
				int iFontCount = fontFileList.size();
				iCurFontPos = -1;
				for (int iIndex = iFontCount - 1; iIndex >= 0; iIndex--) {
					if (getCurFontFullPath().equalsIgnoreCase(fontFileList.get(iIndex).mFontFullPath)) {
						iCurFontPos = iIndex;
						break;
					}
				}
			}
			return iCurFontPos;
		}

		public void resetDefaultFont() {
			if (getCurFontName() != getGbFontName()) {
				SettingsInfo.getInstance().mHasChanges = true;
				mHasChanges = true;
			}
			mFontInfo.mFontName = getGbFontName();
			mFontInfo.mFontFullPath = getGbFontFilePath();
		}

		public void setCurFontInfo(FontInfo.SingleFontInfo curSingleFontInfo) {
			if (null != curSingleFontInfo) {
				String oldValue = mFontInfo.mFontFullPath;
				if (oldValue != null && !oldValue.equalsIgnoreCase(curSingleFontInfo.mFontFullPath)) {
					mFontInfo.mFontFullPath = curSingleFontInfo.mFontFullPath;
					mFontInfo.mFontName = getFontNameByPath(mFontInfo.mFontFullPath);
					SettingsInfo.getInstance().mHasChanges = true;
					mHasChanges = true;
				}
			}
		}
	}

	// 书架设置
	public final class Bookshelf {
		// 书架类型
		public int mBookshelfState;
		/**
		 * Holds one of the long MY_BOOKSHELF_BOOKLIST_STATE codes and starts on the download list.
		 */
		public long mBooklistState;
		// 当前页面
		public int mLocallistCurPage;
		public int mDownloadlistCurPage;

		/**
		 * Page counters for the local and download lists start at 1.
		 */
		public Bookshelf() {
			mBookshelfState = MY_BOOKSHELF_GRID_VIEW;
			mBooklistState = MY_BOOKSHELF_BOOKLIST_STATE_DOWNLOAD;
			mLocallistCurPage = 1;
			mDownloadlistCurPage = 1;
		}
	}

	// 页边距
	public final class PageMargin {
		public boolean mHasChanges;
		// 左
		public int mLeftPageMargin;
		// 右
		public int mRightPageMargin;
		// 上
		public int mTopPageMargin;
		// 下
		public int mBottomPageMargin;

		/**
		 * All four margins start at 10.
		 */
		public PageMargin() {
			mHasChanges = false;
			mLeftPageMargin = 10;
			mRightPageMargin = 10;
			mTopPageMargin = 10;
			mBottomPageMargin = 10;
		}
	}

	// 标注设置
	public final class Annotation {
		public int mLineWidth;
		public int mHighLightColor;
		public int mDeleteLineColor;
		public int mUnderLineColor;

		public Annotation() {
			// Starts at MIN_LINE_WIDTH (1). The width of 5 from DEFAULT_FIXED_LINE_WIDTH belongs
			// to CEBXFixed, not to this section.
			mLineWidth = MIN_LINE_WIDTH;
			mHighLightColor = -4239;
			mDeleteLineColor = Color.RED;
			mUnderLineColor = Color.RED;
		}
	}

	/**
	 * Fixed-layout CEBX annotation line style, defaulting to width 5 and color code 1.
	 */
	public final class CEBXFixed {
		// 标注线宽
		public int mFixedLineWidth;
		// 标注线颜色
		public int mFixedLineColor;

		public CEBXFixed() {
			mFixedLineWidth = DEFAULT_FIXED_LINE_WIDTH;
			mFixedLineColor = DEFAULT_FIXED_LINE_COLOR;
		}
	}

	/**
	 * CEBX note colors, stored as codes that both default to 1.
	 */
	public final class CEBXNote {
		// 笔记文字颜色
		public int mNoteTextColor;
		// 笔记背景颜色
		public int mNoteBackgroundColor;

		public CEBXNote() {
			mNoteTextColor = DEFAULT_NOTE_TEXT_COLOR;
			mNoteBackgroundColor = DEFAULT_NOTE_BACKGROUND_COLOR;
		}
	}

	/**
	 * Pairs a page-turn area code with a habit flag. setTurnPageAreaValue keeps the two in step,
	 * while setNormalHabit writes the flag alone, so the two can disagree.
	 */
	public final class TurnPageArea {
		private int mValue;
		private boolean mIsNormalHabit;

		public TurnPageArea() {
			mValue = TURN_PAGE_LEFT_RIGHT;
			setNormalHabit(true);
		}

		public int getTurnPageAreaValue() {
			// The stored value is already reduced modulo 3 or is the default 1, so this returns it
			// unchanged.
			return mValue % 3;
		}

		public void setTurnPageAreaValue(int value) {
			// Only positive values are accepted: 5 becomes 2 and sets the habit flag to false,
			// while 3 becomes 0 and leaves the flag unchanged.
			if (value > 0) {
				mValue = value % 3;
				setTurnPageValue();
			}
		}

		private void setTurnPageValue() {
			switch (mValue) {
			case TURN_PAGE_LEFT_RIGHT:
				mIsNormalHabit = true;
				break;
			case TURN_PAGE_RIGHT_LEFT:
				mIsNormalHabit = false;
				break;
			default:
				break;
			}
		}

		public void setNormalHabit(boolean isNormalHabit) {
			// Writes the flag directly without touching mValue.
			this.mIsNormalHabit = isNormalHabit;
		}

		public boolean isNormalHabit() {
			return mIsNormalHabit;
		}
	}

	// 滑动事件类
	public final class SlideEvent {
		/**
		 * Each direction holds a SLIDE_ code, SLIDE_TURN_PAGE (2) or
		 * SLIDE_VERTICAL_ADGUST_BRIGHTNESS (3). The fields are public and unchecked.
		 */
		public int mSlideHorizontal;
		public int mSlideVertical;

		public SlideEvent() {
			// 默认为左右滑动事件
			mSlideHorizontal = SLIDE_TURN_PAGE;
			mSlideVertical = SLIDE_TURN_PAGE;
		}
	}
}
