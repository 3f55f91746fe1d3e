// Stand-in for the maker's native DRM kit: out-parameter through which the DRM processor hands
// back request bytes.
package com.galvovex.drmkit;

public class DmBytesArray {
    public byte[] result;
}
