/*
 * Draws a circular magnifying lens over a canvas from a pixel array the caller supplies.
 * setSourceImageData keeps the array and its size. prepareData then copies an 80×80 window around
 * a point into a reused bitmap, scales it by 1.5 to 120×120 and wraps it in an oval-shaped
 * drawable. onDraw paints that drawable at the stored target position, then the optional overlay
 * bitmap on top of it. Calls must come in that order: until setSourceImageData has succeeded and
 * prepareData has run, onDraw draws nothing. blendBeforeZoom is a separate static helper that
 * tints a region of any bitmap toward a fixed colour.
 */
package com.galvovex.apabi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.galvovex.apabi.reader.view.ThemeManager;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;

/*
 * 放大镜效果。
 * 源图数据只能由setSourceImageData方法写入。
 */

public class Magnifier {

    private final int mLittleWidth = 80;	//块的宽度
    private final int mLittleHeight = 80;	//块的高度
    private final float mScaleFactor = 1.5F;	//放大的倍率
    /**
     * Created once at 80×80 on first use and overwritten by every copy, so each prepareData reuses
     * the same pixel memory.
     */
    private Bitmap 	mSpaceForBeforeMagnified=null;	//准备用来放大的数据区
    /**
     * Top-left corner of the 120×120 lens on the canvas; only setTargetPos changes it.
     */
    private int		mTempTargetX = 0;	//效果显示的位置
    private int		mTempTargetY = 0;	//效果显示的位置
    private int		mImageWidth = 0;	//保存的源图基准大小
    private int		mImageHeight = 0;	//保存的源图基准大小
    /**
     * Row-major source pixels, mImageWidth per row. The field holds the caller's array itself, so
     * later changes by the caller show up in the next prepareData.
     */
    private int[]	mImageData = null;
    
    private boolean mIsInitialized = false;
    private Drawable mBitmapAfterMagnified = null;	//放大后的效果图 
    
    private Bitmap	mBackgroundAfterMagnified = null;	//圆形区域外的显示效果图
    
	/**
	 * setTargetPos adds the x offset and subtracts the y offset, so the lens sits 100 pixels above
	 * the given point.
	 */
	private final int mOffsetX = 0;
	private final int mOffsetY = 100;

    public boolean haveSourceImageData() {
        return mIsInitialized;
    }
    
    /**
     * A zero width or height returns false and leaves any earlier data in place; other sizes,
     * including negative ones, are accepted as given.
     */
    public boolean setSourceImageData(int[] data, int width, int height) {
        boolean ret = false;
        if ((width!=0) && (height!=0)) {
            ret = true;
            mImageWidth = width;
            mImageHeight = height;
            mImageData = data;
            mIsInitialized = true;
        }
        return ret;
    }
    
    //是否设置了效果图
    public boolean haveBackgroundImage() {
    	return (mBackgroundAfterMagnified != null);
    }
    
    //设置当前的效果图
    public void setBackgroundImage(Bitmap bgImage) {
    	mBackgroundAfterMagnified = bgImage;
    }
    
    /**
     * 直接完成放大镜的绘制
     */

    public void onDraw(Canvas dstCanvas) {
        //源图
        if (!haveSourceImageData()) {
            return;
        }
        
        if (mBitmapAfterMagnified==null) return;
            
        Drawable shape = mBitmapAfterMagnified;
        if (shape == null) return;
        
        // The drawable's bounds start at (0,0), so the canvas is shifted to the target before
        // drawing and the saved matrix is put back afterwards, leaving the caller's transform
        // unchanged.
        Matrix saved = dstCanvas.getMatrix();
        dstCanvas.translate(mTempTargetX, mTempTargetY);
        shape.draw(dstCanvas);
        dstCanvas.setMatrix(saved);
        
        //绘制圆形区域外的效果图
        drawCircleEffect(dstCanvas);
    }

    private void drawCircleEffect(Canvas canvas) {
        if (mBackgroundAfterMagnified!=null) {
            Paint nPaint = new Paint();
            // The overlay bitmap is stretched to the same 120×120 square as the lens, whatever its
            // own size.
            Rect rcDst = new Rect(mTempTargetX, mTempTargetY, mTempTargetX+(int)(mLittleWidth*mScaleFactor), mTempTargetY+(int)(mLittleHeight*mScaleFactor));
            canvas.drawBitmap(mBackgroundAfterMagnified, null, rcDst, nPaint);
        }
    }
    
