/*
 * Two-way contract for catalog loading: the receiver supplies the file path to read, and gets back
 * a flag and the catalog.
 */
package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;

/**
 * Receiver of LoadingTxtCatalogTask: names the cached catalog file and takes the result.
 */
public interface ReceiverOfLoadedTxtCatalog
{
	String getPathForLoading();

	void postLoading(int loadFlag, TxtCatalog catalog);
}
