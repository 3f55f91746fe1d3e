// Stand-in for the maker's native kit class: the bytes of a file held in a document (e.g. a cover).
package com.galvovex.commondef;

public class CommonFileInfo {
    public byte[] filedataBuf;
    public int filedatalength;
}
