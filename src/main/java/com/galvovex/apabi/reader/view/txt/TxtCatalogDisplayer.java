package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;

/**
 * Shows a TXT catalog once it has been loaded from its cache file or generated.
 */
public interface TxtCatalogDisplayer
{
	void showAfterLoading(int flag, TxtCatalog catalog);

	void showAfterGeneration(int flag, TxtCatalog catalog);
}
