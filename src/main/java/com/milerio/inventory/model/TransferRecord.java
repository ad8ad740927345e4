package com.milerio.inventory.model;

import com.milerio.inventory.model.ImportStates;

/**
 * A data set's origin paired with the template that describes its columns.
 */
public interface TransferRecord {

	ItemSource.ItemHolder<Template> getSource();

	TransferType getType();
	
	/**
	 * Enumerates the possible origins of an inventory dataset, 
	 * i.e. the ways to Export or Import data to or from an inventory, 
	 * respectively a way to enter data for check. 
	 */
	enum TransferType {
		/**  The {@link Template} describes an Export from the inventory. */
		EXPORT, 

		/**  The {@link Template} describes a Import into the inventory. */
		IMPORT, 

		/** The {@link Template} is set up for manual entry. */
		MANUAL;

		/**
		 * Maps this origin to a log state; a new item gets the NEW_* state, an existing one the
		 * state of this origin.
		 */
		public ImportStates.ItemLogType toImportState(boolean isNew) {
			switch (this) {
			case EXPORT:		return isNew ? ImportStates.ItemLogType.NEW_IMPORT : ImportStates.ItemLogType.EXPORTED;
			case IMPORT:		return isNew ? ImportStates.ItemLogType.NEW_IMPORT : ImportStates.ItemLogType.IMPORTED;
			case MANUAL:		return isNew ? ImportStates.ItemLogType.NEW_MANUAL : ImportStates.ItemLogType.CHECKED;
			}
			// Unreachable while every constant has a case above; only a new constant without a
			// case falls through to null.
			return null;
		}
		
		/**
		 * The index is the declaration order, so reordering the constants changes how stored
		 * numbers decode. A null input yields null; a fractional number is truncated by intValue.
		 */
		public static TransferType fromIndex(Number type) throws Exception {
			if (type != null) {
				TransferType[] values = TransferType.values();
				int index = type.intValue();
				if (index < 0 || index >= values.length) 
					throw new Exception("Invalid type index " + index);
				
				return values[index];
			}
			return null;
		}
		
	}
}
