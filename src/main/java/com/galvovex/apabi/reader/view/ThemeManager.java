/*
 * Lazily created singleton that turns the common theme stored in SettingsInfo into a background
 * color. It either sets that color on a Paint or fills an int pixel array with it. Each pixel fill
 * records the color in mThemeColor. Fills copy from a cached block sized to one sixteenth of the
 * first array filled, and that block is kept and reused across calls and colors.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.util.Arrays;

/**
 * The class deals with theme relatd global states and operations.
 */
public class ThemeManager {
	/**
	 * Created on the first getInstance call and kept for the process.
	 */
	private static ThemeManager mInstance = null;
	
	/**
	 * Fill block of length pixels.length >> 4, allocated on the first fillFast and then reused.
	 * For example, a 1000-pixel first array gives a 62-entry block. Later arrays of any size are
	 * filled by repeating it.
	 */
	private int[] mBufferedColor = null;
	//int-represented RGB bg color of current asset theme of reader, or -1 if theme not set yet
	private int mThemeColor = -1;

	private ThemeManager(){
	}
	
	public static ThemeManager getInstance() {
		if (mInstance == null) {
			mInstance = new ThemeManager();
		}
		
		return mInstance;
	}
	
    public int getThemeColor() {
    	return mThemeColor;
    }
    
    /**
     * Uses the page view's resources to resolve the color.
     */
    public void configBgPaint(Paint bgPaint,PageView readingView) {
		Resources resources = getResources(readingView);
		configBgPaint(bgPaint, resources);
    }	
	
	public void configBgPaint(Paint bgPaint,Resources resources) {
		int nCurTheme = SettingsInfo.getInstance().mCommon.getCommonTheme();
		switch(nCurTheme)
		{
			// Unknown theme values fall through to the pulp color, the same as the default theme;
			// night uses solid black.
			case SettingsInfo.REFLOW_THEME_DEFALT:default:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_pulp_color));
				break;
			case SettingsInfo.REFLOW_THEME_WHITE:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_white_color));
				break;
			case SettingsInfo.REFLOW_THEME_NIGHT:
				bgPaint.setColor(resources.getColor(R.color.solid_black));
				break;
			case SettingsInfo.REFLOW_THEME_GREEN:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_green_color));
				break;
			case SettingsInfo.REFLOW_THEME_PINK:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_pink_color));
				break;
			case SettingsInfo.REFLOW_THEME_YELLOW:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_yellow_color));
				break;
			case SettingsInfo.REFLOW_THEME_BLUE:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_blue_color));
				break;
			case SettingsInfo.REFLOW_THEME_RICE_YELLOW:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_rice_yellow_color));
				break;
			case SettingsInfo.REFLOW_THEME_LAMBSKIN:
				bgPaint.setColor(resources.getColor(R.color.reader_settings_theme_background_parchment_color));
				break;
		}
	}		

	public boolean isPureColorTheme() {
		// Every theme except parchment counts as pure color.
		return SettingsInfo.getInstance().mCommon.getCommonTheme() != SettingsInfo.REFLOW_THEME_LAMBSKIN;
	}
	
	public boolean isParchmentTheme() {		
		return SettingsInfo.getInstance().mCommon.getCommonTheme() == SettingsInfo.REFLOW_THEME_LAMBSKIN;
	}
	
	public void setBgColorByTheme(int[] pixels, int width, int height, Context context){
        // Resolves the theme's color to ARGB, remembers it for getThemeColor, and overwrites the
        // whole array with it.
        final int bgColorID = getBgColorByTheme(context);
        this.mThemeColor = bgColorID;
        fillFast(pixels, bgColorID);		
	}

	public int getBgColorByTheme(Context context) {
		// getBgColorIDByTheme gives a resource ID, which is turned here into the ARGB value.
		return context.getResources().getColor(getBgColorIDByTheme());
	}	
	
	public int getBgColorIDByTheme() {
		int nId;
		int nCurTheme = 
			SettingsInfo.getInstance().mCommon.getCommonTheme();
		switch(nCurTheme)
		{
			case SettingsInfo.REFLOW_THEME_DEFALT:default:					
				nId = R.color.reader_settings_theme_background_pulp_color;
				break;
			case SettingsInfo.REFLOW_THEME_LAMBSKIN:					
				nId = R.color.reader_settings_theme_background_parchment_color;
				break;
			case SettingsInfo.REFLOW_THEME_WHITE:
				nId = R.color.reader_settings_theme_background_white_color;
				break;
			case SettingsInfo.REFLOW_THEME_NIGHT:
				nId = R.color.solid_black;
				break;
			case SettingsInfo.REFLOW_THEME_GREEN:
				nId = R.color.reader_settings_theme_background_green_color;
				break;
			case SettingsInfo.REFLOW_THEME_PINK:
				nId = R.color.reader_settings_theme_background_pink_color;
				break;
			case SettingsInfo.REFLOW_THEME_YELLOW:
				nId = R.color.reader_settings_theme_background_yellow_color;
				break;
			case SettingsInfo.REFLOW_THEME_BLUE:
				nId = R.color.reader_settings_theme_background_blue_color;
				break;
			case SettingsInfo.REFLOW_THEME_RICE_YELLOW:
				nId = R.color.reader_settings_theme_background_rice_yellow_color;
				break;
		}
		return nId;
	}	

	public int getColorSimilarToParchment() {
		// Fixed ARGB constant, independent of resources and theme settings; fillWithParchmentColor
		// paints with it.
		return 0xffEDE0CD;
	}
	
	public void fillWithColor(int[] pixels, int colorToPaint) {
		// Recording the color keeps getThemeColor in step with whatever was last painted.
		mThemeColor = colorToPaint;
        fillFast(pixels, colorToPaint);		
	}

	public void fillWithParchmentColor(int[] pixels) {
		fillWithColor(pixels, getColorSimilarToParchment());
	}

    private void fillFast(int[] pixels, int colorToPaint) {
    	if(mBufferedColor == null) {
			try {
				// If even the small block cannot be allocated, the array is filled directly and
				// the block stays null, so the next call tries to allocate again.
				mBufferedColor = new int[pixels.length>>4]; 
			}
			catch(OutOfMemoryError err) {
				fillWhenNoExtraMem(pixels, colorToPaint);
				return;
			}    		
    	}
    	
		// The block is refilled only when the requested color differs from the one it holds,
		// judged by its first entry.
		if(mBufferedColor[0] != colorToPaint){
			Arrays.fill(mBufferedColor, colorToPaint);
		}
		
        final int colorLen = mBufferedColor.length;
		
        int i = 0;
        final int pixelsLen = pixels.length;
		// Copies whole blocks while a full block still leaves room, then the final copy fills the
		// remainder. For example, with 1000 pixels and a 62-entry block, 16 copies reach index 992
		// and the final copy writes 8 entries.
		while(i + colorLen < pixelsLen){
			System.arraycopy(mBufferedColor, 0, pixels, i, colorLen);
			i+= colorLen;
		}
		
		System.arraycopy(mBufferedColor, 0, pixels, i, pixelsLen - i);	
    }
	
	private void fillWhenNoExtraMem(int[] pixels, int colorToPait) {
		Arrays.fill(pixels, colorToPait);
	}
	
	private Resources getResources(PageView readingView) {
	    return readingView.getResources();
	}	
}
