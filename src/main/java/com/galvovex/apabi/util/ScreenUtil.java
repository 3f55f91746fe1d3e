/*
 * Applies reading-screen display settings to an activity's window. Brightness is applied in two
 * places: it is written to the system brightness setting and set on the window as a fraction of
 * 255. One path uses the reader's saved level; the other restores the level kept in
 * ReaderDataEntry. formatScreenLight turns a level into a percentage label, and setFullScreenState
 * switches the full-screen and keep-screen-on flags according to which screen opened the settings.
 */
package com.galvovex.apabi.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;

import java.text.DecimalFormat;

public class ScreenUtil
{
    /**
     * 按阅读设置中的亮度修改系统亮度和window的参数
     * 
     * @param curActivity
     * @return void
     */
    public static void setReadingViewBrightness(Activity curActivity)
    {
        int light = SettingsInfo.getInstance().getScreenLightState();

        // A level outside the settings' minimum and maximum leaves both the system setting and the
        // window untouched.
        if ((SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE >= light) && (SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE <= light))
        {// =将安卓系统修改为相应的手动数值
            Settings.System.putInt(curActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, light);
            // =更改WindowManager的参数，使其生效。
            WindowManager.LayoutParams layoutParams = curActivity.getWindow().getAttributes();
            // Window brightness takes a value from 0 to 1, so a level of 128 becomes 128/255 ≈
            // 0.502.
            float lightF = light / 255.0F;
            layoutParams.screenBrightness = lightF;
            curActivity.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * 获取系统亮度的等级
     * 
     * @param curActivity
     * @return int
     */
    public static int getSysBrightness(Activity curActivity)
    {
        // -1 means there was no activity or no stored brightness setting; the exception is only
        // printed.
        int brightness = -1;
        if (curActivity == null)
            return brightness;

        try
        {
            brightness = Settings.System.getInt(curActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * 恢复为ReaderDataEntry中保存的系统亮度
     * 
     * @param curActivity
     * @return void
     */
    public static void setSysBrightness(Activity curActivity)
    {
        if (curActivity == null)
        {
            return;
        }
        // Uses the same range check and the same two writes as setReadingViewBrightness, but with
        // the level saved in ReaderDataEntry.
        int systemBrightness = ReaderDataEntry.sysBrightness;
        if ((SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE >= systemBrightness) && (SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE <= systemBrightness))
        {
            float lightF = systemBrightness / 255.0F;
            Settings.System.putInt(curActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    systemBrightness);
            WindowManager.LayoutParams layoutParams = curActivity.getWindow().getAttributes();
            layoutParams.screenBrightness = lightF;
            curActivity.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * 将亮度进行格式化设置并显示
     * 
     * @param int(亮度等级)
     * @return String(百分比)
     */
    public static String formatScreenLight(int light)
    {
        String screenLight = null;
        DecimalFormat decFormat = new DecimalFormat("0.00");
        String strLight;
        if (0 > light)
        {
            screenLight = "1%";
        }
        else if (SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE > light)
        {
            // Formats light/255 with two decimals and keeps what follows "0.0": 10/255 ≈ 0.039
            // gives "0.04" and so "4%". Levels 0 and 1 round to "0.00" and show "1%", so a low
            // level never reads as 0%.
            strLight = decFormat.format(light / 255.f).toString();
            if (strLight.equalsIgnoreCase("0.00"))
            {
                screenLight = "1%";
            }
            else
            {
                screenLight = strLight.substring(3) + "%";
            }

        }
        else
        {
            if (SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE > light)
            {
                // Drops the leading "0." and keeps two digits: 128/255 ≈ 0.502 gives "0.50" and so
                // "50%". Levels at or above the maximum show "100%".
                screenLight = (decFormat.format(light / 255.f).toString()).substring(2) + "%";

            }
            else
            {
                screenLight = "100%";
            }
        }
        return screenLight;

    }

    /**
     * 根据SettingsInfo.mLastStateGotoSet切换全屏和保持常亮标志
     * 
     * @param curActivity
     * @param isEnterAlready
     * @return void
     */
    public static void setFullScreenState(Activity curActivity, boolean isEnterAlready)
    {
        // Opened from the main screen: keep the screen on and, when already entered, leave
        // full-screen. Opened from reading: go full-screen and, when already entered, drop
        // keep-screen-on. Any other state changes no flags.
        if (SettingsInfo.getInstance().mLastStateGotoSet == SettingsInfo.LAST_STATE_GOTO_SET_FROM_MAIN)
        {
            if (isEnterAlready)
            {
                curActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // 保持常亮状态
            curActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (SettingsInfo.getInstance().mLastStateGotoSet == SettingsInfo.LAST_STATE_GOTO_SET_FROM_READ)
        {
            if (isEnterAlready)
            {
                curActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            curActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
