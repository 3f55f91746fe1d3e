/*
 * Drives the store page's native bridge under Robolectric and checks what each photo and share
 * call sends back to the page. Each test builds a Page and invokes a bridge method through
 * page.call or page.run. It then plays the other side of the exchange, either delivering a result
 * to the activity the bridge started or starting the next screen itself, and idles before reading
 * the last JavaScript URL the page loaded. Test pictures are real JPEGs written by picture. The
 * camera and gallery reach their photo through MediaProvider, which setUp registers under the
 * media store authority; its static photo path is shared by the provider and the tests.
 */
package com.galvovex.apabi.reader.shuyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.ShuyuanConfig;
import com.galvovex.apabi.reader.shuyuan.StoreBridgeTest.Call;
import com.galvovex.apabi.reader.shuyuan.StoreBridgeTest.Page;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.shuyuan.xuezhi.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StoreService;

/** The store page's photos (camera, gallery, crop, photo wall, upload) and its WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class StorePhotosAndShareTest {
    /**
     * Prefix the bridge puts before an absolute local file path when it hands a file to the page,
     * so expected URLs are built as PREFIX plus the file's getPath().
     */
    private static final String PREFIX = "content://com.galvovex.apabi.reader";
    private static final String STORE = StoreBridgeTest.STORE;

    @Rule
    public final TestApp app = new TestApp();

    @Before
    public void setUp() {
        // Registered before every test so queries and calls against MediaStore.AUTHORITY reach
        // MediaProvider instead of finding no provider.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
    }

    @Test
    public void photoFromTheCameraIsKeptAndThePageTold() throws Exception {
        Page page = new Page(TestApp.store());
        // page.call returns the bridge method's own result, here the page-facing URL of the file
        // the camera is told to write.
        String url = page.call(() -> page.bridge.javaCallCamera());
        IntentForResult camera = Shadows.shadowOf(page.store).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(MediaProvider.ENTRY, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test relies on MediaProvider.photo already holding the camera's output path, and
        // fills that file with a real JPEG so the thumbnail step later has pixels to decode.
        File photo = picture(new File(MediaProvider.photo));
        assertEquals(PREFIX + photo.getPath(), url);

        // The result carries no data intent, so the bridge has to work from the output file it
        // chose, not from anything the camera returns.
        Shadows.shadowOf(page.store).receiveResult(camera.intent, Activity.RESULT_OK, null);
        page.idle();
        assertEquals("javascript:jsPhotographOk()", page.last());
        // A thumbnail named thumb_ plus the photo's name must appear in the same folder; get(0)
        // assumes the media scan of the original is the first broadcast of the test.
        assertTrue(new File(photo.getParentFile(), "thumb_" + photo.getName()).isFile());
        Intent scan = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
    }

    @Test
    public void photoFromTheGalleryGoesToThePage() throws Exception {
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaOpenGallery());
        IntentForResult gallery = Shadows.shadowOf(page.store).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

        // The provider's path is set only after the gallery request has started, so the bridge
        // must resolve the returned ENTRY uri by querying the provider, which reports this file in
        // its DATA column.
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/class.jpg"));
        MediaProvider.photo = photo.getPath();
        Shadows.shadowOf(page.store).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(MediaProvider.ENTRY));
        page.idle();
        assertEquals("javascript:jsPickPhoto('" + PREFIX + photo.getPath() + "')", page.last());
    }

    @Test
    public void webImageIsFetchedCroppedAndTheCropGoesToThePage() throws Exception {
        // StoreService serves files from its root, so this makes STORE/cover.jpg downloadable as a
        // 300 x 200 picture.
        picture(new File(StoreService.root(), "cover.jpg"));
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaImageCropping(STORE + "/cover.jpg"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        IntentForResult crop = Shadows.shadowOf(page.store).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop intent points at the downloaded local copy; a decoded width of 300 shows it is
        // the served picture and not something else.
        assertEquals(300, decode(crop.intent.getData().getPath()).getWidth());

        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        // The crop screen answers with its bitmap in the data extra; 150 x 150 keeps it
        // distinguishable from the 300-wide source.
        Shadows.shadowOf(page.store).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        page.idle();
        // The regex strips the JavaScript call and PREFIX, leaving the saved file path; a width of
        // 150 proves the page got the cropped bitmap, not the original.
        String path = page.last().replaceAll("^javascript:jsCroppingNotice\\('" + PREFIX + "(.*)'\\)$", "$1");
        assertEquals(150, decode(path).getWidth());
    }

    @Test
    public void photoWallShowsTheImagesFromTheChosenOne() throws Exception {
        File local = picture(new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH, "wall.jpg"));
        picture(new File(StoreService.root(), "wall.jpg"));
        // Entries run local, remote, local with index 1 chosen, so the wall must open on the
        // middle page yet still load both local copies.
        String[] images = {PREFIX + local.getPath(), STORE + "/wall.jpg", PREFIX + local.getPath()};
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.jsPhotoWall(images, 1));
        PictureViewPager wall = TestApp.startNext(page.store);

        ViewPager pager = wall.findViewById(R.id.picture_viewpager);
        // Loading is asynchronous, so the test polls; with page 1 current, the ViewPager's default
        // offscreen limit of one keeps all three pages attached.
        TestApp.waitFor(() -> pager.getCurrentItem() == 1 && shown(pager) == 3);
        ViewGroup dots = wall.findViewById(R.id.picture_ll);
        assertEquals(3, dots.getChildCount());
        // One dot per image, and the dot at the current position is the disabled one.
        assertFalse(dots.getChildAt(1).isEnabled());

        // a picture the store doesn't have still ends its loading dialog
        page.run(() -> page.bridge.jsPhotoWall(new String[] {STORE + "/missing.jpg"}, 0));
        TestApp.startNext(page.store);
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uploadPostsTheFileAndHandsTheReplyToThePage() throws Exception {
        File photo = picture(new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH, "homework.jpg"));
        Page page = new Page(TestApp.store());
        page.run(() -> page.bridge.javaUpload(PREFIX + photo.getPath(), false, STORE + "/upload"));
        // The upload runs in the background, so a single idle is not enough and the test waits for
        // the notice.
        page.waitFor(() -> page.last().startsWith("javascript:jsUploadNotify"));

        // The notice's argument is the URL where the store kept the upload; reading it back byte
        // for byte shows the whole file was posted unchanged.
        String stored = page.last().replaceAll("^javascript:jsUploadNotify\\('(.*)'\\)$", "$1");
        try (InputStream in = new URL(stored).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void wechatShareOfLinkImageMusicAndVideoAnswersThroughTheEntryScreen() throws Exception {
        String image = PREFIX + picture(new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH, "share.jpg")).getPath();
        Page page = new Page(TestApp.store());
        // The first argument takes both 0 and 1 across the four calls, and every share uses the
        // same local picture.
        Call[] shares = {
            () -> page.bridge.javaWXShareLink(0, "Notes", "Week 3", STORE + "/notes", image),
            () -> page.bridge.javaWXShareImage(1, image),
            () -> page.bridge.javaWXShareMusicVideo(0, true, false, "Song", "Class song", STORE + "/song.mp3", image),
            () -> page.bridge.javaWXShareMusicVideo(1, false, true, "Lesson", "Video", STORE + "/lesson.mp4", image),
        };
        for (Call share : shares) {
            // Loading the start page again makes page.last() change, so the notice checked below
            // cannot be the one left by the previous iteration.
            TestApp.webView(page.store).loadUrl(STORE + "/appstart.html");
            page.run(share);
            // The test starts the entry screen itself with the intent the bridge produced; that
            // screen must toast, finish and tell the page 0.
            Intent answer = TestApp.nextStarted(page.store);
            assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
            WXEntryActivity entry = TestApp.start(answer);
            assertEquals("用户分享成功", ShadowToast.getTextOfLatestToast());
            assertTrue(entry.isFinishing());
            page.idle();
            assertEquals("javascript:jsWXShareNotice('0')", page.last());
        }

        // A file that was never written: the share stops with a toast naming the missing path.
        String missing = new File(ShuyuanConfig.SHUYUAN_PICTURE_PATH, "gone.jpg").getPath();
        page.run(() -> page.bridge.javaWXShareLink(0, "Notes", "Week 3", STORE + "/notes", PREFIX + missing));
        assertEquals("The image file does not exist path = " + missing, ShadowToast.getTextOfLatestToast());
    }

    /** Pages of the wall whose image is shown. */
    private static int shown(ViewPager pager) {
        int shown = 0;
        // Counts only attached children, so pages the ViewPager has not created yet are never
        // counted.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ImageView) pager.getChildAt(i).findViewById(R.id.shuyuan_picture)).getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }

    private static Bitmap decode(String path) throws Exception {
        // Reads the whole file and decodes from bytes; decodeByteArray gives null for bytes that
        // are not an image, so such a file fails at getWidth.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A 300 x 200 JPEG photo at file. */
    private static File picture(File file) throws Exception {
        // Parent folders are created first; the tests check only size and bytes, so a plain
        // RGB_565 picture at quality 90 is enough.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The device's media store, as far as camera and gallery use it: it holds one photo. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The single content uri the provider hands out; both the camera's output and the
         * gallery's result point at it.
         */
        static final Uri ENTRY = Uri.parse("content://media/external/images/media/1");
        /**
         * Static so the provider instance the resolver created and the test methods see the same
         * path.
         */
        static String photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        /** A scanned file, as the camera's output file, becomes the photo. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the arg whatever the method name is, and answers with ENTRY under
            // EXTRA_STREAM.
            photo = arg;
            Bundle entry = new Bundle();
            entry.putParcelable(Intent.EXTRA_STREAM, ENTRY);
            return entry;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and order and always returns one row: _ID 1 and
            // the current photo path as DATA.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {1, photo});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
