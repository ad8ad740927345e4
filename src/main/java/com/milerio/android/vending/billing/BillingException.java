/*
 * Checked billing error whose message also carries the cause's message, when a cause is set.
 */
package com.milerio.android.vending.billing;

/**
 * Billing exception.
 */
public class BillingException extends Exception {
    /**
     * Constructor.
     *
     * @param string Message
     */
    public BillingException(final String string) {
        super(string);
    }

    @Override
    public String getMessage() {
        final Throwable cause = getCause();
        final String msg = super.getMessage();

        // With message "A" and a cause whose message is "B", this returns "A\n\nB"; with no cause,
        // only "A".
        return cause != null ? msg + "\n\n" + cause.getMessage() : msg;
    }
}
