/*
 * Drives the TXT reader under Robolectric through the same key presses, taps, swipes, dialogs and
 * screens a user would use, on a generated book with known content. writeBook sets the book's
 * file, charset, text and encoded bytes, and open starts the reader and sets controller, reader
 * and handler, so writeBook must run before open. Page positions are byte offsets into the bytes
 * array: pageText decodes the range from a page's start offset up to its current offset.
 * Screenshots of the shown page check that text is painted and that zoom, themes, settings,
 * highlights and selections change it. Screens the reader starts are driven by hand through their
 * controllers, and their results are passed back to the reader.
 */
package com.galvovex.apabi.reader.view.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.settings.ReaderSettingsActivity;
import com.galvovex.apabi.reader.settings.ReaderSettingsFontActivity;
import com.galvovex.apabi.reader.settings.ReaderSettingsTXTActivity;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.common.GraphicDefaults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Reading TXT books: each test goes through the reader as a user does, on a book it writes. */
@RunWith(RobolectricTestRunner.class)
public class TxtReadingTest {
    /**
     * The book on disk that open() hands over; tests swap it to reopen an earlier book.
     */
    private File book;
    private Charset charset;
    private String text;
    /**
     * The text encoded with charset; every offset the reader reports indexes into this array.
     */
    private byte[] bytes;
    private ActivityController<ReadingViewAtv> controller;
    private ReadingViewAtv reader;
    /**
     * The reader's TXT handler, which gives access to the page showing, the selection and the
     * pop-up menu.
     */
    private TXTReadingViewHandler handler;

    @Rule
    public final TestApp app = new TestApp();

    /**
     * Twelve chapters, each a heading, a blank line and sixteen paragraphs; "星港" in chapters 2, 5
     * and 11 only. GBK books end lines with CR LF.
     */
    private void writeBook(File dir, String name, String charsetName) throws IOException {
        String lineEnd = charsetName.equals("GBK") ? "\r\n" : "\n";
        StringBuilder s = new StringBuilder();
        for (int c = 1; c <= 12; c++) {
            s.append("第").append(c).append("章 远行").append(lineEnd).append(lineEnd);
            for (int p = 1; p <= 16; p++) {
                s.append("　　").append(c).append('.').append(p)
                        .append(p == 9 && c % 3 == 2 && c != 8 ? " 他到了星港，" : " 他沿着河岸走了很久，")
                        .append("看见灯塔的光，风从海上吹来。The wind kept on.").append(lineEnd);
            }
        }
        charset = Charset.forName(charsetName);
        text = s.toString();
        // Encoding with the same charset the book is written in keeps this array byte-for-byte
        // equal to the file.
        bytes = text.getBytes(charset);
        book = TestApp.write(new File(dir, name), bytes);
    }

    private void writeBook(String name, String charsetName) throws IOException {
        writeBook(TestApp.storeFolder(), name, charsetName);
    }

    /** Hands the book over as another app does, and waits for its first page. */
    private void open() {
        open(TestApp.nextStarted(TestApp.handOver(book)));
    }

    private void open(Intent reading) {
        // Each call starts a fresh reader and replaces controller, reader and handler, so a test
        // must finish using the old reader before reopening.
        controller = TestApp.reader(reading);
        reader = controller.get();
        handler = (TXTReadingViewHandler) reader.getViewHandler();
        // Offsets and screenshots need a laid-out page, so this waits until the page has a width.
        TestApp.waitFor(() -> page().getWidth() > 0);
    }

    private TXTPageView page() {
        return handler.getPageViewShowing();
    }

    private String pageText() {
        // The current offset is the exclusive end of the page, so a page from offset 0 to 900
        // decodes bytes 0 through 899.
        return new String(bytes, (int) page().getStartOffset(),
                (int) (page().getCurrentOffset() - page().getStartOffset()), charset);
    }

