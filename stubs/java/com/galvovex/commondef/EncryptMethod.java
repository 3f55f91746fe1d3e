// Stand-in for the maker's native kit class: the encryption method of a document.
package com.galvovex.commondef;

public class EncryptMethod {
    private int mType;

    public void setType(int type) {
        mType = type;
    }
}
