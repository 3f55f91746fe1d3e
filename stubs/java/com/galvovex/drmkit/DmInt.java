// Stand-in for the maker's native DRM kit: out-parameter through which the DRM processor hands
// back a count (the number of URLs it put in a DmList).
package com.galvovex.drmkit;

public class DmInt {
    public int result;
}
