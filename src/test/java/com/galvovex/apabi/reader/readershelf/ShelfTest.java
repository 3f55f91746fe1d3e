/*
 * Robolectric tests that drive the reader's bookshelf screen through clicks and key events, then
 * check the shown dataset, dialogs, toasts, started intents and the files on disk. Each test
 * writes books into the store folder through the static helpers and opens the shelf with
 * openShelf, which launches the store activity and keeps its controller in the static store field.
 * The shelf loads books, covers and metadata off the calling thread, so each check on loaded data
 * is polled with TestApp.waitFor. The select and read helpers turn a book's index in getCurDataset
 * into a grid or list position, so they rely on the two orders matching.
 */
package com.galvovex.apabi.reader.readershelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.file.FilePathBrowser;
import com.galvovex.apabi.reader.grouping.GroupSelectActivity;
import com.galvovex.apabi.reader.settings.AboutApabiReader;
import com.galvovex.apabi.reader.settings.SettingsHome;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.LicenseService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * JUnit makes a new test instance for each test method, so this rule object is fresh for every
     * test and wraps each one.
     */
    @Rule
    public final TestApp app = new TestApp();
    /**
     * Static so the static helpers can reach it; every openShelf call overwrites it, so a test may
     * only stop or check the store after opening its own shelf.
     */
    static ActivityController<ShuyuanReader> store;

    @Test
    public void listsTheGroupAsGridOrListInPagesAndKeepsTheChoice() throws IOException {
        for (int i = 0; i < 12; i++) {
            writeBook(String.format("book %02d.txt", i), "text " + i);
        }
        ReaderShelf shelf = openShelf();
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // waitFor polls until the condition holds, because the shelf fills its adapter
        // asynchronously.
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 13); // and the user guide
        // The index in the current dataset is also the grid position, so the same value serves as
        // an adapter position below.
        int first = books(shelf).indexOf(new File(TestApp.storeFolder(), "book 00.txt").getPath());
        // The cover bitmap is built in the background, so the test waits until it exists before
        // comparing it with the grid cell.
        TestApp.waitFor(() -> ReaderDataEntry.getInstance().getBookInfo(books(shelf).get(first)).getCoverBmp() != null);
        ImageView cover = grid.getAdapter().getView(first, null, grid).findViewById(R.id.reader_book_cover);
        assertSame(ReaderDataEntry.getInstance().getBookInfo(books(shelf).get(first)).getCoverBmp(),
                ((BitmapDrawable) cover.getDrawable()).getBitmap()); // the default cover with its title
        Bitmap titled = BitmapFactory.decodeFile(ReaderDataEntry.getInstance().getBookInfo(books(shelf).get(first)).getCoverPath());
        // Builds a one-pixel reference: the default cover's corner colour with the title colour
        // drawn over it, so a translucent title colour blends the same way it does on the cover.
        Bitmap titleOnCover = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        titleOnCover.setPixel(0, 0, ReaderDataEntry.getInstance().getDefaultCover().getPixel(0, 0));
        new Canvas(titleOnCover).drawColor(shelf.getResources().getColor(R.color.default_book_cover_title_name_color));
        int[] pixels = new int[titled.getWidth() * titled.getHeight()];
        titled.getPixels(pixels, 0, titled.getWidth(), 0, 0, titled.getWidth(), titled.getHeight());
        // Scans every pixel of the saved cover file for that blended colour.
        assertTrue(IntStream.of(pixels).anyMatch(p -> p == titleOnCover.getPixel(0, 0))); // the title in its colour

        shelf.findViewById(R.id.btn_reader_home_listview).performClick();
        ListView list = shelf.findViewById(R.id.reader_home_local_listView);
        TextView page = shelf.findViewById(R.id.control_listItem_cur_view);
        // Twelve books plus the guide make 13 entries: page 1 shows 10 rows plus the footer row,
        // which gives 11.
        assertEquals(10 + 1, list.getAdapter().getCount()); // a page and the footer
        assertEquals("1/2", page.getText().toString());
        shelf.findViewById(R.id.btn_control_listitem_nextview).performClick();
        assertEquals("2/2", page.getText().toString());
        // Page 2 holds the remaining 13 - 10 = 3 books, plus the footer.
        assertEquals(3 + 1, list.getAdapter().getCount());
        shelf.findViewById(R.id.btn_cnotrol_listitem_preview).performClick();
        assertEquals("1/2", page.getText().toString());

        store.pause().stop().destroy(); // leaving the program saves the settings
        String settings = new String(Files.readAllBytes(new File(ReaderDataEntry.getInstance().getSettingsFilePath()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(settings.contains("<Bookshelf BookshelfState=\"2\" />"));
    }

    @Test
    public void opensBooksFromTheShelfAndTheRecentStripAndShowsTheirProgress() throws IOException {
        // Must be set before the activity is created for the narrower width to apply to its
        // layout.
        RuntimeEnvironment.setQualifiers("w180dp"); // a strip narrower than its covers
        StringBuilder text = new StringBuilder();
        // Four hundred lines make the book span several pages, so turning pages gives a progress
        // above zero.
        for (int i = 0; i < 400; i++) {
            text.append("Line ").append(i).append(" of a long book on the shelf.\n");
        }
        String book = writeBook("long.txt", text.toString()).getPath();
        ReaderShelf shelf = openShelf();
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // Two entries: this book and the guide.
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 2);
        int pos = books(shelf).indexOf(book);
        // The position is passed as the id as well, matching how the grid is clicked elsewhere.
        grid.performItemClick(null, pos, pos);
        assertTrue(read(shelf, TestApp.nextStarted(shelf), book, 2) > 0);

        LinearLayout recent = shelf.findViewById(R.id.recent_scroll_linearLayout);
        // Reading one book leaves exactly one cover in the recent strip.
        assertEquals(1, recent.getChildCount());
        HorizontalScrollView strip = shelf.findViewById(R.id.recent_scroll);
        Canvas screen = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)); // frames drive the scroll
        TestApp.idle(100); // laid out
        shelf.findViewById(R.id.bt_right).performClick();
        // The scroll animation advances only when the strip is drawn, so each poll draws its
        // parent once before checking the offset.
        TestApp.waitFor(() -> { ((View) strip.getParent()).draw(screen); return strip.getScrollX() > 0; });
        shelf.findViewById(R.id.bt_left).performClick();
        TestApp.waitFor(() -> { ((View) strip.getParent()).draw(screen); return strip.getScrollX() == 0; });
        recent.getChildAt(0).findViewById(R.id.reader_book_cover).performClick();
        assertEquals(book, TestApp.nextStarted(shelf).getStringExtra("FilePath"));

        shelf.findViewById(R.id.btn_reader_home_listview).performClick();
        ListView list = shelf.findViewById(R.id.reader_home_local_listView);
        // The list order of this book and the guide is not fixed, so the row is found by asking
        // which path sits at index 0.
        int row = shelf.mBodyView.getPathOfIndex(0).equals(book) ? 0 : 1;
        list.performItemClick(null, row, row);
        // Reads three more pages from where the last read stopped, so the returned progress is the
        // one the row must show.
        int progress = read(shelf, TestApp.nextStarted(shelf), book, 3);
        ProgressBar bar = list.getAdapter().getView(row, null, list).findViewById(R.id.reader_home_listitem_rating_bar);
        assertEquals(progress, bar.getProgress());
    }

    @Test
    public void importsABookWithTheFileBrowser() throws IOException {
        // A folder outside the store folder, so the book has to be found through the browser.
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
        File book = TestApp.write(new File(other, "imported.txt"), "An imported book.\n");
        // A .doc file in the same folder checks that the browser lists only readable books.
        TestApp.write(new File(other, "letter.doc"), "no book");
        ReaderShelf shelf = openShelf();
        shelf.findViewById(R.id.btn_reader_home_bottom_open_file).performClick();
        AlertDialog browserDlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.reader_open_file), Shadows.shadowOf(browserDlg).getTitle().toString());
        FilePathBrowser browser = browserDlg.findViewById(R.id.reader_settings_browse_file_path);
        // Row 0 is the parent entry; clicking it moves up one level, where the Other folder is
        // expected to be listed.
        browser.performItemClick(null, 0, 0); // "../"
        int row = browser.getCurFileList().indexOf(other);
        browser.performItemClick(null, row, row);
        assertEquals(2, browser.getCurFileList().size()); // "../" and the book, not the letter
        row = browser.getCurFileList().indexOf(book);
        browser.performItemClick(null, row, row);
        // Confirming opens the chosen book at once, as the next started intent shows.
        browserDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(book.getPath(), TestApp.nextStarted(shelf).getStringExtra("FilePath"));
        // The import is stored asynchronously; the book must end up in the group the shelf is
        // currently showing.
        TestApp.waitFor(() -> ReaderDatabase.getInstance().getFileInfoTableManager().getGroupIdOfFile(book.getPath())
                == shelf.getCurGroupId());
    }

    @Test
    public void searchesTheShelfAndTheStore() throws IOException {
        writeBook("Harbour Lights.txt", "A story.\n");
        // The file name, title and author all differ, so each search key below can match only one
        // field.
        String epub = writeEpub("riverside.epub", "The Flow", "Ann Walker").getPath();
        ReaderShelf shelf = openShelf();
        GridView grid = shelf.findViewById(R.id.home_gridView);
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 3);
        // Author search works only after the EPUB metadata has been parsed into the database,
        // which happens in the background.
        TestApp.waitFor(() -> "Ann Walker".equals(ReaderDatabase.getInstance().getFileInfoTableManager().getFileInfo(epub).getAuthor()));
        // The lower-case "harbour" still matching "Harbour Lights" shows that matching ignores
        // case.
        for (String key : new String[] {"harbour", "Walker", "riverside"}) { // title, author, file name
            search(shelf, key);
            assertEquals(1, ((GridView) shelf.findViewById(R.id.home_gridView)).getAdapter().getCount());
        }
        // Clears earlier toasts so the latest one can only come from the failing search.
        ShadowToast.reset();
        search(shelf, "nothing");
        assertEquals(0, ((GridView) shelf.findViewById(R.id.home_gridView)).getAdapter().getCount());
        assertEquals(shelf.getString(R.string.empty_search_result), ShadowToast.getTextOfLatestToast());

        shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back leaves the search results instead of finishing the shelf; the full group of three
        // returns under its group title.
        shelf.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // leaves the results
        assertFalse(shelf.isFinishing());
        assertEquals(3, ((GridView) shelf.findViewById(R.id.home_gridView)).getAdapter().getCount());
        assertEquals(shelf.getString(R.string.group_name_local),
                ((TextView) shelf.findViewById(R.id.home_bookList_tittle)).getText().toString());

        shelf.findViewById(R.id.btn_reader_home_listview).performClick();
        ((TextView) shelf.findViewById(R.id.textview_reader_home_search_content)).setText("poetry");
        shelf.findViewById(R.id.btn_reader_search_in_xuezhi).performClick();
        Intent online = TestApp.nextStarted(shelf);
        assertEquals(ShuyuanReader.class.getName(), online.getComponent().getClassName());
        assertEquals("poetry", online.getStringExtra("kw"));
        // Handing the query to the store activity finishes the shelf.
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void editModeSelectsSortsMovesAndDeletes() throws IOException {
        // Written out of alphabetical order, so a correct title order cannot come from the order
        // the files were written.
        String b = writeBook("b.txt", "b\n").getPath();
        String c = writeBook("c.txt", "c\n").getPath();
        String a = writeBook("a.txt", "a\n").getPath();
        ReaderShelf shelf = openShelf();
        TestApp.waitFor(() -> books(shelf).size() == 4);
        // The same button enters edit mode here; it moves books once books are selected.
        shelf.findViewById(R.id.btn_reader_home_bottom_edit_or_move_button).performClick();
        // In edit mode this button opens the sort choices instead of the group list.
        shelf.findViewById(R.id.btn_reader_home_bottom_group_or_sort_button).performClick();
        ((ListView) shelf.findViewById(R.id.listview_sort_choices_content)).performItemClick(null, 1, 1); // title
        List<String> sorted = books(shelf);
        // Title sort must give a before b before c; the guide may fall anywhere.
        assertTrue(sorted.indexOf(a) < sorted.indexOf(b) && sorted.indexOf(b) < sorted.indexOf(c));

        select(shelf, a, c);
        shelf.findViewById(R.id.btn_reader_home_bottom_delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text carries the number of selected books.
        assertEquals("Delete the 2 selected books?", ((TextView) confirm.findViewById(R.id.confirm_message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs off the test thread, so the test polls until both files are gone.
        TestApp.waitFor(() -> !new File(a).exists() && !new File(c).exists());
        // Only b and the guide remain.
        assertEquals(2, books(shelf).size());

        select(shelf, b);
        shelf.findViewById(R.id.btn_reader_home_bottom_edit_or_move_button).performClick(); // move
        GroupSelectActivity chooser = TestApp.startNext(shelf);
        ListView groups = chooser.findViewById(R.id.view_group_list);
        long download = ConstantHolder.getInstance().getDownloadGroupId();
        // The download group sits in row 0 or row 1, so row 0's item id decides which; its id is
        // passed as the clicked id.
        int row = groups.getAdapter().getItemId(0) == download ? 0 : 1;
        groups.performItemClick(null, row, download);
        // Hands the chooser's result back to the shelf, which then moves the selected book.
        TestApp.returnResult(chooser, shelf);
        assertFalse(books(shelf).contains(b));
        assertTrue(ReaderDataEntry.getInstance().getBooklistOfGroup(download).contains(b));

        shelf.findViewById(R.id.btn_reader_home_bottom_quit_button).performClick(); // done
        assertFalse(shelf.isEditMode());
        openGroup(shelf, shelf.getString(R.string.group_name_download));
        // The download group keeps its own sort type, unaffected by the sort chosen in the local
        // group.
        assertNotEquals("Title", shelf.getDataOperator().getCurSortType());
        openGroup(shelf, shelf.getString(R.string.group_name_local));
        // Returning to the local group restores the title sort chosen for it earlier.
        assertEquals("Title", shelf.getDataOperator().getCurSortType()); // kept for its group
    }

    @Test
    public void contextMenuDeletesAfterAskingAndShowsDetails() throws IOException {
        String book = writeBook("menu.txt", "menu\n").getPath();
        String other = writeBook("other.txt", "other\n").getPath();
        ReaderShelf shelf = openShelf();
        TestApp.waitFor(() -> books(shelf).size() == 3);
        // contextMenu opens the long-press menu for a shelf position and returns its item list.
        ListView items = TestApp.contextMenu(shelf, books(shelf).indexOf(other));
        assertEquals(2, items.getAdapter().getCount()); // no give back for a book of one's own
        // Item 1 is the details entry for a book of one's own.
        items.performItemClick(null, 1, 0);
        String detail = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The details message is passed as the failure text so a mismatch shows it; the title is
        // the file name without its extension.
        assertTrue(detail, detail.contains("Title: other") && detail.contains("Author: ") && detail.contains(other));

        // Item 0 deletes, but only after the question below is confirmed.
        TestApp.contextMenu(shelf, books(shelf).indexOf(book)).performItemClick(null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"menu\" from the shelf and the device?", Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !new File(book).exists());
        // The deleted book leaves other.txt and the guide.
        assertEquals(2, ((GridView) shelf.findViewById(R.id.home_gridView)).getAdapter().getCount());
    }

    @Test
    public void givesBorrowedBooksBackAlsoBeforeABatchDelete() throws Exception {
        // A thread-safe list, because the stub server records requests off the test thread while
        // the test reads the count.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Records each request path and then lets the normal licence service answer it.
        StubServer.register(LicenseService.HOST, exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            new LicenseService().handle(exchange);
        });
        try {
            ReaderShelf shelf = openShelf();
            TestApp.waitFor(() -> books(shelf).size() == 1); // the user guide: the shelf has loaded
            // Created only after the shelf has loaded; addDownloadBook places it in the download
            // group.
            File lent = borrowedBook("lent");
            openGroup(shelf, shelf.getString(R.string.group_name_download));
            TestApp.waitFor(() -> books(shelf).equals(Arrays.asList(lent.getPath())));
            ListView items = TestApp.contextMenu(shelf, 0);
            // For a borrowed book, item 1 becomes the return action in place of details.
            assertEquals("Return book", items.getAdapter().getItem(1).toString());
            items.performItemClick(null, 1, 0);
            // The stub service refuses the return, and its refusal text shows as a toast.
            TestApp.waitFor(() -> LicenseService.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
            // A refused return leaves both the book and its voucher on disk.
            assertTrue(lent.exists() && new File(lent.getParentFile().getParentFile(), "Voucher/lent.cvx").exists());
            assertEquals(Arrays.asList(lent.getPath()), books(shelf)); // still on the shelf

            shelf.findViewById(R.id.btn_reader_home_bottom_edit_or_move_button).performClick();
            select(shelf, lent.getPath());
            shelf.findViewById(R.id.btn_reader_home_bottom_delete_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.waitFor(() -> !lent.exists());
            // One request came from the menu return and one from the batch delete, which tries the
            // return before removing the file.
            assertEquals(2, requests.size()); // the batch delete, too, asked for the return before the book went
        } finally {
            // Restores the plain service so later tests do not record into this test's list.
            StubServer.register(LicenseService.HOST, new LicenseService());
        }
    }

    @Test
    public void menuKeyOpensSettingsAboutAndExits() {
        ReaderShelf shelf = openShelf();
        menuItem(shelf, R.id.item_set);
        // Settings are started for a result, while About is started as a plain activity, so each
        // is read from a different shadow queue.
        assertEquals(SettingsHome.class.getName(), Shadows.shadowOf(shelf).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menuItem(shelf, R.id.item_about);
        assertEquals(AboutApabiReader.class.getName(), Shadows.shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        menuItem(shelf, R.id.item_exit);
        assertTrue(shelf.isFinishing());
        // Exit finishes the store activity as well as the shelf.
        assertTrue(store.get().isFinishing());
    }

    private static void menuItem(ReaderShelf shelf, int item) {
        // The menu key shows the menu as a dialog, which is then the latest dialog.
        shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(item).performClick();
        // Choosing an item must also close the menu.
        assertFalse(menu.isShowing());
    }

    /** Taps books in edit mode. */
    static void select(ReaderShelf shelf, String... paths) {
        for (String path : paths) {
            // Uses the index in the current dataset as the grid position; a path not shown gives
            // -1.
            int pos = books(shelf).indexOf(path);
            ((AbsListView) shelf.findViewById(R.id.home_gridView)).performItemClick(null, pos, pos);
        }
    }

    static List<String> books(ReaderShelf shelf) {
        // Holds whatever the shelf currently shows, including search results, in display order.
        return shelf.getDataOperator().getCurDataset();
    }

    private static void search(ReaderShelf shelf, String key) {
        // Opens the search bar first, so the query field and execute button are present.
        shelf.findViewById(R.id.btn_reader_home_bottom_search).performClick();
        ((TextView) shelf.findViewById(R.id.textview_reader_home_search_content)).setText(key);
        shelf.findViewById(R.id.btn_reader_home_search_execute).performClick();
    }

    /** Turns pages in the reader the shelf started and goes back; returns the progress handed back. */
    static int read(ReaderShelf shelf, Intent reading, String book, int pages) {
        // The started intent must name the book in its FilePath extra.
        assertEquals(book, reading.getStringExtra("FilePath"));
        ActivityController<ReadingViewAtv> controller = TestApp.reader(reading);
        ReadingViewAtv reader = controller.get();
        for (int i = 0; i < pages; i++) {
            // Volume down turns one page; idling lets each turn finish before the next one.
            reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            TestApp.idle(100);
        }
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the reader down to destroy so it stores its result before the result is handed to
        // the shelf.
        controller.pause().stop().destroy();
        TestApp.returnResult(reader, shelf);
        // -1 is returned if the reader set no Progress extra.
        return Shadows.shadowOf(reader).getResultIntent().getIntExtra("Progress", -1);
    }

    /** Opens a group from the group list, as the group button does. */
    static void openGroup(ReaderShelf shelf, String name) {
        // Outside edit mode this button opens the group list activity.
        shelf.findViewById(R.id.btn_reader_home_bottom_group_or_sort_button).performClick();
        Activity groups = TestApp.startNext(shelf);
        ListView list = groups.findViewById(R.id.view_group_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Group titles show the name followed by " (", so matching on that keeps one name from
            // matching a longer name that starts with it.
            if (((TextView) list.getChildAt(i).findViewById(R.id.group_title)).getText().toString().startsWith(name + " (")) {
                list.getChildAt(i).performClick();
            }
        }
        TestApp.returnResult(groups, shelf);
        // Gives the shelf time to load the chosen group.
        TestApp.idle(100);
    }

    /** The shelf as the store opens it; the store is kept, to be left. */
    static ReaderShelf openShelf() {
        // Skipped before launch, so the guide does not cover the store on start.
        TestApp.skipGuide();
        store = TestApp.launchController();
        return TestApp.shelf(store.get());
    }

    static File writeBook(String name, String text) throws IOException {
        return TestApp.write(new File(TestApp.storeFolder(), name), text);
    }

    static File writeEpub(String name, String title, String author) throws IOException {
        // A minimal EPUB with a mimetype, a container pointing at content.opf, metadata with title
        // and creator, and one chapter; title and author are inserted as raw text, so they must
        // not contain XML markup characters.
        String[][] parts = {{"mimetype", "application/epub+zip"},
            {"META-INF/container.xml", "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
            {"content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator></metadata><manifest>"
                + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>"},
            {"c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Down the river.</p></body></html>"}};
        File file = new File(TestApp.storeFolder(), name);
        // Entries are written in the array order, so mimetype comes first.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * A book the store lent and the program downloaded: its licence (voucher) lies in the Voucher
     * folder beside the book's folder and names the licence server.
     */
    static File borrowedBook(String name) throws IOException {
        // Book and voucher sit in sibling folders under this one, which is where the shelf expects
        // a downloaded book's voucher.
        File shop = new File(TestApp.storeFolder(), "Cache/OnlineShop/apabi/EBook");
        File book = TestApp.write(new File(shop, "CEBX/" + name + ".cebx"), "A lent book.");
        LocalDate today = LocalDate.now();
        // The voucher's validity runs from three days ago to 27 days ahead, so it is valid
        // whenever the test runs, and its rights issuer points at the stub host.
        TestApp.write(new File(shop, "Voucher/" + name + ".cvx"), "<License><Agreement><Asset><RightsIssuerURI>http://" + LicenseService.HOST
                + "/ri</RightsIssuerURI></Asset><Permission><View><Constraint><Datetime><Start>" + today.minusDays(3)
                + "T00:00:00</Start><End>" + today.plusDays(27) + "T00:00:00</End></Datetime></Constraint></View>"
                + "</Permission></Agreement></License>");
        ReaderDataEntry.getInstance().addDownloadBook(book.getPath()); // as the download does when done
        return book;
    }
}
