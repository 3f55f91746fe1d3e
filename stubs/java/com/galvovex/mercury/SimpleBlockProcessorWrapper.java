// Stand-in for the maker's native kit class: lays a block of text out in a box with TextLayoutCore
// (the TXT pages).
package com.galvovex.mercury;

public class SimpleBlockProcessorWrapper {
    private final TextLayoutCore mCore = new TextLayoutCore();
    private final MpBox mBox = new MpBox();
    private float mLineGap = 1.0f;
    private float mParaSpacing;
    private double mIndent;
    private String mFontFace;
    private TextLayoutCore.Layout mLayout;

    public void SetFontSize(int size) {
        mCore.fontSize = size;
    }

    /** Line spacing as a multiple: 1.0 single, 1.5, 2.0 double. */
    public void SetLineGap(float lineGap) {
        mLineGap = lineGap;
    }

    /** Paragraph spacing in font sizes. */
    public void SetParaSpacing(float paraSpacing) {
        mParaSpacing = paraSpacing;
    }

    /** First-line indent in CJK characters. */
    public void SetFirstLineIndent(double indent) {
        mIndent = indent;
    }

    /** 0 left, 1 right, 2 centre, 3 both sides. */
    public void SetAlignType(int align) {
        mCore.align = align;
    }

    /** 0 keep blank lines, 1 keep one of several, 2 ignore them. */
    public void SetBlankLineStrategy(int strategy) {
        mCore.blankLines = strategy;
    }

    public void LoadFont(int charset, String faceName, double size) {
        mFontFace = faceName;
    }

    public String getFontFace() {
        return mFontFace;
    }

    public float getFontSize() {
        return mCore.fontSize;
    }

    public void SetBoundingBox(MpBox box) {
        mBox.X0 = box.X0;
        mBox.Y0 = box.Y0;
        mBox.X1 = box.X1;
        mBox.Y1 = box.Y1;
    }

    /**
     * Lays text out from its first character; a test layout leaves the current one in place.
     * Returns 1 when all of it fits the box, 2 when it overflows.
     */
    public int ProcessTextEx(String text, boolean newParagraph, boolean test) {
        mCore.lineSpacing = Math.max(0, mCore.fontSize * (mLineGap - 0.75f));
        mCore.paraSpacing = mCore.fontSize * mParaSpacing;
        mCore.firstLineIndent = (float) (mCore.fontSize * mIndent);
        TextLayoutCore.Layout layout = mCore.layout(text, 0, newParagraph, mBox.X1 - mBox.X0,
                mBox.Y1 - mBox.Y0);
        if (!test)
            mLayout = layout;
        return layout.overflow ? 2 : 1;
    }

    public SimpleBlockLayoutEnumeratorWrapper GetLayoutEnumerator() {
        return mLayout == null ? null : new SimpleBlockLayoutEnumeratorWrapper(mLayout);
    }
}
