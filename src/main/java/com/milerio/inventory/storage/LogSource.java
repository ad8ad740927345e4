package com.milerio.inventory.storage;

import com.milerio.inventory.model.ItemHolder;

/**
 * Marker type; it adds nothing to ItemHolder.
 */
public interface LogSource<T> extends ItemHolder
{

}
