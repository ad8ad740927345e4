/*
 * Packs an error category and a detail number into one int: the category sits in the 0xF00 bits,
 * the detail in the low byte, and the two extract methods split a stored code back apart.
 */
package com.milerio.stdio.exception;

public class CodedException extends Exception {
    public static final int DEVICE_ERROR = 0x100;
    public static final int ADAPTER_ERROR = 0x200;
    public static final int DATASOURCE_ERROR = 0x300;

    protected int code;

    public int getCode() {
        return code;
    }

    protected CodedException(int category, int detail, String message, Throwable cause) {
        super(message, cause);
        code = combineCode(category, detail);
    }

    public static int extractCategory(int code) {
        return code & 0xF00;
    }

    public static int combineCode(int category, int detail) {
        // Example: DEVICE_ERROR 0x100 with detail 3 gives 0x103, and extraction returns 0x100 and
        // 3; this holds only while detail stays within 0 to 0xFF.
        return category | detail;
    }

    public static int extractDetail(int code) {
        return code & 0xFF;
    }
}
