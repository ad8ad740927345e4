/*
 * Extends ItemSource with transfer records: createRow opens a record for a table, and insertItems,
 * listRows, findRow and updateRow work against that record handle, while size counts the rows of a
 * table.
 */
package com.milerio.inventory.model;

import java.util.Enumeration;

import com.milerio.commons.datetime.DiscardableEnumeration;

public interface ItemStore extends ItemSource {
    /**
     * Each link pairs item values with their condition, as ItemLink declares.
     */
    int insertItems(ItemHolder<TransferRecord> record, Enumeration<ItemLink> links) throws Exception;

    DiscardableEnumeration<ItemHolder<ValueAccessor>> listRows(ItemHolder<TransferRecord> record, Boolean state);

    ItemHolder<ValueAccessor> findRow(ItemHolder<TransferRecord> record, Object key, boolean flag);

    ItemHolder<TransferRecord> createRow(ItemHolder<Template> table, String name, TransferRecord.TransferType type) throws Exception;

    ItemHolder<ValueAccessor> updateRow(ItemHolder<TransferRecord> record, ValueAccessor values, Condition condition, Object rowId) throws Exception;

    int size(ItemHolder<Template> table);
}
