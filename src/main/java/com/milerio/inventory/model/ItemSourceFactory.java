/*
 * Creates an ItemSource; construction may fail with I/O or XML pull-parser errors.
 */
package com.milerio.inventory.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public interface ItemSourceFactory {
    ItemSource create(boolean flag) throws IOException, XmlPullParserException;
}
