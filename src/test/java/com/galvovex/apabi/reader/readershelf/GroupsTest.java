/*
 * Robolectric tests of the group list that the shelf's group button opens: built-in and user
 * groups, renaming, moving a book into a group, deleting a group, and refusing an empty name. The
 * helpers share the fields shelf and groups, so openGroups must run before rows, menu, click,
 * input or back. Each dialog helper acts on the latest dialog Robolectric recorded, so calls must
 * follow the order in which screens appear.
 */
package com.galvovex.apabi.reader.readershelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.reader.grouping.GroupSelectActivity;
import com.galvovex.apabi.reader.grouping.GroupingActivity;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    @Rule
    public final TestApp app = new TestApp();
    private ReaderShelf shelf;
    private GroupingActivity groups;

    @Test
    public void groupsAreListedAddedRenamedFilledOpenedAndDeleted() throws IOException {
        String poem = ShelfTest.writeBook("poem.txt", "A poem.\n").getPath();
        shelf = ShelfTest.openShelf();
        // Two entries: the poem and the user guide listed beside it, which is why the local group
        // counts 2.
        TestApp.waitFor(() -> ShelfTest.books(shelf).size() == 2);
        openGroups();
        assertEquals(Arrays.asList("Local books (2)", "Downloaded (0)"), rows());
        assertEquals(Arrays.asList("Open"), menu(0)); // Local and Download stay

        groups.findViewById(R.id.btn_group_addGroup).performClick();
        input("Poetry");
        assertEquals("Poetry (0)", rows().get(2));
        // A user group adds Rename and Delete to Open; click(1) below picks Rename, and click(2)
        // later picks Delete.
        assertEquals(Arrays.asList("Open", "Rename", "Delete"), menu(2));
        click(1);
        input("Verse");
        assertEquals("Verse (0)", rows().get(2));
        back();

        shelf.findViewById(R.id.btn_reader_home_bottom_edit_or_move_button).performClick();
        ShelfTest.select(shelf, poem);
        // In edit mode the same button acts as move and opens the group chooser, where row 2 is
        // Verse after the two built-in groups.
        shelf.findViewById(R.id.btn_reader_home_bottom_edit_or_move_button).performClick(); // move
        GroupSelectActivity chooser = TestApp.startNext(shelf);
        ListView targets = chooser.findViewById(R.id.view_group_list);
        // Passes the adapter's own id for row 2 as well as the position, so the chooser gets the
        // group whichever it reads.
        targets.performItemClick(null, 2, targets.getAdapter().getItemId(2));
        TestApp.returnResult(chooser, shelf);
        shelf.findViewById(R.id.btn_reader_home_bottom_quit_button).performClick(); // done

        ShelfTest.openGroup(shelf, "Verse");
        assertEquals("Verse", ((TextView) shelf.findViewById(R.id.home_bookList_tittle)).getText().toString());
        assertEquals(Arrays.asList(poem), ShelfTest.books(shelf));

        openGroups();
        // The move shows in the counts: local drops from 2 to 1 and Verse rises to 1.
        assertEquals(Arrays.asList("Local books (1)", "Downloaded (0)", "Verse (1)"), rows());
        menu(2);
        click(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        // Deleting the group leaves only the two built-in rows; its book returns to the local
        // group, as the last check shows.
        assertEquals(2, rows().size());
        back();
        assertEquals(shelf.getString(R.string.group_name_local), ((TextView) shelf.findViewById(R.id.home_bookList_tittle)).getText().toString());
        assertTrue(ShelfTest.books(shelf).contains(poem)); // back among the local books
    }

    @Test
    public void anEmptyGroupNameIsRefused() {
        shelf = ShelfTest.openShelf();
        openGroups();
        groups.findViewById(R.id.btn_group_addGroup).performClick();
        input("");
        assertEquals(groups.getString(R.string.msg_input_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // Nothing was added: only the two built-in rows remain.
        assertEquals(2, rows().size());
    }

    private void openGroups() {
        shelf.findViewById(R.id.btn_reader_home_bottom_group_or_sort_button).performClick();
        // startNext builds the GroupingActivity the shelf asked for, and the helpers below act on
        // it.
        groups = TestApp.startNext(shelf);
    }

    /** Leaves the group list with its return button, handing the chosen group to the shelf. */
    private void back() {
        groups.findViewById(R.id.btn_group_return).performClick();
        TestApp.returnResult(groups, shelf);
        TestApp.idle(100);
    }

    private List<String> rows() {
        ListView list = groups.findViewById(R.id.view_group_list);
        // Idles first so the list has laid out rows for a group just added or removed; only rows
        // currently on screen are read.
        TestApp.idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.group_title)).getText().toString());
        }
        return names;
    }

    /** Long-presses a group; returns the titles of its context menu. */
    private List<String> menu(int row) {
        View view = ((ListView) groups.findViewById(R.id.view_group_list)).getChildAt(row);
        // Under Robolectric the context menu appears as an AlertDialog with a list, so the latest
        // dialog is read as the menu.
        view.showContextMenu();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void click(int menuItem) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, menuItem, 0);
    }

    private void input(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_box)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
    }
}
