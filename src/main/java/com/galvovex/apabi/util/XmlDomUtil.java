package com.galvovex.apabi.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDomUtil {
    /**
     * Get text value under an element.  Returns null if the element or its text is missing.
     */
    public static String getNodeValue(Element elem, String tagName) {
        String ret = null;
        // Searches all descendants in document order, so item(0) may be nested deeper than a
        // direct child.
        NodeList nodeList = elem.getElementsByTagName(tagName);

        if (nodeList != null) {
            Node attrNode = nodeList.item(0);

            if (attrNode != null) {
                // Only the first child is read. If it is an element, its node value is null, and
                // text split over several children is lost past the first.
                Node textNode = attrNode.getFirstChild();
                if (textNode != null) {
                    ret = textNode.getNodeValue();
                }
            }
        }
        return ret;
    }

    public static int getNodeValueAsInt(Element elem, String tagName, int retIfFailed) {
        int ret = retIfFailed;
        String textValue = getNodeValue(elem, tagName);

        // A parse failure is logged and the fallback returned. Surrounding spaces, as in " 5",
        // also fail.
        if (textValue != null) {
            try {
                ret = Integer.parseInt(textValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static float getNodeValueAsFloat(Element elem, String tagName, float retIfFailed) {
        float ret = retIfFailed;
        String textValue = getNodeValue(elem, tagName);

        if (textValue != null) {
            try {
                // Unlike parseInt, parseFloat ignores surrounding whitespace, so " 1.5 " parses.
                ret = Float.parseFloat(textValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Get integer value of an element.
     *
     * @param node
     * @param attributeName Attribute Name
     * @param retIfFailed Return value if not found.
     * @return The parsed value, or retIfFailed if not found or not a number.
     */
    public static int getNodeIntAttribute(Element node, String attributeName, int retIfFailed) {

        int ret = retIfFailed;

        if (attributeName == null || attributeName.length() == 0 ||
        		node == null) {
        	return retIfFailed;
        }

        // DOM returns "" for a missing attribute, and parsing "" throws, so retIfFailed is
        // returned.
        String attr = node.getAttribute(attributeName);
        if (attr != null) {
            try {
                // Values outside int range also fail silently, e.g. "3000000000" gives
                // retIfFailed.
                ret = Integer.parseInt(attr);
            } catch (NumberFormatException e) {
                ;
            }
        }

        return ret;
    }

    /**
     * Get long value of an element.
     *
     * @param node
     * @param attributeName Attribute Name
     * @param retIfFailed Return value if not found.
     * @return The parsed value, or retIfFailed if not found or not a number.
     */
    public static long getNodeLongAttribute(Element node, String attributeName, long retIfFailed) {

        long ret = retIfFailed;

        if (attributeName == null || attributeName.length() == 0 ||
        		node == null) {
        	return retIfFailed;
        }

        String attr = node.getAttribute(attributeName);
        if (attr != null) {
            try {
                // Failures here are silent, unlike the element value getters, which log them.
                ret = Long.parseLong(attr);
            } catch (NumberFormatException e) {
                ;
            }
        }

        return ret;
    }
}
