/*
 * Pairs an item's values with the condition attached to it.
 */
package com.milerio.inventory.model;

public interface ItemLink {
	ValueAccessor getItem();

	Condition getCondition();
}
