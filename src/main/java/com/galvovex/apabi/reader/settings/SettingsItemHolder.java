/*
 * Plain holder that caches a settings row's child views; each adapter fills only the fields its
 * row uses.
 */
package com.galvovex.apabi.reader.settings;

import android.widget.ImageView;
import android.widget.TextView;

public class SettingsItemHolder {
    public TextView mTitle;
    public TextView mDiscription;
    public ImageView mOnCheck;
    public TextView mValue;
    public ImageView mMoreIcon;
    public ImageView mNextIcon;
}
