/*
 * Shows a go-to-position dialog whose seek bar picks a reading position in ten-thousandths of the
 * book, refreshing a chapter title and percentage label as it moves. The caller supplies the
 * inflater, context, current position, chapter lookup and the final jump. The chosen fraction
 * lives in posPercent, written by the seek bar listener and read by the OK button, which hands it
 * to gotoPosition. onConfigurationChanged acts only after show has created the seek bar.
 */
package com.galvovex.apabi.reader.view.epub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import java.text.DecimalFormat;

public class EPUBGotoView {
	private AlertDialog mGotoPageDlg = null;
	private SeekBar mGotoPageSeekBar = null;
	private EPUBGotoViewCaller mCaller = null;
	/**
	 * Chosen position as a fraction; seek bar value v maps to (v + 1) / 10000.
	 */
	private float posPercent = 0.0f;

	public void show(EPUBGotoViewCaller caller) {
		// view
		mCaller = caller;
        RelativeLayout gotoPageDlgview = (RelativeLayout)mCaller.getLayoutInflater().inflate(R.layout.view_epub_goto_page, null);
        final TextView curChapter = (TextView)gotoPageDlgview.findViewById(R.id.current_chapter_content);
        final TextView curPagePercent = (TextView) gotoPageDlgview.findViewById(R.id.current_percent_content);
        {
	        this.posPercent = mCaller.getCurPosPercent();
	        
	        // Rounds half up to ten-thousandths: 0.12345 gives 1234.5, truncated to 1234, then
	        // bumped to 1235.
	        float curPercent = posPercent * 10000;
	        int progress = (int) curPercent;
	        
	        if((curPercent - progress) >= 0.5){
	        	++progress;
	        }
	        
	        int chapterNo = mCaller.getCurChapterNum();
	        curChapter.setText(getShortenedTitle(chapterNo));
	        curPagePercent.setText(getCurrentPercent(progress));
	        
	        this.mGotoPageSeekBar = (SeekBar) gotoPageDlgview.findViewById(R.id.gotopage_seekbar);
	        // Seek bar values 0 to 9999 stand for positions 1 to 10000, hence the -1 here and the
	        // +1 in the listener.
	        this.mGotoPageSeekBar.setMax(9999);
	        
	        this.mGotoPageSeekBar.setProgress(progress - 1);
	        this.mGotoPageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){  
	            @Override  
	            public void onStopTrackingTouch(SeekBar seekBar) {  
	                Integer nPregress = seekBar.getProgress();
	                ++nPregress;
	                EPUBGotoView.this.posPercent = ((float)nPregress)/10000;
	                int chapterNo = EPUBGotoView.this.mCaller.getChapterNo(posPercent);
	                curChapter.setText(getShortenedTitle(chapterNo));
	                curPagePercent.setText(getCurrentPercent(nPregress));
	            }  
	              
	            @Override  
	            public void onStartTrackingTouch(SeekBar seekBar) {  
	            }  
	              
	            @Override  
	            public void onProgressChanged(SeekBar seekBar, int progress,  
	                    boolean fromUser) {  
	            	// Runs on every change, so the labels follow the thumb while dragging;
	            	// onStopTrackingTouch repeats the same update from the final value.
	            	EPUBGotoView.this.posPercent = ((float)progress + 1)/10000;
	            	int chapterNo = EPUBGotoView.this.mCaller.getChapterNo(posPercent);
	            	curChapter.setText(getShortenedTitle(chapterNo));
	            	curPagePercent.setText(getCurrentPercent(progress + 1));
	            }  
        	});  
        }
        
        
        // dialog
        Context context = this.mCaller.getContext();
        this.mGotoPageDlg = new AlertDialog.Builder(context).create();
        this.mGotoPageDlg.setTitle(R.string.dlg_gotopage_title);
        this.mGotoPageDlg.setView(gotoPageDlgview);
        
        this.mGotoPageDlg.setButton(context.getText(R.string.btn_gotopage_Ok),
        		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						
						// Reads posPercent at click time, so the last seek bar position is used,
						// or the starting position if the bar was never moved.
						EPUBGotoView.this.mCaller.gotoPosition(posPercent);
					}
        		
        });
        
        this.mGotoPageDlg.setButton2(context.getText(R.string.btn_gotopage_Cancle),
        		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
        		
        });
        
        this.mGotoPageDlg.show();
	}

	
	/**
	 * Null or empty titles give an empty string. If the default-charset bytes outnumber the
	 * characters, as with Chinese text, titles over 13 characters keep 12 plus the suspension
	 * mark; otherwise titles over 26 keep 25, so a 30-letter ASCII title is cut to 25.
	 */
	private String getShortenedTitle(int chapterNo) {
		String strChapter = this.mCaller.getTitleForChapterNo(chapterNo);
		
		if (strChapter == null || strChapter.length() == 0) {
			return "";
		}

		Context context = this.mCaller.getContext();
		if (strChapter.getBytes().length > strChapter.length()) // 包含汉字
		{

			if (strChapter.length() > 13){
				strChapter = strChapter.substring(0, 12) + context.getString(R.string.suspention_points);
			}

		} else {
			if (strChapter.length() > 26) {
				strChapter = strChapter.substring(0, 25) + context.getString(R.string.suspention_points);
			}
		}
		return strChapter;

	}
	
	/**
	 * progress is in ten-thousandths, so dividing by 100 gives a percentage with two decimals:
	 * 1235 becomes 12.35, wrapped in the prefix and suffix strings.
	 */
	private String getCurrentPercent(int progress){
		
		DecimalFormat decFormat = new DecimalFormat("0.00"); 
		String formatPercent = decFormat.format(progress / 100f).toString();
		Context context = this.mCaller.getContext();
		String show = context.getString(R.string.current_percent_content) 
				+ formatPercent + context.getString(R.string.current_percent_content_tail);
		
		return show;
		
	}
	
	/**
	 * Landscape gets less vertical padding (5) than portrait (15).
	 */
	public void onConfigurationChanged(Configuration newConfig){
		if((this.mGotoPageSeekBar != null) && (newConfig != null)){
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
				this.mGotoPageSeekBar.setPadding(15, 5, 15, 5);
			}else{//竖屏
				this.mGotoPageSeekBar.setPadding(15, 15, 15, 15);
			}
			this.mGotoPageSeekBar.refreshDrawableState();
		}
		
	}

}
