/*
 * Shows a dialog with a seek bar that previews screen brightness while the bar moves, then saves
 * the value and tells a listener on OK. The seek bar works in offsets above the minimum
 * brightness, so each handler adds that minimum back before it formats or applies a value. Moving
 * the bar writes the system brightness setting and the window's brightness at once. OK stores the
 * value in SettingsInfo, and both OK and cancel then call ScreenUtil.setSysBrightness.
 */
package com.galvovex.apabi.reader.view.reusable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ScreenUtil;

public class ScreenBrightnessDlg
{

	private Activity mActivity = null;
	private AlertDialog mScreenLightDlg = null;
	private OnScreenChangeListener mOnScreenChangeListener = null;

	/**
	 * A null activity leaves the field null, and onScreenLight then does nothing.
	 */
	public ScreenBrightnessDlg(Activity activity)
	{

		if (activity != null)
		{
			this.mActivity = activity;
		}
	}

	public ScreenBrightnessDlg(Activity activity,
			OnScreenChangeListener onScreenChangeListener)
	{

		if (activity != null)
		{
			this.mActivity = activity;
		}

		if (onScreenChangeListener != null)
		{
			this.mOnScreenChangeListener = onScreenChangeListener;
		}
	}

	public void onScreenLight()
	{
		if (mActivity != null)
		{
			// The dialog object is created once and reused, but a fresh layout and fresh listeners
			// are set on every call.
			if (this.mScreenLightDlg == null)
			{
				this.mScreenLightDlg = new AlertDialog.Builder(this.mActivity)
						.create();
			}

			RelativeLayout screenLightLayout = (RelativeLayout) this.mScreenLightDlg
					.getLayoutInflater().inflate(
							R.layout.reader_settings_screen_light_dlg, null);

			this.mScreenLightDlg.setTitle(this.mActivity
					.getString(R.string.reader_settings_set_screen_light_discription));
			this.mScreenLightDlg.setView(screenLightLayout);

			// The saved brightness seeds both the label and the bar.
			final int lastLight = SettingsInfo.getInstance()
					.getScreenLightState();

			final TextView valueScreenLight = (TextView) screenLightLayout
					.findViewById(R.id.reader_settings_screen_light_value);
			valueScreenLight.setText(ScreenUtil.formatScreenLight(lastLight));

			// seek bar position 0 maps to brightness 26, its maximum to 255
			final SeekBar selScreenLight = (SeekBar) screenLightLayout
					.findViewById(R.id.reader_settings_screen_light_seek_bar);
			selScreenLight.setMax(SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE - SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE);
			selScreenLight.setProgress(lastLight - SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE);
			selScreenLight
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser)
						{
							// The label and the brightness follow the bar on every change, so the
							// screen previews each step.
							valueScreenLight
									.setText(ScreenUtil
											.formatScreenLight(seekBar
													.getProgress() + SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE));
							setBrightness(seekBar.getProgress() + SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{

							valueScreenLight
									.setText(ScreenUtil
											.formatScreenLight(seekBar
													.getProgress() + SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE));
							setBrightness(seekBar.getProgress() + SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE);
						}
					});

			this.mScreenLightDlg.setButton(this.mActivity.getText(
					R.string.btn_gotopage_Ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The bar's offset plus 26 gives the brightness that is saved and reported.
					int light = selScreenLight.getProgress() + 26;

					if (light == lastLight)
					{
						dialog.dismiss();
					}

					// Saved before the listener runs, so a listener reading SettingsInfo sees the
					// new value.
					SettingsInfo.getInstance().setScreenLightState(light);

					if (mOnScreenChangeListener != null)
					{
						String brightness = ScreenUtil
								.formatScreenLight(light);
						mOnScreenChangeListener
								.onScreenBrightnessChange(brightness);
					}

					ScreenUtil.setSysBrightness(mActivity);


					dialog.dismiss();
				}
			});

			this.mScreenLightDlg.setButton2(this.mActivity
					.getText(R.string.btn_gotopage_Cancle),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Cancel saves nothing; it only calls setSysBrightness, as OK does.
							ScreenUtil.setSysBrightness(mActivity);
							dialog.dismiss();
						}
					});
			this.mScreenLightDlg.show();

			// Called after show, once the dialog is built.
			ScreenUtil.setReadingViewBrightness(this.mActivity);
		}
	}

	private void setBrightness(int light)
	{

		// Values outside the minimum-to-maximum range are ignored, and so is any call made without
		// an activity.
		if (light >= SettingsInfo.MIN_SCREEN_BRIGHTNESS_VALUE && light <= SettingsInfo.MAX_SCREEN_BRIGHTNESS_VALUE && this.mActivity != null)
		{

			ScreenUtil.setReadingViewBrightness(mActivity);

			// Writing the system brightness setting on Android needs the write-settings
			// permission.
			Settings.System.putInt(
					mActivity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, light);


			WindowManager.LayoutParams localLayoutParams = mActivity
					.getWindow().getAttributes();
			// The window takes brightness as a fraction; for example, 128 / 255 gives about 0.502.
			float lightF = light / 255.0F;
			localLayoutParams.screenBrightness = lightF;

			mActivity.getWindow().setAttributes(localLayoutParams);
		}
	}

	/**
	 * Receives the new brightness already formatted by ScreenUtil.formatScreenLight.
	 */
	public interface OnScreenChangeListener
	{
		void onScreenBrightnessChange(String brightness);
	}
}
