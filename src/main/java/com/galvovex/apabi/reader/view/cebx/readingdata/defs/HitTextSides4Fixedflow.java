/*
 * Both ends start empty, and the pair counts as usable only when head and tail each index a
 * character of their code's text.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata.defs;

/**
 * First and last character of a word found on a fixed page.
 */
public class HitTextSides4Fixedflow {
	public HitTextCodeInfo head = new HitTextCodeInfo();
	public HitTextCodeInfo tail = new HitTextCodeInfo();

	public boolean isCharIndexAvailable() {
		return head.isCharIndexAvailable() && tail.isCharIndexAvailable();
	}
}
