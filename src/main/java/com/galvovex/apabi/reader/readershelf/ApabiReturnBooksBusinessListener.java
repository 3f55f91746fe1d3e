/*
 * One callback for the whole batch; success and failure are told apart only through failedPaths.
 */
package com.galvovex.apabi.reader.readershelf;

import java.util.ArrayList;

/**
 * Told by ApabiReturnBooksBusiness when all books were given back, with the paths that failed.
 */
public interface ApabiReturnBooksBusinessListener {

	public abstract void refreshOnDone(ArrayList<String> failedPaths);
}
