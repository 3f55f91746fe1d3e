/*
 * Both callbacks get the same two values, so one implementation can refresh the same shelf entry
 * whichever way the operation ended.
 */
package com.galvovex.apabi.reader.readershelf;

/**
 * Told by ApabiBookBusiness how an operation on a borrowed book (renew, give back, re-borrow)
 * ended: the book's path and its position in the shelf.
 */
public interface ApabiBookBusinessPostListener {

	public abstract void refreshOnDone(String fullPath, int position);

	public abstract void refreshOnFailed(String fullPath, int position);
}