    public void setTargetPos(int xTargetPos, int yTargetPos) {
    	// Centres the 120-pixel lens on the point and raises it by mOffsetY. A touch at (300, 400)
    	// gives a top-left of (300−60+0, 400−60−100) = (240, 240).
    	mTempTargetX = xTargetPos - ((int)(mLittleWidth*mScaleFactor))/2 + mOffsetX;
    	mTempTargetY = yTargetPos - ((int)(mLittleHeight*mScaleFactor))/2 - mOffsetY;
    }
   
    /**
     * With editSize false the lens stays where it was but still re-samples the area around (xPos,
     * yPos). The method returns false only when no source data has been set.
     */
    public boolean prepareData(int xPos, int yPos, boolean editSize) {
        if (!haveSourceImageData()) return false; 
        if (editSize) setTargetPos(xPos,yPos);

        doPrepareData(scaleArea(xPos, yPos));

        return true;
    }
    
    private void doPrepareData(Bitmap bm) {
        //用放大后的图生成圆形效果图
        BitmapShader shader;
    	shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    	OvalShape ovalShape = new OvalShape();
    	
    	ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
		shapeDrawable.getPaint().setShader(shader);
		// With the bounds equal to the scaled bitmap, the oval is the circle inscribed in that
		// square, and the corners outside it are left undrawn.
		shapeDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
    	
    	mBitmapAfterMagnified = shapeDrawable;
    }
    
    private Bitmap scaleArea(int x, int y) {
        Bitmap bm = copyDataFromCenter(x,y);
        //不执行渐进式放大
        int w, h;
        // 80 × 1.5 = 120 in both directions. With the filter flag false, createScaledBitmap
        // samples the nearest pixel, so the zoom looks blocky rather than smoothed.
        w = (int)(bm.getWidth() * mScaleFactor);
        h = (int)(bm.getHeight() * mScaleFactor);
        return Bitmap.createScaledBitmap(bm, w, h, false);
    }
    
    private Bitmap copyDataFromCenter(int xCenter, int yCenter) {
        int xBasePos, yBasePos, xEndPos, yEndPos;
        boolean inputIsCenter = true; //如果是false，表示轻击方式。

		if (inputIsCenter) { //传入的是中心点坐标
			xBasePos = xCenter - (mLittleWidth/2);
			xEndPos = xCenter + (mLittleWidth/2);
			yBasePos = yCenter - (mLittleHeight/2);
			yEndPos = yCenter + (mLittleHeight/2);
		} else { //传入的是轻击的点坐标
			xBasePos = xCenter;
			xEndPos = xCenter + mLittleWidth;
			yBasePos = yCenter;
			yEndPos = yCenter + mLittleHeight;
		}

		int NW;
		int NH;

		// For a centre of (30, 500) in a 600×800 image, xBase −10 is clamped to 0 and xEnd stays
		// 70, so NW = 70 and NH = 80. The 70 copied columns then start at column 0 of the window,
		// and columns 70 to 79 get the theme fill.
		if (xBasePos<0) { xBasePos = 0; }
		if (yBasePos<0) { yBasePos = 0; }

		//右、下边，越界如何处理？ 如果越界，将有用像素存在左上角，其他像素用同色填充
		if (xEndPos>mImageWidth)  {xEndPos = mImageWidth;}
		// Near the right edge, a centre of (590, 500) in width 600 gives xBase 550 and xEnd 630,
		// which is clamped to 600, so NW = 50.
		if (yEndPos>mImageHeight) {yEndPos = mImageHeight;}

		if (mSpaceForBeforeMagnified ==null) {
			mSpaceForBeforeMagnified = Bitmap.createBitmap(mLittleWidth, mLittleHeight, Bitmap.Config.ARGB_8888);
		}
		NW = xEndPos-xBasePos;
		NH = yEndPos-yBasePos;

        //开始准备
		int updateDataX, updateDataY;
		updateDataX = xBasePos;
		updateDataY = yBasePos;
        int nImageWidth = mSpaceForBeforeMagnified.getWidth();
		int	nHeight = NH;
		// Columns from NW to the right edge and rows from NH down get the opaque theme colour, so
		// a clipped window shows a flat fill there.
		if (NW < nImageWidth || NH < mSpaceForBeforeMagnified.getHeight()) {	//不是满幅时，涂色
        	// ORing in full alpha makes the fill opaque whatever alpha the theme colour carries.
        	int startColor = ThemeManager.getInstance().getThemeColor() | 0xff000000;
    		int nImageHeight = mSpaceForBeforeMagnified.getHeight();
    		for (int i=0; i<nImageHeight; i++) {
    			for (int j=(i<NH ? NW : 0); j<nImageWidth; j++) {
    				mSpaceForBeforeMagnified.setPixel(j, i, startColor);
    			}
    		}
        }

        // Index of the window's top-left pixel in the row-major source. currentPos then steps one
        // source row (mImageWidth) for each copied row while j walks NW columns.
        int startPos = updateDataX+updateDataY*mImageWidth;
        int currentPos = 0;
		for (int i=0; i<nHeight; i++) {
			for (int j=0; j<NW; j++) {
				mSpaceForBeforeMagnified.setPixel(j, i, mImageData[currentPos+startPos+j]);
			}
			currentPos += mImageWidth;
		}
		return mSpaceForBeforeMagnified;
    }
    
