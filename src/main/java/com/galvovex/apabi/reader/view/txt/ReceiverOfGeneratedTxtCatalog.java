/*
 * Single callback that receives a generated TXT catalog together with the task's integer flag.
 */
package com.galvovex.apabi.reader.view.txt;

import com.galvovex.apabi.domain.doc.txt.TxtCatalog;

/**
 * Receiver of TxtCatalogGenerationTask.
 */
public interface ReceiverOfGeneratedTxtCatalog
{
	void postTxtCatalogGeneration(int generationFlag, TxtCatalog catalog);
}
