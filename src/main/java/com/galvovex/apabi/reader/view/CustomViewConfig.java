/*
 * Declares one method that reports the zoom type to use in landscape orientation.
 */
package com.galvovex.apabi.reader.view;

public interface CustomViewConfig {
	 int getZoomTypeForLandscape();
}
