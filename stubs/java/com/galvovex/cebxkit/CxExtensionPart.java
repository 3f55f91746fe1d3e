// Stand-in for the maker's native kit class: an extension part of a document (the program keeps
// its reading data in one), identified by its part id.
package com.galvovex.cebxkit;

public class CxExtensionPart {
    public String author;
    public String company;
    public String name;
    public String partID;
    public String version;
    public byte[] filedataBuf;

    public void NewData(int length) {
        filedataBuf = new byte[length];
    }
}
