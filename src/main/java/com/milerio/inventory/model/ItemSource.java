/*
 * Declares storage of tables, each held as an ItemHolder around its Template, and of item rows,
 * each held as an ItemHolder around a ValueAccessor; a table holder from listTables, openTable or
 * register is the handle passed to the item methods.
 */
package com.milerio.inventory.model;

import java.io.IOException;

import com.milerio.commons.datetime.DiscardableEnumeration;

public interface ItemSource {
    DiscardableEnumeration<ItemSource.ItemHolder<Template>> listTables() throws Exception;

    ItemSource.ItemHolder<Template> openTable(String name) throws Exception;

    ItemSource.ItemHolder<Template> register(Template template, Object rowId) throws Exception;

    boolean removeItem(ItemSource.ItemHolder<Template> table, Object key) throws Exception;

    Condition conditionOf(ItemSource.ItemHolder<Template> table, ItemSource.ItemHolder<ValueAccessor> item) throws Exception;

    DiscardableEnumeration<ItemSource.ItemHolder<ValueAccessor>> listItems(ItemSource.ItemHolder<Template> table) throws Exception;

    ItemSource.ItemHolder<ValueAccessor> addItem(ItemSource.ItemHolder<Template> table, ValueAccessor values, Condition condition, Object rowId) throws Exception;

    void remove(ItemSource.ItemHolder<Template> table) throws Exception;

    void flush() throws IOException;

    void refresh() throws Exception;

    /**
     * Couples a value with the row id and timestamp the store keeps for it.
     */
    public interface ItemHolder<T> {
        T get();

        Object getRowId();

        long getLastModified();
    }
}
