/*
 * Implementations take a TxtCatalog through initialize, then answer findElement for a position in
 * the TXT file.
 */
package com.galvovex.apabi.domain.doc.txt.catalogcore;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;

/**
 * Finds the catalog element whose chapter holds a position.
 */
public interface LocationFinder {
	boolean initialize(TxtCatalog catalog);

	TxtCatalogElement findElement(long txtPos);
}
