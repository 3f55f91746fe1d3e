package com.galvovex.apabi.reader.view.cebx.readingdata.ui;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.readingdata.Note;

/**
 * Works out where a note's icon goes on the page shown.
 */
public interface NoteCalculator {
	/**
	 * @param dest the anchor of the note in logic coordinates; written only on success
	 */
	boolean getNotePosition(Note note, FloatPoint dest);
}