    /** Byte offset of the first s at or after the chapter's heading. */
    private long offsetOf(String s, int chapter) {
        // Finds the heading's character index, then the first s after it, and encodes the prefix
        // to get bytes. For GBK, Chinese characters are two bytes each, so a character index would
        // not match. For example, offsetOf("星港", 3) skips chapter 2's hit and gives chapter 5's.
        return text.substring(0, text.indexOf(s, text.indexOf("第" + chapter + "章"))).getBytes(charset).length;
    }

    private Bitmap shot() {
        Bitmap shot = Bitmap.createBitmap(page().getWidth(), page().getHeight(), Bitmap.Config.ARGB_8888);
        page().draw(new Canvas(shot));
        return shot;
    }

    /** The page on screen: the flipper shows the handler's page, and text is painted on it. */
    private void assertPageShown() {
        assertSame(page(), ((ViewFlipper) reader.findViewById(R.id.flipper_txtView_content)).getCurrentView());
        Bitmap shot = shot();
        int inked = 0;
        for (int y = 0; y < shot.getHeight(); y += 2) {
            for (int x = 0; x < shot.getWidth(); x += 2) {
                // Only every second pixel in each direction is sampled, and any pixel that differs
                // from the corner pixel at (1, 1) counts as ink.
                inked += shot.getPixel(x, y) != shot.getPixel(1, 1) ? 1 : 0;
            }
        }
        assertTrue("no text painted", inked > 200);
    }

