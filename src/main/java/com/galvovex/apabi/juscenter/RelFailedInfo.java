/*
 * Plain flags; isFailed checks only the two booleans, so errorCodeOfHttpRequest alone never marks
 * a failure.
 */
package com.galvovex.apabi.juscenter;

/**
 * Why a licence (REL) request failed: no connection or an HTTP error (its status, -1 for no
 * response), or an error of the program.
 */
public class RelFailedInfo {
	public boolean isConnectionFailed = false;
	public int errorCodeOfHttpRequest = -1;
	public boolean isProgramError = false;

	public boolean isFailed() {
		return isConnectionFailed || isProgramError;
	}
}
