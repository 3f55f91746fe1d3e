/*
 * Holds, as public fields, the image, progress and text views that make up one book cover, so a
 * caller can fill them in and reach them together.
 */
package com.galvovex.apabi.reader.common;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CoverHolder
{
	public ImageView cover;
	public ImageView shadow;
	public ImageView mNewBookIcon;
	public ImageView mSelectorIcon;
	public ProgressBar mReadProgress;
	public TextView mTtextView;
	public ImageView mTimeOutIcon;
	public ImageView mUnidentifyIcon;
}
