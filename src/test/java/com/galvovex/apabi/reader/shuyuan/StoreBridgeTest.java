/*
 * Tests the bridge between the store's web page and the app by calling the bridge's methods as the
 * page's script would and checking the scripts the app sends back. Page wraps a store activity and
 * its bridge: call runs each bridge method on a separate thread and then drains the main looper,
 * and waitFor runs the looper task by task, recording every new script the WebView loaded, until a
 * condition holds. Stub servers for the store, licences and upgrades stand in for the network, and
 * helper methods set up files on them before the page asks for them.
 */
package com.galvovex.apabi.reader.shuyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.calledbyapp.ReadingActivityCaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.LicenseService;
import stubserver.StoreService;
import stubserver.UpgradeService;

/** The store's page and the program, through the page's bridge; the tests play the page. */
@RunWith(RobolectricTestRunner.class)
public class StoreBridgeTest {
    static final String STORE = "http://" + System.getProperty("shuyuan.store");

    /**
     * The same TestApp rule as in the settings tests sets up the app and the stub servers'
     * environment.
     */
    @Rule
    public final TestApp app = new TestApp();

    /**
     * Opens the shelf from the page, searches from it, and checks that the new screen loaded the
     * store server's search page and that the server really answers it.
     */
    @Test
    public void searchFromTheShelfLoadsTheStoreServersSearchPage() throws Exception {
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaGotoBookShelf());
        ReaderShelf shelf = TestApp.startNext(page.store);
        ((TextView) shelf.findViewById(R.id.textview_reader_home_search_content)).setText("数学 book");
        shelf.findViewById(R.id.btn_reader_search_in_xuezhi).performClick();

