/*
 * Marker interface adding nothing to ItemHolder; ItemLog implements it.
 */
package com.milerio.inventory.storage;

import com.milerio.inventory.model.ItemSource.ItemHolder;

public interface LogSource<T> extends ItemHolder
{

}
