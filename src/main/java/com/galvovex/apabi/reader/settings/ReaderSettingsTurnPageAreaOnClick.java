/*
 * Builds a one-screen settings page: a list whose header previews the tap areas and whose two rows
 * are the left-right and right-left choices. onCreate reads the current value from SettingsInfo,
 * marks the matching row and labels the preview. onItemClick writes the new value, sets the change
 * flags, moves the check mark and relabels the preview. Back closes the screen with the default
 * result, and Finish closes it with RESULTCODE_FINISH.
 */
package com.galvovex.apabi.reader.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ChoiceDataDef;
import com.galvovex.apabi.reader.view.reusable.ChoicesAdapter;
import com.galvovex.apabi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Chooses which side of the page turns back and which turns forward when tapped: left-right
 * (SettingsInfo.TURN_PAGE_LEFT_RIGHT, the usual habit) or right-left. A choice is written into
 * SettingsInfo at once; the caller reads it again when it comes back to the front.
 */
public class ReaderSettingsTurnPageAreaOnClick extends Activity implements
		AdapterView.OnItemClickListener {

	private ChoicesAdapter mChoicesAdapter;
	private TextView mLeftArea;
	private TextView mRightArea;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* hide titlebar */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenUtil.setFullScreenState(this, false);

		LayoutInflater inflater = LayoutInflater.from(this);
		View settingLayout = inflater.inflate(
				R.layout.reader_settings_common_reading_gesture, null);
		setContentView(settingLayout);

		TextView title = (TextView) settingLayout
				.findViewById(R.id.reader_reading_common_no_bars_settings_page_title);
		title.setText(R.string.reader_settings_common_reading_gesture_click_turn_page_title);

		ListView listView = (ListView) settingLayout
				.findViewById(R.id.listview_reader_settings_common_reading_gesture);
		listView.setVerticalScrollBarEnabled(false);

		// The screen drawn with its three tap areas heads the list.
		View preview = inflater.inflate(
				R.layout.reader_settings_turn_page_area_preview, listView, false);
		mLeftArea = (TextView) preview.findViewById(R.id.turn_page_area_left);
		mRightArea = (TextView) preview.findViewById(R.id.turn_page_area_right);
		// Passing false for selectable keeps the header out of item clicks, so onItemClick only
		// ever sees the two choices; positions still count the header, which getItemAtPosition
		// allows for.
		listView.addHeaderView(preview, null, false);

		// Each option string is a turn-page constant written with String.valueOf, so onItemClick
		// can parse it straight back with Integer.parseInt.
		ArrayList<ChoiceDataDef> choices = new ArrayList<ChoiceDataDef>();
		choices.add(new ChoiceDataDef(
				getString(R.string.reader_settings_common_reading_gesture_click_turn_page_value_left_right),
				String.valueOf(SettingsInfo.TURN_PAGE_LEFT_RIGHT)));
		choices.add(new ChoiceDataDef(
				getString(R.string.reader_settings_common_reading_gesture_click_turn_page_value_right_left),
				String.valueOf(SettingsInfo.TURN_PAGE_RIGHT_LEFT)));
		int current = SettingsInfo.getInstance().getTurnPageAreaValue();
		// The current value is matched to a row as a string, the same form the options use.
		mChoicesAdapter = new ChoicesAdapter(this, choices, String.valueOf(current));
		listView.setAdapter(mChoicesAdapter);
		listView.setOnItemClickListener(this);
		// Labels the preview for the stored value before any click.
		showAreas(current);

		Button btnBack = (Button) settingLayout.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnFinish = (Button) settingLayout.findViewById(R.id.button_finish);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 130 closes the chain of settings screens back to the reader.
				ReaderSettingsTurnPageAreaOnClick.this.setResult(ActivityCode.RESULTCODE_FINISH);
				finish();
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChoiceDataDef choice = (ChoiceDataDef) parent.getItemAtPosition(position);
		int value = Integer.parseInt(choice.optionStr);

		// Both the whole settings object and its common part are marked changed before the value
		// is set.
		SettingsInfo.getInstance().mHasChanges = true;
		SettingsInfo.getInstance().mCommon.mHasChanges = true;
		SettingsInfo.getInstance().setTurnPageAreaValue(value);

		// The check mark and the preview follow the click at once; nothing waits for Finish to
		// store the choice.
		mChoicesAdapter.setChecked(choice.optionStr);
		showAreas(value);
	}

	/**
	 * Labels the left and right areas of the preview; the middle one always opens the menu.
	 */
	private void showAreas(int value) {
		// Any value other than TURN_PAGE_RIGHT_LEFT counts as left-right. In that case the left
		// area reads turn page up and the right area turn page down, and right-left swaps the two
		// labels.
		boolean normalHabit = value != SettingsInfo.TURN_PAGE_RIGHT_LEFT;
		mLeftArea.setText(normalHabit
				? R.string.reader_settings_common_reading_gesture_click_turn_page_up
				: R.string.reader_settings_common_reading_gesture_click_turn_page_down);
		mRightArea.setText(normalHabit
				? R.string.reader_settings_common_reading_gesture_click_turn_page_down
				: R.string.reader_settings_common_reading_gesture_click_turn_page_up);
	}

	/**
	 * Paired with onResume so that the Umeng analytics agent records when this screen is shown and
	 * when it is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
