/*
 * One Robolectric test walks the program's first run and writes screenshots. TestApp, as the rule,
 * starts StubServer and clears singletons around it. Each screen is reached through
 * TestApp.startNext, which waits for the Intent the previous screen started. shoot lets the main
 * looper run before drawing the screen's decor view into a bitmap.
 */
package com.galvovex.apabi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvovex.apabi.reader.SplashActivity;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the program from its launcher Activity with the servers' replacement up, follows
 * it through the screens it opens (splash, guide, store, and the shelf through the no-network
 * dialog) and writes a PNG of each to target/screens/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    @Rule
    public final TestApp app = new TestApp();
    /**
     * The screens.dir system property chooses the folder, and target/screens is used otherwise.
     */
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));

    @Test
    public void start() throws IOException {
        screens.mkdirs();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        shoot(splash.getWindow().getDecorView(), "1-splash");
        Activity guide = TestApp.startNext(splash);
        shoot(guide.getWindow().getDecorView(), "2-guide");

        ViewPager pages = guide.findViewById(R.id.viewpager);
        // Jumping to the last page without scrolling (false) reaches the page whose start button
        // is clicked below; idle lets the page change settle.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        TestApp.idle(100);
        shoot(guide.getWindow().getDecorView(), "3-guide-last-page");
        guide.findViewById(R.id.iv_start_shuyuan).performClick();
        Activity store = TestApp.startNext(guide);
        TestApp.idle(500);
        shoot(store.getWindow().getDecorView(), "4-store");

        // With no active network, a new launch goes from the splash to a screen that shows the
        // no-network dialog; its positive button starts the shelf.
        TestApp.offline();
        Activity offline = TestApp.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shoot(dialog.getWindow().getDecorView(), "5-no-network");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity shelf = TestApp.startNext(offline);
        TestApp.idle(1000);
        shoot(shelf.getWindow().getDecorView(), "6-shelf");
    }

    private void shoot(View view, String name) throws IOException {
        TestApp.idle(100);
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
