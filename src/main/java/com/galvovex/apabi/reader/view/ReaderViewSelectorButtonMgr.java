/*
 * Lazily builds the pop-up into whichever selector container the current handler supplies and
 * keeps references to its parts. It then shows one button group at a time and places the whole
 * pop-up through a top margin. mContainer is the shared state: null means nothing is built, and
 * every show, hide and place call checks it first. prepareLayout and prepareLayoutSelectorColor
 * build on demand through ensureLayout, while showLayoutToShade only places a pop-up that is
 * already built, so it must follow one of them. onSwitch clears the container, so the next prepare
 * call builds anew.
 */
package com.galvovex.apabi.reader.view;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

/**
 * The pop-up menu of the reading screen, shown over selected text or over a touched mark. It lives
 * in the selector container of the open book's layout (ReadingViewHandler.getSelectorMenu) and
 * shows one button group at a time: layout 1 on selected text, 2 when a long press selected
 * nothing, 3 on a touched mark, and the colour grid. A button passes its item id to
 * ReadingViewAtv.onMenuItemClicked.
 */
public class ReaderViewSelectorButtonMgr implements View.OnClickListener {

	/** ids of the menu items, as the reading handlers check them */
	private static final int ITEM_HIGHLIGHT = 1;
	private static final int ITEM_UNDERLINE = 2;
	private static final int ITEM_DELETELINE = 3;
	private static final int ITEM_SELECT_ALL = 11;
	private static final int ITEM_COPY = 21;
	private static final int ITEM_NOTE = 23;
	private static final int ITEM_SEARCH = 24;
	private static final int ITEM_COLOR = 31;
	private static final int ITEM_DELETE_ANNOTATION = 34;

	/**
	 * The reading activity that owns the menu. It supplies the handler, the context for inflating
	 * and the item callback.
	 */
	private final ReadingViewAtv mAtv;

	private RelativeLayout mContainer = null;
	private View mRoot = null;
	private View mTopTriangle = null;
	private View mBottomTriangle = null;
	/**
	 * Every group that showGroup toggles. mGroupMarks and mGroupColor are only ever shown through
	 * showGroup, never through a layout id.
	 */
	private View[] mGroups = null;
	private View mGroupNormal = null;
	private View mGroupNullText = null;
	private View mGroupAnnotationEdit = null;
	private View mGroupMarks = null;
	private View mGroupColor = null;
	/**
	 * Containers of the mark and note buttons inside the normal group, hidden when the book has no
	 * annotations.
	 */
	private View mAnnotationBtnContainer = null;
	private View mNoteBtnContainer = null;
	private GridView mColorGrid = null;

	/**
	 * The layout last chosen by prepareLayout, which the back buttons return to. It starts at 1,
	 * the selected-text layout.
	 */
	private int mCurLayoutId = 1;

	public ReaderViewSelectorButtonMgr(ReadingViewAtv atv) {
		mAtv = atv;
	}

