/*
 * Follows borrowed and protected books through the shelf's context menu and through hand-over from
 * other apps, against StoreService, InstitutionService and LicenseService. shelfWithBorrowedBook
 * lays a book and its licence in the store's cache folders and registers it as a download. choose
 * long-presses the book and picks a menu item, and the tests then wait for the licence service's
 * refusal as the latest toast. The hand-over tests build ReadingActivityCaller or the splash and
 * wait for the screen it starts. They then pass results back with TestApp.returnResult to check
 * codes, texts and records.
 */
package com.galvovex.apabi.juscenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.ApabiUserDownloadStatus;
import com.galvovex.apabi.domain.BookInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.database.ReaderDatabase;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginRequest;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.apabiid.AccountAssistant;
import com.galvovex.apabi.reader.view.calledbyapp.ReadingActivityCaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import stubserver.InstitutionService;
import stubserver.LicenseService;
import stubserver.StoreService;

@RunWith(RobolectricTestRunner.class)
public class BorrowedBooksTest {
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void renewingFromTheShelfIsRefusedAndTheLicenceStays() throws Exception {
        // Valid from ten days ago to ten days ahead, so the licence is still running.
        String licence = licence("lent-2", -10, 10);
        ReaderShelf shelf = shelfWithBorrowedBook("lent-2", licence);

        choose(shelf, R.string.menu_book_renew);

        TestApp.waitFor(() -> LicenseService.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the voucher on disk holds exactly the bytes written before.
        assertArrayEquals(licence.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(voucher("lent-2").toPath()));
    }

    @Test
    public void reborrowingFromTheShelfAfterLoginFetchesTheTriggerAndIsRefused() throws Exception {
        InstitutionService.addUser("lib", "ann", "secret");
        // The trigger is placed in StoreService's root, where the reborrow fetches it.
        TestApp.write(new File(StoreService.root(), "lent-3.cfx"), trigger("lent-3"));
        // Started thirty days ago and ended ten days ago, so the licence has expired.
        String expired = licence("lent-3", -30, -10);
        ReaderShelf shelf = shelfWithBorrowedBook("lent-3", expired);
        String path = content("lent-3").getPath();
        // the download left who borrowed the book, and from which library
        ApabiUserDownloadStatus.addApabiUserDownloadStatus(
                new ApabiUserDownloadStatus("http://www.library.example:80/lib", "lib", "ann", path));

        choose(shelf, R.string.menu_book_reborrow);
        // Only the password is typed; the dialog's other fields stay as the program fills them.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.apabi_login_pwd)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestApp.waitFor(() -> LicenseService.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
        // The refused reborrow removes neither the book nor its expired licence.
        assertTrue(content("lent-3").isFile());
        assertArrayEquals(expired.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(voucher("lent-3").toPath()));
    }

    @Test
    public void reborrowingWithTheKeptAccountSendsItsPasswordOnceHashedAndIsRefused() throws Exception {
        InstitutionService.addUser("uni", "vera", "pw-23");
        TestApp.write(new File(StoreService.root(), "lent-6.cfx"), trigger("lent-6"));
        ReaderShelf shelf = shelfWithBorrowedBook("lent-6", licence("lent-6", -30, -10));
        ApabiUserDownloadStatus.addApabiUserDownloadStatus(new ApabiUserDownloadStatus(
                "http://www.library.example:80/uni", "uni", "vera", content("lent-6").getPath()));
        // kept as the cloud sync's login keeps it
        AccountAssistant account = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
        account.saveOrganization("uni");
        account.saveShuyuanUserid("vera");
        // The password is kept in the request's MD5 form. No login dialog is answered in this
        // test, so the reborrow has only the kept account to go on.
        account.saveShuyuanPwd(new ShuyuanLoginRequest("uni", "vera", "pw-23").getShuyuanPwdMd5());

        choose(shelf, R.string.menu_book_reborrow);

        TestApp.waitFor(() -> LicenseService.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Long-presses the borrowed book on the shelf and chooses the item of its context menu. */
    static void choose(ReaderShelf shelf, int title) {
        // The Download group holds only this book, so the grid must show exactly one cover before
        // position 0 is pressed.
        TestApp.waitFor(() -> ((GridView) shelf.findViewById(R.id.home_gridView)).getChildCount() == 1);
        ListView items = TestApp.contextMenu(shelf, 0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu items are matched by their text against the string resource.
            if (shelf.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no " + shelf.getString(title) + " in the menu");
    }

    @Test
    public void cfxFromAnotherAppIsRefusedAndTheCallerGetsTheCodeAndText() throws Exception {
        // A .cfx trigger file in the card's Download folder, which another app opens through the
        // splash.
        File cfx = TestApp.write(new File(Environment.getExternalStorageDirectory(), "Download/lent-4.cfx"), trigger("lent-4"));
        Activity splash = TestApp.handOver(cfx);
        ReadingActivityCaller caller = TestApp.startNext(splash);
        TestApp.waitFor(caller::isFinishing);

        ShadowActivity result = Shadows.shadowOf(caller);
        // The caller finishes with code 5152 and the service's refusal as ErrorInfo.
        assertEquals(5152, result.getResultCode());
        assertEquals(LicenseService.REFUSAL, result.getResultIntent().getStringExtra("ErrorInfo"));
        TestApp.returnResult(caller, splash);
        // The splash shows the refusal, a full-width comma (U+FF0C) and the errorcode_x template
        // with % replaced by 5152, so a template "code %" would read "code 5152".
        assertEquals(LicenseService.REFUSAL + "\uff0c" + splash.getString(R.string.errorcode_x).replace("%", "5152"),
                ShadowToast.getTextOfLatestToast());
        // No voucher may be written for the refused book.
        assertFalse(new File(JusCenter.getVoucherFilePath("lent-4", "apabi", 1, 2, false)).exists());
    }

    @Test
    public void plainBookFromAnotherAppGetsItsRecordOpensAndTheCallerGetsTheResult() throws Exception {
        File book = TestApp.write(new File(Environment.getExternalStorageDirectory(), "Download/plain.cebx"),
                "Chapter 1\nA book another app hands over.\n");
        Context program = RuntimeEnvironment.getApplication();
        // ReadingActivityCaller must be exported so that other apps may start it.
        assertTrue(program.getPackageManager().getActivityInfo(
                new ComponentName(program, ReadingActivityCaller.class), 0).exported);
        ReadingActivityCaller caller = Robolectric.buildActivity(ReadingActivityCaller.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        ReadingViewAtv reader = TestApp.startNext(caller);
        // The zoom-in button gets its listener once the reader has set up, which marks the book as
        // open.
        TestApp.waitFor(() -> reader.findViewById(R.id.btn_zoom_in).hasOnClickListeners());
        assertFalse(reader.isFinishing());

        // Back is sent as a down and an up event, as a key press delivers it.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.waitFor(reader::isFinishing);
        TestApp.returnResult(reader, caller);

        // Once the reader's result is returned, the caller has finished with code 0 and a BookInfo
        // naming the file, and the database holds a record for it.
        assertTrue(caller.isFinishing());
        assertEquals(0, Shadows.shadowOf(caller).getResultCode());
        BookInfo info = (BookInfo) Shadows.shadowOf(caller).getResultIntent().getSerializableExtra("BookInfo");
        assertEquals(book.getPath(), info.getFilePath());
        assertEquals(book.getPath(), ReaderDatabase.getInstance().getFileInfoTableManager()
                .getFileInfo(book.getPath()).getFilePath());
    }

    @Test
    public void bookWithItsVoucherBesideItDoesNotOpen() throws Exception {
        // The content is plain text under a .cebx name, with a voucher where the store keeps it.
        // Opening is refused with error_openfile and code 2711, which the caller passes on.
        File book = TestApp.write(content("lent-5"), "Chapter 1\nA protected book.\n");
        TestApp.write(voucher("lent-5"), licence("lent-5", -10, 10));
        ReadingActivityCaller caller = Robolectric.buildActivity(ReadingActivityCaller.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        ReadingViewAtv reader = TestApp.startNext(caller);

        TestApp.waitFor(reader::isFinishing);
        assertEquals(reader.getString(R.string.error_openfile), ShadowToast.getTextOfLatestToast());
        assertEquals(2711, Shadows.shadowOf(reader).getResultCode());
        TestApp.returnResult(reader, caller);
        assertEquals(2711, Shadows.shadowOf(caller).getResultCode());
    }

    /** The store, then the shelf on its Download group, with a book borrowed from the library's shop. */
    static ReaderShelf shelfWithBorrowedBook(String meta, String licence) throws Exception {
        // Order matters: the store is launched first, then the files are written and registered,
        // and the Download group is chosen before the shelf opens, so the shelf shows that group.
        ShuyuanReader store = TestApp.store();
        TestApp.write(content(meta), "Chapter 1\nA borrowed book.\n");
        TestApp.write(voucher(meta), licence);
        ReaderDataEntry.getInstance().addDownloadBook(content(meta).getPath());
        ReaderDatabase.getInstance().getExtraInfoTableManager()
                .setCurrentGroupId(ConstantHolder.getInstance().getDownloadGroupId());
        return TestApp.shelf(store);
    }

    static File content(String meta) {
        // Content and voucher share the meta name, as CEBX/meta.cebx and Voucher/meta.cvx under
        // the store cache.
        return new File(TestApp.storeFolder(), "Cache/OnlineShop/apabi/ELib/CEBX/" + meta + ".cebx");
    }

    static File voucher(String meta) {
        return new File(TestApp.storeFolder(), "Cache/OnlineShop/apabi/ELib/Voucher/" + meta + ".cvx");
    }

    /** A borrowed book's licence, valid from..to days from today; this test copy carries an error. */
    static String licence(String meta, int from, int to) {
        // LocalDate prints as yyyy-MM-dd and midnight is appended, so from = -10 gives a start ten
        // days before today at 00:00.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><License><Agreement><Asset id=\"" + meta + "\">"
                + "<RightsIssuerURI>http://" + LicenseService.HOST + "/ri</RightsIssuerURI>"
                + "<Error>Not valid on this device</Error></Asset><Permission><View><Constraint><Datetime>"
                + "<Start>" + LocalDate.now().plusDays(from) + "T00:00:00</Start>"
                + "<End>" + LocalDate.now().plusDays(to) + "T00:00:00</End>"
                + "</Datetime></Constraint></View></Permission></Agreement></License>";
    }

    static String trigger(String meta) {
        // The trigger names LicenseService's host as a Borrow rights issuer and gives the book's
        // content address by its meta name.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Trigger><RORequestTrigger><ROTips id=\"" + meta + "\">"
                + "<Asset><RightsIssuerURI type=\"Borrow\">http://" + LicenseService.HOST + "/ri</RightsIssuerURI>"
                + "<ContentURI>http://www.bookshop.example/books/" + meta + ".cebx</ContentURI>"
                + "<FileFormat>CEBX</FileFormat><ClientData>k=apabi</ClientData></Asset>"
                + "</ROTips></RORequestTrigger></Trigger>";
    }

}