        // The search starts another screen with a WebView, whose last loaded URL is the search
        // page.
        String url = Shadows.shadowOf(TestApp.webView(TestApp.startNext(shelf))).getLastLoadedUrl();
        // The query is URL-encoded UTF-8 with the space written as a plus sign.
        assertEquals(STORE + "/index/search?type=book&wd=%E6%95%B0%E5%AD%A6+book", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Results for 数学 book"));
        }
    }

    @Test
    public void backAsksThePageWhichGoesBackOrAsksToLeave() throws Exception {
        Page page = new Page(TestApp.store());
        // Back does not leave the store; it sends a script asking the page what to do.
        page.store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:jsGoBack()", page.last());

        // the page had gone on from the start page to a book's page
        ShadowWebView view = Shadows.shadowOf(TestApp.webView(page.store));
        // Two history entries make a page to go back to, so javaGoBackDefault lands on the start
        // page.
        view.pushEntryToHistory(STORE + "/appstart.html");
        view.pushEntryToHistory(STORE + "/book/7");
        page.run(() -> page.bridge.javaGoBackDefault());
        assertEquals(STORE + "/appstart.html", TestApp.webView(page.store).getOriginalUrl());

        page.run(() -> page.bridge.javaExitReader());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.store.getString(R.string.prompt_exit), Shadows.shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work runs on the main looper, so it is drained before checking
        // that the store is finishing.
        page.idle();
        assertTrue(page.store.isFinishing());
    }

    @Test
    public void comingBackTellsThePageAndWithoutNetworkLeaves() throws Exception {
        // Skipping the guide lets the launch go straight to the store screen.
        TestApp.skipGuide();
        ActivityController<ShuyuanReader> store = TestApp.launchController();
        Page page = new Page(store.get());
        // the user went to another screen and comes back
        store.pause().stop().restart().start().resume();
        page.idle();
        assertEquals("javascript:jsGotoPlatform()", page.last());

        // The store is stopped before the network goes away, so the check happens on restart.
        store.pause().stop();
        TestApp.offline();
        store.restart();
        assertTrue(store.get().isFinishing());
    }

    @Test
    public void everyStartOfTheStoreChecksForAnAppUpdate() {
        ShadowLog.clear();
        TestApp.store();
        TestApp.store();
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("UmengUpdateAgent").size() == 2);
    }

    @Test
    public void downloadOfANamedBookEndsInTheLicenceRefusal() throws Exception {
        // The trigger names the book's content URL on the store server and a rights issuer URL;
        // the licence stub answers with its refusal text.
        String trigger = "<Trigger><RORequestTrigger><ROTips id=\"book-7\"><Asset>"
                + "<RightsIssuerURI type=\"Borrow\">http://www.rights.example/ri</RightsIssuerURI>"
                + "<ContentURI>" + STORE + "/book-7.cebx</ContentURI>"
                + "<FileFormat>CEBX</FileFormat><ClientData>k=apabi</ClientData></Asset></ROTips>"
                + "</RORequestTrigger></Trigger>";
        Files.write(new File(StoreService.root(), "book-7.cfx").toPath(), trigger.getBytes(StandardCharsets.UTF_8));
        Page page = new Page(TestApp.store());
        assertEquals(JsInteraction.BOOK_STATE_NOTDOWNLOADED, (int) page.call(() -> page.bridge.javaGetBookState("book-7")));
        // Progress scripts are sent only between javaStartNotify and javaStopNotify.
        page.run(() -> page.bridge.javaStartNotify());
        page.run(() -> page.bridge.javaDownloadBook(STORE + "/book-7.cfx", "book-7"));
        // Progress -1 is the last script the page waits for; the download runs in the background,
        // so waitFor is used rather than idle.
        page.waitFor(() -> page.sent.contains("javascript:jsUpdateProgress('-1', 'book-7')"));
        page.run(() -> page.bridge.javaStopNotify());
        // sent holds every distinct script seen, so progress 3 sent earlier in the download is
        // still found.
        assertTrue(page.sent.contains("javascript:jsUpdateProgress('3', 'book-7')"));
        assertEquals(LicenseService.REFUSAL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookInTheStoreFolderOpensButCountsAsNotDownloadedWithoutLicence() throws Exception {
        Page page = new Page(TestApp.store());
        // The folder is built from the cache root, the online shop folder, the default dir name
        // and the CEBX path, the same way the app finds a store book.
        File book = new File(ReaderDataEntry.getInstance().getApabiReaderCacheRoot() + JusCenter.getOnlineShopDefaultDirName()
                + "/" + JusCenter.getApabiDefaultDirName() + JusCenter.EBOOK_CEBX_PATH, "book-8.cebx");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "Chapter 1\nBought.\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(JsInteraction.BOOK_STATE_NOTDOWNLOADED, (int) page.call(() -> page.bridge.javaGetBookState("book-8")));
        page.run(() -> page.bridge.javaOpenBook("book-8"));
        Intent reading = TestApp.nextStarted(page.store);
        assertEquals(ReadingViewAtv.class.getName(), reading.getComponent().getClassName());
        // The reader is given the book's full path in the FilePath extra.
        assertEquals(book.getPath(), reading.getStringExtra("FilePath"));
    }

    @Test
    public void keysNetworkAndLocalWebFiles() throws Exception {
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaSetKey("grade", "3"));
        // another app has the reader open a book, which sets the reader up anew; the user comes back
        File book = TestApp.write(new File(TestApp.storeFolder(), "handed.cebx"), "A book another app hands over.\n");
        // Opening a book from another app runs the reader's setup again; the key must still be
        // there for this page and for a new store.
        TestApp.nextStarted(Robolectric.buildActivity(ReadingActivityCaller.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get());
        assertEquals("3", page.call(() -> page.bridge.javaGetKey("grade")));
        Page later = new Page(TestApp.store());
        assertEquals("3", later.call(() -> later.bridge.javaGetKey("grade")));

        File version = new File(ReaderDataEntry.getInstance().getApabiReaderWebResourceRoot(), "default/version.xml");
        Files.write(version.toPath(), "<Root><Version value=\"12\"/></Root>".getBytes(StandardCharsets.UTF_8));
        // Paths given to the file checks are relative to the web resource root.
        assertTrue(later.call(() -> later.bridge.javaIsFileExist("default/version.xml")));
        assertFalse(later.call(() -> later.bridge.javaIsFileExist("default/missing.html")));
        // The version is read from the Version element's value attribute of the named XML file.
        assertEquals(12, (int) later.call(() -> later.bridge.javaGetWebVersion("default/version.xml")));

        assertTrue(later.call(() -> later.bridge.javaIsNetworkExist()));
        TestApp.offline();
        // After TestApp.offline the same call reports no network.
        assertFalse(later.call(() -> later.bridge.javaIsNetworkExist()));
    }

    @Test
    public void messagesDialogsAndTheLoadingDialog() throws Exception {
        Page page = new Page(TestApp.store());
        // Type 0 shows the text as a toast and needs no title.
        page.run(() -> page.bridge.javaShowMessage(0, null, "Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        page.run(() -> page.bridge.javaShowMessage(1, "Notes", "Delete them?"));
        // The negative button makes the page receive result '1', and the positive button result
        // '0'.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        page.idle();
        assertEquals("javascript:jsOnDialogClickResult('1')", page.last());
        page.run(() -> page.bridge.javaMessage("Class", "Join it?", "Join"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Join", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.idle();
        assertEquals("javascript:jsOnDialogClickResult('0')", page.last());

        // The loading dialog is shown and hidden by the same method; the dialog kept here is
        // checked after it is hidden.
        page.run(() -> page.bridge.javaLoadingDialog(true));
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        page.run(() -> page.bridge.javaLoadingDialog(false));
        assertFalse(loading.isShowing());
    }

    @Test
    public void attachmentFileSizeScreenAndKeyboard() throws Exception {
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaClickAttachment(STORE + "/notes.pdf"));
        Intent view = TestApp.nextStarted(page.store);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(STORE + "/notes.pdf"), view.getData());

        // The file is 5 KiB plus 10 bytes, and the size is expected as 5.
        File picture = new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH, "size.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[5 * 1024 + 10]);
        // The path may carry the store's URI prefix, which is removed before the file is looked
        // up; a file that is not there gives -1.
        assertEquals(5L, (long) page.call(() -> page.bridge.javaGetFileSize(ShuyuanConfig.SHUYUAN_URI_PREFIX + picture.getPath())));
        assertEquals(-1L, (long) page.call(() -> page.bridge.javaGetFileSize(picture.getPath() + ".none")));

        DisplayMetrics screen = page.store.getResources().getDisplayMetrics();
        // The resolution comes back as a small script object literal built from the display's
        // pixel size.
        assertEquals("{width:" + screen.widthPixels + ", height:" + screen.heightPixels + "}",
                page.call(() -> page.bridge.jsGetResolution()));

        InputMethodManager keyboard = (InputMethodManager) page.store.getSystemService(Context.INPUT_METHOD_SERVICE);
        page.run(() -> page.bridge.javaSwitchInputManagerStatus(true));
        assertTrue(Shadows.shadowOf(keyboard).isSoftInputVisible());
        page.run(() -> page.bridge.javaSwitchInputManagerStatus(false));
        assertFalse(Shadows.shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void webPackageUpgradesAtOnceOrAtTheNextStart() throws Exception {
        // Version 5 is offered while the page says it has version 4, so there is an upgrade.
        byte[] package5 = offerWebPackage(5);
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaCheckUpgradeWeb("school", 4, true));
        File zip = new File(ReaderDataEntry.getInstance().getApabiReaderWebResourceZipDir(), "school.zip");
        // The zip is complete when its size equals the offered package; until the next start the
        // web files keep version 0.
        TestApp.waitFor(() -> zip.length() == package5.length);
        assertEquals(0, (int) page.call(() -> page.bridge.javaGetWebVersion("default/version.xml")));

        // The next store start unpacks the waiting zip, raising the version to 5, and deletes it.
        Page next = new Page(TestApp.store());
        assertEquals(5, (int) next.call(() -> next.bridge.javaGetWebVersion("default/version.xml")));
        assertFalse(zip.exists());

        // With false the upgrade is applied at once and the page gets a state script.
        offerWebPackage(6);
        next.run(() -> next.bridge.javaCheckUpgradeWeb("school", 5, false));
        next.waitFor(() -> next.last().startsWith("javascript:jsNotifyUpgradeWebState"));
        // State '0' with the app's success text is sent once the new version is unpacked.
        assertEquals("javascript:jsNotifyUpgradeWebState('0', '升级成功')", next.last());
        assertEquals(6, (int) next.call(() -> next.bridge.javaGetWebVersion("default/version.xml")));
    }

    /** The upgrade server names a web package of the given version, for every organization. */
    private static byte[] offerWebPackage(int version) throws Exception {
        // The upgrade stub serves files from this folder: the package zip and the upgrade.xml that
        // points to it.
        File dir = new File(UpgradeService.root(), "upload/EduWebApp");
        dir.mkdirs();
        File zip = new File(dir, "web-" + version + ".zip");
        // The zip holds a single version.xml, so unpacking it sets the web version to the offered
        // number.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("default/version.xml"));
            out.write(("<Root><Version value=\"" + version + "\"/></Root>").getBytes(StandardCharsets.UTF_8));
        }
        String xml = "<Upgrade><UpdatePath version=\"" + version + "\" orgid=\"default\">http://"
                + UpgradeService.HOST + "/upload/EduWebApp/" + zip.getName() + "</UpdatePath></Upgrade>";
        Files.write(new File(dir, "upgrade.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The bytes are returned so a test can compare the downloaded file's length with the
        // package.
        return Files.readAllBytes(zip.toPath());
    }

    /**
     * A bridge call that returns nothing but may throw a checked exception, which Runnable cannot.
     */
    interface Call {
        void run() throws Exception;
    }

    /** The store's page: calls the bridge as the page's script does, and notes what it is sent. */
    static final class Page {
        final ShuyuanReader store;
        final JsInteraction bridge;
        /**
         * Each script seen in the WebView, in order, without a repeat of the one just before.
         */
        final List<String> sent = new ArrayList<>();

        Page(ShuyuanReader store) {
            this.store = store;
            this.bridge = TestApp.bridge(store);
        }

        /** Calls the bridge on a thread of the WebView's own, as the page's script does. */
        <T> T call(Callable<T> call) throws Exception {
            // The call runs on its own thread and the test waits for it; an exception inside
            // arrives wrapped by get.
            FutureTask<T> task = new FutureTask<>(call);
            new Thread(task, "JavaBridge").start();
            T result = task.get();
            // Work the call posted to the main looper is run before the result is handed back.
            idle();
            return result;
        }

        void run(Call call) throws Exception {
            call(() -> {
                call.run();
                return null;
            });
        }

        /** The last script the program sent to the page. */
        String last() {
            // Scripts are sent by loading a javascript: URL, so the last loaded URL is the last
            // script.
            return Shadows.shadowOf(TestApp.webView(store)).getLastLoadedUrl();
        }

        void idle() {
            // A condition that always holds runs the looper until it is idle and then returns.
            waitFor(() -> true);
        }

        /**
         * Runs the main looper one task at a time until the condition holds (20 s at most), noting
         * each script the program sends to the page.
         */
        void waitFor(BooleanSupplier condition) {
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                while (!main.isIdle()) {
                    main.runOneTask();
                    String url = last();
                    // A script is recorded after each task, so several scripts in one drain are
                    // all kept, but the same script loaded twice in a row is recorded once.
                    if (url != null && (sent.isEmpty() || !url.equals(sent.get(sent.size() - 1)))) {
                        sent.add(url);
                    }
                }
                if (condition.getAsBoolean()) {
                    return;
                }
                // Fails the test once 20 seconds of real time have passed.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Robolectric's clock is moved on 10 ms so delayed main-thread tasks come due, and
                // a real 10 ms sleep lets background threads such as downloads make progress.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
