/*
 * Builds and shows a go-to-page dialog whose seek bar, page field, chapter title and percentage
 * stay in step, and sends the chosen page to the GotoViewCaller. show stores the caller first, and
 * the title and percent helpers read it, so they only work after show. Pages are one-based in the
 * text field and zero-based on the seek bar. The OK button and Enter in the page field both
 * dismiss the dialog before checking the number, and they call gotoPage only for a value in
 * 1..page count. onConfigurationChanged adjusts the seek bar padding once show has created it.
 */
package com.galvovex.apabi.reader.view.gotopage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.text.DecimalFormat;

public class GotoView {
	/**
	 * Held in a field so the key listener can dismiss the dialog; each show call replaces it.
	 */
	private AlertDialog mGotoPageDlg = null;
	/**
	 * Kept for onConfigurationChanged; null until show runs.
	 */
	private SeekBar mGotoPageSeekBar = null;
	
	/**
	 * Set by show and read by every helper and listener afterwards.
	 */
	private GotoViewCaller mCaller = null;
	
	public void show(GotoViewCaller caller, int startPage) {
		mCaller = caller;
		final Context context = mCaller.getContext();
		
        RelativeLayout gotoPageDlgview = (RelativeLayout)(mCaller.getLayoutInflater().inflate(
                        R.layout.view_cebx_goto_page, null));
        final EditText curPageContent = (EditText)(gotoPageDlgview
                        .findViewById(R.id.current_page_content));
        final TextView curChapter = (TextView)(gotoPageDlgview
                        .findViewById(R.id.current_chapter_content));
        final TextView pageTotalCount = (TextView)(gotoPageDlgview
                        .findViewById(R.id.total_page_content));
        final TextView curPagePercent = (TextView)(gotoPageDlgview
                        .findViewById(R.id.current_percent_content));
        final int curPage = startPage;
        final String strCurPage = String.valueOf(curPage);
        // The page count is read once here. The seek bar range and the Enter-key check use this
        // snapshot, while the OK button asks the caller again.
        final int pageCount = caller.getPageCount();
        final String strPageCount = String.valueOf(pageCount);
        curChapter.setText(getShortenedTitle(curPage));		//显示章节名，过长时用省略号截断
        pageTotalCount.setText(strPageCount);   	//显示页面总数
        curPagePercent.setText(getCurrentPercent(curPage));  //显示阅读百分比
        curPageContent.setText(strCurPage);			//显示当前页码

        mGotoPageSeekBar = (SeekBar) gotoPageDlgview
                        .findViewById(R.id.gotopage_seekbar);
        // Seek bar progress is the page minus one: with 200 pages the range is 0..199, and start
        // page 37 sits at progress 36.
        mGotoPageSeekBar.setMax(pageCount - 1);
        mGotoPageSeekBar.setProgress(curPage - 1);
        // The listener is attached after setProgress, so setting the start position does not
        // trigger these callbacks; the fields were filled directly above.
        mGotoPageSeekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                        Integer nProgress = seekBar.getProgress();
                                        nProgress = nProgress+1;
                                        // The toast covers a page number outside 1..pageCount, and
                                        // the fields are still updated with that value.
                                        if(nProgress > pageCount || nProgress == 0){
                                                Toast.makeText(mCaller.getContext(), R.string.error_numeric_page,
                                                                Toast.LENGTH_SHORT).show();
                                        }
                                        curPageContent.setText(String.valueOf(nProgress));
                                        curChapter.setText(getShortenedTitle(nProgress));		//更改拖拽时对应的章节信息
                                        curPagePercent.setText(getCurrentPercent(nProgress));		//更改对应的阅读百分比
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar,
                                                int progress, boolean fromUser) {
                                        // Fires for every change, from the user or not, and keeps
                                        // the text field, title and percentage on progress plus
                                        // one. Typing into the field does not move the seek bar.
                                        curPageContent.setText(String.valueOf(progress + 1));
                                        curChapter.setText(getShortenedTitle(progress+1));		//更改拖拽时对应的章节信息
                                        curPagePercent.setText(getCurrentPercent(progress+1));		//更改对应的阅读百分比
                                }
                        });
        mGotoPageDlg = new AlertDialog.Builder(context).create();
        mGotoPageDlg.setTitle(R.string.dlg_gotopage_title);
        mGotoPageDlg.setView(gotoPageDlgview);
        mGotoPageDlg.setButton(context
                        .getText(R.string.btn_gotopage_Ok),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                        String curPagetext = curPageContent
                                                        .getText().toString();
                                        // The dialog closes before validation, so a rejected entry
                                        // leaves only the toast and the dialog must be reopened.
                                        dialog.dismiss();
                                        if ((curPagetext != null)
                                                        && (curPagetext.length() > 0)) {
                                                // Text beyond the int range gets the out-of-range
                                                // toast, as a page past the count does.
                                                Integer destPageNo;
                                                try {
                                                        destPageNo = Integer
                                                                        .valueOf(curPagetext);
                                                } catch (NumberFormatException e) {
                                                        Toast.makeText(context, R.string.error_numeric_page,
                                                                        Toast.LENGTH_SHORT).show();
                                                        return ;
                                                }
                                                // Checked against a fresh getPageCount from the
                                                // caller, not the count captured when the dialog
                                                // opened.
                                                if(destPageNo > mCaller.getPageCount() || destPageNo <= 0){
                                                        Toast.makeText(context, R.string.error_numeric_page,
                                                                        Toast.LENGTH_SHORT).show();
                                                        return ;
                                                }
                                                mCaller.gotoPage(destPageNo);
                                        } else {
                                                // Empty text gets a different message from a
                                                // malformed or out-of-range number.
                                                Toast.makeText(
                                                                context,
                                                                R.string.error_null_goto_page,
                                                                Toast.LENGTH_SHORT).show();
                                        }
                                }
                        });
        //设置Cancle按钮的监听事件
        mGotoPageDlg.setButton2(context.getText(
                        R.string.btn_gotopage_Cancle),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                int which) {
                                        dialog.dismiss();
                                }
                        });

        // Looks up the same view as curPageContent again, so the Enter handler reads the field it
        // is attached to.
        EditText curPageTxt = (EditText)gotoPageDlgview.findViewById(R.id.current_page_content);
        curPageTxt.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(v.getId() == R.id.current_page_content){
                                        // Only the key-down half of Enter confirms, so one press
                                        // triggers one jump. The checks match the OK button's, but
                                        // they use the page count snapshot.
                                        if (keyCode == KeyEvent.KEYCODE_ENTER
                                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                                        String curPagetext = curPageContent.getText().toString();
                                        mGotoPageDlg.dismiss();
                                        Integer destPage = null;
                                        if(curPagetext != null && curPagetext.length() > 0){
                                                try {
                                                        destPage = Integer.valueOf(curPagetext);
                                                } catch (NumberFormatException e) {
                                                        Toast.makeText(context, R.string.error_numeric_page,
                                                                        Toast.LENGTH_SHORT).show();
                                                        return true;
                                                }
                                                if(destPage > pageCount || destPage <= 0){
                                                        Toast.makeText(context, R.string.error_numeric_page,
                                                                        Toast.LENGTH_SHORT).show();
                                                        return true;
                                                }
                                                mCaller.gotoPage(destPage);
                                        }else{
                                                Toast.makeText(context, R.string.error_null_goto_page,
                                                                Toast.LENGTH_SHORT).show();
                                        }
                                        // Consumes the Enter press whether or not it led to a
                                        // jump.
                                        return true;
                                }
                                // Other keys return false, so the EditText still receives typed
                                // digits and deletions.
                                return false;
                        }
                        // Key events for any other view are consumed.
                        return true;
                }
        });
        mGotoPageDlg.show();
	}
	
    /**
     * Returns the caller's title for the page; null or empty becomes an empty string.
     */
    private String getShortenedTitle(final int pageNo) {
        String strChapter = mCaller.getTitleForPageNo(pageNo);
        if (strChapter == null || strChapter.length() == 0) {
            strChapter = "";
        } else {
            final Context context = mCaller.getContext();

            // A title whose default-charset bytes outnumber its characters holds wider characters
            // and may have 13 characters, otherwise 26. Longer titles keep 12 or 25 characters
            // plus the suspension-points string; for example, a 30-character ASCII title becomes
            // its first 25 characters plus the points.
            if (strChapter.getBytes().length > strChapter.length()) {
                if (strChapter.length() > 13) {
                    strChapter = strChapter.substring(0, 12)
                            + context.getString(
                                    R.string.suspention_points);
                }
            } else {
                if (strChapter.length() > 26) {
                    strChapter = strChapter.substring(0, 25)
                            + context.getString(
                                    R.string.suspention_points);
                }
            }
        }
        return strChapter;
    }
    
    /**
     * Returns null when the caller reports zero pages; otherwise the percentage sits between two
     * string resources.
     */
    private String getCurrentPercent(int curPage) {
        final DecimalFormat decFormat = new DecimalFormat("0.00");
        String formatPercent = null;
        int pageCount = mCaller.getPageCount();
        if (pageCount == 0) {
            return null;
        } else {
            // The float cast keeps the fraction: page 37 of 200 gives 3700 / 200 = 18.5, formatted
            // as 18.50.
            formatPercent = decFormat.format(
                    (float)(100 * curPage) / pageCount).toString();
        }

        final Context context = mCaller.getContext();

        final String strPercent = context.getString(
                R.string.current_percent_content)
                + formatPercent
                + context.getString(
                        R.string.current_percent_content_tail);

        return strPercent;
    }
	
	/**
	 * Does nothing before show has run. Landscape uses 5 pixels of top and bottom padding instead
	 * of 15; horizontal padding stays at 15.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
        if (mGotoPageSeekBar != null && null != newConfig) {
        	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		mGotoPageSeekBar.setPadding(15,5,15,5);
        	} else {
        		mGotoPageSeekBar.setPadding(15,15,15,15);
        	}
        	mGotoPageSeekBar.refreshDrawableState();
        }
	}
}
