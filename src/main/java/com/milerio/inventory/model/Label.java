/*
 * Exposes the display text of a label, as ItemLabel implements.
 */
package com.milerio.inventory.model;

public interface Label {
    String getText();
}
