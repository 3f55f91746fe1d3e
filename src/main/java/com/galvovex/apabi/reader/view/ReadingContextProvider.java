/*
 * Supplies the orientation, screen size and Context that reading components need.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;

import com.galvovex.apabi.domain.Size;

public interface ReadingContextProvider {

	public boolean isLandscapeOriented();
	public Size getScreenSize();
	public Context getContext();
}
