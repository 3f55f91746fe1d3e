// Stand-in for the maker's native DRM kit: reads values out of a saved licence (an XML file) by
// XPath.
package com.galvovex.drmkit;

import org.w3c.dom.Document;

public class LicenseProcessorWrapper {
    private Document mLicence;

    public LicenseProcessorWrapper(String licenceFile) {
        mLicence = DRMNatives.parseFile(licenceFile);
    }

    /** Puts the value at xpath into value.result; leaves it untouched when there is none. */
    public void GetXMLInfo(String xpath, DmString value) {
        String s = DRMNatives.value(mLicence, xpath);
        if (s != null) {
            value.result = s;
        }
    }

    public void Destory() {
        mLicence = null;
    }
}
