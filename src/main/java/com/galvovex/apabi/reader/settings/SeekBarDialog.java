/*
 * Builds and shows a slider dialog in one constructor call, keeping nothing afterwards. The slider
 * itself always runs from 0 to max-min, and every path out of it adds min back before the listener
 * sees a value. The inner listeners reach the label, the slider and min through the closure.
 */
package com.galvovex.apabi.reader.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

/**
 * Dialog with a title, a slider from min to max and the current value, shown as soon as it is
 * constructed. The listener hears every value the user drags to, the value at release, and the
 * value on OK; Cancel only closes it.
 */
public class SeekBarDialog {

	public interface OnSeekBarChangeListener {
		public abstract void onChange(int progress);

		public abstract void onOk(int progress);

		public abstract void onStop(int progress);
	}

	public SeekBarDialog(Context context, String title, int max, final int min,
			int start, final OnSeekBarChangeListener listener) {
		View dlgView = LayoutInflater.from(context).inflate(
				R.layout.reader_settings_screen_light_dlg, null);
		final TextView valueText = (TextView) dlgView
				.findViewById(R.id.reader_settings_screen_light_value);
		final SeekBar seekBar = (SeekBar) dlgView
				.findViewById(R.id.reader_settings_screen_light_seek_bar);

		// The slider runs from 0, so every value is shifted by min.
		seekBar.setMax(max - min);
		// Example: max 255, min 10 and start 100 give a slider max of 245 and a progress of 90,
		// which the label shows as 100.
		seekBar.setProgress(start - min);
		// Reads the progress back from the slider rather than using start, so the label shows what
		// the slider actually holds.
		valueText.setText(String.valueOf(seekBar.getProgress() + min));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				valueText.setText(String.valueOf(progress + min));
				// Changes not made by the user only update the label and are not reported to the
				// listener.
				if (fromUser) {
					listener.onChange(progress + min);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Runs once per drag, when the finger lifts.
				listener.onStop(bar.getProgress() + min);
			}
		});

		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(title);
		dlg.setView(dlgView);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(R.string.btn_gotopage_Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the slider when the button is clicked, so OK reports the current
						// value even if no drag ever ended on it.
						listener.onOk(seekBar.getProgress() + min);
					}
				});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getText(R.string.btn_gotopage_Cancle),
				(DialogInterface.OnClickListener) null);
		dlg.show();
	}
}
