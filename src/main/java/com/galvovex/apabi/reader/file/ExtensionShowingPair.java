/*
 * Pairs a file extension with an optional icon resource id, where -1 means the extension has no
 * icon of its own.
 */
package com.galvovex.apabi.reader.file;

public class ExtensionShowingPair
{
    public String extension;
    public int iconResId = -1;

    public ExtensionShowingPair(String ext)
    {
        extension = ext;
    }

    public ExtensionShowingPair(String ext, int resId)
    {
        extension = ext;
        // Non-positive ids are stored as -1, e.g. 0 becomes -1, so anything at or below zero reads
        // as no icon.
        iconResId = resId > 0 ? resId : -1;
    }

}
