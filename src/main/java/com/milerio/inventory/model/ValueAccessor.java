/*
 * Reads a row's cell value by column index.
 */
package com.milerio.inventory.model;

public interface ValueAccessor {
    Object getValue(int index);
}
