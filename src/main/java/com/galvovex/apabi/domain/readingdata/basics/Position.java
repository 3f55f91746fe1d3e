/*
 * Adds no state or behaviour to FloatPoint; only the type marks a point as a note anchor.
 */
package com.galvovex.apabi.domain.readingdata.basics;

import com.galvovex.apabi.domain.FloatPoint;

/**
 * The anchor of a note on its fixed page, in logical coordinates.
 */
public class Position extends FloatPoint {
	private static final long serialVersionUID = 2286432651418215573L;

	public Position(float x, float y) {
		super(x, y);
	}
}
