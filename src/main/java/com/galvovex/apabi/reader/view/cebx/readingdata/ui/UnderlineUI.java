/*
 * Draws underline annotations as solid bars along the bottom edge of each text rect. The inherited
 * mRectsGetter turns each underline into client rects. The underline's colour has its blend part
 * removed, and its width is converted to client pixels before the bars are painted.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.reader.view.PageView;

import java.util.ArrayList;

public class UnderlineUI extends AnnotationUI {
	private ArrayList<UnderLine> mUnderlines = null;
	
	public void setUnderlines(ArrayList<UnderLine> underlines) {
		mUnderlines = underlines;
	}
	
	@Override
	public void draw(Canvas canvas, PageView coordConverter) {
		if ( mUnderlines != null && !mUnderlines.isEmpty() 
			 && mRectsGetter != null ) {
			Paint paint = new Paint();
			for ( UnderLine u : mUnderlines ) {
				ArrayList<Rect> underline_rects = mRectsGetter.getRects(u, coordConverter);
				if ( underline_rects != null ) {
					paint.setColor(super.removeBlendPart(u.color));
					drawBottomLines(canvas, underline_rects, paint, getClientWidth(u.lineWidth));
				}
			}
		}
	}

	/**
	 * Each bar is centred on r.bottom. A width of 5 gives half 2 and odd, so the bar runs from
	 * bottom-2 to bottom+3, 5 pixels tall. Zero-height rects are skipped.
	 */
	private void drawBottomLines(Canvas canvas, ArrayList<Rect> rects, Paint paint, int lineWidth) {
		int half_width = lineWidth >> 1;
		boolean isOdd =  isOdd(lineWidth);
		
		for ( Rect r : rects ) {
			if ( r.height() > 0 ) {
	   			// A rect shorter than the line clamps the width to its height, and the reduced
	   			// width stays in effect for the remaining rects of this underline.
	   			if ( lineWidth > r.height() ) {
	   				//adjust line width
	   				lineWidth = r.height();
	   				half_width = lineWidth >> 1;
	   				isOdd = isOdd(lineWidth);
	   			}
	   			
	   			Rect line = new Rect();
	   			line.left = r.left;
	   			line.right = r.right;
	   			line.top = r.bottom - half_width;
	   			line.bottom = r.bottom + half_width;
	   			
	   			if ( isOdd ) {
	   				line.bottom ++;
	   			}

	   			canvas.drawRect(line, paint);
			}
			
		}
	}
}
