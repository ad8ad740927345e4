/*
 * Defines the fixed default layout of an inventory table: eleven columns, indexes 0 to 10, whose
 * title, description, type, role, access, required flag and default value all derive from the
 * column index alone. The constructor fills the array through createColumn, which by default calls
 * defaultColumn; indexOfRole and columnFor map a role back to its index or to a fresh column. The
 * index numbers in defaultColumn, getType, getRole, getAccess, indexOfRole and columnFor must stay
 * in step, since each method has its own switch over them.
 */
package com.milerio.inventory.model;

public class ColumnDefinitions implements Template {
    private String name;
    private ColumnDefinitions.ColumnDefinition[] columns;

    public ColumnDefinitions() {
        this("Default");
    }

    public ColumnDefinitions(String name) {
        this.name = name;
        // Eleven slots match the cases 0 to 10 that defaultColumn names; a larger array would add
        // columns titled like "Column #11".
        this.columns = new ColumnDefinitions.ColumnDefinition[11];

        for(int n = 0; n < this.columns.length; ++n) {
            // createColumn runs inside the base constructor, so a subclass override sees its own
            // fields before their initializers have run.
            this.columns[n] = this.createColumn(n);
        }

    }

    public String getName() {
        return this.name;
    }

    public int getColumnCount() {
        return this.columns.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to 10, unlike ItemRow.getValue,
     * which returns null.
     */
    public ColumnDefinitions.ColumnDefinition column(int index) {
        return this.columns[index];
    }

    public Template.Column getColumn(int index) {
        return this.column(index);
    }

    /**
     * Roles not listed, including GENERIC and TOTAL_QUANTITY, give -1, even though columnFor
     * builds column 9 for TOTAL_QUANTITY; nothing here yields index 2 or 9.
     */
    public int indexOfRole(ColumnRole role) {
        switch(role) {
            case KEY:
                return 0;
            case DESCRIPTION:
                return 1;
            case NOTE:
                return 3;
            case TAGS:
                return 4;
            case UID:
                return 5;
            case TIMESTAMP_CREATED:
                return 6;
            case TIMESTAMP_MODIFIED:
                return 7;
            case ORIGIN:
                return 8;
            case CHECKS_STATE:
                return 10;
            default:
                return -1;
        }
    }

    protected ColumnDefinitions.ColumnDefinition createColumn(int index) {
        return defaultColumn(index);
    }

    /**
     * Builds a new column on each call rather than reading one from an instance; unlisted roles
     * such as GENERIC give null.
     */
    public static ColumnDefinitions.ColumnDefinition columnFor(ColumnRole role) {
        switch(role) {
            case KEY:
                return defaultColumn(0);
            case DESCRIPTION:
                return defaultColumn(1);
            case NOTE:
                return defaultColumn(3);
            case TAGS:
                return defaultColumn(4);
            case UID:
                return defaultColumn(5);
            case TIMESTAMP_CREATED:
                return defaultColumn(6);
            case TIMESTAMP_MODIFIED:
                return defaultColumn(7);
            case ORIGIN:
                return defaultColumn(8);
            case CHECKS_STATE:
                return defaultColumn(10);
            case TOTAL_QUANTITY:
                return defaultColumn(9);
            default:
                return null;
        }
    }

    /**
     * Indexes outside 0 to 10 still give a column, titled "Column #" plus the index, so 12 becomes
     * "Column #12".
     */
    public static ColumnDefinitions.ColumnDefinition defaultColumn(int index) {
        String title = null;
        String description = null;
        switch(index) {
            case 0:
                title = "Barcode / Item-ID";
                break;
            case 1:
                title = "Description";
                break;
            case 2:
                title = "Quantity";
                break;
            case 3:
                title = "Note";
                break;
            case 4:
                title = "Labels";
                description = "User labels";
                break;
            case 5:
                title = "_UID";
                description = "Universal ID";
                break;
            case 6:
                title = "_Created";
                description = "Date created";
                break;
            case 7:
                title = "_Modified";
                description = "Date modified";
                break;
            case 8:
                title = "_Origin";
                description = "Origin ID";
                break;
            case 9:
                title = "Total quantity";
                break;
            case 10:
                title = "_Checks";
                description = "Checks state";
                break;
            default:
                title = "Column #" + index;
        }

        // Without an explicit description the text is built from the title, so index 1 gives "This
        // contains the Description".
        return new ColumnDefinitions.ColumnDefinition(index, title, description != null ? description : "This contains the " + title);
    }

    /**
     * Column metadata keyed solely by the index passed in: only title and description are stored,
     * while type, role, access, required flag and default value are recomputed from the index on
     * each call.
     */
    public static class ColumnDefinition implements Template.Column {
        private int index;
        private String title;
        private String description;

        public ColumnDefinition(int index, String title, String description) {
            this.index = index;
            this.title = title;
            this.description = description;
        }

        /**
         * getName yields the stored title, and getTitle yields the stored description text.
         */
        public String getName() {
            return this.title;
        }

        public String getTitle() {
            return this.description;
        }

        /**
         * Indexes past 10 have no type and return null.
         */
        public ColumnType getType() {
            switch(this.index) {
                case 0:
                    return ColumnType.TEXT;
                case 1:
                    return ColumnType.TEXT;
                case 2:
                    return ColumnType.QUANTITY;
                case 3:
                    return ColumnType.TEXT;
                case 4:
                    return ColumnType.TEXT;
                case 5:
                    return ColumnType.INTEGER;
                case 6:
                    return ColumnType.TIMESTAMP;
                case 7:
                    return ColumnType.TIMESTAMP;
                case 8:
                    return ColumnType.TEXT;
                case 9:
                    return ColumnType.DECIMAL;
                case 10:
                    return ColumnType.INTEGER;
                default:
                    return null;
            }
        }

        /**
         * Only the key column 0 and the quantity column 2 are required.
         */
        public boolean isRequired() {
            return this.index == 0 || this.index == 2;
        }

        public Object getDefaultValue() {
            // The quantity column defaults to the Integer 1 through autoboxing; every other column
            // defaults to null.
            return this.index == 2 ? 1 : null;
        }

        public ColumnAccess getAccess() {
            // Columns 0 to 4 are editable; 5 to 10 and any higher index are hidden.
            switch(this.index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    return ColumnAccess.EDITABLE;
                default:
                    return ColumnAccess.HIDDEN;
            }
        }

        public ColumnRole getRole() {
            // Index 2 and any index past 10 fall to GENERIC.
            switch(this.index) {
                case 0:
                    return ColumnRole.KEY;
                case 1:
                    return ColumnRole.DESCRIPTION;
                case 3:
                    return ColumnRole.NOTE;
                case 4:
                    return ColumnRole.TAGS;
                case 5:
                    return ColumnRole.UID;
                case 6:
                    return ColumnRole.TIMESTAMP_CREATED;
                case 7:
                    return ColumnRole.TIMESTAMP_MODIFIED;
                case 8:
                    return ColumnRole.ORIGIN;
                case 9:
                    return ColumnRole.TOTAL_QUANTITY;
                case 10:
                    return ColumnRole.CHECKS_STATE;
                default:
                    return ColumnRole.GENERIC;
            }
        }

        public ValueOption[] getOptions() {
            return null;
        }

        public String getHint() {
            return null;
        }
    }
}
