/*
 * Runs the reader's cloud sync end to end against the stub institution and ApabiID services. Each
 * test first shapes the server state directly through ApabiidInteraction, as another device would
 * by signing up, signing in and uploading a notes XML, and may leave a saved account with
 * keepAccount. It then opens a generated book with openBook and drives the sync button, the login
 * dialog or the update offer. Results are read from toast text, the reader's current page,
 * DataAccessor's marks and a fresh download of the server copy. The server knows a book by metaId,
 * the MD5 of its text, so each test's distinct book text keeps its server data apart.
 */
package com.galvovex.apabi.reader.view.apabiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.apabiid.AnnoXmlWritter;
import com.galvovex.apabi.apabiid.ApabiidInteraction;
import com.galvovex.apabi.apabiid.account.SigninUserInfo;
import com.galvovex.apabi.apabiid.account.SignupUserInfo;
import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.ApabiidDatabaseHelper;
import com.galvovex.apabi.apabiid.database.EditAnnoItem;
import com.galvovex.apabi.apabiid.database.EditAnnoRecord;
import com.galvovex.apabi.apabiid.database.NotesDataItem;
import com.galvovex.apabi.apabiid.interactiondata.DownloadRequest;
import com.galvovex.apabi.apabiid.interactiondata.UploadRequest;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.Bookmark;
import com.galvovex.apabi.domain.readingdata.Highlight;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.domain.readingdata.ProgressInfo;
import com.galvovex.apabi.domain.readingdata.UnderLine;
import com.galvovex.apabi.domain.readingdata.spec.Converter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginAssistant;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginRequest;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.PageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

