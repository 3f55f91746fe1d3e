// Stand-in for the maker's native kit class: paints characters laid out by the block processor
// (the TXT pages) into the caller's pixels through TextLayoutCore.Painter.
package com.galvovex.cebxkit.internal;

import com.galvovex.cebxkit.CEBXFileWrapper;
import com.galvovex.commondef.CommonBitmapInfoDev;
import com.galvovex.mercury.SimpleBlockProcessorWrapper;
import com.galvovex.mercury.TextLayoutCore;

public class CEBXTextRendererWrapper {
    private SimpleBlockProcessorWrapper mProcessor;
    private TextLayoutCore.Painter mPainter;
    private int mColor = 0xFF000000;
    private float mScaleX;
    private float mScaleY;
    private int mOriginX;
    private int mOriginY;

    public void Create() {
        mProcessor = new SimpleBlockProcessorWrapper();
    }

    public void Destroy() {
        mProcessor = null;
        mPainter = null;
    }

    public SimpleBlockProcessorWrapper GetSimpleBlockProcessor() {
        return mProcessor;
    }

    /** 0 when the face has been registered with CEBXFileWrapper.RegisterFontFaceName. */
    public int SetDefaultFontFaceName(String faceName, int charset) {
        return CEBXFileWrapper.getFontPath(faceName) != null ? 0 : 1;
    }

    public void BeginPaint(CommonBitmapInfoDev info, int[] pixels, float scaleX, int originX,
            int originY, float scaleY, int clipX, int clipY, long flags) {
        mPainter = new TextLayoutCore.Painter(pixels, info.biWidth, info.biHeight,
                (int) (info.biStride / 4));
        mPainter.setFontFile(CEBXFileWrapper.getFontPath(mProcessor.getFontFace()));
        mPainter.setColor(mColor);
        mScaleX = scaleX;
        mScaleY = scaleY;
        mOriginX = originX;
        mOriginY = originY;
    }

    public void SetTextColor(int a, int r, int g, int b) {
        mColor = a << 24 | r << 16 | g << 8 | b;
        if (mPainter != null)
            mPainter.setColor(mColor);
    }

    /** Draws c with its left edge at x and its baseline at y. */
    public void DrawCharacter(char c, int x, int y) {
        mPainter.drawChar(c, x * mScaleX + mOriginX, y * mScaleY + mOriginY,
                mProcessor.getFontSize() * mScaleY);
    }

    public void GetPaintResult(CommonBitmapInfoDev info, int[] pixels) {
        mPainter.copyTo(pixels);
    }

    public void EndPaint() {
        mPainter = null;
    }
}
