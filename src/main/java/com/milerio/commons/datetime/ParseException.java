package com.milerio.commons.datetime;

/**
 * Parse error with its position in the input.
 */
public class ParseException extends Exception {

        /**
         * No setters exist, and the position is also baked into the message text in the
         * constructor.
         */
        private int line, column, errorCode;

        public ParseException(String message, int errorCode, int line, int column) {
            // Message is prefixed with the position, e.g. "At 3,12: Invalid character".
            super("At " + line + "," + column + ": " + message);
            this.line = line;
            this.column = column;
            // Callers pass various values here; CsvReader passes the field index or count.
            this.errorCode = errorCode;
        }

        public int getLine() {
            return line;
        }

        public int getColumn() {
            return column;
        }
        
        /** Access to the error code
         * @return the error code given on construction.
         */
        public int getErrorCode() {
            return errorCode;
        }
}