    private void press(int keyCode) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idling lets the reader's posted work, such as laying out the next page, finish before
        // the test reads the page.
        TestApp.idle(0);
    }

    /** A finger put down at (x1, y1), held until the condition holds, moved to (x2, y2) and lifted. */
    private void touch(float x1, float y1, float x2, float y2, BooleanSupplier held) {
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Waiting here with the finger down is what turns a touch into a long press when the
        // condition waits for a selection.
        TestApp.waitFor(held);
        // Keeps the move and up events at least 10 ms apart and after the down event, even when
        // the wait took no time: with down at 1000, they fall at 1010, 1020 and 1030.
        long t = Math.max(SystemClock.uptimeMillis(), down + 30);
        // The move goes through the midpoint before reaching (x2, y2), so a swipe is seen as a
        // drag across the screen rather than a jump.
        reader.dispatchTouchEvent(MotionEvent.obtain(down, t - 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(down, t - 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x2, y2, 0));
        TestApp.idle(0);
    }

    /** Turns the page with a tap or a swipe, and returns where the new page starts. */
    private long turn(float x1, float x2) {
        long before = page().getStartOffset();
        int y = reader.getViewHeight() / 2;
        // Equal x values make a tap in that zone; different ones make a horizontal swipe at
        // mid-height.
        touch(x1, y, x2, y, () -> true);
        // The test returns only after the start offset has changed, so the returned value is the
        // new page's offset.
        TestApp.waitFor(() -> page().getStartOffset() != before);
        return page().getStartOffset();
    }

    private void click(int id) {
        reader.findViewById(id).performClick();
        TestApp.idle(0);
    }

    /**
     * Presses the reader's button and starts the screen it asks for. The reader opens a screen
     * only when what it shows is loaded; until then the button does nothing and is pressed again.
     */
    private <T extends Activity> ActivityController<T> startFromReader(int button, Class<T> type) {
        // The click is repeated until a started activity is queued, because early presses are
        // ignored while the reader is still loading.
        TestApp.waitFor(() -> {
            click(button);
            return Shadows.shadowOf(reader).peekNextStartedActivity() != null;
        });
        Intent intent = TestApp.nextStarted(reader);
        // The started intent must name the expected screen, so a button wired to the wrong screen
        // fails here instead of later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return TestApp.controller(intent);
    }

    /** The screen has finished: its result goes back to the reader, as the system passes it. */
    private void finishInto(ActivityController<? extends Activity> screen) {
        Activity activity = screen.get();
        assertTrue(activity.isFinishing());
        // The result is delivered after the screen pauses and before it stops and is destroyed,
        // following the order of the activity lifecycle.
        screen.pause();
        TestApp.returnResult(activity, reader);
        screen.stop().destroy();
        TestApp.idle(0);
    }

    private static void back(ActivityController<? extends Activity> screen) {
        // The key goes straight to the activity's onKeyDown, with no up event and no idle
        // afterwards; finishInto does the idling.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Picks an item of the context menu the screen makes for a long-pressed list row. */
    private static void contextMenu(ActivityController<? extends Activity> screen, int row, int item) {
        screen.get().onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The screens read the long-pressed row from the menu info, so its position and id
                // both carry the row; no view is needed.
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
    }

    private static ListView list(ActivityController<? extends Activity> screen, int id) {
        return screen.get().findViewById(id);
    }

    @Test
    public void gbkBookTurnsPagesByKeysTapsAndSwipesWithoutLosingText() throws IOException {
        writeBook("turning.txt", "GBK");
        open();
        assertEquals(0, page().getStartOffset());
        // The first page starts with the heading, two CR LF line ends and the first paragraph's
        // indent, with no bytes skipped.
        assertTrue(pageText().startsWith("第1章 远行\r\n\r\n　　1.1 他沿着河岸"));
        assertPageShown();

        // forwards by key, right tap zone and leftward swipe; back by key, left zone, rightward swipe
        int w = reader.getViewWidth();
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        long second = page().getStartOffset();
        assertTrue(second > 0);
        long third = turn(w * 5 / 6, w * 5 / 6);
        assertTrue(third > second && turn(w * 5 / 6, w / 6) > third);
        assertPageShown();
        // The up key steps back from the fourth page to the third, so the left tap returns to the
        // second page and the rightward swipe to the start.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(second, turn(w / 6, w / 6));
        assertEquals(0, turn(w / 6, w * 5 / 6));

        // to the end, each page starting where the last one ended: together they are the book
        StringBuilder forward = new StringBuilder(pageText());
        int pages = 1;
        while (!page().isEndReached()) {
            long end = page().getCurrentOffset();
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
            // Each new page must begin exactly where the previous one ended; the concatenation
            // checked after the loop then shows that no text was dropped or repeated.
            assertEquals(end, page().getStartOffset());
            forward.append(pageText());
            pages++;
        }
        assertEquals(text, forward.toString());
        // More than 40 pages shows the loop really paged through the book, not a few large pages.
        assertTrue(pages > 40);
        assertPageShown();

        // and back to the start, each page ending where the one after it starts
        StringBuilder backward = new StringBuilder(pageText());
        while (page().getStartOffset() > 0) {
            long start = page().getStartOffset();
            press(KeyEvent.KEYCODE_VOLUME_UP);
            // Going back, the earlier page must end exactly where the later one starts, so
            // inserting each page's text at the front rebuilds the book.
            assertEquals(start, page().getCurrentOffset());
            backward.insert(0, pageText());
        }
        assertEquals(text, backward.toString());
        assertPageShown();
    }

    @Test
    public void offsetBarGoesToTheParagraphOfTheChosenOffset() throws IOException {
        writeBook("offset bar.txt", "UTF-8");
        open();
        click(R.id.btn_txtView_goto_page);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.txt_goto_page_seekbar);
        // The bar's maximum is the book's byte length, so a position on the bar is a byte offset.
        assertEquals(bytes.length, bar.getMax());
        int target = bytes.length / 2;
        bar.setProgress(target);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);

        long start = page().getStartOffset();
        // The page may start up to 200 bytes before the target, because the reader moves back to
        // the start of the paragraph containing it.
        assertTrue(start <= target && target - start < 200);
        // A page that starts on a paragraph start has the previous line's LF just before it.
        assertEquals('\n', bytes[(int) start - 1]);
        assertTrue(pageText().startsWith("　　"));
        assertPageShown();
    }

    @Test
    public void progressIsKeptOnLeavingReturnedToTheShelfAndRestored() throws IOException {
        ShuyuanReader store = TestApp.store();
        // The book goes into the store's file folder so that the shelf lists it.
        writeBook(new File(SettingsInfo.getInstance().getFileStorePath()), "progress.txt", "UTF-8");
        ReaderShelf shelf = TestApp.shelf(store);
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // A one-element array lets the lambda store the cover's index that it finds.
        int[] at = new int[1];
        TestApp.waitFor(() -> (at[0] = TestApp.coverOf(grid, "progress")) >= 0);
        grid.performItemClick(null, at[0], 0);
        Intent reading = TestApp.nextStarted(shelf);
        open(reading);
        for (int i = 0; i < 7; i++) {
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        click(R.id.btn_txtView_zoom_in);
        long offset = page().getStartOffset();
        int fontSize = page().getFontSize();

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        Intent result = Shadows.shadowOf(reader).getResultIntent();
        // The reader hands its result back with code 13, carrying the page's start offset as
        // Progress and the byte length as TotalCount.
        assertEquals(13, Shadows.shadowOf(reader).getResultCode());
        assertEquals(offset, result.getIntExtra("Progress", -1));
        assertEquals(bytes.length, result.getIntExtra("TotalCount", -1));
        // The shelf gets the result as if the system had delivered it; the cover's progress bar
        // then shows the same byte offset.
        Shadows.shadowOf(shelf).receiveResult(reading, 13, result);
        TestApp.idle(0);
        View cover = grid.getAdapter().getView(at[0], null, grid);
        assertEquals(offset, ((ProgressBar) cover.findViewById(R.id.reader_home_listitem_rating_bar)).getProgress());

        // opened again later, the book shows the same page at the same size
        open();
        assertEquals(offset, page().getStartOffset());
        assertEquals(fontSize, page().getFontSize());
        assertPageShown();
    }

    /** Left edge of the ink in the first text row of the page. */
    private int firstRowInkLeft() {
        Bitmap shot = shot();
        for (int x = 0; x < shot.getWidth(); x++) {
            // Columns are scanned left to right, each only within the band of the first text row,
            // so the first ink found is that row's left edge; the method returns -1 if the row is
            // blank.
            for (int y = page().getTopMargin(); y < page().getTopMargin() + page().getFontSize(); y++) {
                if (shot.getPixel(x, y) != shot.getPixel(1, 1)) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** Opens the TXT settings from the reader, lets them be changed, and comes back. */
    private void changeSettings(Consumer<ActivityController<ReaderSettingsTXTActivity>> change) {
        ActivityController<ReaderSettingsActivity> settings = startFromReader(R.id.btn_txtView_set, ReaderSettingsActivity.class);
        // Row 1 of the general settings list opens the TXT settings screen.
        list(settings, R.id.listview_CEBX_setting_read).performItemClick(null, 1, 1);
        ActivityController<ReaderSettingsTXTActivity> txt = TestApp.controller(TestApp.nextStarted(settings.get()));
        change.accept(txt);
        txt.get().findViewById(R.id.button_finish).performClick();
        txt.pause().stop().destroy();
        // Results pass back one screen at a time: the TXT screen's result goes to the general
        // settings screen, whose result goes to the reader.
        TestApp.returnResult(txt.get(), settings.get());
        finishInto(settings);
    }

    private static void choose(ActivityController<ReaderSettingsTXTActivity> txt, int row, int radio) {
        list(txt, R.id.listview_reader_setting_txt).performItemClick(null, row, row);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
    }

    @Test
    public void zoomThemesAndSettingsFromTheReaderChangeThePage() throws IOException {
        writeBook("looks.txt", "UTF-8");
        open();
        // a font the user added earlier, found on the next start
        File fonts = new File(ReaderDataEntry.getInstance().getCustomFontResDir());
        // The custom font directory may not exist yet, so it is created before the font is copied
        // in.
        fonts.mkdirs();
        try (InputStream font = reader.getAssets().open("Resource/Font/DroidSerif-Regular.ttf")) {
            Files.copy(font, new File(fonts, "Serif.ttf").toPath());
        }
        // The reader is restarted so the added font is found when it starts.
        controller.pause().stop().destroy();
        open();

        int size = page().getFontSize();
        long end = page().getCurrentOffset();
        click(R.id.btn_txtView_zoom_in);
        // A larger font fits less text, so the page ends earlier.
        assertTrue(page().getFontSize() > size && page().getCurrentOffset() < end);
        click(R.id.btn_txtView_zoom_out);
        assertEquals(size, page().getFontSize());
        // Zooming back out restores the same size and the same page end, so a zoom round trip does
        // not move the reader.
        assertEquals(end, page().getCurrentOffset());

        // night: light text on black; then white
        click(R.id.btn_txtView_theme);
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) themes.findViewById(R.id.reader_settings_reflow_theme_night)).setChecked(true);
        // Checking a theme option alone closes the dialog, with no confirm button.
        assertTrue(!themes.isShowing());
        Bitmap night = shot();
        assertEquals(Color.BLACK, night.getPixel(1, 1));
        int brightest = 0;
        for (int x = 0; x < night.getWidth(); x++) {
            // Scanning the red channel along the middle of the first text row finds light text on
            // the black background.
            brightest = Math.max(brightest, Color.red(night.getPixel(x, page().getTopMargin() + size / 2)));
        }
        assertTrue(brightest > 200);
        click(R.id.btn_txtView_theme);
        ((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_reflow_theme_white))
                .setChecked(true);
        assertEquals(reader.getColor(R.color.reader_settings_theme_background_white_color), shot().getPixel(1, 1));
        assertPageShown();

        // blank lines kept take a row each
        changeSettings(txt -> choose(txt, 4, R.id.reader_settings_three_three_mode_dlg_first));
        assertTrue(page().getCurrentOffset() < end);
        end = page().getCurrentOffset();
        int left = firstRowInkLeft();

        // double line and paragraph spacing hold less text; lines aligned right move right
        changeSettings(txt -> {
            choose(txt, 2, R.id.reader_settings_three_three_mode_dlg_third);
            choose(txt, 3, R.id.reader_settings_fifth_mode);
            choose(txt, 5, R.id.reader_settings_four_mode_dlg_third);
        });
        assertTrue(page().getCurrentOffset() < end);
        assertTrue(firstRowInkLeft() > left + size * 2);
        end = page().getCurrentOffset();

        // the added font: the same text, drawn otherwise
        Bitmap before = shot();
        changeSettings(txt -> {
            list(txt, R.id.listview_reader_setting_txt).performItemClick(null, 0, 0);
            ActivityController<ReaderSettingsFontActivity> fontScreen = TestApp.controller(TestApp.nextStarted(txt.get()));
            // Row 2 of the font list is picked, and the font screen is then finished by hand.
            list(fontScreen, R.id.listview_reader_setting_reflow_theme).performItemClick(null, 2, 2);
            fontScreen.get().finish();
        });
        // A different font leaves the page end unchanged here while the pixels differ.
        assertEquals(end, page().getCurrentOffset());
        assertTrue(!before.sameAs(shot()));
    }

    @Test
    public void catalogComesFromTheHeadingsAndIsEditedAndKeptPerBook() throws IOException {
        writeBook("catalog.txt", "GBK");
        File catalogued = book;
        open();
        ActivityController<TxtCatalogActivity> screen = startFromReader(R.id.btn_txtView_catalog, TxtCatalogActivity.class);
        ListView list = list(screen, R.id.view_txtCatalog_list);
        // A book starts with an empty catalog; the operate button then generates one in the
        // background, hence the wait for all 12 headings.
        assertEquals(0, list.getAdapter().getCount());
        screen.get().findViewById(R.id.btn_operate_catalog).performClick();
        TestApp.waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("第5章 远行", ((TxtCatalogElement) list.getAdapter().getItem(4)).getTitle());
        list.performItemClick(null, 4, 4);
        finishInto(screen);
        // Picking an entry moves the page to the byte offset of that chapter's heading.
        assertEquals(offsetOf("第5章", 5), page().getStartOffset());
        assertPageShown();

        // an entry deleted
        screen = startFromReader(R.id.btn_txtView_catalog, TxtCatalogActivity.class);
        // Item 0 of row 2's context menu deletes chapter 3's entry, so the row below moves up.
        contextMenu(screen, 2, 0);
        assertEquals(11, list(screen, R.id.view_txtCatalog_list).getAdapter().getCount());
        assertEquals("第4章 远行", ((TxtCatalogElement) list(screen, R.id.view_txtCatalog_list).getAdapter().getItem(2)).getTitle());
        back(screen);
        finishInto(screen);

        // another book has none
        writeBook("other.txt", "GBK");
        open();
        screen = startFromReader(R.id.btn_txtView_catalog, TxtCatalogActivity.class);
        // Catalogs are kept per book, so a new book opens with none.
        assertEquals(0, list(screen, R.id.view_txtCatalog_list).getAdapter().getCount());
        back(screen);
        finishInto(screen);

        // the first, opened again, has its own; cleared, it has none any more
        book = catalogued;
        open();
        screen = startFromReader(R.id.btn_txtView_catalog, TxtCatalogActivity.class);
        ListView kept = list(screen, R.id.view_txtCatalog_list);
        // The edited catalog of 11 entries comes back for the first book and loads asynchronously.
        TestApp.waitFor(() -> kept.getAdapter().getCount() == 11);
        // With entries present, the same operate button clears the catalog instead of generating
        // it.
        screen.get().findViewById(R.id.btn_operate_catalog).performClick();
        assertEquals(0, kept.getAdapter().getCount());
        back(screen);
        finishInto(screen);
        controller.pause().stop().destroy();
        open();
        // Even after the reader restarts, the cleared catalog stays empty.
        assertEquals(0, list(startFromReader(R.id.btn_txtView_catalog, TxtCatalogActivity.class), R.id.view_txtCatalog_list).getAdapter().getCount());
    }

    private ActivityController<BookmarksActivity> bookmarks() {
        return startFromReader(R.id.btn_txtView_bookmark, BookmarksActivity.class);
    }

    /** Adds a bookmark on the page shown, from the bookmark screen. */
    private void addBookmark() {
        ActivityController<BookmarksActivity> screen = bookmarks();
        screen.get().findViewById(R.id.btn_bookmarks_addmark).performClick();
        finishInto(screen);
    }

    @Test
    public void bookmarksAreAddedListedJumpedToDeletedAndKeptPerBook() throws IOException {
        writeBook("marks.txt", "UTF-8");
        File marked = book;
        open();
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        long first = page().getStartOffset();
        addBookmark();
        // a page whose offset the bookmark's stored fraction of the book gives back only rounded
        do {
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
        } while ((long) ((float) page().getStartOffset() / bytes.length * bytes.length) == page().getStartOffset());
        long second = page().getStartOffset();
        String secondText = pageText();
        addBookmark();

        // listed when the book is opened again; a jump shows the marked page
        controller.pause().stop().destroy();
        open();
        ActivityController<BookmarksActivity> screen = bookmarks();
        assertEquals(2, list(screen, R.id.view_bookmarks_list).getAdapter().getCount());
        // Row 1 is the second bookmark; the page shown after the jump must start at the same
        // offset and hold the same text.
        list(screen, R.id.view_bookmarks_list).performItemClick(null, 1, 1);
        finishInto(screen);
        assertEquals(second, page().getStartOffset());
        assertEquals(secondText, pageText());
        assertPageShown();

        screen = bookmarks();
        // Item 0 of a row's context menu deletes that bookmark, and item 1 deletes all of them.
        contextMenu(screen, 1, 0);
        assertEquals(1, list(screen, R.id.view_bookmarks_list).getAdapter().getCount());
        list(screen, R.id.view_bookmarks_list).performItemClick(null, 0, 0);
        finishInto(screen);
        assertEquals(first, page().getStartOffset());

        // another book has none; deleting all leaves none
        writeBook("unmarked.txt", "UTF-8");
        open();
        screen = bookmarks();
        assertEquals(0, list(screen, R.id.view_bookmarks_list).getAdapter().getCount());
        screen.pause().stop().destroy();
        book = marked;
        open();
        screen = bookmarks();
        assertEquals(1, list(screen, R.id.view_bookmarks_list).getAdapter().getCount());
        contextMenu(screen, 0, 1);
        assertEquals(0, list(screen, R.id.view_bookmarks_list).getAdapter().getCount());
        screen.pause().stop().destroy();
        assertEquals(0, list(bookmarks(), R.id.view_bookmarks_list).getAdapter().getCount());
    }

    @Test
    public void aBookmarkWhoseTitleHoldsAFormFeedLeavesTheKeptOnesInPlace() throws IOException {
        writeBook("feed.txt", "UTF-8");
        // Only the first chapter heading gets a form feed, so only a bookmark on the first page
        // has it in its title.
        text = text.replaceFirst("章 ", "章\f");
        bytes = text.getBytes(charset);
        TestApp.write(book, bytes);
        open();
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        // One bookmark is added on the fourth page and one on the first, whose title holds the
        // form feed.
        addBookmark();
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_VOLUME_UP);
        }
        addBookmark();

        controller.pause().stop().destroy();
        open();
        // After reopening, exactly one bookmark is listed.
        assertEquals(1, list(bookmarks(), R.id.view_bookmarks_list).getAdapter().getCount());
    }

    /** Bounds of what the search highlight adds to the page. */
    private Rect highlighted() {
        Bitmap plain = Bitmap.createBitmap(page().getWidth(), page().getHeight(), Bitmap.Config.ARGB_8888);
        page().draw(new Canvas(plain) {
            @Override
            public void drawRect(Rect r, Paint paint) {
                // Rectangles painted in the selected-text color are skipped, so this drawing is
                // the page without its highlight.
                if (paint.getColor() != GraphicDefaults.DEFAULT_SELECTED_TEXT_COLOR) {
                    super.drawRect(r, paint);
                }
            }
        });
        Bitmap marked = shot();
        // The box starts inverted, so it reports empty when no pixel differs; the empty-search
        // test relies on this.
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        for (int y = 0; y < marked.getHeight(); y++) {
            for (int x = 0; x < marked.getWidth(); x++) {
                if (marked.getPixel(x, y) != plain.getPixel(x, y)) {
                    box.union(x, y);
                }
            }
        }
        return box;
    }

    private void searchFor(String key) {
        click(R.id.btn_txtView_search);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.common_relative_layout_search).getVisibility());
        ((EditText) reader.findViewById(R.id.common_search_content)).setText(key);
        click(R.id.sub_btn_common_search);
    }

    @Test
    public void searchGoesFromHitToHitAndHighlightsIt() throws IOException {
        writeBook("search.txt", "GBK");
        open();
        searchFor("星港");
        // Each hit is the first one after the given chapter's heading, which gives the hits in
        // chapters 2, 5 and 11 in order.
        long[] hits = { offsetOf("星港", 1), offsetOf("星港", 3), offsetOf("星港", 6) };
        int size = page().getFontSize();
        TestApp.waitFor(() -> page().getStartOffset() == hits[0]);
        Rect mark = highlighted();
        // The highlight sits at the top left of a page that starts at the hit, and it is wider
        // than one and a half font sizes, so it covers both characters.
        assertTrue(mark.toShortString(), mark.top < size && mark.left < size && mark.right > size * 3 / 2);

        View next = reader.findViewById(R.id.sub_btn_common_next);
        next.performClick();
        TestApp.waitFor(() -> page().getStartOffset() == hits[1]);
        next.performClick();
        TestApp.waitFor(() -> page().getStartOffset() == hits[2]);
        assertTrue(pageText().startsWith("星港"));
        assertTrue(highlighted().top < size);
        reader.findViewById(R.id.sub_btn_common_previous).performClick();
        // Unlike the next button, going back is checked after one idle with no waiting.
        TestApp.idle(0);
        assertEquals(hits[1], page().getStartOffset());
        assertTrue(highlighted().top < size);
        assertPageShown();
    }

    @Test
    public void searchingForNothingLeavesThePageAlone() throws IOException {
        writeBook("nothing.txt", "UTF-8");
        open();
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        long start = page().getStartOffset();
        searchFor("");
        assertEquals(start, page().getStartOffset());
        // An empty key neither moves the page nor shows the next button or a toast, and nothing is
        // highlighted.
        assertEquals(View.GONE, reader.findViewById(R.id.sub_btn_common_next).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(highlighted().isEmpty());
    }

    private View popUp(int button) {
        // The pop-up must be visible before one of its buttons is returned, so a hidden menu fails
        // the test.
        assertEquals(View.VISIBLE, handler.getSelectorMenu().getVisibility());
        return handler.getSelectorMenu().findViewById(button);
    }

    @Test
    public void longPressSelectsTextThatIsCopiedWidenedSearchedAndAll() throws IOException {
        writeBook("selection.txt", "UTF-8");
        open();
        int size = page().getFontSize();
        int x = page().getLeftMargin() + size * 6;
        // Six font sizes in from the left margin and three and a half font sizes down from the top
        // margin lands inside the third text row.
        int y = page().getTopMargin() + size * 7 / 2;

        // a long press on the third line picks the word under it, with the pop-up over it
        touch(x, y, x, y, () -> handler.getCurSelectedText() != null);
        String word = handler.getCurSelectedText();
        assertTrue(word, word.length() > 0 && pageText().contains(word));
        popUp(R.id.reader_reading_mode_txt_selector_normal_button_copy).performClick();
        assertEquals(word, ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // the tail handle dragged a line down takes the text in between
        Rect box = new Rect();
        assertTrue(handler.getBoundingBoxOfInvolved(box));
        // The drag starts 10 pixels below the bottom right of the selection, where the tail handle
        // is, and ends one font size right and two down.
        touch(box.right, box.bottom + 10, box.right + size, box.bottom + size * 2, () -> true);
        String wider = handler.getCurSelectedText();
        assertTrue(wider, wider.startsWith(word) && wider.length() > word.length() + 5);
        assertTrue(pageText().contains(wider));

        // the words picked are searched for from this page on, and the page then starts with them
        popUp(R.id.reader_reading_mode_txt_selector_button_search).performClick();
        assertEquals(wider, ((EditText) reader.findViewById(R.id.common_search_content)).getText().toString());
        // Searching clears the selection, fills the search box with the selected text, and runs
        // the search from this page on.
        assertNull(handler.getCurSelectedText());
        TestApp.waitFor(() -> pageText().startsWith(wider));
        press(KeyEvent.KEYCODE_BACK);
        // Back asks in a dialog; the negative button dismisses it and leaves the reader on the
        // found page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(0);
        assertTrue(pageText().startsWith(wider));

        // select all takes the whole page
        touch(x, y, x, y, () -> handler.getCurSelectedText() != null);
        popUp(R.id.reader_reading_mode_txt_selector_button_copy_all).performClick();
        // Select all takes exactly the page's text from its start offset to its current offset.
        assertEquals(pageText(), handler.getCurSelectedText());
    }
}
