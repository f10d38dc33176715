/*
 * Reads one attribute from XML given as a file or as bytes. Both public forms parse through one
 * private DOM-based method that looks only at the first element with the given tag name. The file
 * form opens and closes its own stream around that call.
 */
package com.zenlafen.core.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtil
{
    public static String extractAttribute(File xml, String element, String attribute) throws Exception
    {
        // The stream is closed here, since the shared method only parses it and does not close it.
        InputStream is = new FileInputStream(xml);
        try
        {
            return extractAttribute(is, element, attribute);
        }
        finally
        {
            is.close();
        }
    }

    public static String extractAttribute(byte[] xml, String element, String attribute) throws Exception
    {
        return extractAttribute(new ByteArrayInputStream(xml), element, attribute);
    }

    /**
     * The attribute of the first element so named, null when there is no such element or attribute.
     */
    private static String extractAttribute(InputStream xml, String element, String attribute) throws Exception
    {
        // getElementsByTagName lists matches in document order at any depth, so item(0) is the
        // first such element anywhere in the tree.
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName(element);
        if (elements.getLength() == 0)
            return null;
        Element first = (Element)elements.item(0);
        // getAttribute alone cannot tell an absent attribute from an empty one, so hasAttribute
        // decides when null is returned instead.
        return first.hasAttribute(attribute) ? first.getAttribute(attribute) : null;
    }
}
