/*
 * Codes four directions as 1 to 4 and groups UP and DOWN as vertical; any other value, 0 included,
 * counts as not vertical.
 */
package com.galvovex.apabi.reader.view.common;

/**
 * Directions of a page move or flip, coded as the gesture listener codes them.
 */
public class MotionDirection
{
	public static final int LEFT = 1;
	public static final int UP = 2;
	public static final int RIGHT = 3;
	public static final int DOWN = 4;

	public static boolean isVertical(int direction)
	{
		return direction == UP || direction == DOWN;
	}
}
