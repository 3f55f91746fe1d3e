/*
 * A strike-through annotation whose line data comes from CommonBaseForUnderLineAndDeleteLine; it
 * starts red, identity comes from the base isTheSameObject check, and annoID is the hash.
 */
package com.galvovex.apabi.domain.readingdata;

import android.graphics.Color;

import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;

public class DeleteLine extends CommonBaseForUnderLineAndDeleteLine {

    private static final long serialVersionUID = -6965615622318201280L;

    public String getType() {
        return "DeleteLine";
    }

    public DeleteLine() {
        color = getDefaultColor();
    }

    @Override
    public int getDefaultColor() {
        return Color.RED;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null before the cast.
        if (!(o instanceof DeleteLine))
            return false;
        return super.isTheSameObject((BaseData) o);
    }

    @Override
    public int hashCode() {
        return annoID;
    }

}
