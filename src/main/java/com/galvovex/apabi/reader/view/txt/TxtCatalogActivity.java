/*
 * Shows a text book's table of contents in a list and lets the user open, delete, extract or clear
 * entries. A TxtCatalogMgr arrives serialized in the launching intent together with the cached
 * directory, the text file path and the current reading offset. onCreate initializes the manager
 * and either shows its ready catalog or asks it to load one; load and extraction outcomes come
 * back through showAfterLoading and showAfterGeneration. The single button switches between
 * extracting and clearing depending on whether the catalog has elements. Leaving by Back or by
 * choosing an entry returns a result intent that carries the manager when it changed.
 */
package com.galvovex.apabi.reader.view.txt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class TxtCatalogActivity extends Activity implements TxtCatalogDisplayer {

	private static final String TAG = "TxtCatalogActivity";
	private ListView mCatalogView = null;
	private TxtCatalogAdapter mCatalogAdapter = null;
	private TxtCatalogMgr mCatalogOperator = null;
	private TextView mHeadView = null;
	private Button mBtnOperateCatalog = null;
	protected String mCachedDir = null;
	private String mTxtFilePath = null;
	/**
	 * Reading position passed in as CurrentTxtOffset. Zero, which getLong also returns when the
	 * extra is absent, turns off locating the current entry.
	 */
	private long mCurStartOffset = 0;
	/**
	 * Index of the entry for mCurStartOffset, or -1 when unknown. It drives both setSelection and
	 * the adapter highlight.
	 */
	private int mCurElemPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow()
				.addFlags(
						android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.txt_view_catalog, null);
		setContentView(layout);
		mBtnOperateCatalog = (Button) findViewById(R.id.btn_operate_catalog);
		mBtnOperateCatalog.setOnClickListener(mCreateCatalogBtnListener);
		mCatalogView = (ListView) findViewById(R.id.view_txtCatalog_list);
		registerForContextMenu(mCatalogView);
		mHeadView = (TextView) findViewById(R.id.view_txtCatalog_title);
		mCatalogView.setCacheColorHint(0x00000000);
		mCatalogAdapter = new TxtCatalogAdapter(mCatalogView.getContext(), this);
		mCatalogView.setAdapter(mCatalogAdapter);
		// getExtras returns null when the intent has no extras, so the launching code has to
		// supply this bundle.
		Bundle bundle = getIntent().getExtras();
		mCachedDir = bundle.getString("CachedDir");
		mTxtFilePath = bundle.getString("FilePath");
		mCatalogOperator = (TxtCatalogMgr) bundle
				.getSerializable("TxtCatalogMgr");
		mCurStartOffset = bundle
				.getLong("CurrentTxtOffset");
		if (mCachedDir == null || mCatalogOperator == null) {
			Log.e(TAG,
					"cached dir not passed properly, or catalog manager instance not passed properly!");
		}
		// When initialization fails nothing else is set up, so the list stays empty and no item
		// click listener is attached.
		if (!mCatalogOperator
				.initialize(this, mTxtFilePath, mCachedDir)) {
			Log.e(TAG, "failed to initialize catalog manager!");
		} else {
			boolean dataChanged = false;
			// A catalog the manager already holds is shown immediately. Otherwise an existing
			// catalog file is loaded, and the loaded result reaches the list through
			// showAfterLoading, not here.
			if (mCatalogOperator.isCatalogReady()) {
				mCatalogAdapter.setSource(mCatalogOperator.getCatalog());
				dataChanged = true;
			} else {
				if (mCatalogOperator.isCatalogFileExists()) {
					mCatalogOperator.loadCatalog(this);
				}
			}
			// Order matters: the position is computed before selection and highlighting read it.
			// With an offset of 0 the position stays -1, so highlighting is skipped.
			updateBtnState();
			computeCurCatalogElemPos();
			selectCurrentCatalogElement();
			highlightCurrentCatalogElement();
			if (dataChanged) {
				mCatalogAdapter.notifyDataSetChanged();
			}
			setClickCatalogItemListener();
			// Long presses stay enabled so the context menu registered above can open.
			mCatalogView.setClickable(false);
			mCatalogView.setLongClickable(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves edits such as deletions whenever the activity leaves the screen, even if no result
		// intent is read.
		if (mCatalogOperator != null) {
			if (mCatalogOperator.isCatalogChanged()) {
				mCatalogOperator.saveCatalog();
			}
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.menu_catalog_title);
		// The item ids are the DELETE_THIS_ELEMENT and LOCATE_THIS_ELEMENT constants declared near
		// the end of the class.
		menu.add(0, LOCATE_THIS_ELEMENT, 0, R.string.menu_catalog_locateThis);
		menu.add(0, DELETE_THIS_ELEMENT, 0, R.string.menu_catalog_deleteThis);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Both actions take the row index from the adapter menu info, and without that info the
		// call falls through to the default handling. Handled cases still return the superclass
		// result.
		switch (item.getItemId()) {
		case LOCATE_THIS_ELEMENT:
			AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (info1 == null) {
				return super.onContextItemSelected(item);
			}
			this.getReadyForCatalogOpen(info1.position);
			break;
		case DELETE_THIS_ELEMENT:
			AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (info2 == null) {
				return super.onContextItemSelected(item);
			}
			this.deleteElement(info2.position);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = null;
			// The result says whether the catalog changed and carries the manager only in that
			// case. With no manager the result has no intent at all.
			if (mCatalogOperator != null) {
				intent = new Intent();
				Boolean changed = mCatalogOperator.isCatalogChanged();
				intent.putExtra("CatalogChanged", changed);
				if (changed) {
					intent.putExtra("TxtCatalogMgr",
							mCatalogOperator);
				}
			}
			setResult(ActivityCode.RESULTCODE_CATALOG_BACK2TXTLASTSCENE, intent);
			finish();
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Starts extraction for the current file; the outcome arrives in showAfterGeneration.
	 */
	View.OnClickListener mCreateCatalogBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mCatalogOperator != null) {
				mCatalogOperator.generateCatalog(TxtCatalogActivity.this,
						mTxtFilePath);
			}
		}
	};

	/**
	 * Clears the manager's data and empties the list. updateBtnState then finds no elements and
	 * turns this button back into the extract action.
	 */
	View.OnClickListener mClearCatalogBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mCatalogOperator != null) {
				mCatalogOperator.clearOldData();
				updateBtnState();
				if (mCatalogAdapter != null) {
					mCatalogAdapter.setSource(null);
					mCatalogAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			getReadyForCatalogOpen(position);
		}
	};

	/**
	 * Returns the chosen entry to the reader and closes the activity. A null item from the adapter
	 * (empty list or out-of-range index) ends the call with no result. Pending changes are saved
	 * first, and the changed flag is read after saving, so the result reports whatever the manager
	 * says at that point. The element is put under both OutLine and CatalogElem.
	 */
	public void getReadyForCatalogOpen(int indexOfCatalog) {
		TxtCatalogElement node = (TxtCatalogElement) mCatalogAdapter
				.getItem(indexOfCatalog);
		if (node == null) {
			Log.e(TAG,
					"failed to get dest catalog for null catalog element pointer!");
			return;
		}
		if (mCatalogOperator.isCatalogChanged()) {
			mCatalogOperator.saveCatalog();
		}
		Intent intent = new Intent();
		intent.putExtra("OutLine", node);
		Boolean changed = mCatalogOperator.isCatalogChanged();
		intent.putExtra("CatalogChanged", changed);
		if (changed) {
			intent.putExtra("TxtCatalogMgr", mCatalogOperator);
		}
		intent.putExtra("CatalogElem", node);
		setResult(ActivityCode.RESULTCODE_CATALOG_OPENTXTCATALOG, intent);
		finish();
	}

	/**
	 * The position, highlight, button and title are refreshed only when the manager confirms the
	 * deletion. The method returns false for a missing manager or a refused delete.
	 */
	private boolean deleteElement(int index) {
		boolean deleted = false;
		if (mCatalogOperator != null
				&& mCatalogOperator.deleteCatalogElement(index)) {
			updateSelectedAndHighlightState();
			updateBtnState();
			deleted = true;
		}
		return deleted;
	}

	/**
	 * Rebinds the one button on each call: with no elements it reads extract and starts
	 * generation, otherwise it reads clear and clears. It also refreshes the title, and does
	 * nothing without a manager.
	 */
	private void updateBtnState() {
		if (mCatalogOperator != null) {
			List<TxtCatalogElement> catalogList = mCatalogOperator
					.getCatalogList();
			if (catalogList == null || catalogList.isEmpty()) {
				mBtnOperateCatalog.setText(getText(R.string.extract_catalog));
				mBtnOperateCatalog.setOnClickListener(mCreateCatalogBtnListener);
			} else {
				mBtnOperateCatalog.setText(getText(R.string.clear_catalog));
				mBtnOperateCatalog.setOnClickListener(mClearCatalogBtnListener);
			}
			updateHeadViewTitle();
		}
	}

	/**
	 * After the list changes, the entry for the reading offset is found again. The list scrolls to
	 * it only for a valid position, while the highlight is turned off or moved in either case.
	 */
	protected void updateSelectedAndHighlightState() {
		computeCurCatalogElemPos();
		if (mCurElemPosition < 0) {
			updateHighlightStateOfElement();
		} else {
			selectCurrentCatalogElement();
			updateHighlightStateOfElement();
		}
	}

	/**
	 * Turns the element the manager returns for mCurStartOffset into a list index. indexOf gives
	 * -1 when that element is null or absent. When the guard fails (offset 0, no manager, catalog
	 * not ready), the previous position is kept.
	 */
	protected void computeCurCatalogElemPos() {
		if (mCurStartOffset > 0 && mCatalogOperator != null
				&& mCatalogOperator.isCatalogReady()) {
			TxtCatalogElement elem = mCatalogOperator
					.getCatalogElementByOffset(mCurStartOffset);
			List<TxtCatalogElement> list = mCatalogOperator.getCatalogList();
			if (list != null) {
				mCurElemPosition = list.indexOf(elem);
			}
		}
	}

	protected void selectCurrentCatalogElement() {
		mCatalogView.setSelection(mCurElemPosition);
	}

	protected void highlightCurrentCatalogElement() {
		if (mCurElemPosition >= 0) {
			mCatalogAdapter.enableHighlight(true);
			mCatalogAdapter.setHighlightItem(mCurElemPosition);
			mCatalogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A position of -1 switches highlighting off and refreshes the list; any other position
	 * highlights that row.
	 */
	protected void updateHighlightStateOfElement() {
		if (mCurElemPosition < 0) {
			mCatalogAdapter.enableHighlight(false);
			mCatalogAdapter.notifyDataSetChanged();
		} else {
			highlightCurrentCatalogElement();
		}
	}

	@Override
	public void showAfterLoading(int flag, TxtCatalog catalog) {
		switch (flag) {
		case 0:
		case 1:
			showCatalog(catalog);
			break;
		case 2:
			Toast.makeText(this, R.string.prompt_no_suchFile,
					Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this,
					R.string.prompt_txtCatalogExtraction_unExpectedError,
					Toast.LENGTH_LONG).show();
			break;
		}
		updateBtnState();
		if (mCatalogAdapter == null) {
			Log.e(TAG, "adapter not ready for show");
		} else {
			mCatalogAdapter.setSource(catalog);
			mCatalogAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showAfterGeneration(int flag, TxtCatalog catalog) {
		switch (flag) {
		case 0:
		case 6:
			showCatalog(catalog);
			computeCurCatalogElemPos();
			highlightCurrentCatalogElement();
			break;
		case 1:
			Toast.makeText(this, R.string.prompt_no_suchFile,
					Toast.LENGTH_LONG).show();
			break;
		case 3:
			Toast.makeText(this, R.string.prompt_txtCharset_not_recognizable,
					Toast.LENGTH_LONG).show();
			break;
		case 5:
			Toast.makeText(this,
					R.string.prompt_txtCatalogExtraction_no_catalogInfo,
					Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this,
					R.string.prompt_txtCatalogExtraction_unExpectedError,
					Toast.LENGTH_LONG).show();
			break;
		}
		updateBtnState();
		if (mCatalogAdapter == null) {
			Log.e(TAG, "adapter not ready for show");
		} else {
			mCatalogAdapter.setSource(catalog);
			mCatalogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Warns when the catalog is null or has no elements, but still updates the button so it
	 * matches what the manager holds.
	 */
	private void showCatalog(TxtCatalog catalog) {
		if ((catalog == null) || (catalog.getElements() == null)
				|| catalog.getElements().isEmpty()) {
			Toast.makeText(this, R.string.prompt_txtCatalog_extract_error,
					Toast.LENGTH_LONG).show();
		}
		updateBtnState(); // update the text and onclicklistener of button
	}

	/**
	 * With 12 entries the title becomes the catalog string, then "(12", the item string and ")".
	 * An empty or missing list shows the catalog string alone.
	 */
	private void updateHeadViewTitle() {
		List<TxtCatalogElement> list = mCatalogOperator.getCatalogList();
		if (list == null || list.isEmpty()) {
			mHeadView.setText(getText(R.string.catalog));
		} else {
			CharSequence strCatalog = getText(R.string.catalog);
			CharSequence strItem = getText(R.string.item);
			mHeadView.setText(strCatalog + "(" + Integer.toString(list.size())
					+ strItem + ")");
		}
	}

	/**
	 * Context menu item ids, which only need to differ from each other within that menu.
	 */
	private final static int DELETE_THIS_ELEMENT = 0;
	private final static int LOCATE_THIS_ELEMENT = 1;

	private void setClickCatalogItemListener() {
		mCatalogView.setOnItemClickListener(mClickListener);
	}
}