    /**
     * Clamps the rectangle to the bitmap, then mixes each pixel with the selected-text colour:
     * about a quarter of the source channel plus 64% of the constant channel, with alpha set to
     * opaque. setPixel writes in place, so the bitmap must be mutable. A rectangle with left ≥
     * right or top ≥ bottom changes nothing.
     */
    public static void blendBeforeZoom(Bitmap bmToProcess, int left, int top, int right, int bottom) {
    	if (left<0) left = 0;
    	if (top<0) top = 0;
    	if (right>bmToProcess.getWidth()) right = bmToProcess.getWidth();
    	if (bottom>bmToProcess.getHeight()) bottom = bmToProcess.getHeight();
    	float fpercent = 0.36F;	//取颜色冲的比例。
        final int constRed = Color.red(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
        final int constGrn = Color.green(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
        final int constBlu = Color.blue(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);
        // Each constant channel keeps 1 − 0.36 = 64%; a channel of 200 contributes (int)(200 ×
        // 0.64) = 128.
        int constRedPart = (int)(constRed*(1-fpercent));
        int constGreenPart = (int)(constGrn*(1-fpercent));
        int constBluePart = (int)(constBlu*(1-fpercent));
        doAlphaBlend(left, top, right, bottom, bmToProcess, constRedPart, constGreenPart, constBluePart);      	
    }
    
    private static void doAlphaBlend(int left, int top, int right, int bottom, Bitmap bmToProcess, int constRedPart, int constGreenPart, int constBluePart) {
    	for (int y=top; y<bottom; y++) {
    		for (int x=left; x<right; x++) {
    			int val = bmToProcess.getPixel(x, y);		//获得原始图象
    			int newPixel = 0x00000000;	
    			int aR = ( val & 0x00ff0000 ) >> 16 ;
    			int aG = ( val & 0x0000ff00 ) >> 8 ;
    			int aB =val & 0x000000ff;
    			//得到原始颜色，更改色度和伽玛。
    			//desaturation, gamma-correction, and the typical 1/4 alpha levels;
    			//用色阶较低而百分比持平的方式为之，用移位实现之。
    			aR = (aR>>2) | (aR>>4) | (aR>>5) | (aR>>6);
    			aG = (aG>>2) | (aG>>4) | (aG>>5) | (aG>>6);
    			aB = (aB>>2) | (aB>>4) | (aB>>5) | (aB>>6);
    			aR = aR + constRedPart;	//未处理取最大值等
    			aG = aG + constGreenPart;
    			aB = aB + constBluePart;
        		//多取0xff, 手机才显示
        		newPixel = newPixel | (aR<<16);
        		newPixel = newPixel | (aG<<8);
        		newPixel = newPixel | (aB);
        		// The source alpha is dropped; every written pixel is fully opaque.
        		newPixel = newPixel | (0x000000ff<<24);
        		bmToProcess.setPixel(x, y, newPixel);
        	}
    	}    	
    }

}
