package com.galvovex.apabi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the program as the launcher and the user would: starts screens, lets their tasks finish. */
public final class TestApp {
    private TestApp() {
    }

    public static void startServers() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops what the program's singletons keep from an earlier test: its open database (whose file
     * lay in that test's folder), its data entry, its settings and its last toast's time.
     */
    public static void forgetEarlierTests() {
        ReaderDatabase.getInstance().closeDatabase();
        for (Class<?> type : new Class<?>[] {ReaderDataEntry.class, SettingsInfo.class, ReaderToast.class}) {
            try {
                Field instance = type.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper while background tasks work, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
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
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the Activity to start another one, and returns that Intent. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen that the Intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the program from the launcher and returns the screen it goes on to. */
    public static <T extends Activity> T launch() {
        Activity splash = Robolectric.buildActivity(com.galvovex.apabi.reader.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        return start(nextStarted(splash));
    }
}
