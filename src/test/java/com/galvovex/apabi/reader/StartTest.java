/*
 * Robolectric tests of how the program starts: guide pages on the first launch, the store page
 * afterwards, the offline fallback to the shelf, and files handed over by other apps. The TestApp
 * rule supplies launching, waiting and activity-result helpers. Books are written into the store
 * folder, where both the shelf and the hand-over path look.
 */
package com.galvovex.apabi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.Viewpager;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.calledbyapp.ReadingActivityCaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void firstLaunchShowsGuideThenStoreAndLaterLaunchesSkipIt() {
        Activity guide = TestApp.launch();
        assertTrue(guide instanceof Viewpager);
        // The first launch must already have unpacked the fallback font under the reader root
        // while the guide is showing.
        File root = new File(ReaderDataEntry.getInstance().getApabiReaderRoot());
        assertTrue(new File(root, "Resource/Font/DroidSansFallback.ttf").isFile());

        ViewPager pages = guide.findViewById(R.id.viewpager);
        // Jumps to the last guide page without smooth scrolling, then idles so the pager settles
        // before its start button is clicked.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        TestApp.idle(100);
        guide.findViewById(R.id.iv_start_shuyuan).performClick();
        ShuyuanReader store = TestApp.startNext(guide);
        assertEquals("http://" + System.getProperty("shuyuan.store") + "/appstart.html", Shadows.shadowOf(TestApp.webView(store)).getLastLoadedUrl());

        // A second launch in the same test lands straight on the store, so the guide shows only
        // once.
        assertTrue(TestApp.launch() instanceof ShuyuanReader);
    }

    @Test
    public void storeLeadsToShelfWithTheStoreFolderBooks() throws IOException {
        File book = writeBook("shelf book.txt");
        ReaderShelf shelf = TestApp.shelf();
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // The shelf fills in after launch, so the test polls until a cover named after the file,
        // without its extension, appears.
        TestApp.waitFor(() -> TestApp.coverOf(grid, "shelf book") >= 0);

        // Offline, the store's dialog sends the user to the shelf; the book written earlier must
        // survive the switch.
        TestApp.offline();
        ShuyuanReader offline = TestApp.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ReaderShelf.class.getName(), TestApp.nextStarted(offline).getComponent().getClassName());
        assertTrue(book.isFile());
    }

    @Test
    public void fileFromAnotherAppOpensInReaderAndIsRecorded() throws IOException {
        File book = writeBook("handed over.txt");
        Activity splash = TestApp.handOver(book);
        Intent reading = TestApp.nextStarted(splash);
        assertEquals(ReadingViewAtv.class.getName(), reading.getComponent().getClassName());
        assertEquals(book.getPath(), reading.getStringExtra("FilePath"));

        ReadingViewAtv reader = TestApp.reader(reading).get();
        reader.finish();
        // The splash records the book and finishes only once the reader's result comes back.
        TestApp.returnResult(reader, splash);
        BookInfo recent = ReaderDataEntry.getInstance().getRecentReadingMgr().getRecentBookList().get(0);
        assertEquals(book.getPath(), recent.getFilePath());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unsupportedFileIsRefusedAndCfxGoesToTheCaller() throws IOException {
        Activity splash = TestApp.handOver(writeBook("notes.doc"));
        // An unsupported extension ends the splash after a toast, so the test waits for finishing
        // rather than a started activity.
        TestApp.waitFor(splash::isFinishing);
        assertEquals(splash.getString(R.string.error_unsupported_file_format), ShadowToast.getTextOfLatestToast());

        Activity cfx = TestApp.handOver(writeBook("borrowed.cfx"));
        assertEquals(ReadingActivityCaller.class.getName(), TestApp.nextStarted(cfx).getComponent().getClassName());
    }

    private static File writeBook(String name) throws IOException {
        return TestApp.write(new File(TestApp.storeFolder(), name), "Chapter 1\nA book handed to the reader.\n");
    }
}
