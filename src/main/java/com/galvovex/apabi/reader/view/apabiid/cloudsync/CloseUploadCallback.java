/*
 * Callback that a caller supplies to close the document.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

public abstract class CloseUploadCallback
{
    public abstract void closeDoc();
}
