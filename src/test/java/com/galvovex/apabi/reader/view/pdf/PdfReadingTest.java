/*
 * Drives the PDF reader under Robolectric the way a user would. Tests write a six-page A5 PDF with
 * PDFBox, optionally with an outline entry for each odd page, open it through TestApp, and act
 * through dispatched keys, touch drags, dialogs, catalog, bookmarks, search and settings. They
 * check page numbers, zoom state, offsets and what is drawn. Child screens run in
 * ActivityControllers, and back() hands each finished screen's result to the one below it. key,
 * drag, bookmarks and ready call TestApp.idle afterwards so the reader's posted work has run
 * before the next check, and shot and ink render the showing page to a bitmap.
 */
package com.galvovex.apabi.reader.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.doc.CatalogTreeNode;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.file.FilePathBrowser;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.settings.ReaderSettingsActivity;
import com.galvovex.apabi.reader.settings.ReaderSettingsFontActivity;
import com.galvovex.apabi.reader.settings.ReaderSettingsPDFActivity;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.catalog.CatalogActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class PdfReadingTest {
    /**
     * Public so JUnit can apply the rule around each test.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void opensTurnsGoesToAndZoomsPages() throws IOException {
        ReadingViewAtv reader = open(writePdf("river.pdf", true));
        PDFReadingViewHandler handler = (PDFReadingViewHandler) reader.getViewHandler();
        assertEquals(TITLE, reader.getFileTitle());
        assertEquals(PAGES, handler.getPageCount());
        assertEquals(1, handler.getPageViewShowing().getCurPageNo());
        // Over 1000 dark pixels on page 1 proves the page was rendered, not only counted.
        assertTrue(ink(handler.getPageViewShowing()) > 1000);

        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, handler.getPageViewShowing().getCurPageNo());
        // The progress label reads "current/total" after one page forward.
        assertEquals("2/" + PAGES, ((TextView) reader.findViewById(R.id.reading_progress)).getText().toString());
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, handler.getPageViewShowing().getCurPageNo());

        reader.findViewById(R.id.btn_pdfView_goto_page).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.gotopage_seekbar)).setProgress(3);
        assertEquals("Chapter 3", ((TextView) dialog.findViewById(R.id.current_chapter_content)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        PDFPageView page = handler.getPageViewShowing();
        assertEquals(4, page.getCurPageNo());
        int fitInk = ink(page);
        reader.findViewById(R.id.btn_pdfView_goto_page).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.current_page_content)).setText("99999999999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
        assertEquals(reader.getString(R.string.error_numeric_page), ShadowToast.getTextOfLatestToast());
        assertEquals(4, handler.getPageViewShowing().getCurPageNo());

        // Two zoom steps with no idle between them, then one idle so rendering catches up.
        reader.findViewById(R.id.btn_pdfView_zoom_in).performClick();
        reader.findViewById(R.id.btn_pdfView_zoom_in).performClick();
        TestApp.idle(100);
        float zoomed = page.getScale();
        assertEquals(4, page.getZoomType());
        // Larger text covers more pixels, so ink must grow against the fit-page count taken on the
        // same page.
        assertTrue(ink(page) > fitInk);
        // The finger moves up and left by (100, 150), which must push both offsets above zero.
        drag(reader, 200, 300, 100, 150);
        assertTrue(page.getOffsetX() > 0 && page.getOffsetY() > 0);
        reader.findViewById(R.id.btn_pdfView_zoom_out).performClick();
        assertTrue(page.getScale() < zoomed);
        assertEquals(4, page.getCurPageNo());
    }

    @Test
    public void catalogJumpsToItsEntryAndABookWithoutOutlineSaysSo() throws IOException {
        ReadingViewAtv reader = open(writePdf("outlined.pdf", true));
        PDFReadingViewHandler handler = (PDFReadingViewHandler) reader.getViewHandler();
        reader.findViewById(R.id.btn_pdfView_catalog).performClick();
        CatalogActivity catalog = TestApp.startNext(reader);
        ListView list = catalog.findViewById(R.id.view_catalog_list);
        // Outline items exist for pages 1, 3 and 5 only, so there are three rows and row 2 is
        // "Chapter 5".
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Chapter 5", ((CatalogTreeNode) list.getAdapter().getItem(2)).getTitle());
        row.performClick();
        // Clicking a row must finish the catalog by itself before its result is returned.
        assertTrue(catalog.isFinishing());
        TestApp.returnResult(catalog, reader);
        assertEquals(5, handler.getPageViewShowing().getCurPageNo());

        // Without an outline the catalog button must only toast, and no activity may be started.
        ReadingViewAtv plain = open(writePdf("plain.pdf", false));
        plain.findViewById(R.id.btn_pdfView_catalog).performClick();
        assertEquals(plain.getString(R.string.catalog_no_catalog), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void shelfShowsTheTitleAndProgressIsKeptOnLeaving() throws IOException {
        ShuyuanReader store = TestApp.store();
        // The book is written into the configured file store, where the shelf looks, rather than
        // the test store folder.
        writePdf(new File(SettingsInfo.getInstance().getFileStorePath()), "kept.pdf", true);
        ReaderShelf shelf = TestApp.shelf(store);
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // A one-element array lets the lambda record the found index, since captured locals must
        // be effectively final.
        int[] at = new int[1];
        TestApp.waitFor(() -> (at[0] = TestApp.coverOf(grid, TITLE)) >= 0);

        grid.performItemClick(null, at[0], 0);
        Intent reading = TestApp.nextStarted(shelf);
        ActivityController<ReadingViewAtv> controller = TestApp.reader(reading);
        ReadingViewAtv reader = ready(controller);
        PDFReadingViewHandler handler = (PDFReadingViewHandler) reader.getViewHandler();
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        reader.findViewById(R.id.btn_pdfView_zoom_in).performClick();
        // Zoomed in and dragged on page 3, so scale and both offsets differ from their defaults
        // before being recorded.
        drag(reader, 200, 300, 60, 80);
        PDFPageView page = handler.getPageViewShowing();
        float scale = page.getScale();
        int x = page.getOffsetX();
        int y = page.getOffsetY();

        key(reader, KeyEvent.KEYCODE_BACK);
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        Intent result = Shadows.shadowOf(reader).getResultIntent();
        assertEquals(13, Shadows.shadowOf(reader).getResultCode());
        // Progress here is the page number, 3, and TotalCount the page count, both read from the
        // back-key result.
        assertEquals(3, result.getIntExtra("Progress", -1));
        assertEquals(PAGES, result.getIntExtra("TotalCount", -1));
        // Feeding the result to the shelf must update that book's progress bar to 3.
        Shadows.shadowOf(shelf).receiveResult(reading, 13, result);
        TestApp.idle(100);
        View cover = grid.getAdapter().getView(at[0], null, grid);
        assertEquals(3, ((ProgressBar) cover.findViewById(R.id.reader_home_listitem_rating_bar)).getProgress());

        // the shelf opens one book in three seconds: the last was opened three seconds ago
        ReflectionHelpers.setField(ReflectionHelpers.getField(shelf, "mBodyView"), "mLastTime", -3000L);
        grid.performItemClick(null, at[0], 0);
        reader = ready(TestApp.reader(TestApp.nextStarted(shelf)));
        page = ((PDFReadingViewHandler) reader.getViewHandler()).getPageViewShowing();
        // The reopened book must come back on page 3 with the same scale, offsets and rendered
        // ink.
        assertEquals(3, page.getCurPageNo());
        assertEquals(scale, page.getScale(), 0.001);
        assertEquals(x, page.getOffsetX());
        assertEquals(y, page.getOffsetY());
        assertTrue(ink(page) > 1000);
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws IOException {
        ReadingViewAtv reader = open(writePdf("marked.pdf", true));
        PDFReadingViewHandler handler = (PDFReadingViewHandler) reader.getViewHandler();
        // One turn shows page 2, where the first mark is added.
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ActivityController<BookmarksActivity> marks = bookmarks(reader);
        marks.get().findViewById(R.id.btn_bookmarks_addmark).performClick();
        back(reader, marks);
        // Three more turns reach page 5 for the second mark; one step back then leaves page 4
        // showing.
        for (int i = 0; i < 3; i++) {
            key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        marks = bookmarks(reader);
        marks.get().findViewById(R.id.btn_bookmarks_addmark).performClick();
        back(reader, marks);
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);

        marks = bookmarks(reader);
        ListView list = marks.get().findViewById(R.id.view_bookmarks_list);
        assertEquals(2, list.getAdapter().getCount());
        // Each mark is titled with the outline entry covering its page: page 2 under "Chapter 1",
        // page 5 under "Chapter 5".
        assertEquals("Chapter 1", text(list.getChildAt(0), R.id.bookmark_title));
        assertEquals("Chapter 5", text(list.getChildAt(1), R.id.bookmark_title));
        list.performItemClick(list.getChildAt(0), 0, 0);
        back(reader, marks);
        // Jumping to the first mark must show page 2 again, away from page 4.
        assertEquals(2, handler.getPageViewShowing().getCurPageNo());

        marks = bookmarks(reader);
        list = marks.get().findViewById(R.id.view_bookmarks_list);
        // A long press opens the row's menu dialog; item 0 removes the mark, leaving only the page
        // 5 mark.
        list.getChildAt(0).performLongClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        marks.get().onBackPressed();
        back(reader, marks);
        list = bookmarks(reader).get().findViewById(R.id.view_bookmarks_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Chapter 5", text(list.getChildAt(0), R.id.bookmark_title));
    }

    /** Opens the bookmark list from the reader's menu. */
    private static ActivityController<BookmarksActivity> bookmarks(ReadingViewAtv reader) {
        // The bookmark button's intent is taken from the reader and run in a new controller. The
        // idle lets the list fill before the caller reads it.
        reader.findViewById(R.id.btn_pdfView_bookmark).performClick();
        ActivityController<BookmarksActivity> marks = TestApp.controller(TestApp.nextStarted(reader));
        TestApp.idle(50);
        return marks;
    }

    /** The finished screen goes away and the reader gets its result, as the system does it. */
    private static void back(Activity reader, ActivityController<? extends Activity> screen) {
        // The screen must already have finished itself. It is then destroyed before its result
        // reaches the screen below, and the idle lets that screen act on it.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        TestApp.returnResult(screen.get(), reader);
        TestApp.idle(50);
    }

    @Test
    public void searchHighlightsHitsGoesNextAndPreviousAndReturns() throws IOException {
        ReadingViewAtv reader = open(writePdf("searched.pdf", false));
        PDFReadingViewHandler handler = (PDFReadingViewHandler) reader.getViewHandler();
        reader.findViewById(R.id.btn_pdfView_search).performClick();
        assertTrue(handler.isSearchShowing());
        ((EditText) reader.findViewById(R.id.common_search_content)).setText("river mouth");
        reader.findViewById(R.id.sub_btn_common_search).performClick();
        // "river mouth" is not in the text, so the failure toast must appear.
        TestApp.waitFor(() -> reader.getString(R.string.search_failed_prompt).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) reader.findViewById(R.id.common_search_content)).setText("Line 9 of");
        reader.findViewById(R.id.sub_btn_common_search).performClick();
        View next = reader.findViewById(R.id.sub_btn_common_next);
        TestApp.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals(1, handler.getPageViewShowing().getCurPageNo());
        assertHighlightOnText(handler.getPageViewShowing());
        next.performClick();
        TestApp.waitFor(() -> handler.getPageViewShowing().getCurPageNo() == 2);
        next.performClick();
        TestApp.waitFor(() -> handler.getPageViewShowing().getCurPageNo() == 3);
        assertHighlightOnText(handler.getPageViewShowing());
        // Previous acts without waiting here: page 2 must be showing right after the click.
        reader.findViewById(R.id.sub_btn_common_previous).performClick();
        assertEquals(2, handler.getPageViewShowing().getCurPageNo());
        assertHighlightOnText(handler.getPageViewShowing());

        key(reader, KeyEvent.KEYCODE_BACK);
        // Back with the search bar open shows a confirm dialog. Accepting it must close search and
        // return to page 1, where the search began.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(50);
        assertFalse(handler.isSearchShowing());
        assertEquals(1, handler.getPageViewShowing().getCurPageNo());
    }

    /** The page shows one band of highlight, a line of text high, with the text under it. */
    private static void assertHighlightOnText(View page) {
        // Finds the bounding box of blue-tinted pixels, then counts dark pixels inside it.
        Bitmap bmp = shot(page);
        int top = bmp.getHeight();
        int bottom = -1;
        int left = bmp.getWidth();
        int right = -1;
        int dark = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int p = bmp.getPixel(x, y);
                if (Color.blue(p) - Color.red(p) > 40) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // With no highlight, top stays at the height and bottom at -1, so these loops do nothing
        // and the height check below fails.
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                dark += Color.red(bmp.getPixel(x, y)) < 80 ? 1 : 0;
            }
        }
        // A band 6 to 24 pixels high and over 30 wide, holding more than 20 dark pixels, means one
        // highlighted line of text.
        assertTrue(bottom - top > 5 && bottom - top < 25 && right - left > 30 && dark > 20);
    }

    @Test
    public void fontChosenInPdfSettingsDrawsThePageOnReturn() throws IOException {
        ReadingViewAtv reader = open(writePdf("styled.pdf", false));
        PDFReadingViewHandler handler = (PDFReadingViewHandler) reader.getViewHandler();
        Bitmap before = shot(handler.getPageViewShowing());

        reader.findViewById(R.id.btn_pdfView_settings).performClick();
        ActivityController<ReaderSettingsActivity> settings = TestApp.controller(TestApp.nextStarted(reader));
        ListView rows = settings.get().findViewById(R.id.listview_CEBX_setting_read);
        // Row 1 opens the PDF settings screen, and its row 0 opens the font list.
        rows.performItemClick(null, 1, 1);
        ActivityController<ReaderSettingsPDFActivity> pdf = TestApp.controller(TestApp.nextStarted(settings.get()));
        ((ListView) pdf.get().findViewById(R.id.listview_reader_setting_pdf_read_mode)).performItemClick(null, 0, 0);
        ActivityController<ReaderSettingsFontActivity> fonts = TestApp.controller(TestApp.nextStarted(pdf.get()));
        // the user adds a font of their own (a sans face) from the memory card and picks it
        File font = new File(Environment.getExternalStorageDirectory(), "MySans.ttf");
        // A copy of the app's GB font serves as the user's file on external storage, replacing any
        // earlier copy.
        Files.copy(new File(ReaderDataEntry.getInstance().getApabiGBFontPath()).toPath(), font.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        fonts.get().findViewById(R.id.btn_reader_settings_user_add_font_lise_footer).performClick();
        FilePathBrowser browser = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_browse_file_path);
        // indexOf gives -1 if the browser does not list the file, and the click then targets row
        // -1.
        int row = browser.getCurFileList().indexOf(font);
        browser.performItemClick(null, row, row);
        TestApp.idle(50);
        ListView list = fonts.get().findViewById(R.id.listview_reader_setting_reflow_theme);
        // The test expects the added font at the second-to-last row of the font list.
        row = list.getAdapter().getCount() - 2;
        list.performItemClick(null, row, row);
        fonts.get().findViewById(R.id.button_finish).performClick();
        // Results pass back one screen at a time, fonts, then PDF settings, then settings, then
        // the reader.
        back(pdf.get(), fonts);
        back(settings.get(), pdf);
        back(reader, settings);

        // The page must look different after the new font is applied.
        assertFalse(before.sameAs(shot(handler.getPageViewShowing())));
    }

    static void key(ReadingViewAtv reader, int code) {
        // Dispatches both down and up through the activity, unlike a bare onKeyDown, then idles so
        // the page turn is drawn.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestApp.idle(100);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Drags a finger on the page from (x, y) by (-dx, -dy), in a few steps. */
    static void drag(ReadingViewAtv reader, int x, int y, int dx, int dy) {
        // All events share one down time. With (200, 300, 100, 150) and integer division the moves
        // go to (175, 263), (150, 225), (125, 188) and (100, 150), and up is sent at (100, 150).
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Idling between moves spreads the event times and lets the reader handle each move
            // before the next.
            TestApp.idle(30);
            reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - dx * i / 4, y - dy * i / 4, 0));
        }
        reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - dx, y - dy, 0));
        TestApp.idle(100);
    }

    static ReadingViewAtv open(File book) {
        return ready(TestApp.read(book));
    }

    static ReadingViewAtv ready(ActivityController<ReadingViewAtv> reader) {
        // Idles first so the book is loaded and the first page drawn before tests use the
        // activity.
        TestApp.idle(200);
        return reader.get();
    }

    static Bitmap shot(View view) {
        // Fails on a view not yet laid out, since createBitmap rejects a width or height of 0.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    /** Dark pixels the view draws. */
    static int ink(View view) {
        Bitmap bmp = shot(view);
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int p = bmp.getPixel(x, y);
                // A pixel counts only if red, green and blue are all below 128, so white paper and
                // blue highlight are not counted.
                if (((p >> 16) & 0xff) < 128 && ((p >> 8) & 0xff) < 128 && (p & 0xff) < 128) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Stored in the document information; the reader's title and the shelf's cover lookup read it
     * back.
     */
    static final String TITLE = "Mill Book";
    static final int PAGES = 6;

    /** A PDF of PAGES pages of text, with a title and (if asked) an outline of its chapters. */
    static File writePdf(String name, boolean outline) throws IOException {
        // Writes into the test store folder that open() reads from.
        return writePdf(TestApp.storeFolder(), name, outline);
    }

    static File writePdf(File dir, String name, boolean outline) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        // try-with-resources closes the document after saving; each page's content stream is
        // closed before its outline item is added.
        try (PDDocument doc = new PDDocument()) {
            doc.getDocumentInformation().setTitle(TITLE);
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDDocumentOutline root = new PDDocumentOutline();
            for (int p = 1; p <= PAGES; p++) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(font, 14);
                    text.setLeading(20);
                    // Text starts near the top of the A5 page. The heading plus 20 lines at 20
                    // points of leading end about 400 points lower, still on the page.
                    text.newLineAtOffset(40, 540);
                    text.showText("Chapter " + p);
                    for (int l = 1; l <= 20; l++) {
                        text.newLine();
                        text.showText("Line " + l + " of page " + p + " on the river");
                    }
                    text.endText();
                }
                // Odd pages only, so an outlined book has entries for pages 1, 3 and 5, and pages
                // 2, 4 and 6 fall under the entry before them.
                if (outline && p % 2 == 1) {
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle("Chapter " + p);
                    PDPageFitDestination dest = new PDPageFitDestination();
                    dest.setPage(page);
                    item.setDestination(dest);
                    root.addLast(item);
                }
            }
            // The outline is set only when asked for, so a plain book has none at all and the
            // catalog button shows its toast instead.
            if (outline) {
                doc.getDocumentCatalog().setDocumentOutline(root);
            }
            doc.save(file);
        }
        return file;
    }
}
