/*
 * Robolectric tests of reading CEBX books in both the fixed and the reflow view. They cover page
 * rendering, turning, going to a page, zoom and the content box, the reflow themes, and a settings
 * round trip through two nested settings screens. They also check reading progress saved and
 * returned to the caller, bookmarks, and search hits in both views. Every test builds its book
 * with CebxScreen.book and acts through CebxScreen's touch and button helpers. Checks read view
 * state, pixel counts from snapshots, activity results and stored data across close and reopen.
 */
package com.galvovex.apabi.reader.view.cebx;

import static com.galvovex.apabi.reader.view.cebx.CebxScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CebxReadingTest {
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void fixedPagesRenderTurnGoToZoomAndShowTheContentBox() throws IOException {
        ReadingViewAtv reader = open(book("fixed.cebx")).get();
        press(reader, R.id.btn_switch);
        // A newly opened book shows the reflow view, and btn_switch changes it to the fixed view.
        assertTrue(page(reader) instanceof CEBXFixedView);
        int[] first = snap(page(reader));
        // More than 2000 dark pixels means the page text was actually drawn.
        assertTrue(count(first, INK) > 2000);

        swipe(reader);
        assertEquals(2, page(reader).getCurPageNo());
        // The snapshot must differ from page 1 in over 1000 pixels, which shows page 2 was drawn,
        // not just counted.
        assertTrue(diff(first, snap(page(reader))) > 1000);
        goTo(reader, 4);

        // The scale is captured before zooming so that the content box can be checked against it.
        float fit = page(reader).getScale();
        press(reader, R.id.btn_zoom_in);
        assertTrue(page(reader).getScale() > fit);
        press(reader, R.id.btn_fixed_contentbox);
        assertTrue(page(reader).getContentBox());
        assertTrue(page(reader).getScale() > fit);
        // The content-box button's label changes to its cancel text while the box is on.
        assertEquals(reader.getString(R.string.menu_contentbox_cancel_select_name),
                ((Button) reader.findViewById(R.id.btn_fixed_contentbox)).getText().toString());
    }

    @Test
    public void reflowViewTurnsSwitchesBothWaysAndTakesThemes() throws IOException {
        ReadingViewAtv reader = open(book("reflow.cebx")).get();
        // With no table of contents, the catalog button shows a toast and starts no activity.
        press(reader, R.id.btn_catalog); // the book has no table of contents
        assertEquals(reader.getString(R.string.catalog_no_catalog), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(reader).getNextStartedActivity());
        CEBXReflowView reflow = (CEBXReflowView) page(reader);
        // Captures where the following page should begin; after the swipe, the new page must start
        // exactly there.
        int para = reflow.getNextParaIndex();
        int elem = reflow.getNextElemIndex();
        swipe(reader);
        assertEquals(para, page(reader).getParaIndex());
        assertEquals(elem, page(reader).getElemIndex());

        press(reader, R.id.btn_switch);
        assertTrue(page(reader) instanceof CEBXFixedView);
        // One reflow page in, the fixed view opens on page 1.
        assertEquals(1, page(reader).getCurPageNo());
        swipe(reader);
        swipe(reader);
        // the page number tip fades out before the fixed layout goes
        View tip = reader.findViewById(R.id.btn_fixed_top_turn_page_tips);
        TestApp.waitFor(() -> tip.getVisibility() == View.GONE);
        press(reader, R.id.btn_switch);
        assertTrue(page(reader) instanceof CEBXReflowView);
        // Two swipes reach fixed page 3, and switching back keeps page 3 in the reflow view.
        assertEquals(3, page(reader).getCurPageNo());

        int[] paper = snap(page(reader));
        press(reader, R.id.btn_reflow_theme);
        ((RadioButton) dialog().findViewById(R.id.reader_settings_reflow_theme_night)).setChecked(true);
        TestApp.idle(100);
        int[] night = snap(page(reader));
        // The paper theme leaves most pixels light. The night theme leaves most pixels dark, with
        // over 1000 light pixels still showing the text.
        assertTrue(count(paper, PAPER) > paper.length / 2);
        assertTrue(count(night, DARK) > night.length / 2);
        assertTrue(count(night, PAPER) > 1000);
    }

    @Test
    public void cebxSettingsApplyOnReturnAndTheReadModeOpensTheNextBook() throws IOException {
        ReadingViewAtv reader = open(book("settings.cebx")).get();
        // The row count before the settings change, so a lower count after the change shows the
        // new setting took effect.
        int rows = page(reader).getRowCount();
        press(reader, R.id.btn_set);
        Activity settings = TestApp.startNext(reader);
        ListView formats = settings.findViewById(R.id.listview_CEBX_setting_read);
        // The adapter builds the row view, which is passed as the clicked view; row 1 opens the
        // CEBX read-mode settings screen.
        formats.performItemClick(formats.getAdapter().getView(1, null, formats), 1, 1);
        Activity cebx = TestApp.startNext(settings);
        ListView others = cebx.findViewById(R.id.listview_reader_setting_cebx_read_mode_others);
        // Row 1 opens a three-choice dialog and row 0 a two-choice one; each choice is confirmed
        // with OK.
        others.performItemClick(null, 1, 1);
        ((RadioButton) dialog().findViewById(R.id.reader_settings_three_three_mode_dlg_third)).setChecked(true);
        ok(dialog());
        others.performItemClick(null, 0, 0);
        ((RadioButton) dialog().findViewById(R.id.reader_common_mode_two)).setChecked(true);
        ok(dialog());
        press(cebx, R.id.button_finish);
        // Results pass up one level at a time: from the CEBX screen to the settings screen, then
        // from the settings screen to the reader.
        result(settings, cebx);
        result(reader, settings);

        assertTrue(page(reader) instanceof CEBXReflowView);
        assertTrue(page(reader).getRowCount() < rows);
        // The read mode chosen applies to the next book opened, which starts in the fixed view.
        assertTrue(page(open(book("next.cebx")).get()) instanceof CEBXFixedView);
    }

    @Test
    public void progressIsKeptForBothViewsAndReturnedToTheShelf() throws IOException {
        File book = book("progress.cebx");
        ActivityController<ReadingViewAtv> reader = open(book);
        swipe(reader.get());
        swipe(reader.get());
        // The reflow position after two swipes is a paragraph and element pair, and reopening must
        // restore both.
        int para = page(reader.get()).getParaIndex();
        int elem = page(reader.get()).getElemIndex();
        close(reader);

        reader = open(book);
        assertEquals(para, page(reader.get()).getParaIndex());
        assertEquals(elem, page(reader.get()).getElemIndex());
        press(reader.get(), R.id.btn_switch);
        swipe(reader.get());
        swipe(reader.get());
        close(reader);
        assertTrue(reader.get().isFinishing());
        // Closing finishes the reader with a result for the shelf that carries the fixed page
        // reached (3) and the page total (5).
        assertEquals(13, Shadows.shadowOf(reader.get()).getResultCode());
        assertEquals(3, Shadows.shadowOf(reader.get()).getResultIntent().getIntExtra("Progress", 0));
        assertEquals(5, Shadows.shadowOf(reader.get()).getResultIntent().getIntExtra("TotalCount", 0));

        ReadingViewAtv again = open(book).get();
        // The reopened book comes back in the view it was left in, on the same page.
        assertTrue(page(again) instanceof CEBXFixedView);
        assertEquals(3, page(again).getCurPageNo());
    }

    @Test
    public void bookmarksAreAddedKeptListedJumpedToAndDeleted() throws IOException {
        File book = book("bookmarks.cebx");
        ActivityController<ReadingViewAtv> reader = open(book);
        press(reader.get(), R.id.btn_switch);
        goTo(reader.get(), 4);
        press(reader.get(), R.id.btn_bookmark);
        Activity marks = TestApp.startNext(reader.get());
        press(marks, R.id.btn_bookmarks_addmark);
        // Adding a bookmark finishes the bookmark screen itself, and its result then goes back to
        // the reader.
        assertTrue(marks.isFinishing());
        result(reader.get(), marks);
        close(reader);

        ReadingViewAtv again = open(book).get();
        goTo(again, 1);
        press(again, R.id.btn_bookmark);
        marks = TestApp.startNext(again);
        ListView list = marks.findViewById(R.id.view_bookmarks_list);
        assertEquals(1, list.getAdapter().getCount());
        // The one row is the page 4 bookmark; clicking it jumps the reader to page 4.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        result(again, marks);
        assertEquals(4, page(again).getCurPageNo());

        press(again, R.id.btn_bookmark);
        marks = TestApp.startNext(again);
        // A bare menu item has no menu info, so the override supplies one for list position 0.
        marks.onContextItemSelected(new RoboMenuItem(0) { // "delete this bookmark" on the first row
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertEquals(0, ((ListView) marks.findViewById(R.id.view_bookmarks_list)).getAdapter().getCount());
        // Back leaves the bookmark screen; reopening it confirms that the deletion was kept.
        back(marks);
        result(again, marks);
        press(again, R.id.btn_bookmark);
        assertEquals(0, ((ListView) TestApp.startNext(again).findViewById(R.id.view_bookmarks_list)).getAdapter().getCount());
    }

    @Test
    public void searchFindsNextAndPreviousHitsInBothViewsAndHighlightsThem() throws IOException {
        ReadingViewAtv reader = open(book("search.cebx")).get();
        press(reader, R.id.btn_switch);
        search(reader, "lighthouse");
        // The book's 60 paragraphs fill 5 pages, 12 paragraphs to a page. The hits in paragraphs
        // 6, 21 and 36 therefore fall on pages 1, 2 and 3.
        assertEquals(1, page(reader).getCurPageNo());
        press(reader, R.id.sub_btn_common_next);
        TestApp.waitFor(() -> page(reader).getCurPageNo() == 2);
        press(reader, R.id.sub_btn_common_next);
        TestApp.waitFor(() -> page(reader).getCurPageNo() == 3);
        press(reader, R.id.sub_btn_common_previous);
        TestApp.waitFor(() -> page(reader).getCurPageNo() == 2);
        assertTrue(count(snap(page(reader)), TINT) > 50);
        // The back key asks whether to leave the search, and OK returns to the page where the
        // search began with no tint left.
        back(reader);
        ok(dialog()); // back to where the search began
        assertFalse(handler(reader).isSearchShowing());
        assertEquals(1, page(reader).getCurPageNo());
        assertEquals(0, count(snap(page(reader)), TINT));

        press(reader, R.id.btn_switch);
        search(reader, "lighthouse");
        // Paragraph index 5 is "Paragraph 6", the first that names the lighthouse.
        assertEquals(5, page(reader).getParaIndex());
        View bar = reader.findViewById(R.id.common_relative_layout_search);
        Rect hit = inFlow(reader, 5, 19); // "Paragraph 6 of the lighthouse"
        assertTrue(hit.top >= 0);
        // The hit must be on screen and not covered by the search bar.
        assertFalse(Rect.intersects(hit, new Rect(bar.getLeft(), bar.getTop(), bar.getRight(), bar.getBottom())));
        press(reader, R.id.sub_btn_common_next);
        // Index 20 is "Paragraph 21", the next hit.
        TestApp.waitFor(() -> page(reader).getParaIndex() == 20);
        press(reader, R.id.sub_btn_common_previous);
        TestApp.waitFor(() -> page(reader).getParaIndex() == 5);
        assertTrue(count(snap(page(reader)), TINT) > 50);
    }

    /** Opens the search bar, looks for the text and waits for the first hit to be highlighted. */
    private static void search(ReadingViewAtv reader, String text) {
        press(reader, R.id.btn_search);
        ((EditText) reader.findViewById(R.id.common_search_content)).setText(text);
        press(reader, R.id.sub_btn_common_search);
        // A search counts as done once more than 50 tinted pixels appear on the page.
        TestApp.waitFor(() -> count(snap(page(reader)), TINT) > 50);
    }
}
