/*
 * Mutable float x/y point; the empty constructor gives (0, 0).
 */
package com.galvovex.commondef;

public class CommonPoint {
	public float x;
	public float y;
	
	public CommonPoint() {
		this(0, 0);
	}

	public CommonPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
