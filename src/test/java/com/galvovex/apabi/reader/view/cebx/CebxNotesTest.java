/*
 * Robolectric tests that drive the CEBX reader through the CebxScreen helpers to select text, add
 * annotation marks and write notes. Each test writes a fresh book file, opens it, and acts on the
 * screen by touch and button presses. Results are checked in three ways: pixel counts of the drawn
 * page, the reader's handler state, and the marks DataAccessor holds for the open book. Most tests
 * close and reopen the same file to show that changes persist. The mark and writeNote helpers
 * chain a long press, the pop-up's buttons and the note activity's result back to the reader.
 */
package com.galvovex.apabi.reader.view.cebx;

import static com.galvovex.apabi.reader.view.cebx.CebxScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.Note;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.ReadingViewAtv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CebxNotesTest {

    /**
     * JUnit requires a rule field to be public; every test runs under this TestApp rule.
     */
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void longPressSelectsThenHandlesMagnifierCopySelectAllAndSearch() throws IOException {
        ReadingViewAtv reader = open(book("select.cebx")).get();
        // Switches from the reflow view, which opens first, to the fixed layout, where onFixedPage
        // coordinates apply.
        press(reader, R.id.btn_switch);
        longPress(reader, onFixedPage(reader, 9, 1)); // the second line: "and go every morning."
        assertEquals("every", handler(reader).getCurSelectedText());
        assertTrue(reader.isMenuShowing());
        // More than 100 pixels of the selection hue show that the selection is drawn, not just
        // recorded.
        assertTrue(count(snap(page(reader)), TINT) > 100);

        // All four events share one down time, which makes them a single drag gesture; the event
        // times are 0, 50, 100 and 150 ms after it.
        long down = SystemClock.uptimeMillis();
        Point to = onFixedPage(reader, 20, 1);
        // The drag starts at cell 11.5, the end of "every", and ends at cell 20, the full stop.
        // The selection should then run "every morning.".
        touch(reader, MotionEvent.ACTION_DOWN, onFixedPage(reader, 11.5f, 1), down, down);
        touch(reader, MotionEvent.ACTION_MOVE, onFixedPage(reader, 16, 1), down, down + 50);
        touch(reader, MotionEvent.ACTION_MOVE, to, down, down + 100);
        TestApp.idle(100);
        // This snapshot is taken while the finger is still down, so it shows the screen mid-drag.
        // It is compared with the screen after the lift.
        int[] dragging = snap(page(reader));
        touch(reader, MotionEvent.ACTION_UP, to, down, down + 150);
        TestApp.idle(300);
        assertEquals("every morning.", handler(reader).getCurSelectedText());
        assertTrue(diff(dragging, snap(page(reader))) > 200); // the magnifier went with the finger
        assertTrue(reader.isMenuShowing());
        press(reader, R.id.reader_reading_mode_txt_selector_normal_button_copy);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("every morning.", clipboard.getText().toString());

        // A tap elsewhere on the page ends the selection and the handler reports null.
        tap(reader, onFixedPage(reader, 20, 10));
        assertNull(handler(reader).getCurSelectedText());
        longPress(reader, onFixedPage(reader, 20, 31)); // below the text
        press(reader, R.id.reader_reading_mode_txt_selector_button_copy_all);
        assertTrue(handler(reader).getCurSelectedText().startsWith("Paragraph 1 of the harbour"));
        // Each paragraph is about 72 characters, so more than 800 means text from at least a dozen
        // paragraphs was taken.
        assertTrue(handler(reader).getCurSelectedText().length() > 800);

        // A tap 5 pixels from the right edge, at half height, also clears the selection.
        tap(reader, new Point(page(reader).getWidth() - 5, page(reader).getHeight() / 2));
        assertNull(handler(reader).getCurSelectedText());
        longPress(reader, onFixedPage(reader, 26, 10));
        // The search button carries the selected word into the search box and runs the search; the
        // wait lasts until hits are tinted.
        press(reader, R.id.reader_reading_mode_txt_selector_button_search);
        TestApp.waitFor(() -> count(snap(page(reader)), TINT) > 50);
        assertTrue(handler(reader).isSearchShowing());
        assertEquals("lighthouse", ((EditText) reader.findViewById(R.id.common_search_content)).getText().toString());
    }

    @Test
    public void marksFromThePopUpTakeAColourGoAwayAndComeBackOnReopening() throws IOException {
        File book = book("marks.cebx");
        ActivityController<ReadingViewAtv> reader = open(book);
        ReadingViewAtv atv = reader.get();
        press(atv, R.id.btn_switch);
        mark(atv, onFixedPage(atv, 9, 1), R.id.reader_reading_mode_txt_selector_text_annotation_hight_light_button);
        mark(atv, onFixedPage(atv, 9, 3), R.id.reader_reading_mode_txt_selector_text_annotation_under_line_button);
        mark(atv, onFixedPage(atv, 9, 5), R.id.reader_reading_mode_txt_selector_text_annotation_delete_line_button);
        // The default highlight colour is read from the stored mark rather than assumed, then
        // looked for on screen by hue.
        int yellow = data().getHighlights(1, false).get(0).color;
        assertTrue(count(snap(page(atv)), hueOf(yellow)) > 100);
        assertEquals(1, data().getUnderlines(1, false).size());
        assertEquals(1, data().getDeletelines(1, false).size());

        // Tapping an existing mark brings back the pop-up menu, this time for that mark.
        tap(atv, onFixedPage(atv, 9, 1));
        assertTrue(atv.isMenuShowing());
        press(atv, R.id.reader_reading_mode_txt_selector_button_color);
        ((GridView) atv.findViewById(R.id.reader_reading_mode_txt_note_and_annotation_grid_view)).performItemClick(null, 2, 2);
        int chosen = data().getHighlights(1, false).get(0).color;
        assertTrue(chosen != yellow);
        tap(atv, onFixedPage(atv, 9, 3));
        press(atv, R.id.reader_reading_mode_txt_selector_button_delete_annotation);
        assertEquals(0, data().getUnderlines(1, false).size());
        close(reader);

        // After reopening, the changed colour, the deleted underline and the kept strike-through
        // must all come back from storage and be drawn.
        ReadingViewAtv again = open(book).get();
        assertEquals(chosen, data().getHighlights(1, false).get(0).color);
        assertEquals(0, data().getUnderlines(1, false).size());
        assertEquals(1, data().getDeletelines(1, false).size());
        assertTrue(count(snap(page(again)), hueOf(chosen)) > 100);
    }

    @Test
    public void notesAreWrittenOpenedByTapChangedListedByPageJumpedToAndDeleted() throws IOException {
        File book = book("notes.cebx");
        ActivityController<ReadingViewAtv> reader = open(book);
        ReadingViewAtv atv = reader.get();
        // "Paragraph " is ten characters and the digit sits at 10, so element 12 is the first
        // letter of "of" in any single-digit paragraph.
        Rect of = inFlow(atv, 1, 12); // "of" in "Paragraph 2 of the harbour"
        // Eight pixels above the word's top-left corner is where the note's icon is tapped to
        // reopen the note.
        Point icon = new Point(of.left, of.top - 8);
        longPress(atv, middle(of));
        press(atv, R.id.reader_reading_mode_txt_selector_normal_button_note);
        // For a new note the box starts with the selected word, which writeNote returns before
        // replacing it.
        assertEquals("of", writeNote(atv, "Boats at dawn", R.id.btn_done));
        assertEquals("Boats at dawn", data().getAllNotes(0).get(0).getContent());
        tap(atv, icon);
        // Reopening shows the saved content, which is then replaced again.
        assertEquals("Boats at dawn", writeNote(atv, "Boats at dusk", R.id.btn_done));
        assertEquals("Boats at dusk", data().getAllNotes(0).get(0).getContent());

        goTo(atv, 3);
        // Takes the paragraph after the one page 3 starts in, so that the highlight sits on page
        // 3.
        int para = page(atv).getParaIndex() + 1;
        mark(atv, middle(inFlow(atv, para, 1)), R.id.reader_reading_mode_txt_selector_text_annotation_hight_light_button);
        goTo(atv, 1);
        press(atv, R.id.btn_annotations);
        Activity list = TestApp.startNext(atv);
        ExpandableListView pages = list.findViewById(R.id.parent_list);
        // The list has one group per page that holds marks: page 1 with the note and page 3 with
        // the highlight.
        assertEquals(2, pages.getExpandableListAdapter().getGroupCount());
        assertTrue(pages.getExpandableListAdapter().getChild(0, 0) instanceof Note);
        // Flat position 3 counts group 0's header (0), its note (1), group 1's header (2), then
        // the highlight (3).
        pages.performItemClick(null, 3, 0); // the highlight, under the second page heading
        result(atv, list);
        // The annotation screen's result makes the reader jump to the paragraph of the chosen
        // mark.
        assertEquals(para, page(atv).getParaIndex());

        goTo(atv, 1);
        tap(atv, icon);
        // Null leaves the text as it is, and the delete button removes the note.
        writeNote(atv, null, R.id.btn_delete_note);
        assertEquals(0, data().getAllNotes(0).size());
        close(reader);
        // The returned controller is not needed; data() serves whichever book is open, here the
        // reopened one.
        open(book);
        assertEquals(0, data().getAllNotes(0).size());
        assertEquals(1, data().getAllHighlights(0).size());
    }

    @Test
    public void anEmptiedNoteIsKeptEmptyAndListedAfterReopening() throws IOException {
        File book = book("empty.cebx");
        ActivityController<ReadingViewAtv> reader = open(book);
        longPress(reader.get(), middle(inFlow(reader.get(), 1, 12)));
        press(reader.get(), R.id.reader_reading_mode_txt_selector_normal_button_note);
        // An empty text is saved with done, not dropped.
        writeNote(reader.get(), "", R.id.btn_done);
        close(reader);

        ReadingViewAtv again = open(book).get();
        assertEquals("", data().getAllNotes(0).get(0).getContent());
        press(again, R.id.btn_annotations);
        ExpandableListView pages = TestApp.startNext(again).findViewById(R.id.parent_list);
        // The emptied note still forms a page group in the annotations list.
        assertEquals(1, pages.getExpandableListAdapter().getGroupCount());
    }

    /** The marks of the book open in the reader. */
    private static DataAccessor data() {
        return DataAccessor.getInstance();
    }

    /**
     * Long-presses the word, opens the annotation choices, and presses the kind given as a button
     * id: highlight, underline or strike-through.
     */
    private static void mark(ReadingViewAtv reader, Point word, int kind) {
        longPress(reader, word);
        press(reader, R.id.reader_reading_mode_txt_selector_normal_button_annotation);
        press(reader, kind);
    }

    /** In the note screen the reader opened: replaces the text (unless null), presses the button; returns the text found. */
    private static String writeNote(ReadingViewAtv reader, String text, int button) {
        // The note screen is the next activity the reader started.
        Activity note = TestApp.startNext(reader);
        EditText content = note.findViewById(R.id.note_content_text_view);
        String found = content.getText().toString();
        if (text != null) {
            content.setText(text);
        }
        press(note, button);
        // Passing the note screen's result back is what lets the reader store the note or drop it.
        result(reader, note);
        return found;
    }
}
