/*
 * Test helpers that drive the program through Robolectric. before and after reset the process-wide
 * state, and waitFor and idle advance the main looper while background threads get real time. The
 * start helpers chain together: launch goes through nextStarted, which reads the Intent a screen
 * asked for, and controller, which builds and sets up the named Activity. The navigation helpers
 * build on that chain: store skips the guide and launches, shelf calls the page's bridge and takes
 * the next screen, and read hands a file over and waits for the reader's layout. All share the one
 * main looper and each screen's list of started Intents.
 */
package com.galvovex.apabi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.SplashActivity;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.AppManager;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.interaction.JsInteraction;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.ThemeManager;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.CustomReadingDataConfig;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the program as the launcher and the user would: starts screens, lets their tasks finish.
 * Every Robolectric test takes it as its rule ({@code @Rule public final TestApp app = new TestApp();}):
 * each test then runs on a device of its own, with the servers up, a memory card in and a device
 * id, in a process that has kept nothing of an earlier test.
 */
public final class TestApp extends ExternalResource {
    @Override
    protected void before() throws IOException {
        // The servers, the card and the device id are in place before any screen is built;
        // newProcess then drops singletons a previous test left.
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        newProcess();
    }

    @Override
    protected void after() {
        // Clearing again after the test drops the singletons it built and closes its database, so
        // none of this device's state reaches the next test.
        newProcess();
    }

    /**
     * Drops what the program's singletons keep, as a new process starts without it: the open
     * database, the data entry, the settings, a book's marks and the colours last used for them,
     * the theme, the last toast's time (the next toast shows) and the screens to close on exit.
     */
    public static void newProcess() {
        // ReaderDatabase is not reset below: its instance stays, and only its open database is
        // closed.
        ReaderDatabase.getInstance().closeDatabase();
        for (Class<?> type : new Class<?>[] {ReaderDataEntry.class, SettingsInfo.class, DataAccessor.class,
                CustomReadingDataConfig.class, ThemeManager.class, ReaderToast.class}) {
            // Each of these classes keeps its singleton in a static field named mInstance, while
            // AppManager uses one named instance.
            ReflectionHelpers.setStaticField(type, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
    }

    /** Runs the main looper while background tasks work, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is checked before any looper run, so one
        // that already holds returns at once; each failed check idles 50 ms, about 400 rounds
        // before timing out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
        }
    }

    /** Runs the main looper for a while, its clock going on as the real one does. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round moves the looper's clock 10 ms and runs what falls due, then sleeps 10 ms
            // of real time so background threads can post results; idle(100) makes about ten
            // rounds.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever became due or was posted during the final sleep.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the Activity to start another one, and returns that Intent. The system keeps one
     * list of started screens for all of them: the last one started is taken and the list emptied,
     * so that no screen started earlier is taken for the next.
     */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // A one-element array carries the Intent out of the lambda, which cannot assign a local
        // variable.
        waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        Shadows.shadowOf(from).clearNextStartedActivities();
        return next[0];
    }

    /** Starts the screen that the Intent names, as the system would; its controller runs its life. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            // The Intent must be explicit, because getComponent() is null for an implicit one and
            // the call then fails. setup() runs the Activity through create, start, resume and
            // visible. Because of the unchecked cast, a wrong T shows up as a ClassCastException
            // where the caller assigns the result.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the Intent names, as the system would. */
    public static <T extends Activity> T start(Intent intent) {
        return TestApp.<T>controller(intent).get();
    }

    /** Starts the screen that the Activity asked for. */
    public static <T extends Activity> T startNext(Activity from) {
        return start(nextStarted(from));
    }

    /** The finished screen's result goes back to the screen that started it, as the system passes it. */
    public static void returnResult(Activity from, Activity to) {
        // from.getIntent() is the Intent that started the finished screen; Robolectric matches it
        // to the request code of the startActivityForResult call and delivers the code and data to
        // onActivityResult.
        Shadows.shadowOf(to).receiveResult(from.getIntent(), Shadows.shadowOf(from).getResultCode(),
                Shadows.shadowOf(from).getResultIntent());
    }

    /** Launches the program from the launcher and returns the controller of the screen it goes on to. */
    public static <T extends Activity> ActivityController<T> launchController() {
        // The splash gets ACTION_MAIN, as from the launcher icon, and what it starts next decides
        // the screen returned.
        return controller(nextStarted(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get()));
    }

    public static <T extends Activity> T launch() {
        return TestApp.<T>launchController().get();
    }

    /** The user has seen the guide on an earlier start: the launch goes to the store. */
    public static void skipGuide() {
        // commit writes at once, so the flag is stored before the launch that follows.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstIn", false).commit();
    }

    /** The store, as the launcher opens it once the guide has been seen. */
    public static ShuyuanReader store() {
        skipGuide();
        return launch();
    }

    public static WebView webView(Activity store) {
        // The store's WebView is taken as the first child of the content view, and another layout
        // makes the cast fail.
        return (WebView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bridge through which the store's page calls the program. */
    public static JsInteraction bridge(Activity store) {
        // jsInteraction is the name the interface is registered under on the WebView.
        return (JsInteraction) Shadows.shadowOf(webView(store)).getJavascriptInterface("jsInteraction");
    }

    /** The shelf, as the store's page opens it. */
    public static ReaderShelf shelf(Activity store) {
        bridge(store).javaGotoBookShelf();
        return startNext(store);
    }

    public static ReaderShelf shelf() {
        return shelf(store());
    }

    /** Long-presses a book of the shelf's grid; returns the items of its context menu. */
    public static ListView contextMenu(ReaderShelf shelf, int position) {
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // Idling lets the grid lay out its children. getChildAt counts laid-out children, so
        // position equals an adapter position only while the grid is scrolled to its top.
        idle(100);
        grid.showContextMenuForChild(grid.getChildAt(position));
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Position on the shelf's grid of the book whose cover shows the title; -1 if none does. */
    public static int coverOf(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing null as convertView builds a fresh cover for every item, so books not on
            // screen are found too; titles must match exactly.
            View cover = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) cover.findViewById(R.id.reader_book_title)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Another app hands the file to the program; returns the program's first screen. */
    public static Activity handOver(File file) {
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
                .setup().get();
    }

    /** The reader the Intent starts, once its first page is laid out. */
    public static ActivityController<ReadingViewAtv> reader(Intent reading) {
        ActivityController<ReadingViewAtv> reader = controller(reading);
        // The wait runs the looper until the reader's view handler reports its layout ready, for
        // 20 s at most.
        waitFor(() -> reader.get().getViewHandler().isLayoutReady());
        return reader;
    }

    /** The book handed over by another app, in the reader the program opens for it. */
    public static ActivityController<ReadingViewAtv> read(File book) {
        return reader(nextStarted(handOver(book)));
    }

    /** The store folder on the memory card, where the shelf finds its books. */
    public static File storeFolder() {
        return new File(Environment.getExternalStorageDirectory(), "ShuyuanReader");
    }

    /** Writes the file, and the folders it lies in. */
    public static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        // Files.write creates the file or replaces it.
        Files.write(file.toPath(), content);
        return file;
    }

    public static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The device loses its network. */
    public static void offline() {
        // With no active network info set, getActiveNetworkInfo returns null.
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
