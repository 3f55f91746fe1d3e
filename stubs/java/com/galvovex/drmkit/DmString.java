// Stand-in for the maker's native DRM kit: out-parameter through which the DRM kit hands back a
// text (an XML value, an error message).
package com.galvovex.drmkit;

public class DmString {
    public String result;
}
