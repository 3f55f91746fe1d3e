/*
 * Holds a single private version string that no method reads or sets.
 */
package com.galvovex.apabi.apabiid.notedata;

public class ReadingData
{
    private String version;
}
