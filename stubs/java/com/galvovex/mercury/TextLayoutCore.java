// Stand-in for the maker's native text layout engine: the one small layout core behind the
// stand-in kit classes (TXT pages, EPUB pages and CEBX pages). It lays text out in fixed cells
// and paints it with android.graphics.
package com.galvovex.mercury;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fixed-cell text layout, in the caller's unit (pixels for the TXT pages, millimetres for the
 * CEBX fixed pages).
 * <ul>
 * <li>Set the public fields (font size, line and paragraph spacing, first-line indent, alignment,
 * blank-line strategy), then call {@link #layout(String, int, boolean, float, float)}: it lays
 * {@code text} out from index {@code start} into a box of the given width and height with its top
 * left corner at (0, 0). A CJK character is one font size wide, any other character half of it,
 * control characters (line feeds, carriage returns) take no room and are not visible. Lines break
 * at the box width and before each line feed (a line feed opens the first line of its paragraph);
 * layout stops before the first line that does not fit the box height. An overload takes an end
 * index at which the text is taken to end.</li>
 * <li>The {@link Layout} gives {@code start}/{@code end} (exclusive) of the characters placed,
 * {@code overflow} (text was left over), the {@link Line}s (start/end character index, x, y, width,
 * height, baseline) and per character (index {@code i} of the text) {@link Layout#charX},
 * {@link Layout#charWidth}, {@link Layout#lineOf}, {@link Layout#visible} and
 * {@link Layout#charBox}. Lines cover start..end without gaps, so every character belongs to one
 * line. {@link Layout#hit} finds the visible character nearest to a point and
 * {@link Layout#rangeBoxes} gives one box per line over a range of characters.</li>
 * <li>{@link Painter} draws characters or whole layouts with {@link Canvas} into a {@link Bitmap}
 * that starts as a copy of the caller's {@code int[]} pixels, and {@link Painter#copyTo(int[])}
 * copies the result back.</li>
 * </ul>
 */
public class TextLayoutCore {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_JUSTIFY = 3;

    public static final int BLANK_LINES_KEEP = 0;
    public static final int BLANK_LINES_SINGLE = 1;
    public static final int BLANK_LINES_IGNORE = 2;

    /** Cell height; a CJK cell is this wide. */
    public float fontSize = 32;
    /** Space between two lines. */
    public float lineSpacing = 8;
    /** Extra space above the first line of a paragraph (not at the top of the box). */
    public float paraSpacing = 0;
    /** Space before the first line of a paragraph. */
    public float firstLineIndent = 0;
    public int align = ALIGN_LEFT;
    /** What blank lines (only white space before a line feed) become: kept, kept once, ignored. */
    public int blankLines = BLANK_LINES_KEEP;

    public static class Line {
        public int start;
        public int end;
        public float x;
        public float y;
        public float width;
        public float height;
        public float baseline;
    }

    public static class Layout {
        public String text;
        public int start;
        public int end;
        public boolean overflow;
        public float fontSize;
        public final List<Line> lines = new ArrayList<Line>();
        private float[] x = new float[64];
        private float[] w = new float[64];
        private int[] line = new int[64];

        public float charX(int i) {
            return x[i - start];
        }

        public float charWidth(int i) {
            return w[i - start];
        }

        public int lineOf(int i) {
            return line[i - start];
        }

        public boolean visible(int i) {
            return text.charAt(i) >= ' ';
        }

        public RectF charBox(int i) {
            Line l = lines.get(lineOf(i));
            return new RectF(charX(i), l.y, charX(i) + charWidth(i), l.y + l.height);
        }

        /**
         * The visible character nearest to (px, py): on the line nearest vertically, the character
         * nearest horizontally; -1 when no character is visible.
         */
        public int hit(float px, float py) {
            int best = -1;
            float bestDy = Float.MAX_VALUE;
            float bestDx = Float.MAX_VALUE;
            for (int i = start; i < end; i++) {
                if (!visible(i))
                    continue;
                Line l = lines.get(lineOf(i));
                float dy = py < l.y ? l.y - py : Math.max(0, py - (l.y + l.height));
                float dx = px < charX(i) ? charX(i) - px : Math.max(0, px - charX(i) - charWidth(i));
                if (dy < bestDy || (dy == bestDy && dx < bestDx)) {
                    best = i;
                    bestDy = dy;
                    bestDx = dx;
                }
            }
            return best;
        }

        /** One box per line over the visible characters of [from, to). */
        public List<RectF> rangeBoxes(int from, int to) {
            List<RectF> boxes = new ArrayList<RectF>();
            RectF box = null;
            int boxLine = -1;
            for (int i = Math.max(from, start); i < Math.min(to, end); i++) {
                if (!visible(i))
                    continue;
                RectF c = charBox(i);
                if (lineOf(i) != boxLine) {
                    box = c;
                    boxLine = lineOf(i);
                    boxes.add(box);
                } else {
                    box.union(c);
                }
            }
            return boxes;
        }

        private void ensure(int size) {
            if (size > x.length) {
                int capacity = Math.max(size, x.length * 2);
                x = Arrays.copyOf(x, capacity);
                w = Arrays.copyOf(w, capacity);
                line = Arrays.copyOf(line, capacity);
            }
        }
    }

    public float cellWidth(char c) {
        if (c < ' ')
            return 0;
        return c >= 0x1100 ? fontSize : fontSize / 2;
    }

    public Layout layout(String text, int start, boolean newPara, float width, float height) {
        return layout(text, start, text.length(), newPara, width, height);
    }

    /** As above, with the text taken to end at index n. */
    public Layout layout(String text, int start, int n, boolean newPara, float width, float height) {
        Layout lay = new Layout();
        lay.text = text;
        lay.start = start;
        lay.fontSize = fontSize;
        int pos = start;
        int pending = -1;
        boolean prevBlank = false;
        float bottom = 0;
        while (pos < n) {
            // A line feed opens the line of the paragraph it starts.
            boolean paraStart = text.charAt(pos) == '\n' || (pos == start && newPara);
            int blankEnd = paraStart ? blankEnd(text, pos, n) : -1;
            if (blankEnd >= 0) {
                boolean skip = blankLines == BLANK_LINES_IGNORE
                        || (blankLines == BLANK_LINES_SINGLE && prevBlank);
                prevBlank = true;
                if (skip) {
                    if (pending < 0)
                        pending = pos;
                    pos = blankEnd;
                    continue;
                }
            } else {
                prevBlank = false;
            }
            float indent = paraStart && blankEnd < 0 ? firstLineIndent : 0;
            float avail = width - indent;
            float used = 0;
            int i = text.charAt(pos) == '\n' ? pos + 1 : pos;
            boolean wrapped = false;
            while (i < n && text.charAt(i) != '\n') {
                float cw = cellWidth(text.charAt(i));
                if (used + cw > avail && used > 0) {
                    wrapped = true;
                    break;
                }
                used += cw;
                i++;
            }
            float y = lay.lines.isEmpty() ? 0 : bottom + lineSpacing + (paraStart ? paraSpacing : 0);
            if (y + fontSize > height) {
                lay.overflow = true;
                break;
            }
            addLine(lay, pending < 0 ? pos : pending, pos, i, y, indent, width, wrapped);
            bottom = y + fontSize;
            pending = -1;
            pos = i;
        }
        if (!lay.overflow && pending >= 0) {
            // Ignored blank lines at the end of the text join the last line.
            if (!lay.lines.isEmpty()) {
                Line last = lay.lines.get(lay.lines.size() - 1);
                lay.ensure(n - start);
                for (int k = last.end; k < n; k++) {
                    lay.x[k - start] = last.x + last.width;
                    lay.line[k - start] = lay.lines.size() - 1;
                }
                last.end = n;
            } else if (fontSize <= height) {
                addLine(lay, pending, n, n, 0, 0, width, false);
            } else {
                lay.overflow = true;
            }
        }
        lay.end = lay.lines.isEmpty() ? start : lay.lines.get(lay.lines.size() - 1).end;
        return lay;
    }

    /** End (the next line feed or the text end) of a line of white space opening at pos, or -1. */
    private static int blankEnd(String text, int pos, int n) {
        int i = text.charAt(pos) == '\n' ? pos + 1 : pos;
        for (; i < n && text.charAt(i) != '\n'; i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && c != '\u3000')
                return -1;
        }
        return i;
    }

    private void addLine(Layout lay, int from, int content, int to, float y, float indent,
            float width, boolean wrapped) {
        int index = lay.lines.size();
        int visibleCount = 0;
        float used = 0;
        for (int k = content; k < to; k++) {
            used += cellWidth(lay.text.charAt(k));
            if (lay.visible(k))
                visibleCount++;
        }
        float left = indent;
        float gap = 0;
        if (align == ALIGN_RIGHT)
            left = width - used;
        else if (align == ALIGN_CENTER)
            left = indent + (width - indent - used) / 2;
        else if (align == ALIGN_JUSTIFY && wrapped && visibleCount > 1)
            gap = (width - indent - used) / (visibleCount - 1);
        float x = left;
        lay.ensure(to - lay.start);
        for (int k = from; k < to; k++) {
            int j = k - lay.start;
            lay.line[j] = index;
            lay.x[j] = x;
            if (k >= content) {
                lay.w[j] = cellWidth(lay.text.charAt(k));
                x += lay.w[j];
                if (lay.visible(k))
                    x += gap;
            }
        }
        Line line = new Line();
        line.start = from;
        line.end = to;
        line.x = left;
        line.y = y;
        line.width = Math.max(0, x - gap - left);
        line.height = fontSize;
        line.baseline = y + fontSize * 0.8f;
        lay.lines.add(line);
    }

    /** Draws into a copy of the caller's pixels; copyTo() copies them back. */
    public static class Painter {
        private final int width;
        private final int height;
        private final int stride;
        private final Bitmap bitmap;
        private final Canvas canvas;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Painter(int[] pixels, int width, int height, int stride) {
            this.width = width;
            this.height = height;
            this.stride = stride;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, stride, 0, 0, width, height);
            canvas = new Canvas(bitmap);
            paint.setColor(0xFF000000);
        }

        public void setColor(int argb) {
            paint.setColor(argb);
        }

        /** Uses the font file when it exists; the platform's default face otherwise. */
        public void setFontFile(String path) {
            if (path != null && new File(path).isFile())
                paint.setTypeface(Typeface.createFromFile(path));
        }

        public void drawChar(char c, float x, float baseline, float size) {
            paint.setTextSize(size);
            canvas.drawText(String.valueOf(c), x, baseline, paint);
        }

        /** Draws the visible characters of lay at (x * scale + dx, y * scale + dy). */
        public void drawLayout(Layout lay, float dx, float dy, float scale) {
            for (int i = lay.start; i < lay.end; i++) {
                if (lay.visible(i))
                    drawChar(lay.text.charAt(i), lay.charX(i) * scale + dx,
                            lay.lines.get(lay.lineOf(i)).baseline * scale + dy, lay.fontSize * scale);
            }
        }

        /** Copies the painted pixels into dest (laid out as the caller's pixels). */
        public void copyTo(int[] dest) {
            bitmap.getPixels(dest, 0, stride, 0, 0, width, height);
        }
    }
}
