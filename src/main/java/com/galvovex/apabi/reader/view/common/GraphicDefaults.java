package com.galvovex.apabi.reader.view.common;

/**
 * Default colours (ARGB) of the reading view's overlays.
 */
public class GraphicDefaults
{
	/** Translucent mask over selected text and search hits. */
	public static final int DEFAULT_SELECTED_TEXT_COLOR = 0x6633B5E5;

	/** Anchor points at the ends of a selection. */
	public static final int DEFAULT_SELECT_ANCHOR_COLOR = 0xFF33B5E5;
}
