package com.galvovex.apabi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.Viewpager;
import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.calledbyapp.ReadingActivityCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestApp.startServers();
    }

    @Test
    public void firstLaunchShowsGuideThenStoreAndLaterLaunchesSkipIt() {
        Activity guide = TestApp.launch();
        assertTrue(guide instanceof Viewpager);
        File root = new File(ReaderDataEntry.getInstance().getApabiReaderRoot());
        assertTrue(new File(root, "Resource/Font/DroidSansFallback.ttf").isFile());

        ViewPager pages = guide.findViewById(R.id.viewpager);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        TestApp.idle(100);
        guide.findViewById(R.id.iv_start_shuyuan).performClick();
        ShuyuanReader store = TestApp.start(TestApp.nextStarted(guide));
        assertEquals("http://" + System.getProperty("shuyuan.store") + "/appstart.html", Shadows.shadowOf(webView(store)).getLastLoadedUrl());

        assertTrue(TestApp.launch() instanceof ShuyuanReader);
    }

    @Test
    public void storeLeadsToShelfWithTheStoreFolderBooks() throws IOException {
        File book = writeBook("shelf book.txt");
        skipGuide();
        ShuyuanReader store = TestApp.launch();
        jsInteraction(store).javaGotoBookShelf();
        ReaderShelf shelf = TestApp.start(TestApp.nextStarted(store));
        TestApp.waitFor(() -> ((GridView) shelf.findViewById(R.id.home_gridView)).getAdapter().getCount() == 1);

        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShuyuanReader offline = TestApp.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ReaderShelf.class.getName(), TestApp.nextStarted(offline).getComponent().getClassName());
        assertTrue(book.isFile());
    }

    @Test
    public void fileFromAnotherAppOpensInReaderAndIsRecorded() throws IOException {
        File book = writeBook("handed over.txt");
        Activity splash = handOver(book);
        Intent reading = TestApp.nextStarted(splash);
        assertEquals(ReadingViewAtv.class.getName(), reading.getComponent().getClassName());
        assertEquals(book.getPath(), reading.getStringExtra("FilePath"));

        ReadingViewAtv reader = TestApp.start(reading);
        TestApp.idle(500);
        reader.finish();
        Shadows.shadowOf(splash).receiveResult(reading, Shadows.shadowOf(reader).getResultCode(),
                Shadows.shadowOf(reader).getResultIntent());
        BookInfo recent = ReaderDataEntry.getInstance().getRecentReadingMgr().getRecentBookList().get(0);
        assertEquals(book.getPath(), recent.getFilePath());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unsupportedFileIsRefusedAndCfxGoesToTheCaller() throws IOException {
        Activity splash = handOver(writeBook("notes.doc"));
        TestApp.waitFor(splash::isFinishing);
        assertEquals(splash.getString(R.string.error_unsupported_file_format), ShadowToast.getTextOfLatestToast());

        Activity cfx = handOver(writeBook("borrowed.cfx"));
        assertEquals(ReadingActivityCaller.class.getName(), TestApp.nextStarted(cfx).getComponent().getClassName());
    }

    static File writeBook(String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "ShuyuanReader");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Chapter 1\nA book handed to the reader.\n".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static Activity handOver(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return Robolectric.buildActivity(SplashActivity.class, view).setup().get();
    }

    static void skipGuide() {
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstIn", false).commit();
    }

    static WebView webView(Activity store) {
        return (WebView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
    }

    static JsInteraction jsInteraction(Activity store) {
        return (JsInteraction) Shadows.shadowOf(webView(store)).getJavascriptInterface("jsInteraction");
    }
}
