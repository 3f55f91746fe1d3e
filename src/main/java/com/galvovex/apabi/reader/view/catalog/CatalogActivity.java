/*
 * Shows a book's catalog as a drill-down list and returns the reader's chosen destination.
 * onCreate builds a CatalogOperator from the intent extras and hands it to a CatalogAdapter
 * showing the first level, highlighting the entry for the "CurIndex" extra. The adapter's expand
 * buttons descend a level and call updateTitle, while the back button climbs with getUpLevel.
 * Tapping a row calls getReadyForCatalogOpen, which returns the destination as "GotoDest".
 */
package com.galvovex.apabi.reader.view.catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.apabi.domain.doc.CatalogOperator;
import com.galvovex.apabi.domain.doc.CatalogOperatorCreator;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.reader.common.ActivityCode;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.apabi.util.TextAutoFitter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CatalogActivity extends Activity {
	private static String TAG = "CatalogActivity";
	private ListView mCatalogView = null;
	private CatalogAdapter mAdapter = null;
	private CatalogOperator mCatalogOperator = null;
	private TextView mHeadView = null;
	/**
	 * Reader position from the "CurIndex" extra; the adapter uses it to pick the highlighted row.
	 */
	private long mCurIndex = -1;

	/**
	 * Climbs one catalog level; getUpLevel fills title.parentTitle with the new level's heading.
	 */
	private View.OnClickListener mBackBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			ArrayList<CatalogTreeNode> source = null;
			CatalogOperator.TitleWrapper title = new CatalogOperator.TitleWrapper();
			source = mCatalogOperator.getUpLevel(title);
			// A null level means the list is already at the top, so the activity closes without
			// moving the reader.
			if (source == null) {
				backToReadingWithOldPos();
			} else {
				if (mAdapter == null) {
					ReaderLog.e(TAG, "adapter not ready for show");
				} else {
					updateTitle(title.parentTitle);
					mAdapter.setSource(source);
					mAdapter.updateHighlightInfo();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.view_catalog, null);
		setContentView(rl);

		Button btnBack = (Button) findViewById(R.id.btn_catalog_return);
		btnBack.setOnClickListener(mBackBtnListener);

		mCatalogView = (ListView) findViewById(R.id.view_catalog_list);
    	mHeadView = (TextView) findViewById(R.id.view_catalog_title);

		mCatalogOperator = CatalogOperatorCreator.create(getIntent().getExtras());
		// Without an operator nothing can be listed, so the activity leaves at once with the back
		// result.
		if (mCatalogOperator == null) {
			backToReadingWithOldPos();
		} else {
			mAdapter = new CatalogAdapter(this, this, mCatalogOperator, getIntent().getExtras());
			mAdapter.setSource(mCatalogOperator.getFirstLevel());
			mCurIndex = getIntent().getExtras().getLong("CurIndex");
			// The current index must be set before updateHighlightInfo, and the highlight must be
			// known before setSelection scrolls to it.
			mAdapter.setCurIndex(mCurIndex);
			mAdapter.updateHighlightInfo();
			mCatalogView.setAdapter(mAdapter);
			mCatalogView.setSelection(mAdapter.getHighlightIndex());
		}
    }

    /**
     * Null title restores the default catalog heading; otherwise the title is shortened to fit the
     * header's width and text size.
     */
    public void updateTitle(String title) {
    	if (mHeadView != null) {
    		if (title == null) {
    			mHeadView.setText(R.string.catalog_title);
    		} else {
    			TextAutoFitter helper = new TextAutoFitter();
    			if (helper.init(mHeadView.getWidth(), mHeadView.getTextSize())) {
    				String fitStr = helper.getFitStr(title);
    				mHeadView.setText(fitStr);
    			} else {
    				mHeadView.setText(title);
    				// When the fitter cannot be set up the full title is shown and invalidate is
    				// skipped.
    				return;
    			}
    		}
    		mHeadView.invalidate();
    	}
    }

    public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    /**
     * Return the destination of the chosen catalog entry to the reader and close.
     * 
     * @param indexOfBookmark
     * 			the parameter about the item clicked by user.
     */
    public void getReadyForCatalogOpen(int indexOfBookmark) {
    	// Position is a row in the level the adapter currently shows.
    	CatalogTreeNode node = (CatalogTreeNode) mAdapter.getItem(indexOfBookmark);
    	// Only a node whose destination can be computed closes the activity; on failure the
    	// catalog stays open.
    	if (!mCatalogOperator.calCatalogDest(node)) {
    		ReaderLog.e(TAG, "failed to get dest catalog!");
    	} else {
    		Intent data = new Intent();
    		data.putExtra("GotoDest", mCatalogOperator.getCatalogDest());
    		setResult(ActivityCode.RESULTCODE_CATALOG_OPEN, data);
    		finish();
    	}
    }

	/**
	 * Returns RESULTCODE_CATALOG_BACK2LASTSCENE with no data, so the reader keeps its old
	 * position.
	 */
	private void backToReadingWithOldPos() {
		setResult(ActivityCode.RESULTCODE_CATALOG_BACK2LASTSCENE, null);
		finish();
	}
}
