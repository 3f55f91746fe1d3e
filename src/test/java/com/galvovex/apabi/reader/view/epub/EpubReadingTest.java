/*
 * Drives the EPUB reader end to end under Robolectric, the way a user would. Each test writes a
 * small three-chapter book with writeEpub and opens it through ReadingViewAtv. It then acts
 * through key presses, button clicks, dialogs and child activities, and checks the chapter, page
 * and paragraph showing and the pixels drawn. Every helper reaches the visible EPUBPageView
 * through page(), which assertPage, size, drawn and the pixel counters all read. open() keeps the
 * activity's controller in a field so a test can pause, stop and destroy it before reopening the
 * same book.
 */
package com.galvovex.apabi.reader.view.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.bookmark.BookmarksActivity;
import com.galvovex.apabi.reader.view.catalog.CatalogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.IntPredicate;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpubReadingTest {
    /**
     * Written into both the OPF metadata and the NCX; tests compare the reader's top bar and the
     * shelf's list row against it.
     */
    static final String TITLE = "The River Book";
    static final String AUTHOR = "Ada Rivers";
    /**
     * Chapters generated by writeEpub, each an h1 plus 12 paragraphs (13 paragraph indices, 0 to
     * 12); the catalog test expects exactly this many rows.
     */
    static final int CHAPTERS = 3;

    /**
     * Public because JUnit applies rules only through public fields; every test depends on it for
     * its app setup.
     */
    @Rule
    public final TestApp app = new TestApp();
    /**
     * Set by each open() call; progressIsSavedReturnedAndRestored uses it to take the first reader
     * through pause, stop and destroy.
     */
    private ActivityController<ReadingViewAtv> controller;

    @Test
    public void opensAtTheFirstPageAndTurnsPagesAcrossChapters() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        assertPage(reader, 1, 1);
        // More than 1000 dark pixels shows text was really laid out and drawn, not just that the
        // view exists.
        assertTrue(darkPixels(reader) > 1000);
        reader.openOptionsMenu();
        assertEquals(TITLE, ((TextView) reader.findViewById(R.id.reflow_top_book_name)).getText().toString());
        // The opened book is expected at the head of the recent-reading list, with the author
        // taken from the OPF dc:creator.
        BookInfo recent = ReaderDataEntry.getInstance().getRecentReadingMgr().getRecentBookList().get(0);
        assertEquals(AUTHOR, recent.getAuthor());

        // Counts presses from page 1 until the chapter changes, so pages equals chapter 1's page
        // count: with 4 pages, three presses reach page 4 and the fourth reaches chapter 2, giving
        // 4.
        int pages = 0;
        while (page(reader).getCurChapterNo() == 1) {
            press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
            pages++;
        }
        assertTrue(pages > 2);
        assertPage(reader, 2, 1);
        // One step back from chapter 2 page 1 must land on chapter 1's last page, whose number is
        // pages.
        press(reader, KeyEvent.KEYCODE_VOLUME_UP, 1);
        assertPage(reader, 1, pages);
        // pages - 1 presses reach page 1 and the extra press hits the start of the book, which
        // must raise the previous-page prompt toast.
        press(reader, KeyEvent.KEYCODE_VOLUME_UP, pages);
        assertPage(reader, 1, 1);
        assertEquals(reader.getString(R.string.prompt_reflow_prevPage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesToAPercentageOfTheBook() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        reader.findViewById(R.id.btn_goto_page).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.gotopage_seekbar)).setProgress(4999);
        // Only the chapter label is asserted for this seek bar position, not the scale the bar
        // uses.
        assertEquals("Chapter 2", ((TextView) dialog.findViewById(R.id.current_chapter_content)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The jump finishes later, so the test idles and then waits for the handler to leave
        // goto-page state before reading the position.
        TestApp.idle(10);
        TestApp.waitFor(() -> !reader.getViewHandler().isGotoPageState());
        assertEquals(2, page(reader).getCurChapterNo());
        // Index 6 sits in the middle because the h1 counts as a paragraph alongside the 12 body
        // paragraphs.
        assertEquals(6, page(reader).getParaIndex()); // the middle of 13 paragraphs
    }

    @Test
    public void catalogJumpsToAChapter() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        reader.findViewById(R.id.btn_catalog).performClick();
        CatalogActivity catalog = TestApp.startNext(reader);
        ListView list = catalog.findViewById(R.id.view_catalog_list);
        // Three NCX navPoints give three rows; index 2 is the third row.
        assertEquals(CHAPTERS, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertTrue(texts(row).contains("Chapter 3"));
        row.performClick();
        // Hands the catalog's result back to the reader, which must then show chapter 3 from its
        // first page.
        TestApp.returnResult(catalog, reader);
        assertPage(reader, 3, 1);
    }

    @Test
    public void progressIsSavedReturnedAndRestored() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        // Seven page turns from the start are expected to land inside chapter 2.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 7);
        int chapter = page(reader).getCurChapterNo();
        int pageNo = page(reader).getCurPageNo();
        int para = page(reader).getParaIndex();
        assertEquals(2, chapter);

        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key must set this result code and put a Progress extra into the result intent.
        assertEquals(13, Shadows.shadowOf(reader).getResultCode());
        int progress = Shadows.shadowOf(reader).getResultIntent().getIntExtra("Progress", -1);
        // The bounds are the middle third of 0 to 100, where chapter 2 of three equal chapters
        // lies.
        assertTrue(progress > 33 && progress < 67);
        reader.finish();
        // The first reader is fully destroyed, so the new one must get its position from what was
        // saved, not from memory.
        controller.pause().stop().destroy();

        // A copy of the same intent reopens the same book in a new activity.
        ReadingViewAtv again = TestApp.reader(new Intent(reader.getIntent())).get();
        assertPage(again, chapter, pageNo);
        assertEquals(para, page(again).getParaIndex());
    }

    @Test
    public void zoomLaysTheBookOutAgainAtTheSamePlace() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 2);
        int para = page(reader).getParaIndex();
        float scale = page(reader).getScale();
        reader.findViewById(R.id.btn_zoom_in).performClick();
        assertTrue(page(reader).getScale() > scale);
        // After zooming in, the relaid page must start earlier than the old paragraph. One more
        // page must then reach it, so the old place is never skipped.
        assertTrue(page(reader).getParaIndex() < para);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
        assertTrue(page(reader).getParaIndex() >= para);
    }

    @Test
    public void nightThemeRepaintsThePage() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        int day = darkPixels(reader);
        assertTrue(day > 0);
        reader.findViewById(R.id.btn_reflow_theme).performClick();
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) themes.findViewById(R.id.reader_settings_reflow_theme_night)).performClick();
        // Idles so the theme choice is applied and the dialog is dismissed before the checks.
        TestApp.idle(10);
        assertFalse(themes.isShowing());
        assertEquals(SettingsInfo.REFLOW_THEME_NIGHT, SettingsInfo.getInstance().mCommon.getCommonTheme());
        // Day mode must be mostly light (dark pixels under a quarter of the area) and night mostly
        // dark (over half), so the background itself changed.
        assertTrue(day < size(reader) / 4);
        assertTrue(darkPixels(reader) > size(reader) / 2);
    }

    @Test
    public void epubSettingsApplyOnReturn() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
        // para is where page 2 starts and perPage how many paragraphs one page advanced. The last
        // press returns to page 2, so both are measured against the old layout.
        int para = page(reader).getParaIndex();
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
        int perPage = page(reader).getParaIndex() - para;
        press(reader, KeyEvent.KEYCODE_VOLUME_UP, 1);

        reader.findViewById(R.id.btn_set).performClick();
        Intent intent = TestApp.nextStarted(reader);
        Activity settings = TestApp.start(intent);
        ListView rows = settings.findViewById(R.id.listview_CEBX_setting_read);
        // Row 1 of the reading settings list opens the EPUB settings screen, which startNext then
        // launches.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Activity epub = TestApp.startNext(settings);
        ListView others = epub.findViewById(R.id.listview_reader_setting_epub_read_mode_others);
        // Row 0 of the EPUB list opens a dialog; the test picks its third option and confirms it.
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        AlertDialog lines = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) lines.findViewById(R.id.reader_settings_four_mode_dlg_third)).setChecked(true);
        lines.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(10);
        epub.findViewById(R.id.button_finish).performClick();
        // Delivers the settings screen's result to the reader with the request intent, as the
        // system would on return.
        Shadows.shadowOf(reader).receiveResult(intent, 130, null);

        // The relaid page must begin at or before para, and one page on must pass para by less
        // than one old page. With para 4 and perPage 3, the next page must start at 4, 5 or 6.
        assertTrue(page(reader).getParaIndex() <= para);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
        assertTrue(page(reader).getParaIndex() >= para);
        assertTrue(page(reader).getParaIndex() - para < perPage);
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, 6);
        int chapter = page(reader).getCurChapterNo();
        int pageNo = page(reader).getCurPageNo();
        assertEquals(2, chapter);
        // Opens the bookmark screen while chapter 2 is showing, adds a mark there, then destroys
        // the screen before paging back 4.
        ActivityController<BookmarksActivity> marks = bookmarks(reader);
        marks.get().findViewById(R.id.btn_bookmarks_addmark).performClick();
        marks.pause().stop().destroy();
        press(reader, KeyEvent.KEYCODE_VOLUME_UP, 4);

        marks = bookmarks(reader);
        ListView list = marks.get().findViewById(R.id.view_bookmarks_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row's label comes from the chapter the mark was taken in.
        assertTrue(texts(row).contains("Chapter 2"));
        list.performItemClick(row, 0, 0);
        // Returning the list's result must move the reader back to the marked chapter and page.
        TestApp.returnResult(marks.get(), reader);
        marks.pause().stop().destroy();
        assertPage(reader, chapter, pageNo);

        marks = bookmarks(reader);
        list = marks.get().findViewById(R.id.view_bookmarks_list);
        View first = list.getAdapter().getView(0, null, list);
        // The anonymous item supplies the AdapterContextMenuInfo a real long-press on row 0 would
        // carry, since the activity is called directly.
        marks.get().onContextItemSelected(new RoboMenuItem(0) { // "delete this bookmark" on row 0
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(first, 0, 0);
            }
        });
        assertEquals(0, list.getAdapter().getCount());
        marks.pause().stop().destroy();
        // A fresh bookmark screen must also be empty, so the delete was stored and not only
        // removed from the adapter.
        assertEquals(0, ((ListView) bookmarks(reader).get().findViewById(R.id.view_bookmarks_list))
                .getAdapter().getCount());
    }

    @Test
    public void searchShowsEachHitWithNextAndPrevious() throws IOException {
        ReadingViewAtv reader = open(writeEpub("river.epub"));
        // Before any search the page has no blue-tinted pixels.
        assertEquals(0, highlighted(reader));
        reader.findViewById(R.id.btn_search).performClick();
        ((EditText) reader.findViewById(R.id.common_search_content)).setText("lighthouse");
        View next = reader.findViewById(R.id.sub_btn_common_next);
        View previous = reader.findViewById(R.id.sub_btn_common_previous);
        reader.findViewById(R.id.sub_btn_common_search).performClick();
        // writeEpub puts "lighthouse" only in paragraph 8 of each chapter, so there is one hit per
        // chapter. The first is in chapter 1, and previous stays hidden on it.
        TestApp.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals(1, page(reader).getCurChapterNo());
        assertEquals(View.GONE, previous.getVisibility());
        assertTrue(highlighted(reader) > 0);
        int pageNo = page(reader).getCurPageNo();

        next.performClick();
        TestApp.waitFor(() -> page(reader).getCurChapterNo() == 2);
        // Chapters differ only by their number, so the hit in chapter 2 falls on the same page
        // number as in chapter 1.
        assertEquals(pageNo, page(reader).getCurPageNo());
        assertEquals(View.VISIBLE, previous.getVisibility());
        previous.performClick();
        assertPage(reader, 1, pageNo);
        assertTrue(highlighted(reader) > 0);

        ((EditText) reader.findViewById(R.id.common_search_content)).setText("ocean");
        reader.findViewById(R.id.sub_btn_common_search).performClick();
        TestApp.waitFor(() -> next.getVisibility() == View.GONE);
        assertEquals(reader.getString(R.string.search_failed_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(0, highlighted(reader));

        // the bar closed and opened again searches as before
        reader.findViewById(R.id.btn_search).performClick();
        reader.findViewById(R.id.btn_search).performClick();
        ((EditText) reader.findViewById(R.id.common_search_content)).setText("lighthouse");
        reader.findViewById(R.id.sub_btn_common_search).performClick();
        TestApp.waitFor(() -> highlighted(reader) > 0);
        assertEquals(1, page(reader).getCurChapterNo());
    }

    @Test
    public void aBrokenBookIsRefused() throws IOException {
        // A file with the .epub name but plain text inside, so it cannot be read as a zip.
        File book = TestApp.write(new File(TestApp.storeFolder(), "broken.epub"), "not a zip");
        // The book is handed over to the app, and the reader started from that hand-over is
        // launched.
        ReadingViewAtv reader = TestApp.start(TestApp.nextStarted(TestApp.handOver(book)));
        TestApp.waitFor(reader::isFinishing);
        // The reader must finish with this result code and the open-file error toast.
        assertEquals(2500, Shadows.shadowOf(reader).getResultCode());
        assertEquals(reader.getString(R.string.error_openfile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shelfShowsTheBooksTitleAuthorAndCover() throws IOException {
        File book = writeEpub("river.epub");
        ReaderShelf shelf = TestApp.shelf();
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // The shelf fills in book info and the cover later, so the test waits until the cover
        // bitmap exists before reading the cell.
        TestApp.waitFor(() -> {
            BookInfo info = ReaderDataEntry.getInstance().getBookInfo(book.getPath());
            return info != null && info.getCoverBmp() != null;
        });
        int at = shelf.getDataOperator().getCurDataset().indexOf(book.getPath());
        View cell = grid.getAdapter().getView(at, null, grid);
        // texts() joins each TextView with '|'. The grid cell shows only the shortened title, and
        // any other text view in it is empty.
        assertEquals("The River ...|", texts(cell));
        Drawable cover = ((ImageView) cell.findViewById(R.id.reader_book_cover)).getDrawable();
        // The cover keeps the 60 by 80 size cover() writes.
        assertEquals(60 + "x" + 80, cover.getIntrinsicWidth() + "x" + cover.getIntrinsicHeight());

        shelf.findViewById(R.id.btn_reader_home_listview).performClick();
        ListView list = shelf.findViewById(R.id.reader_home_local_listView);
        // The list layout shows the full title and then the author as its first two texts.
        assertTrue(texts(list.getAdapter().getView(at, null, list)).startsWith(TITLE + "|" + AUTHOR + "|"));
    }

    // ---- the program as the user meets it

    ReadingViewAtv open(File book) {
        // Replaces the field each time, so only the most recently opened reader can be destroyed
        // through it.
        controller = TestApp.read(book);
        return controller.get();
    }

    static ActivityController<BookmarksActivity> bookmarks(ReadingViewAtv reader) {
        // The bookmark button starts BookmarksActivity; its intent is taken from the reader and
        // run in a new controller.
        reader.findViewById(R.id.btn_bookmark).performClick();
        return TestApp.controller(TestApp.nextStarted(reader));
    }

    static void press(ReadingViewAtv reader, int key, int times) {
        for (int i = 0; i < times; i++) {
            // Only ACTION_DOWN is sent, straight to onKeyDown, with no key-up; each call turns one
            // page.
            reader.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    static EPUBPageView page(ReadingViewAtv reader) {
        // The cast holds only while an EPUB book is open in the reader.
        return ((EPUBReadingViewHandler) reader.getViewHandler()).getPageViewShowing();
    }

    static void assertPage(ReadingViewAtv reader, int chapter, int pageNo) {
        // Comparing "chapter/page" strings makes a failure show both numbers at once.
        assertEquals(chapter + "/" + pageNo, page(reader).getCurChapterNo() + "/" + page(reader).getCurPageNo());
    }

    static int size(ReadingViewAtv reader) {
        return page(reader).getWidth() * page(reader).getHeight();
    }

    static Bitmap drawn(ReadingViewAtv reader) {
        EPUBPageView view = page(reader);
        // createBitmap throws if the view has not been laid out yet, because a width or height of
        // 0 is rejected.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of the shown page darker than mid grey. */
    static int darkPixels(ReadingViewAtv reader) {
        // Only the lowest byte, the blue channel, is tested. A black or grey 0xFF202020 counts,
        // white does not, and pure red 0xFFCC0000 counts too since its blue is 0.
        return pixels(reader, c -> (c & 0xFF) < 0x60);
    }

    /** Pixels of the shown page tinted blue by the search highlight. */
    static int highlighted(ReadingViewAtv reader) {
        // Blue minus red above 0x20: 0xFF8080C0 gives 0xC0 - 0x80 = 0x40 and counts, while any
        // grey gives 0 and does not.
        return pixels(reader, c -> (c & 0xFF) - ((c >> 16) & 0xFF) > 0x20);
    }

    /** Pixels of the shown page whose colour passes the test. */
    private static int pixels(ReadingViewAtv reader, IntPredicate test) {
        // Renders the page once and tests every pixel, so the cost is width times height predicate
        // calls.
        Bitmap bitmap = drawn(reader);
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                n += test.test(bitmap.getPixel(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Depth-first over the view tree. Views that are neither TextView nor ViewGroup add nothing,
     * so a row holding title and author texts gives "title|author|".
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    // ---- the test book

    /** An EPUB in the store folder: three chapters of some pages each, an NCX and a cover. */
    static File writeEpub(String name) throws IOException {
        // Lands in the store folder from TestApp, so the shelf lists it; an existing file of the
        // same name is overwritten.
        File file = new File(TestApp.storeFolder(), name);
        file.getParentFile().mkdirs();
        // Closing the stream in try-with-resources writes the zip's central directory; without it
        // the file would not open as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // EPUB needs the mimetype entry first and uncompressed. A STORED entry must have its
            // size and CRC set before putNextEntry, or ZipOutputStream throws.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            // The container points readers to OEBPS/content.opf, so every other path below is
            // relative to OEBPS.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            // Per-chapter fragments collected here are spliced into the OPF manifest and spine and
            // the NCX navMap after the loop.
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            for (int c = 1; c <= CHAPTERS; c++) {
                manifest.append("<item id=\"c").append(c).append("\" href=\"text/ch").append(c)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                // Spine order c1, c2, c3 sets reading order; the playOrder values give the same
                // order in the catalog.
                spine.append("<itemref idref=\"c").append(c).append("\"/>");
                nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c)
                        .append("\"><navLabel><text>Chapter ").append(c)
                        .append("</text></navLabel><content src=\"text/ch").append(c).append(".xhtml\"/></navPoint>");
                StringBuilder body = new StringBuilder("<h1>Chapter " + c + "</h1>");
                // Twelve paragraphs of near-identical length keep each chapter's pages alike; only
                // paragraph 8 gets the extra search word.
                for (int p = 1; p <= 12; p++) {
                    body.append("<p>Paragraph ").append(p).append(" of chapter ").append(c)
                            .append(" follows the river past the mill and the bridge")
                            .append(p == 8 ? " to the lighthouse" : "").append(", where the water turns slow and wide.</p>");
                }
                put(zip, "OEBPS/text/ch" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + c
                        + "</title></head><body>" + body + "</body></html>");
            }
            // The cover meta names the manifest item with id cover, and spine toc names the NCX
            // item.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + TITLE
                    + "</dc:title><dc:creator>" + AUTHOR + "</dc:creator><dc:identifier id=\"id\">river</dc:identifier>"
                    + "<meta name=\"cover\" content=\"cover\"/></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>"
                    + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
                    + "<docTitle><text>" + TITLE + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
            // The cover goes in deflated, the default, like the text entries written by put.
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            zip.write(cover());
        }
        return file;
    }

    /** A 60 x 80 cover, red. */
    static byte[] cover() {
        // eraseColor fills every pixel. PNG is lossless, so the quality argument of 100 has no
        // effect.
        Bitmap cover = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xFFCC0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // Entries use the default DEFLATED method, which needs no size or CRC up front; text is
        // encoded as UTF-8 to match the XML declarations.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
