// Stand-in for the maker's native kit class: the document metadata that the kit fills in.
package com.galvovex.commondef;

public class CommonDocInfo {
    public String title;
    public String author;
    public String docID;
}
