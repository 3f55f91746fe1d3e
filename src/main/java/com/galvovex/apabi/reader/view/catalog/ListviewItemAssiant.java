/*
 * Base for the row helpers of each format. A subclass inflates a row in getListItemView and keeps
 * the row and its expand flag in the shared fields, and the getters serve the views that a caller
 * of this class fills with title, description and expand state.
 */
package com.galvovex.apabi.reader.view.catalog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Inflates one row of the catalog list and hands out its views. Each book format has its own
 * row layouts (see CatalogOperatorCreator).
 */
public abstract class ListviewItemAssiant
{
	/** Whether the row last inflated has an expand button. */
	protected boolean mIsExpand = false;

	/** The row last inflated by getListItemView. */
	protected View mMainView = null;

	public abstract View getListItemView(boolean isExpand, LayoutInflater inflater);

	public abstract View getTitleView();

	public abstract View getDescriptionView();

	public abstract View getExpandView();

	public abstract void setTextColor(TextView descriptionView, int color);

	public abstract void setText(TextView descriptionView, String text);
}
