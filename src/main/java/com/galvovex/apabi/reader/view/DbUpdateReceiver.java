/*
 * Single-method callback; what each result code means is set by the updater that calls it.
 */
package com.galvovex.apabi.reader.view;

/**
 * Receives the result code of a DatabaseUpdater run.
 */
public interface DbUpdateReceiver
{
	void onResultOfDbUpdate(int resultCode);
}
