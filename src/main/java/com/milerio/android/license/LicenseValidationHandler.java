/*
 * Turns license validation callbacks into Android messages and delivers them as result codes to a
 * ResultListener on the thread that owns this handler. onValidation sorts the license expiration
 * into a code and posts it with the license type and detail. It can also release the license
 * afterwards. handleMessage later unpacks the message and calls the listener. If no listener is
 * set when a message is handled, the result is dropped.
 */
package com.milerio.android.license;

import android.os.Handler;
import android.os.Message;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.License;

public class LicenseValidationHandler extends Handler implements com.milerio.license.License.ValidationListener {

	private static Logger2 log = LoggerFactory.getLogger("LicenseValidationHandler");

	private ResultListener listener;
	/**
	 * When true, onValidation releases the license right after posting its message, so the caller
	 * must not reuse that license.
	 */
	private boolean disposeAfterUse;

	/**
	 * Creates an instance of {@code LicenseValidationHandler} with disposeAfterUse set
	 * to {@code true}
	 */
	public LicenseValidationHandler() {

		this(true);
	}

	/**
	 * Creates an instance of {@code LicenseValidationHandler} with the given
	 * disposeAfterUse value.
 	 * @param disposeAfterUse A value indicating whether dispose the license after its
	 * evaluation or not.
	 */
	public LicenseValidationHandler(boolean disposeAfterUse) {

		super();
		this.disposeAfterUse = disposeAfterUse;
	}

	public void setListener(ResultListener listener) {

		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {

		// Messages whose code is not handled below are ignored, and every message is discarded
		// while no listener is set.
		final ResultListener listener = this.listener;
		int type;
		if (this.listener != null) {
			type = msg.arg1;
		} else {
			log.debug("No license validation listener");
			return;
		}
		switch (msg.what) {
		case 0:
			listener.onResult(type, msg.what, (String) msg.obj, null);
			break;
		case 1:
			String detail;
			Throwable e = null;
			// Code 1 accepts null, a Throwable or any other object; a Throwable supplies both the
			// exception and, through its message, the detail.
			if (msg.obj == null) {
				detail = "No detail";
			} else if (msg.obj instanceof Throwable) {
				e = (Throwable) msg.obj;
				detail = e.getMessage();
			} else {
				detail = msg.obj.toString();
			}
			listener.onResult(type, msg.what, detail, e);
			break;
		case 2:
		case 3:
			listener.onResult(type, msg.what, (String) msg.obj, null);
			break;
		}

	}

	@Override
	public void onValidation(License<?> license, String detail, Throwable exception) {
		Message message;
		long validDate = license.getExpiration();
		// Codes: a positive expiration gives 0 and -2 gives 2. -1 gives 3 for the user-reset
		// detail of AndroidLicense and 2 otherwise. Zero and any other negative value give 1; for
		// example, the -3 that LicenseInfo uses for invalid payload data yields code 1.
		if (validDate > 0) {
			message = this.obtainMessage(0);
			message.arg1 = license.getType();
			message.obj = detail;
		} else if (validDate == -2L) {
			message = this.obtainMessage(2);
			message.arg1 = license.getType();
			message.obj = detail;
		} else if (validDate == -1L) {
			if (AndroidLicense.isResetDetail(detail)) {
				message = this.obtainMessage(3);
			} else {
				message = this.obtainMessage(2);
			}
			message.arg1 = license.getType();
			message.obj = detail;
		} else {
			message = this.obtainMessage(1);
			message.arg1 = license.getType();
			message.obj = detail;
		}
		// The message holds only the type and the detail, so releasing the license afterwards does
		// not change what the listener receives.
		message.sendToTarget();
		if (exception != null) {
			log.error("License validation exception: %s", exception, detail);
		}
		if (disposeAfterUse) {
			log.debug("disposing license %s", license.toString());
			license.release();
		}
	}

	public interface ResultListener {

		/**
		 * Called after the validation has finished. The
		 * errorDetail is to be seen as the license validation detail.
		 * 
		 */
		public void onResult(final int type, final int result, final String errorDetail,
				final Throwable e);
	}

}
