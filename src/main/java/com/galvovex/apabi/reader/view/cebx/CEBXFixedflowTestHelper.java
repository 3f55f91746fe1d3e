/*
 * Walks every page of a CEBX document and logs the actions attached to each graphic reference on
 * it. Go-to actions are logged only as whether their destination could be read, and URI actions by
 * their base and URI string. Both page numbers and action indices run from 1 up to and including
 * their counts.
 */
package com.galvovex.apabi.reader.view.cebx;

import android.util.Log;

import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CEBXActionOpWrapper;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXGraphicRefWrapper;
import com.galvovex.cebxkit.CEBXPageWrapper;
import com.galvovex.commondef.CommonGotoDest;

/**
 * @brief 开发调试辅助类
 */

public class CEBXFixedflowTestHelper {
	private static final String tag = "CEBXFixedflowTestHelper";
	
	public void test(CEBXDocWrapper docWrapper) {
		int pageCount = docWrapper.GetPageCount();
		// Page numbers start at 1, so the loop runs while i is at most pageCount. With 3 pages it
		// visits 1, 2 and 3.
		for (int i = 1; i <= pageCount; ++i) {
			testOnePage(docWrapper, i);
		}
	}

	
	private void testOnePage(CEBXDocWrapper docWrapper, int pageNo) {
		// 获取页面
		CEBXPageWrapper pageWrapper = docWrapper.GetPage(pageNo);
		if (null == pageWrapper) {
			Log.e(tag, "null page wrapper");
			return;
		}
		
		// 测试页面action
		testPageActions(pageWrapper);
	}

	
	void testPageActions(CEBXPageWrapper pageWrapper) {
		// Restart rewinds the page's graphic cursor before MoveNext, and End closes the traversal
		// once MoveNext returns false.
		pageWrapper.Restart();
		while (pageWrapper.MoveNext()) {
			CEBXGraphicRefWrapper graphRef = pageWrapper.Current();
			if (null == graphRef) {
				ReaderLog.e(tag, "null pointer : graphic ref");
				// A null graphic reference is logged and skipped, and iteration carries on with
				// the next one.
				continue;
			}
			
			doTestActions(graphRef);
		}
		pageWrapper.End();
	}

	
	private void doTestActions(CEBXGraphicRefWrapper graphRef) {
		int count = graphRef.GetActionOpCount();
		// Action ops are indexed from 1 up to and including count.
		for (int i = 1; i <= count; ++i) {
			CEBXActionOpWrapper op = graphRef.GetActionOp(i);
			
			// 1: 跳转动作, 4: URI动作
			if (op.GetType() == 1) {
				testGotoAction(op);
				
			} else if (op.GetType() == 4) {
				testUriAction(op);
				
			}
		}
	}

	
	/**
	 * Only logs the base and the URI; nothing is opened or resolved.
	 */
	private void testUriAction(CEBXActionOpWrapper op) {
		String base = op.GetBase();
		String uri = op.GetURI();
		Log.i(tag, base + " -- " + uri);
	}

	
	private void testGotoAction(CEBXActionOpWrapper op) {
		CommonGotoDest gotodest = new CommonGotoDest();
		// Only checks that the destination can be read into gotodest; the destination is not used
		// further.
		if (!op.GetGotoDest(gotodest)) {
			Log.e(tag, " failed to goto dest.");
			
		} else {
			Log.i(tag, " goto dest got.");
			
		}
	}

}
