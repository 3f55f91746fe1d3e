/*
 * Edits one Note that arrives as the serializable "Note" extra, along with an optional "EditFlag"
 * string. Without a note the activity finishes before any layout is set. The note's content,
 * author and creation time are shown, and a key listener marks the note as changed. Delete sets
 * the flag to "Delete"; Done copies the edited text back into the note and adds "HaveChanges".
 * Both buttons return the note and the flag to the caller.
 */
package com.galvovex.apabi.reader.view.annotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.UIUtils;

public class NoteActivity extends Activity {

	private Note mNote = null;
	private EditText mContentView = null;
	private String editFlag = null;
	/**
	 * Set by the first key event on the editor and never reset.
	 */
	private boolean mHaveContentChanges = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle extras = this.getIntent().getExtras();
		if (!getNoteFromBundle(extras)) {
			this.finish();
			return;
		}
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.view_note, null);
		this.setContentView(layout);
		setupBtnListener();
		mContentView = (EditText) findViewById(R.id.note_content_text_view);
		// Existing text is loaded and the cursor is placed after its last character.
		updateNoteContentView();
		mContentView.setOnKeyListener(mKeyListener);
		updateScript();
	}

	private void updateScript() {
		TextView authorView = (TextView) findViewById(R.id.note_author);
		if (authorView != null) {
			authorView.setText(mNote.author == null ? "" : mNote.author);
		}
		TextView tView = (TextView) findViewById(R.id.note_time);
		if (tView != null) {
			String timeScript = getCreatedTimeScript();
			tView.setText(timeScript);
		}
	}

	private String getCreatedTimeScript() {
		// A null creation time shows as an empty string.
		return mNote.creationTime == null ? "" : UIUtils
				.getTimeForShow(mNote.creationTime);
	}

	private void setupBtnListener() {
		Button deleteBtn = (Button) findViewById(R.id.btn_delete_note);
		if (deleteBtn != null) {
			deleteBtn.setOnClickListener(mBtnClickListener);
		}
		Button doneBtn = (Button) findViewById(R.id.btn_done);
		if (doneBtn != null) {
			doneBtn.setOnClickListener(mBtnClickListener);
		}
	}

	// Delete returns 123, any other button saves the content and returns 122.
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == null) {
				return;
			}
			int resultCode = -1;
			Intent intent = new Intent();
			if (view.getId() == R.id.btn_delete_note) {
				resultCode = 123;
				editFlag = "Delete";
			} else {
				// Only the Done path copies the edited text into the note; Delete returns the note
				// as it arrived.
				updateNoteContentData();
				intent.putExtra("HaveChanges", mHaveContentChanges);
				resultCode = ActivityCode.RESULTCODE_NOTE_DONE;
			}
			intent.putExtra("Note", mNote);
			intent.putExtra("EditFlag", editFlag);
			setResult(resultCode, intent);
			finish();
		}
	};

	private void updateNoteContentData() {
		mNote.setContent(mContentView.getEditableText().toString());
	}

	private void updateNoteContentView() {
		String content = mNote.getContent();
		mContentView.setText(content == null ? "" : content);
		if (content != null && content.length() != 0) {
			mContentView.setSelection(content.length());
		}
	}

	private boolean getNoteFromBundle(Bundle extras) {
		mNote = (Note) extras.getSerializable("Note");
		editFlag = extras.getString("EditFlag");
		if (mNote == null) {
			return false;
		}
		return true;
	}

	private OnKeyListener mKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// isContentChar returns true for every code, so any key event, down or up, marks the
			// content as changed.
			if (mHaveContentChanges == false && isContentChar(keyCode)) {
				mHaveContentChanges = true;
			}
			// Returning false lets the EditText still handle the key itself.
			return false;
		}

		protected boolean isContentChar(int keyCode) {
			return true;
		}
	};
}