	/**
	 * Puts the pop-up into the selector container of the open book, once per container. False when
	 * the book has none.
	 */
	private boolean ensureLayout() {
		ReadingViewHandler handler = mAtv.getViewHandler();
		// A handler without a selector container means this book shows no pop-up.
		RelativeLayout container = (handler == null) ? null : handler.getSelectorMenu();
		if (container == null) {
			return false;
		}
		// For the same container as last time, everything is already inflated and wired, so
		// nothing is rebuilt.
		if (container == mContainer) {
			return true;
		}

		mContainer = container;
		// Clears whatever the container held, so only one pop-up lives in it at a time.
		mContainer.removeAllViews();
		// The container is passed only for the layout params. The pop-up is then added with
		// wrap-content params centred horizontally, and its vertical place is set later through
		// topMargin.
		mRoot = LayoutInflater.from(mAtv).inflate(R.layout.reader_reading_mode_txt_selector_layout,
				mContainer, false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mContainer.addView(mRoot, lp);

		mTopTriangle = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_buttons_top_triangle);
		mBottomTriangle = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_buttons_bottom_triangle);
		mGroupNormal = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_buttons_normal);
		mGroupNullText = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_buttons_null_text);
		mGroupAnnotationEdit = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_buttons_text_high_light);
		mGroupMarks = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_annotation_buttons_container);
		mGroupColor = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_layout_gallery_buttons_container);
		mGroups = new View[] { mGroupNormal, mGroupNullText, mGroupAnnotationEdit, mGroupMarks, mGroupColor };
		mAnnotationBtnContainer = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_normal_button_annotation_container);
		mNoteBtnContainer = mRoot.findViewById(R.id.reader_reading_mode_txt_selector_normal_button_note_container);
		mColorGrid = (GridView) mRoot.findViewById(R.id.reader_reading_mode_txt_note_and_annotation_grid_view);

		// Every button in this list reports to onClick; a button left out of it does nothing when
		// tapped.
		final int[] buttonIds = {
				R.id.reader_reading_mode_txt_selector_normal_button_copy,
				R.id.reader_reading_mode_txt_selector_normal_button_annotation,
				R.id.reader_reading_mode_txt_selector_normal_button_note,
				R.id.reader_reading_mode_txt_selector_button_search,
				R.id.reader_reading_mode_txt_selector_button_copy_all,
				R.id.reader_reading_mode_txt_selector_button_color,
				R.id.reader_reading_mode_txt_selector_button_delete_annotation,
				R.id.reader_reading_mode_txt_selector_text_annotation_left_back_button,
				R.id.reader_reading_mode_txt_selector_text_annotation_hight_light_button,
				R.id.reader_reading_mode_txt_selector_text_annotation_delete_line_button,
				R.id.reader_reading_mode_txt_selector_text_annotation_under_line_button,
				R.id.reader_reading_mode_txt_note_and_annotation_gallery_left_button };
		for (int id : buttonIds) {
			mRoot.findViewById(id).setOnClickListener(this);
		}

		mColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid's adapter is always the ColorAdapter set in prepareLayoutSelectorColor.
				ColorAdapter adapter = (ColorAdapter) parent.getAdapter();
				int colorResId = adapter.getResValueItem(position);
				// The position becomes a colour resource, and that resource becomes the colour
				// value the activity applies.
				mAtv.setColorOfActivated(mAtv.getResources().getColor(colorResId));
			}
		});
		return true;
	}

	private void showGroup(View group) {
		// Exactly one group in mGroups ends up visible; passing null hides them all.
		for (View e : mGroups) {
			e.setVisibility(e == group ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Chooses the button group of a layout: 1 text selected, 2 nothing selected, 3 a touched mark.
	 * With enable the pop-up shows at once, where it was last placed.
	 */
	public void prepareLayout(int layoutId, boolean enable) {
		if (!ensureLayout()) {
			return;
		}
		// Stored even for unknown ids, which leave the groups as they were.
		mCurLayoutId = layoutId;
		switch (layoutId) {
		case 1: {
			showGroup(mGroupNormal);
			// marks and notes only where the book keeps reading data
			int visibility = mAtv.getViewHandler().haveAnnotations() ? View.VISIBLE : View.GONE;
			mAnnotationBtnContainer.setVisibility(visibility);
			mNoteBtnContainer.setVisibility(visibility);
			break;
		}
		case 2:
			showGroup(mGroupNullText);
			break;
		case 3:
			showGroup(mGroupAnnotationEdit);
			break;
		// Any other id keeps the current group visible.
		default:
			break;
		}
		// Without enable, the group is chosen but the container's visibility is left as it is, so
		// a later showLayoutToShade can place it and show it.
		if (enable) {
			showCurLayout();
		}
	}

	/**
	 * Shows the colours of a ColorAdapter type (under line, delete line or highlight) for the
	 * touched mark.
	 */
	public void prepareLayoutSelectorColor(int adapterType) {
		if (!ensureLayout()) {
			return;
		}
		ColorAdapter adapter = new ColorAdapter(mAtv, adapterType);
		// One column per colour, so the grid forms a single row.
		mColorGrid.setNumColumns(adapter.getCount());
		mColorGrid.setAdapter(adapter);
		showGroup(mGroupColor);
		showCurLayout();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// The annotation button opens the marks group inside the pop-up; nothing is sent and the
		// pop-up stays open.
		if (id == R.id.reader_reading_mode_txt_selector_normal_button_annotation) {
			showGroup(mGroupMarks);
		} else if (id == R.id.reader_reading_mode_txt_selector_text_annotation_left_back_button
				|| id == R.id.reader_reading_mode_txt_note_and_annotation_gallery_left_button) {
			// Back from the marks group or the colour group restores the last layout and keeps the
			// pop-up visible.
			prepareLayout(mCurLayoutId, true);
		} else if (id == R.id.reader_reading_mode_txt_selector_button_color) {
			// The colour button leaves the pop-up shown, so the activity can put the colour grid
			// into it.
			mAtv.onMenuItemClicked(ITEM_COLOR);
		} else {
			// Any other button ends the menu: the pop-up is hidden before the activity acts on the
			// item.
			int item = getItemOfButton(id);
			hideAll();
			mAtv.onMenuItemClicked(item);
		}
	}

	private int getItemOfButton(int buttonId) {
		if (buttonId == R.id.reader_reading_mode_txt_selector_normal_button_copy) {
			return ITEM_COPY;
		} else if (buttonId == R.id.reader_reading_mode_txt_selector_normal_button_note) {
			return ITEM_NOTE;
		} else if (buttonId == R.id.reader_reading_mode_txt_selector_button_search) {
			return ITEM_SEARCH;
		} else if (buttonId == R.id.reader_reading_mode_txt_selector_button_copy_all) {
			return ITEM_SELECT_ALL;
		} else if (buttonId == R.id.reader_reading_mode_txt_selector_button_delete_annotation) {
			return ITEM_DELETE_ANNOTATION;
		} else if (buttonId == R.id.reader_reading_mode_txt_selector_text_annotation_hight_light_button) {
			return ITEM_HIGHLIGHT;
		} else if (buttonId == R.id.reader_reading_mode_txt_selector_text_annotation_under_line_button) {
			return ITEM_UNDERLINE;
		} else {
			// Only the delete-line button reaches this branch from onClick.
			return ITEM_DELETELINE;
		}
	}

	public void showLayoutToShade(Rect rect) {
		// Only the vertical span is used; left and right are ignored because the pop-up is
		// centred.
		showLayoutToShade(rect.top, rect.bottom);
	}

	/**
	 * Shows the pop-up above the band from top to bottom (view coordinates), or below it when there
	 * is no room above, with the arrow pointing at the band.
	 */
	public void showLayoutToShade(int top, int bottom) {
		if (mContainer == null) {
			return;
		}
		// UNSPECIFIED lets the pop-up report its natural height, whatever the container's size.
		final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		// Tries above the band first, with the arrow at the bottom pointing down at it.
		mTopTriangle.setVisibility(View.GONE);
		mBottomTriangle.setVisibility(View.VISIBLE);
		// Measured after the triangles are set, because their visibility changes the height.
		mRoot.measure(unspecified, unspecified);
		int menuHeight = mRoot.getMeasuredHeight();
		int menuTop = top - menuHeight;

		// Example: a band from 40 to 80 and a pop-up 120 high give menuTop -80, so the pop-up
		// moves below to 80. In a container 180 high, 80+120 exceeds 180, so menuTop becomes 60.
		if (menuTop < 0) {
			mTopTriangle.setVisibility(View.VISIBLE);
			mBottomTriangle.setVisibility(View.GONE);
			mRoot.measure(unspecified, unspecified);
			menuHeight = mRoot.getMeasuredHeight();
			menuTop = bottom;
			// The container's height is 0 before its first layout, so the bottom clamp is skipped
			// then.
			int containerHeight = mContainer.getHeight();
			if (containerHeight > 0 && menuTop + menuHeight > containerHeight) {
				// Clamped at 0, so a pop-up taller than the container starts at the container's
				// top.
				menuTop = Math.max(0, containerHeight - menuHeight);
			}
		}

		// These are the RelativeLayout params given in ensureLayout, so the cast holds.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRoot.getLayoutParams();
		lp.topMargin = menuTop;
		mRoot.setLayoutParams(lp);
		showCurLayout();
	}

	public void showCurLayout() {
		if (mContainer != null) {
			mContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideAll() {
		if (mContainer != null) {
			mContainer.setVisibility(View.GONE);
		}
	}

	public boolean isMenuShowing() {
		// False before the first build, and after hideAll or onSwitch.
		return mContainer != null && mContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * The container the pop-up is shown in, or null before the first one.
	 */
	public View getCurrentLayout() {
		return mContainer;
	}

	/**
	 * The book switched between fixed and reflow layout, which have containers of their own.
	 */
	public void onSwitch() {
		hideAll();
		// Forgetting the container makes the next prepare call inflate into the new one.
		mContainer = null;
	}
}
