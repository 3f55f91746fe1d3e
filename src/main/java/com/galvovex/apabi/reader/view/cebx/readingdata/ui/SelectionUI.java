/*
 * Draws the text-selection layer of a page: translucent rectangles over the selected text, the
 * front and tail handles, and a magnifier around the handle that was hit. A TextSelector supplies
 * the selection state, rectangles, handles and hit state, and nothing is drawn until initialize
 * has supplied one that reports ready. The optional Magnifiable supplies page pixels and
 * coordinate conversions. On each draw the shared Magnifier gets fresh source data, a centre and a
 * target before it paints. The colour setters change the alpha part and the RGB part of each
 * colour separately.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvovex.apabi.reader.common.HitStatus;
import com.galvovex.apabi.reader.view.Magnifiable;
import com.galvovex.apabi.reader.view.PageView;
import com.galvovex.apabi.reader.view.cebx.readingdata.TextSelector;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.Handle;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.SelectedInfo;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.apabi.reader.view.common.Offset;
import com.galvovex.apabi.util.Magnifier;
import com.galvovex.commondef.CommonRect;

import java.util.ArrayList;

public class SelectionUI {
	//Rect which masked text(selected text) to draw
	public int mRectColor   = GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR;

	public int mAnchorPointColor = GraphicDefaults.DEFAULT_SELECT_ANCHOR_COLOR;
	
	/**
	 * Source of all selection data; it stays null until initialize, so every draw path checks it
	 * first.
	 */
	private TextSelector mTextSelector = null;
	
	private boolean mIsMagnifierVisible = true;	
	private Magnifier mMagnifier = new Magnifier();
	
	private Magnifiable mMagnifiable = null;
	/**
	 * Reused holders, refilled by getImageInfo and getCenterPosOfMagnifiedArea on every magnified
	 * draw.
	 */
	private Magnifiable.ImageInfo mImageInfo = new Magnifiable.ImageInfo();
	private Point mCenterOfMagnifiedArea = new Point();//center coord of magnified area
	private Point mWhereToPutMagnified = new Point();//where to draw magnified
	
	public SelectionUI() {}
	
	/**
	 * @param textSelector must be non-null
	 */
	public void initialize(TextSelector textSelector) {
		mTextSelector = textSelector;
	}
	
	/**
	 * @param textSelector must be non-null
	 * @param magnifiable must be non-null
	 */
	public void initialize(TextSelector textSelector, Magnifiable magnifiable) {
		initialize(textSelector);
		
		setMagnifiable(magnifiable);
	}
	
	/**
	 * The page image becomes the magnifier background only when the Magnifier has none yet. A
	 * background set earlier is kept, and switching to another Magnifiable does not replace it.
	 */
	public void setMagnifiable(Magnifiable magnifiable) {
		mMagnifiable = magnifiable;
		
		if ( magnifiable != null && !mMagnifier.haveBackgroundImage() ) {
			//default background image use the image of doc
			mMagnifier.setBackgroundImage(magnifiable.getBackgroundImage());
		}
	}
	
	public void setRectColor(int color) {
		//uses our alpha, but outside color
		mRectColor = Color.argb(
				Color.alpha(mRectColor),
				Color.red(color),
				Color.green(color),
				Color.blue(color)
				);
	}
	
	public void setRectAlpha(int alpha) {
		//uses our color, but outside alpha
		mRectColor = Color.argb(
				Color.alpha(alpha),
				Color.red(mRectColor),
				Color.green(mRectColor),
				Color.blue(mRectColor)
				);
	}
	
	public void setAnchorPointColor(int color) {
		//uses our alpha, but outside color
		mAnchorPointColor = Color.argb(
				Color.alpha(mAnchorPointColor),
				Color.red(color),
				Color.green(color),
				Color.blue(color)
				);	
	}
	
	public void setAnchorPointAlpha(int alpha) {
		//uses our color, but outside alpha
		mAnchorPointColor = Color.argb(
				Color.alpha(alpha),
				Color.red(mAnchorPointColor),
				Color.green(mAnchorPointColor),
				Color.blue(mAnchorPointColor)
				);	
	}
	
	public boolean isInitOK() {
		return mTextSelector != null && mTextSelector.isReadyForSelection();
	}
	
	/**
	 * Paints in layers: selection rects first, then both handles over them, then the magnifier on
	 * top.
	 */
	public void draw(Canvas canvas, PageView coordConverter) {
		if ( isInitOK() ) {
			drawSelected(canvas, coordConverter);
			
			//draw handle
			mTextSelector.getFrontHandle().draw(canvas, coordConverter, null);
			mTextSelector.getTailHandle().draw(canvas, coordConverter, null);
			
			if ( mIsMagnifierVisible ) {
				drawMagnified(canvas);
			}
		}
	}
	
	/**
	 * Each logical rect is converted to client pixels, and a null conversion is skipped so the
	 * other rects still draw. One Paint per call carries mRectColor.
	 */
	protected void drawSelected(Canvas canvas, PageView coordConverter) {
		if ( isSelectedState() ) {
			ArrayList<CommonRect> rects = getSelectedInfo().rects;
			if ( rects != null ) {
				//draw the text selected
				Paint paint = new Paint();
				paint.setColor(mRectColor);
				for ( CommonRect e : rects ) {
					Rect rect = coordConverter.logicToClient(e);
					if ( rect != null ) {
						canvas.drawRect(rect, paint);
					}
				}
			}
		}
	}
	private boolean isSelectedState() {
		return mTextSelector != null && mTextSelector.haveSelected();
	}
	private SelectedInfo getSelectedInfo() {
		return mTextSelector == null ? null : mTextSelector.getSelectedInfo();
	}
	public boolean haveMagnifier() {
		return mMagnifier != null;
	}
	/**
	 * When prepareMagnifierData returns false nothing is painted, so the magnifier appears only
	 * while a selection exists and the hit state is a side hit.
	 */
	protected void drawMagnified(Canvas canvas) {
        if ( mMagnifier != null && prepareMagnifierData() ) {
	        mMagnifier.onDraw(canvas);
        }
	}
	
    //call getCenterPosOfMagnifiedArea and prepare pixel data for mMagnifier
    private boolean prepareMagnifierData() {
        boolean r = false;
        if (mMagnifiable != null && mMagnifier != null 
    		&& isSelectedState() ) {
 
        	HitStatus hitState = mTextSelector.getHitState();

        	// The conditions short-circuit in order: the pixel buffer is fetched and handed to the
        	// magnifier, and the centre is computed, before the target and data are set. A failure
        	// at any step leaves r false.
        	if ( hitState != null && hitState.isSideHit() 
        		&& mMagnifiable.getImageInfo(mImageInfo) 
        		&& mMagnifier.setSourceImageData(mImageInfo.buffer, mImageInfo.width, mImageInfo.height) 
        		&& getCenterPosOfMagnifiedArea(hitState, mCenterOfMagnifiedArea, mWhereToPutMagnified) ) 
	        {
	            mMagnifier.setTargetPos(mWhereToPutMagnified.x, mWhereToPutMagnified.y);
	            r = mMagnifier.prepareData(mCenterOfMagnifiedArea.x, mCenterOfMagnifiedArea.y, false);
	        }
        }
        return r;
    }
    //output center coord of the magnified area, and where to draw magnified
	private boolean getCenterPosOfMagnifiedArea(
			HitStatus hitState, Point centerOfMagnifiedArea, Point whereToDraw) {
		boolean r = false;
		
		// Any hit state other than eFrontHandle selects the tail handle.
		Handle h = null;

		if ( hitState == HitStatus.eFrontHandle ) {
			h = mTextSelector.getFrontHandle();
		} else {
			h = mTextSelector.getTailHandle();
		}
		
		if ( h != null ) {
			int x = h.getX();
			// The shift binds looser than +, so this is (top+bottom)/2. For example, top 100 and
			// bottom 140 give 120, the handle's vertical midpoint.
			int y = h.getTop() + h.getBottom() >> 1;
			
			// When the coordinate systems match, document coordinates are used directly for both
			// the sampled centre and the draw target.
			if ( mMagnifiable.haveSameCoordsSystems() ) {
				centerOfMagnifiedArea.x = x;
				centerOfMagnifiedArea.y = y;
				whereToDraw.x = x;
				whereToDraw.y = y;
				r = true;
			} else {
				// The target is the client point, and the centre is moved into image-buffer
				// coordinates by subtracting the client-to-image offset. For example, client
				// (300,500) with offset (20,80) samples image point (280,420). A failed conversion
				// or offset lookup returns false.
				if ( mMagnifiable.docToClient(x, y, centerOfMagnifiedArea) ) {
					whereToDraw.x = centerOfMagnifiedArea.x;
					whereToDraw.y = centerOfMagnifiedArea.y;
					
					//translate to the coord system of image data
					Offset o = new Offset();
					if ( mMagnifiable.getOffsetFromClientToImage(o) ) {
						centerOfMagnifiedArea.x -= o.x;
						centerOfMagnifiedArea.y -= o.y;
						r = true;
					}
				}
			}
		}
		
		return r;
	}
	public Magnifier getMagnifier() {
		return mMagnifier;
	}
	public void setMagnifierVisible(boolean isMagnifierVisible) {
		mIsMagnifierVisible = isMagnifierVisible;
	}
	public boolean isMagnifierVisible() {
		return mIsMagnifierVisible;
	}
}
