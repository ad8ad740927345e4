/*
 * Enumerates item log event kinds, read back from numbers by ordinal.
 */
package com.milerio.inventory.model;

public interface ImportStates {
    public static enum ItemLogType {
        NEW_MANUAL,
        NEW_IMPORT,
        IMPORTED,
        EXPORTED,
        CHECKED,
        MODIFIED,
        QUANTITY,
        FLAGGED;

        ItemLogType() {
        }

        /**
         * Maps a number to the constant at that ordinal: 0 gives NEW_MANUAL, 7 gives FLAGGED and 8
         * throws; intValue truncates, so 2.9 gives IMPORTED, and null gives null. Reordering the
         * constants changes every mapping.
         */
        public static ImportStates.ItemLogType fromNumber(Number number) throws Exception {
            if (number == null) {
                return null;
            } else {
                ImportStates.ItemLogType[] options = values();
                int index = number.intValue();
                if (index >= 0 && index < options.length) {
                    return options[index];
                } else {
                    throw new Exception("Invalid ItemLog " + index);
                }
            }
        }
    }
}
