/*
 * Keeps cells in insertion order, each pairing a column number with a value; repeated column
 * numbers are stored as separate cells.
 */
package com.milerio.inventory.storage;

import java.util.ArrayList;

public class ValueList
{
	private ArrayList<Cell> entries;

	public ValueList()
	{
		this.entries = new ArrayList<Cell>();
	}

	public ValueList(int capacity)
	{
		this.entries = new ArrayList<Cell>(capacity);
	}

	public void clear()
	{
		entries.clear();
	}

	public void add(int columnNumber, Object value)
	{
		Cell field = new Cell(columnNumber, value);
		entries.add(field);
	}

	public Cell get(int index)
	{
		return entries.get(index);
	}

	public int size()
	{
		return entries.size();
	}

	/**
	 * get returns the stored Cell itself, so assigning to its public fields changes the list's
	 * entry.
	 */
	public class Cell
	{
		public Object value;
		public int index;

		public Cell(int index, Object value)
		{
			this.value = value;
			this.index = index;
		}
	}
}
