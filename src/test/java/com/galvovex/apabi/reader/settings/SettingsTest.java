/*
 * Robolectric tests that drive the settings screens the way a user does, by tapping list rows,
 * ticking dialog choices and pressing buttons, and then check what the program saved. Most tests
 * reach the settings home through the shelf's settings button, walk down a chain of screens with
 * into and return with back or close, and let each finished screen hand its result to the one
 * below. Persistence is checked by starting a fresh process with TestApp.newProcess and
 * TestApp.store and reading SettingsInfo again. The shelf field is shared between settingsHome and
 * the tests, so one shelf is built per process and reused.
 */
package com.galvovex.apabi.reader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.reader.file.FilePathBrowser;
import com.galvovex.apabi.reader.readershelf.ReaderShelf;
import com.galvovex.apabi.reader.shuyuan.ShuyuanReader;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Runs on Robolectric, so activities, dialogs and the main looper are simulated and every queued
 * task must be run explicitly, which the helpers below do after each press.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The TestApp rule prepares the app for every test, and its static helpers start screens,
     * wait, and simulate new processes.
     */
    @Rule
    public final TestApp app = new TestApp();
    /**
     * The shelf the settings home was opened from; settingsHome builds it on the first call, and
     * close hands finished screens' results back to it.
     */
    private ReaderShelf shelf;

    /**
     * Changes the book store folder with the folder browser, drops the old books, and checks that
     * the shelf shows only the new folder's book and that the path survives a restart.
     */
    @Test
    public void storeFolderIsChosenWithTheBrowserAndTheShelfRescansIt() throws IOException {
        // The old book sits in the store's default folder, so it shows on the shelf before
        // anything changes; the new book is written into a folder of its own.
        String old = writeBook("ShuyuanReader", "old book.txt").getPath();
        File book = writeBook("NewShelf", "new book.txt");
        File folder = book.getParentFile();
        ActivityController<SettingsHome> home = settingsHome();
        GridView grid = shelf.findViewById(R.id.home_gridView);
        // Waits until the shelf's scan has listed the old book and the grid shows one cell for
        // each listed book, so the later count check starts from a settled state.
        TestApp.waitFor(() -> books().contains(old) && grid.getAdapter().getCount() == books().size());
        // Row 0 of the system list opens the folder browser in a dialog.
        click(home.get(), R.id.listview_reader_setting_system, 0);
        AlertDialog browserDlg = ShadowAlertDialog.getLatestAlertDialog();
        FilePathBrowser browser = browserDlg.findViewById(R.id.reader_settings_browse_file_path);
        // Row 0 climbs one level up, so the listing then contains the new folder beside the
        // default one.
        browser.performItemClick(null, 0, 0); // "../"
        // The folder's row is found by its position in the browser's current listing; if the
        // folder were missing, indexOf would give -1 and the click would go to a row that does not
        // exist.
        int row = browser.getCurFileList().indexOf(folder);
        browser.performItemClick(null, row, row);
        press(browserDlg, AlertDialog.BUTTON_POSITIVE);
        // Confirming the folder brings up a second dialog; its negative button removes the old
        // folder's books from the local group.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // drop old books
        home.get().findViewById(R.id.button_back).performClick();
        // The home screen finishes on back, and close hands its result to the shelf, which starts
        // the rescan.
        close(home, shelf);

        // The rescan runs on its own time, so the test waits until the local group holds exactly
        // the new book and the grid has a single cell.
        TestApp.waitFor(() -> books().equals(Arrays.asList(book.getPath())) && grid.getAdapter().getCount() == 1);

        // Starting a new process and the store again makes the path come from saved settings and
        // not from memory.
        TestApp.newProcess();
        TestApp.store();
        assertEquals(folder.getPath(), SettingsInfo.getInstance().getFileStorePath());
    }

    /**
     * Sets the store path to a folder that does not exist and checks where the browser opens.
     */
    @Test
    public void aStoreFolderThatIsGoneOpensTheBrowserOnTheCard() {
        ActivityController<SettingsHome> home = settingsHome();
        // The path is set after the home screen is open, so the browser reads it only when row 0
        // is tapped.
        SettingsInfo.getInstance().setFileStorePath(new File(Environment.getExternalStorageDirectory(), "Gone").getPath());
        click(home.get(), R.id.listview_reader_setting_system, 0);
        FilePathBrowser browser = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_browse_file_path);
        // The listing holds the default store folder, which shows the browser fell back to the
        // folder above it.
        assertTrue(browser.getCurFileList().contains(TestApp.storeFolder()));
    }

    /**
     * Opens the common settings from inside a reader and changes each of them. The finish button
     * on the last screen closes the whole chain back to the reader, and the test then checks that
     * every value was saved.
     */
    @Test
    public void commonSettingsFromTheReaderAreKeptAndFinishClosesTheStack() throws IOException {
        ActivityController<ReadingViewAtv> reader = TestApp.read(writeBook("ShuyuanReader", "reading.txt"));
        // The reader's settings button starts the reader's settings menu, which is told the format
        // of the open book.
        reader.get().findViewById(R.id.btn_txtView_set).performClick();
        Intent menuIntent = TestApp.nextStarted(reader.get());
        assertEquals("txt", menuIntent.getStringExtra("FileExtName"));
        ActivityController<ReaderSettingsActivity> menu = TestApp.controller(menuIntent);
        // For a text book the menu lists two rows; row 0 leads to the common settings.
        assertEquals(2, ((ListView) menu.get().findViewById(R.id.listview_CEBX_setting_read)).getCount());
        ActivityController<ReaderSettingsCommonActivity> common = into(menu, R.id.listview_CEBX_setting_read, 0);
        Activity screen = common.get();
        // Tapping a switch row toggles it without a dialog; after the toggles, the saved values
        // for both rows read 2 in the final asserts.
        click(screen, R.id.listview_reader_setting_common_normal, 0); // status bar
        click(screen, R.id.listview_reader_setting_common_normal, 1); // page animation

        // The turn-page area screen takes its choice from a list tap; row 2 is the right-left
        // layout checked by the TURN_PAGE_RIGHT_LEFT assertion.
        ActivityController<ReaderSettingsTurnPageAreaOnClick> area = into(common, R.id.listview_reader_setting_common_normal_second, 0);
        click(area.get(), R.id.listview_reader_settings_common_reading_gesture, 2); // right-left
        area.get().findViewById(R.id.button_back).performClick();
        back(area, common);

        // Rows 1 and 2 are the horizontal and vertical slide actions; the first and third choices
        // match the mSlideHorizontal 1 and SLIDE_VERTICAL_ADGUST_BRIGHTNESS assertions.
        choose(screen, R.id.listview_reader_setting_common_normal_second, 1, R.id.reader_settings_three_three_mode_dlg_first);
        choose(screen, R.id.listview_reader_setting_common_normal_second, 2, R.id.reader_settings_three_three_mode_dlg_third);
        // Row 3 opens the brightness dialog; setting its seek bar to 100 and confirming saves the
        // 126 checked below.
        click(screen, R.id.listview_reader_setting_common_normal_second, 3);
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_screen_light_seek_bar)).setProgress(100);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Row 4 picks the screen orientation, and the fixed-layout row picks the landscape zoom
        // type that is later read as 2.
        choose(screen, R.id.listview_reader_setting_common_normal_second, 4, R.id.reader_settings_three_three_mode_dlg_second);
        choose(screen, R.id.listview_reader_setting_common_fixed, 0, R.id.reader_common_mode_two);

        ActivityController<ReaderSettingsThemeActivity> theme = into(common, R.id.listview_reader_setting_common_reflow, 0);
        click(theme.get(), R.id.listview_reader_setting_reflow_theme, 2); // night
        theme.get().findViewById(R.id.button_back).performClick();
        back(theme, common);

        // In the page margin screen, row 0 opens a dialog whose seek bar value of 25 is saved as
        // the left margin.
        ActivityController<ReaderSettingsPageMargin> margin = into(common, R.id.listview_reader_setting_common_reflow, 1);
        click(margin.get(), R.id.listview_reader_settings_common_reading_gesture, 0);
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_screen_light_seek_bar)).setProgress(25);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Finish, not back: the margin screen ends and so do the common settings and the menu,
        // which is why the back calls below do not restart those parents and only the reader
        // resumes.
        margin.get().findViewById(R.id.button_finish).performClick();
        back(margin, common);
        back(common, menu);
        back(menu, reader);

        // A new process and a fresh store start make SettingsInfo load every value from storage.
        TestApp.newProcess();
        TestApp.store();
        SettingsInfo settings = SettingsInfo.getInstance();
        // Each assertion matches one step above, in the same order the screens were visited.
        assertEquals(2, settings.mCommon.getCommonShowSystemStatus());
        assertEquals(2, settings.mCommon.getCommonPageAnimation());
        assertEquals(SettingsInfo.TURN_PAGE_RIGHT_LEFT, settings.getTurnPageAreaValue());
        assertEquals(1, settings.mCommon.getCommonSlideEvent().mSlideHorizontal);
        assertEquals(SettingsInfo.SLIDE_VERTICAL_ADGUST_BRIGHTNESS, settings.mCommon.getCommonSlideEvent().mSlideVertical);
        assertEquals(126, settings.getScreenLightState());
        assertEquals(SettingsInfo.SCREEN_ORIENTATION_STATE_LANDSCAPE, settings.mCommon.getCommonScreenOrientation());
        assertEquals(2, settings.mCommon.getZoomTypeForLandscapeView());
        assertEquals(SettingsInfo.REFLOW_THEME_NIGHT, settings.mCommon.getCommonTheme());
        assertEquals(25, settings.mPageMargin.mLeftPageMargin);
    }

    /**
     * Goes through the CEBX, PDF, TXT and EPUB screens from the settings home, sets one group of
     * values in each, and checks them after a restart.
     */
    @Test
    public void formatScreensSetTheirValuesAndFinishClosesTheStack() {
        ActivityController<SettingsHome> home = settingsHome();

        // Row 1 of the read list is CEBX, row 2 PDF, row 3 TXT and row 4 EPUB; row 0 is not used
        // here.
        ActivityController<ReaderSettingsCEBXActivity> cebx = into(home, R.id.listview_reader_setting_read, 1);
        // The three CEBX rows are read mode, line spacing and paragraph spacing, checked by the
        // first three asserts.
        choose(cebx.get(), R.id.listview_reader_setting_cebx_read_mode_others, 0, R.id.reader_common_mode_two);
        choose(cebx.get(), R.id.listview_reader_setting_cebx_read_mode_others, 1, R.id.reader_settings_three_three_mode_dlg_second);
        choose(cebx.get(), R.id.listview_reader_setting_cebx_read_mode_others, 2, R.id.reader_settings_fifth_mode);
        cebx.get().findViewById(R.id.button_back).performClick();
        back(cebx, home);

        ActivityController<ReaderSettingsPDFActivity> pdf = into(home, R.id.listview_reader_setting_read, 2);
        ActivityController<ReaderSettingsFontActivity> fonts = into(pdf, R.id.listview_reader_setting_pdf_read_mode, 0);
        // Row 1 of the font list is the reader's built-in ANSI font, and the PDF settings then
        // save its full path.
        click(fonts.get(), R.id.listview_reader_setting_reflow_theme, 1); // the reader's ANSI font
        fonts.get().findViewById(R.id.button_back).performClick();
        back(fonts, pdf);
        pdf.get().findViewById(R.id.button_back).performClick();
        back(pdf, home);

        ActivityController<ReaderSettingsTXTActivity> txt = into(home, R.id.listview_reader_setting_read, 3);
        click(txt.get(), R.id.listview_reader_setting_txt, 1);
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_seekbar_reflow_font_size)).setProgress(16);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // TXT rows 2 to 5 set line spacing, paragraph spacing, blank line handling and snap mode,
        // in that order.
        choose(txt.get(), R.id.listview_reader_setting_txt, 2, R.id.reader_settings_three_three_mode_dlg_third);
        choose(txt.get(), R.id.listview_reader_setting_txt, 3, R.id.reader_settings_forth_mode);
        choose(txt.get(), R.id.listview_reader_setting_txt, 4, R.id.reader_settings_three_three_mode_dlg_second);
        choose(txt.get(), R.id.listview_reader_setting_txt, 5, R.id.reader_settings_four_mode_dlg_second);
        txt.get().findViewById(R.id.button_back).performClick();
        back(txt, home);

        ActivityController<ReaderSettingsEPUBActivity> epub = into(home, R.id.listview_reader_setting_read, 4);
        choose(epub.get(), R.id.listview_reader_setting_epub_read_mode_others, 0, R.id.reader_settings_four_mode_dlg_forth);
        choose(epub.get(), R.id.listview_reader_setting_epub_read_mode_others, 1, R.id.reader_settings_first_mode);
        choose(epub.get(), R.id.listview_reader_setting_epub_read_mode_others, 2, R.id.reader_settings_forth_mode);
        choose(epub.get(), R.id.listview_reader_setting_epub_read_mode_others, 3, R.id.reader_settings_two_mode_dlg_second);
        // The EPUB screen's finish button also finishes the settings home, so close hands the
        // home's result straight to the shelf.
        epub.get().findViewById(R.id.button_finish).performClick();
        back(epub, home);
        close(home, shelf);

        TestApp.newProcess();
        TestApp.store();
        SettingsInfo settings = SettingsInfo.getInstance();
        // The values are read from a new process, so each one must have been written to storage.
        assertEquals(SettingsInfo.READ_STATE_FIXED, settings.mCEBX.mReadMode);
        assertEquals(SettingsInfo.LINE_GAP_ONE_HALF, settings.mCEBX.mLineSpace);
        assertEquals(SettingsInfo.PARA_SPACEING_DOUBLE, settings.mCEBX.mParagraphSpace);
        assertEquals(ReaderDataEntry.getInstance().getApabiAnsiFontPath(), settings.mPDF.getCurFontFullPath());
        assertEquals(24, settings.mTXT.mDefaultFontSize);
        assertEquals(SettingsInfo.LINE_GAP_DOUBLE, settings.mTXT.mLineSpace);
        assertEquals(SettingsInfo.PARA_SPACEING_ONE_HALF, settings.mTXT.mParagraphSpace);
        assertEquals(SettingsInfo.BLANKLINE_SINGLE, settings.mTXT.mIngoreBlankLine);
        assertEquals(2, settings.mTXT.mSnapMode); // center
        assertEquals(SettingsInfo.LINE_GAP_DEFAULT, settings.mEPUB.mLineSpace);
        assertEquals(SettingsInfo.PARA_SPACEING_ZERO, settings.mEPUB.mParagraphSpace);
        assertEquals(SettingsInfo.ALIGN_TYPE_JUSTIFY, settings.mEPUB.mAlign);
        assertEquals(SettingsInfo.INDENT_TYPE_DEFAULT, settings.mEPUB.mIndent);
    }

    /**
     * Adds a font file through the font screen, picks it for both the Chinese and English font,
     * checks it survives a restart, then deletes it with the context menu and checks that the
     * built-in fonts come back.
     */
    @Test
    public void fontFileIsAddedChosenKeptAndDeleted() throws IOException {
        ActivityController<SettingsHome> home = settingsHome();
        File font = userFont();
        ActivityController<ReaderSettingsCEBXActivity> cebx = into(home, R.id.listview_reader_setting_read, 1);
        ActivityController<ReaderSettingsFontActivity> fonts = into(cebx, R.id.listview_reader_setting_cebx_read_mode_font, 0);
        ListView list = fonts.get().findViewById(R.id.listview_reader_setting_reflow_theme);
        // The count is taken before adding and includes the list's footer.
        int count = list.getAdapter().getCount();
        // Adding copies the file into the custom font folder and adds a row, so the count grows by
        // one.
        addFont(fonts.get(), font);
        assertEquals(count + 1, list.getAdapter().getCount());
        // The footer moves down one place, so index count - 1, where the footer was, now holds the
        // added font.
        list.performItemClick(null, count - 1, count - 1); // the added font, above the footer
        fonts.get().findViewById(R.id.button_back).performClick();
        back(fonts, cebx);
        // Row 0 of the CEBX font list was the Chinese font; row 1 opens the same list for the
        // English font, and the same row picks the added file.
        fonts = into(cebx, R.id.listview_reader_setting_cebx_read_mode_font, 1);
        list = fonts.get().findViewById(R.id.listview_reader_setting_reflow_theme);
        list.performItemClick(null, count - 1, count - 1);
        fonts.get().findViewById(R.id.button_finish).performClick();
        back(fonts, cebx);
        back(cebx, home);
        close(home, shelf);

        TestApp.newProcess();
        // The old shelf belongs to the ended process, so it is cleared to make settingsHome build
        // a new one.
        shelf = null;
        home = settingsHome();
        // Added fonts are kept under the custom font folder by their own file name, so this is the
        // path both settings should name.
        String added = new File(ReaderDataEntry.getInstance().getCustomFontResDir(), font.getName()).getPath();
        assertEquals(added, SettingsInfo.getInstance().mCEBX.getCnCurFontFullPath());
        assertEquals(added, SettingsInfo.getInstance().mCEBX.getEnCurFontFullPath());
        cebx = into(home, R.id.listview_reader_setting_read, 1);
        fonts = into(cebx, R.id.listview_reader_setting_cebx_read_mode_font, 0);
        final int row = count - 1;
        // The context menu is not opened; a menu item is made whose menu info points at the added
        // font's row, which is the input onContextItemSelected reads.
        fonts.get().onContextItemSelected(new RoboMenuItem(R.id.reader_settings_font_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
        // Deleting removes the copied file, takes its row out of the list, and resets both font
        // settings that pointed at it to the built-in GB and ANSI paths.
        assertFalse(new File(added).exists());
        assertEquals(count, ((ListView) fonts.get().findViewById(R.id.listview_reader_setting_reflow_theme)).getAdapter().getCount());
        assertEquals(ReaderDataEntry.getInstance().getApabiGBFontPath(), SettingsInfo.getInstance().mCEBX.getCnCurFontFullPath());
        assertEquals(ReaderDataEntry.getInstance().getApabiAnsiFontPath(), SettingsInfo.getInstance().mCEBX.getEnCurFontFullPath());
    }

    @Test
    public void fileThatIsNoFontIsRefused() throws IOException {
        ActivityController<SettingsHome> home = settingsHome();
        // The file sits in the same folder as the user font, which userFont creates first.
        File notFont = new File(userFont().getParentFile(), "notes.ttf");
        Files.write(notFont.toPath(), "not a font".getBytes(StandardCharsets.UTF_8));
        ActivityController<ReaderSettingsPDFActivity> pdf = into(home, R.id.listview_reader_setting_read, 2);
        ActivityController<ReaderSettingsFontActivity> fonts = into(pdf, R.id.listview_reader_setting_pdf_read_mode, 0);
        ListView list = fonts.get().findViewById(R.id.listview_reader_setting_reflow_theme);
        int count = list.getAdapter().getCount();
        addFont(fonts.get(), notFont);
        assertEquals(fonts.get().getString(R.string.error_reader_settings_common_reflow_font_add_invalid_font_tip),
                ShadowToast.getTextOfLatestToast());
        assertEquals(count, list.getAdapter().getCount());
        assertFalse(new File(ReaderDataEntry.getInstance().getCustomFontResDir(), notFont.getName()).exists());
        fonts.get().findViewById(R.id.button_back).performClick();
        back(fonts, pdf);
    }

    @Test
    public void apabiAccountIsKeptInItsOwnFile() {
        ActivityController<SettingsHome> home = settingsHome();
        ActivityController<ReaderSettingsSwitchApabiUser> account = into(home, R.id.listview_reader_setting_user, 0);
        // With no account saved, the single row shows the empty-account text.
        assertEquals(account.get().getString(R.string.user_setting_is_null), accountRow(account.get()));
        click(account.get(), R.id.listview_reader_setting_switch_user, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.destination_login_organization)).setText("Library");
        ((EditText) dialog.findViewById(R.id.destination_apabi_login_user)).setText("reader01");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(ReaderDataEntry.getInstance().getApabiReaderCacheRoot(), "OnlineShop/Apabi.xml").isFile());
        account.get().findViewById(R.id.button_back).performClick();
        back(account, home);

        ActivityController<ReaderSettingsSwitchApabiUser> again = into(home, R.id.listview_reader_setting_user, 0);
        // The row shows the organization and the user name joined by the app's separator string.
        assertEquals("Library" + again.get().getString(R.string.separator) + "reader01", accountRow(again.get()));
    }

    @Test
    public void feedbackAndAboutShowTheVersion() {
        ActivityController<SettingsHome> home = settingsHome();
        click(home.get(), R.id.listview_reader_setting_about_reader, 0); // feedback: the stand-in takes it
        // No next started activity means the feedback row opened no screen.
        assertNull(Shadows.shadowOf(home.get()).getNextStartedActivity());
        ActivityController<AboutApabiReader> about = into(home, R.id.listview_reader_setting_about_reader, 1);
        assertEquals("1.4.0", ((TextView) about.get().findViewById(R.id.reader_settings_about_us_edition_number)).getText().toString());
        about.get().findViewById(R.id.button_back).performClick();
        back(about, home);
        assertFalse(home.get().isFinishing());
    }

    // ---- the program as the user meets it ----

    /** The store opens the shelf; the shelf's settings button opens the settings. */
    private ActivityController<SettingsHome> settingsHome() {
        // One shelf serves every settings home opened in the same process; a test that starts a
        // new process sets the field to null first.
        if (shelf == null) {
            shelf = TestApp.shelf();
        }
        shelf.findViewById(R.id.btn_reader_home_bottom_settings_or_quit_button).performClick();
        // The settings button starts SettingsHome with an intent; the controller built from it is
        // the screen the tests drive.
        return TestApp.controller(TestApp.nextStarted(shelf));
    }

    /** The screen has finished: the system ends it and hands its result to the screen below. */
    private static void close(ActivityController<? extends Activity> child, Activity parent) {
        // Fails at once if the screen did not finish, since without finishing there would be no
        // result to hand over.
        assertTrue(child.get().isFinishing());
        TestApp.returnResult(child.get(), parent);
        // The child is paused, stopped and destroyed after its result is delivered, the same order
        // the system uses when a finished screen is removed.
        child.pause().stop().destroy();
        // Gives queued work, such as a rescan started by the result, time to run.
        TestApp.idle(100);
    }

    /** A font file of the user's own: a copy of the reader's ANSI font under another name. */
    private static File userFont() throws IOException {
        // A Fonts folder on external storage holds the user's fonts; mkdirs does nothing if it
        // already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), "Fonts");
        dir.mkdirs();
        File font = new File(dir, "MyFont.ttf");
        // A real font file is needed so the add passes the font check; REPLACE_EXISTING lets a
        // second call in the same test overwrite the copy.
        Files.copy(new File(ReaderDataEntry.getInstance().getApabiAnsiFontPath()).toPath(), font.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return font;
    }

    /** Presses "add font" and picks the file in the browser, which opens at the storage root. */
    private static void addFont(Activity fonts, File file) {
        // The footer button opens the file browser in a dialog, listing the storage root.
        fonts.findViewById(R.id.btn_reader_settings_user_add_font_lise_footer).performClick();
        FilePathBrowser browser = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reader_settings_browse_file_path);
        // The file must be one folder below the root: the first click opens that folder and the
        // second picks the file.
        int row = browser.getCurFileList().indexOf(file.getParentFile());
        browser.performItemClick(null, row, row);
        row = browser.getCurFileList().indexOf(file);
        browser.performItemClick(null, row, row);
        // Runs the queued main-thread work that the pick starts, so the list and any toast are
        // updated before the caller checks them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of row 0 by asking the adapter to build the row view, so it works even if the
     * list has not been laid out.
     */
    private static String accountRow(Activity account) {
        ListView list = account.findViewById(R.id.listview_reader_setting_switch_user);
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.reader_settings_common_list_item_introduction)).getText().toString();
    }

    /** Taps the row and returns the screen it starts, this one going to the back. */
    private static <T extends Activity> ActivityController<T> into(ActivityController<? extends Activity> from,
            int listId, int row) {
        // The tapped screen starts the next one with an intent, taken here before the tapped
        // screen is stopped.
        click(from.get(), listId, row);
        Intent intent = TestApp.nextStarted(from.get());
        // The old screen is paused and stopped as it goes to the back; back restarts it later.
        from.pause().stop();
        return TestApp.controller(intent);
    }

    /** The screen has finished: the system ends it and brings back the one below with its result. */
    private static void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        // After the result is handed over, a parent that also finished, as after a finish button,
        // is left stopped; otherwise it is restarted and resumed like a screen coming back to the
        // front.
        close(child, parent.get());
        if (!parent.get().isFinishing()) {
            parent.restart().resume();
        }
    }

    /** Taps the row, checks the dialog's choice and presses OK. */
    private static void choose(Activity screen, int listId, int row, int choice) {
        // The choice is a radio button id in the dialog's layout; it is checked directly and
        // confirmed with OK.
        click(screen, listId, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The books of the shelf's local group. */
    private static List<String> books() {
        // The books of the local group, as full paths, which the first test compares with the
        // files it wrote.
        return ReaderDataEntry.getInstance().getBooklistOfGroup(ConstantHolder.getInstance().getLocalGroupId());
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicking a dialog button only queues some of its work, so the main looper is run until
        // idle before the test looks at the result.
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        // The item view is passed as the list's child at that row, the position and the id are
        // both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static File writeBook(String folder, String name) throws IOException {
        // Writes a small text book under external storage, in the given folder, and returns the
        // file.
        return TestApp.write(new File(Environment.getExternalStorageDirectory(), folder + "/" + name),
                "Chapter 1\nA book for the settings.\n");
    }
}
