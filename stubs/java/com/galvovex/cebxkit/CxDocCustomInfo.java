// Stand-in for the maker's native kit class: one custom metadata item of a document (name, value).
package com.galvovex.cebxkit;

public class CxDocCustomInfo {
    public String itemName;
    public String itemValue;
}
