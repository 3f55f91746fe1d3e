/*
 * A mutable, serializable x/y pair with public fields; the fixed serialVersionUID keeps serialized
 * forms compatible.
 */
package com.galvovex.apabi.domain;

import java.io.Serializable;

/**
 * A point in page (logical) coordinates.
 */
public class FloatPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public FloatPoint() {
	}

	public FloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
