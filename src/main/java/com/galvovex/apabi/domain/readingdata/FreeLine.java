/*
 * A freehand stroke annotation made of a page number, color, width and a list of points, saved as
 * node type FreeHand. Page, color and width are node attributes, while the points are written as
 * the single Points child via getSubNodeAccessor. onAttributesLoaded restores these after
 * BaseData's own attributes, and saveAttributes writes them in the same base-first order.
 */
package com.galvovex.apabi.domain.readingdata;

import android.graphics.Color;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.readingdata.access.AttributeTempStore;
import com.galvovex.apabi.domain.readingdata.access.XmlAccessor;
import com.galvovex.apabi.domain.readingdata.basics.Points;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.spec.Converter;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class FreeLine extends BaseData {
    private static final long serialVersionUID = 4394182742192706971L;
    public int pageNum = 0;
    public int color = Color.BLUE;
    public float width = 3; // default line thickness is 3
    public Points points = new Points();

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(super.toString()).append(" PageNum:").append(pageNum)
                .append(" Color:").append(color).append(" Width:").append(width)
                .append(" Points:").append(points.toString());
        return sb.toString();
    }

    /**
     * Both point accessors go through the Points child object rather than a field of this class.
     */
    public List<FloatPoint> getPoints() {
        return points.getPoints();
    }

    public void setPoints(List<FloatPoint> pointsList) {
        points.setPoints(pointsList);
    }

    @Override
    public int getSubNodeCount() {
        return 1;
    }

    @Override
    public XmlAccessor getSubNodeAccessor(int index) {
        // Index 0 is the only child; any other index returns null, consistent with a count of 1.
        switch (index) {
        case 0:
            return points;
        default:
            break;
        }
        return null;
    }

    @Override
    public String getType() {
        return "FreeHand";
    }

    @Override
    public void onTextLoaded(String text) {

    }

    @Override
    public void saveText(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {

    }

    @Override
    public void onAttributesLoaded(AttributeTempStore attributesTempStore) {
        super.onAttributesLoaded(attributesTempStore);
        pageNum = attributesTempStore.getAsInt("PageNum", 0);
        // Color is only replaced when the attribute exists; otherwise the blue field default
        // stays.
        String clrStr = attributesTempStore.getAsString("Color");
        if (clrStr != null) {
            color = Converter.stringToColor(clrStr, Color.BLUE);
        }
        // 3 is passed as the default, the same as the field's initial width.
        width = attributesTempStore.getAsFloat("Width", 3);
    }

    @Override
    public void saveAttributes(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        super.saveAttributes(serializer);
        // PageNum is written even when 0, so a reload reads the same value back.
        saveIntAttribute(serializer, "PageNum", pageNum);
        saveColorAttribute(serializer, "Color", color);
        saveFloatAttribute(serializer, "Width", width);
    }

    @Override
    public int getPageNo() {
        return pageNum;
    }
}
