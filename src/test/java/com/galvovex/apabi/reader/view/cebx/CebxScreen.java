/*
 * Static helpers that the CEBX tests share. They write a 60-paragraph book, open and close the
 * reader, press buttons and keys, and dispatch taps, long presses, swipes and drags. They also map
 * book positions to screen points and read pixels back from a snapshot of a view. Every action
 * idles the main looper afterwards so that posted work runs before the next step. Position helpers
 * use the page view the handler is showing, and inFlow needs the reflow view to be current. Pixel
 * checks are predicates over ARGB ints, built from an average grey level or a leading colour
 * channel.
 */
package com.galvovex.apabi.reader.view.cebx;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;
import com.galvovex.cebxkit.CxFlowPosition;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.IntPredicate;

/** The CEBX reader as the user meets it: books handed over by another app, touched, and read back from the screen. */
final class CebxScreen {
    /**
     * Each threshold applies to the average of the three channels, on a scale of 0 to 255.
     */
    static final IntPredicate INK = c -> grey(c) < 100;
    static final IntPredicate PAPER = c -> grey(c) > 200;
    static final IntPredicate DARK = c -> grey(c) < 40;
    /** selections and search hits */
    static final IntPredicate TINT = hueOf(GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR);

    private CebxScreen() {
    }

    /** Sixty paragraphs, five A5 pages of the kit stand-in; paragraphs 6, 21, 36 and 51 name the lighthouse. */
    static File book(String name) throws IOException {
        // Writes one paragraph per line, 60 in all.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            // The test i % 15 == 5 holds for i = 5, 20, 35, 50, which gives the lighthouse to
            // paragraphs 6, 21, 36 and 51.
            text.append("Paragraph ").append(i + 1).append(i % 15 == 5 ? " of the lighthouse" : " of the harbour")
                    .append(" story, where boats come and go every morning.\n");
        }
        return TestApp.write(new File(TestApp.storeFolder(), name), text.toString());
    }

    static ActivityController<ReadingViewAtv> open(File book) {
        ActivityController<ReadingViewAtv> reader = TestApp.read(book);
        // Idles so that the first page is laid out before callers read it.
        TestApp.idle(200);
        return reader;
    }

    /** Leaves the book by the back key and lets the reader go, as the system does. */
    static void close(ActivityController<ReadingViewAtv> reader) {
        back(reader.get());
        // Runs the lifecycle after the back key so the reader can save its state; the idle lets
        // the saves complete.
        reader.pause().stop().destroy();
        TestApp.idle(300);
    }

    static CEBXReadingViewHandler handler(ReadingViewAtv reader) {
        return (CEBXReadingViewHandler) reader.getViewHandler();
    }

    static CEBXPageView page(ReadingViewAtv reader) {
        return handler(reader).getPageViewShowing();
    }

    static void press(Activity screen, int id) {
        // The idle after the click runs whatever the click posted.
        screen.findViewById(id).performClick();
        TestApp.idle(100);
    }

    static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle(100);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
    }

    /** The menu's go-to-page dialog. */
    static void goTo(ReadingViewAtv reader, int pageNo) {
        press(reader, R.id.btn_goto_page);
        ((EditText) dialog().findViewById(R.id.current_page_content)).setText(String.valueOf(pageNo));
        ok(dialog());
        TestApp.waitFor(() -> page(reader).getCurPageNo() == pageNo);
    }

    /** Hands the finished child's result back to the parent, as the system does. */
    static void result(Activity parent, Activity child) {
        TestApp.returnResult(child, parent);
        TestApp.idle(200);
    }

    static void touch(Activity screen, int action, Point at, long down, long time) {
        // Meta state 0; every event of one gesture must pass the same down time.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, time, action, at.x, at.y, 0));
    }

    static void longPress(Activity screen, Point at) {
        long down = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, at, down, down);
        // Holding the press 800 ms outlasts the platform's default long-press timeout, so the
        // press counts as long.
        TestApp.idle(800);
        touch(screen, MotionEvent.ACTION_UP, at, down, SystemClock.uptimeMillis());
        TestApp.idle(100);
    }

    static void tap(Activity screen, Point at) {
        long down = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, at, down, down);
        // The lift follows 50 ms after the touch, which keeps it a tap.
        touch(screen, MotionEvent.ACTION_UP, at, down, down + 50);
        TestApp.idle(400);
    }

    /** A quick swipe from right to left across the middle of the screen: the next page. */
    static void swipe(Activity screen) {
        long down = SystemClock.uptimeMillis();
        View v = screen.getWindow().getDecorView();
        int y = v.getHeight() / 2;
        // On a 480-pixel-wide window, the swipe runs through x = 384, 240 and 96 over 40 ms.
        touch(screen, MotionEvent.ACTION_DOWN, new Point(v.getWidth() * 4 / 5, y), down, down);
        touch(screen, MotionEvent.ACTION_MOVE, new Point(v.getWidth() / 2, y), down, down + 20);
        touch(screen, MotionEvent.ACTION_UP, new Point(v.getWidth() / 5, y), down, down + 40);
        TestApp.idle(300);
    }

    /** The middle of a character cell of the fixed page shown (the stand-in's cells, in millimetres). */
    static Point onFixedPage(ReadingViewAtv reader, float cell, int line) {
        return page(reader).logicToClient(new FloatPoint(12 + 2.25f * (cell + 0.5f), 12 + 6.3f * line + 2.25f));
    }

    /** The box of a character of the reflow screen shown. */
    static Rect inFlow(ReadingViewAtv reader, int para, int elem) {
        // Takes the first rectangle covering the range from elem to elem + 1, which is a single
        // character, and converts it to screen coordinates. This throws a ClassCastException when
        // the fixed view is showing.
        return page(reader).logicToClient(((CEBXReflowView) page(reader)).getStructureDocWrapper().GetElemRects(
                new CxFlowPosition(para, elem), new CxFlowPosition(para, elem + 1), 1).get(0));
    }

    static Point middle(Rect r) {
        return new Point(r.centerX(), r.centerY());
    }

    static int[] snap(View v) {
        // Draws the view into an ARGB_8888 bitmap of its own size and returns the pixels row by
        // row.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    static int count(int[] px, IntPredicate p) {
        return (int) java.util.Arrays.stream(px).filter(p).count();
    }

    static int diff(int[] a, int[] b) {
        // Counts the positions that differ. It expects arrays of equal length, which two snapshots
        // of a view of unchanged size give.
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            n += a[i] != b[i] ? 1 : 0;
        }
        return n;
    }

    /** Pixels of the hue of a colour: the same channel leads, by more than 30. */
    static IntPredicate hueOf(int color) {
        return c -> lead(c) == lead(color) && lead(c) >= 0;
    }

    private static int lead(int c) {
        // For example, 0xFFFFCC00 gives r 255, g 204, b 0; the spread of 255 exceeds 30, and r
        // leads, so the result is 0.
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= 30) {
            // Near-grey pixels have no lead, so hueOf never matches them, and never matches
            // anything at all when given a grey colour.
            return -1;
        }
        return r >= g && r >= b ? 0 : g >= b ? 1 : 2;
    }

    private static int grey(int c) {
        // For example, 0xFF808080 averages to 128, which counts as neither INK nor PAPER.
        return (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255)) / 3;
    }
}