import stubserver.InstitutionService;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Client agent used for every sign-in these helpers make, both when uploading and when
     * downloading.
     */
    private static final String AGENT = "usp.edu.android.client";

    @Rule
    public final TestApp app = new TestApp();

    @Before
    public void setUp() {
        TestApp.store();
    }

    @Test
    public void loginChainSignsUpBindsKeepsTheAccountAndSyncs() throws Exception {
        InstitutionService.addUser("lib", "ann", "secret");
        byte[] text = bookText("chain");
        // the ApabiID lib_ann was made on another device, which left the book on page 5
        uploadFromAnotherDevice("lib_ann", "secret", metaId(text), 5);
        ReadingViewAtv reader = openBook("chain.cebx", text);

        // With no saved account, the sync button opens the login dialog whose fields are filled
        // below.
        reader.findViewById(R.id.btn_cloud_sync).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.apabiid_organization, "lib");
        type(dialog, R.id.shuyuan_userid, "ann");
        type(dialog, R.id.apabiid_pwd, "secret");
        // All four fields are filled here, email included; the empty-field test leaves only the
        // email out.
        type(dialog, R.id.apabiid_email, "ann@lib.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The success toast is the ApabiID followed by the success string; organisation lib and
        // user ann give the ID lib_ann, the same ID the other device uploaded under.
        TestApp.waitFor(() -> ("lib_ann" + reader.getString(R.string.apabiid_synccloud_success))
                .equals(ShadowToast.getTextOfLatestToast()));
        // Page 5 can only come from the other device's upload, so the sync also pulled the server
        // copy.
        assertEquals(5, currentPage(reader));
        AccountAssistant account = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
        assertEquals("lib_ann", account.getApabiid());
        assertTrue(account.isApabiidTokenValid());
        // A fresh institution login now reports the bound ApabiID, so the binding was stored on
        // the server and not only locally.
        assertEquals("lib_ann", new ShuyuanLoginAssistant(new ShuyuanLoginRequest("lib", "ann", "secret"))
                .loginShuyuan().getApabiID());
        // Downloading from the epoch returns the stored copy whatever its modification time, and
        // it must still record page 5.
        String stored = new String(ApabiidInteraction.getInstance().download(new DownloadRequest("lib_ann",
                metaId(text), "1970-01-01T00:00:00", account.getApabiidToken())), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("PageNum=\"5\""));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        InstitutionService.addUser("lib", "cy", "secret");
        ReadingViewAtv reader = openBook("refused.cebx", bookText("refused"));

        reader.findViewById(R.id.btn_cloud_sync).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.apabiid_organization, "lib");
        type(dialog, R.id.shuyuan_userid, "cy");
        type(dialog, R.id.apabiid_pwd, "guess");
        type(dialog, R.id.apabiid_email, "cy@lib.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The toast shows the server's own message text, and no ApabiID is saved after the
        // refusal.
        TestApp.waitFor(() -> InstitutionService.WRONG_PASSWORD.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ReaderDataEntry.getInstance().getShuyuanAccountAssistant().getApabiid());
    }

    @Test
    public void emptyFieldKeepsTheLoginDialogOpen() throws Exception {
        ReadingViewAtv reader = openBook("empty.cebx", bookText("empty"));

        reader.findViewById(R.id.btn_cloud_sync).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.apabiid_organization, "lib");
        type(dialog, R.id.shuyuan_userid, "dee");
        type(dialog, R.id.apabiid_pwd, "secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(100) gives the click time to run before the toast and dialog state are checked.
        TestApp.idle(100);

        assertEquals(reader.getString(R.string.invalid_apabiid_login), ShadowToast.getTextOfLatestToast());
        // With a field empty the dialog must stay open so the user can complete it.
        assertTrue(dialog.isShowing());
        assertNull(ReaderDataEntry.getInstance().getShuyuanAccountAssistant().getApabiid());
    }

    @Test
    public void syncWithAnAccountSignsInAgainRefreshesTheMarksAndUploadsTheLocalOnes() throws Exception {
        byte[] text = bookText("account");
        String meta = metaId(text);
        // The server copy holds highlight 21 and page 0.
        uploadFromAnotherDevice("lib_bo", "pw", meta, 0, highlight(21));
        // A saved account whose token is stale, so the sync has to sign in again with the stored
        // password.
        keepAccount("lib_bo", "pw");
        ReadingViewAtv reader = openBook("account.cebx", text);
        // the newer server copy is offered on opening; the reader declines
        offer(reader).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Note 22 goes straight into the book's local edit table, as an edit that has not been
        // synced yet.
        new ApabiidDatabaseHelper(reader).createEditTable(meta).addEditRecord(note(22));

        reader.findViewById(R.id.btn_cloud_sync).performClick();

        TestApp.waitFor(() -> ("lib_bo" + reader.getString(R.string.apabiid_synccloud_success))
                .equals(ShadowToast.getTextOfLatestToast()));
        // Highlight 21 must arrive exactly once, so the refresh does not duplicate marks.
        assertEquals(1, DataAccessor.getInstance().getAllHighlights(0).stream()
                .filter(h -> h.getAnnoID() == 21).count());
        String stored = download("lib_bo", "pw", meta);
        // (?s) lets .* cross the XML's line breaks; the server copy must now hold a Note element
        // with ID 22.
        assertTrue(stored, stored.matches("(?s).*<Note [^>]*ID=\"22\".*"));
    }

    @Test
    public void openingABookWhoseServerCopyIsNewerOffersItAndYesBringsEveryKindOfMark() throws Exception {
        byte[] text = bookText("offer");
        // One mark of each kind, IDs 41 to 45, plus page 6, so every mark type is checked after a
        // single accept.
        uploadFromAnotherDevice("lib_eve", "pw", metaId(text), 6, highlight(41), line("UnderLine", 42),
                line("DeleteLine", 43), note(44), bookmark(45));
        keepAccount("lib_eve", "pw");
        ReadingViewAtv reader = openBook("offer.cebx", text);

        offer(reader).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestApp.waitFor(() -> ("lib_eve" + reader.getString(R.string.apabiid_synccloud_success))
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, currentPage(reader));
        DataAccessor data = DataAccessor.getInstance();
        Highlight h = data.getAllHighlights(0).get(0);
        assertEquals(41, h.getAnnoID());
        // Color text 0 160 192 is read as red 0, green 160 (0xa0) and blue 192 (0xc0), giving
        // 0x00a0c0; the mask drops the alpha byte.
        assertEquals(0xa0c0, h.color & 0xffffff);
        // 9 is the endElemIndex that range sets.
        assertEquals(9, h.getEndRefPos().elementIndex);
        UnderLine u = data.getAllUnderlines(0).get(0);
        // Width 5.5 and style 2 are the values that line sets on both line kinds.
        assertEquals(5.5f, u.getWidth(), 0.01f);
        assertEquals(2, data.getAllDeletelines(0).get(0).getLineStyle());
        Note n = data.getAllNotes(0).get(0);
        assertEquals("Margin note", n.getContent());
        // y is the second number of the note's position text, 30.250000.
        assertEquals(30.25f, n.mPos.y, 0.01f);
        Bookmark b = data.getAllBookmarks(0).get(0);
        assertEquals(3, b.getPageNo());
        assertEquals("Chapter 2", b.getContent());
    }

    @Test
    public void marksThisDeviceUploadedDoNotComeBackToItAtTheNextSyncButReachAnother() throws Exception {
        byte[] text = bookText("twice");
        String meta = metaId(text);
        uploadFromAnotherDevice("lib_gus", "pw", meta, 0);
        keepAccount("lib_gus", "pw");
        ReadingViewAtv reader = openBook("twice.cebx", text);
        // Adds a bookmark through the bookmarks screen and hands its result back to the reader,
        // giving one local mark to upload.
        reader.findViewById(R.id.btn_bookmark).performClick();
        Activity marks = TestApp.startNext(reader);
        marks.findViewById(R.id.btn_bookmarks_addmark).performClick();
        TestApp.returnResult(marks, reader);

        // The first sync uploads the bookmark; the second must not bring it back as a second copy.
        for (int sync = 0; sync < 2; sync++) {
            TestApp.idle(3000); // the reader shows the next toast 3 s after the last one
            // Resetting clears the earlier toast with the same text, so the wait below matches
            // only this sync's success.
            ShadowToast.reset();
            reader.findViewById(R.id.btn_cloud_sync).performClick();
            TestApp.waitFor(() -> ("lib_gus" + reader.getString(R.string.apabiid_synccloud_success))
                    .equals(ShadowToast.getTextOfLatestToast()));
        }

        // Still exactly one bookmark after both syncs, while the server copy holds it for any
        // other device.
        assertEquals(1, DataAccessor.getInstance().getAllBookmarks(0).size());
        assertTrue(download("lib_gus", "pw", meta).contains("<Bookmark "));
    }

    static byte[] bookText(String name) {
        // 400 numbered lines carrying the name make every test's bytes, and so its metaId,
        // different.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("Line ").append(i).append(" of the book ").append(name).append(".\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String metaId(byte[] book) throws Exception {
        // MD5 as 32 lowercase hex digits; signum 1 keeps the number positive and %032x puts back
        // leading zeros, so a digest starting 0x0a still begins with 0a.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(book)));
    }

    /** Opens the book in the reader as the shelf does. */
    static ReadingViewAtv openBook(String name, byte[] text) throws Exception {
        File book = TestApp.write(new File(TestApp.storeFolder(), name), text);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingViewAtv.class);
        // The reader is given the book's path in the FilePath extra.
        intent.putExtra("FilePath", book.getPath());
        ReadingViewAtv reader = TestApp.start(intent);
        // A listener on the sync button marks the point where the reader is ready to be driven.
        TestApp.waitFor(() -> reader.findViewById(R.id.btn_cloud_sync).hasOnClickListeners());
        return reader;
    }

    static int currentPage(ReadingViewAtv reader) {
        // Filled by the reader's view handler, which must be a PageHelper, and only its page
        // number is returned.
        ProgressInfo info = new ProgressInfo();
        ((PageHelper) reader.getViewHandler()).getCurProgressInfo(info);
        return info.pageNum;
    }

    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Another device of the same ApabiID signs up, signs in and uploads the book's reading data. */
    static void uploadFromAnotherDevice(String id, String password, String metaId, int page, EditAnnoItem... items) {
        ApabiidInteraction cloud = ApabiidInteraction.getInstance();
        cloud.signup(new SignupUserInfo("other@device.example", id, password));
        // The token from this sign-in goes into the upload's account, so the server takes the XML
        // for this ID.
        String token = cloud.signin(new SigninUserInfo(AGENT, id, password)).getToken();
        ProgressInfo time = new ProgressInfo();
        // A fresh ProgressInfo with its modify time reset supplies current timestamps for the
        // notes header.
        time.resetModifyTime();
        NotesDataItem notes = new NotesDataItem();
        notes.version = "1.0";
        notes.createTime = time.getCreationTime();
        notes.lastModeTime = time.getLastModeTime();
        notes.author = "other device";
        notes.bookID = metaId;
        notes.bookFormat = "CEBX";
        // The uploaded page, paragraph 0 and element 0, is what the reader's page is compared
        // against after a sync.
        notes.pageNum = String.valueOf(page);
        notes.paraIndex = "0";
        notes.elemIndex = "0";
        EditAnnoRecord record = new EditAnnoRecord();
        for (EditAnnoItem item : items) {
            record.addEditAnnoItem(item);
        }
        byte[] xml = new AnnoXmlWritter().writeXml(record, notes, new UploadAccount(id, token));
        // Response code 0 means the upload was accepted; any other code fails the test during
        // setup.
        assertEquals(0, cloud.upload(new UploadRequest(xml)).getResponseCode().getCode());
    }

    /** The account a login left behind; its token is a day old, so the next sync signs in anew. */
    static void keepAccount(String id, String password) {
        AccountAssistant account = ReaderDataEntry.getInstance().getShuyuanAccountAssistant();
        // Saved straight through the assistant, with no sign-in.
        account.saveApabiid(id);
        account.saveApabiidPwd(password);
        account.saveToken("yesterday");
    }

    static AlertDialog offer(ReadingViewAtv reader) {
        String question = reader.getString(R.string.tip_apabiid_update);
        // Polls until an alert exists and its message is the update question; the null check
        // covers the time before any alert is shown.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && question.equals(
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String download(String id, String password, String meta) {
        // Signs in again for a current token and downloads everything since the epoch as UTF-8
        // text.
        String token = ApabiidInteraction.getInstance().signin(new SigninUserInfo(AGENT, id, password)).getToken();
        return new String(ApabiidInteraction.getInstance().download(
                new DownloadRequest(id, meta, "1970-01-01T00:00:00", token)), StandardCharsets.UTF_8);
    }

    static EditAnnoItem highlight(int id) {
        return range(item("Highlight", id));
    }

    static EditAnnoItem line(String kind, int id) {
        // Line marks reuse a highlight's range and add style 2, converted to its text form, and
        // width 5.5.
        EditAnnoItem item = range(item(kind, id));
        item.style = Converter.lineStyleToString(2);
        item.width = "5.5";
        return item;
    }

    private static EditAnnoItem range(EditAnnoItem item) {
        // Every range lies on object 1, page 2, paragraph 3, from element 4 to element 9, with
        // color 0 160 192.
        item.color = "0 160 192";
        item.startObjID = item.endObjID = "1";
        item.startObjElemIndex = item.endObjElemIndex = "0";
        item.startPageNum = item.endPageNum = "2";
        item.startParaIndex = item.endParaIndex = "3";
        item.startElemIndex = "4";
        item.endElemIndex = "9";
        return item;
    }

    static EditAnnoItem note(int id) {
        EditAnnoItem item = item("Note", id);
        // The note sits at page 2, paragraph 3, element 4, with position x 12.5 and y 30.25.
        item.pageNum = "2";
        item.paraIndex = "3";
        item.elemIndex = "4";
        item.position = "12.500000 30.250000";
        item.content = "Margin note";
        return item;
    }

    static EditAnnoItem bookmark(int id) {
        EditAnnoItem item = item("Bookmark", id);
        // The bookmark points at the start of page 3.
        item.pageNum = "3";
        item.paraIndex = "0";
        item.elemIndex = "0";
        item.content = "Chapter 2";
        return item;
    }

    /** An edit as the reader records it when the user adds a note or a mark. */
    private static EditAnnoItem item(String kind, int id) {
        // The Add action makes the item a new mark, and both times are set to now.
        EditAnnoItem item = new EditAnnoItem(id, kind, "Add");
        item.author = "reader";
        item.createTime = item.lastModeTime = Converter.dateToString(new Date());
        return item;
    }
}
