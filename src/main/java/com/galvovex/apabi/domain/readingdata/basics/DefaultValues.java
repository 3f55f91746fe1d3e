/*
 * Only constants; nothing here clamps a width into this range.
 */
package com.galvovex.apabi.domain.readingdata.basics;

/**
 * Bounds of the width of underlines and delete lines, in logical units; the default width is 3.
 */
public class DefaultValues {
	public static final float MIN_WIDTH = 1.0f;
	public static final float MAX_WIDTH = 10.0f;
}
