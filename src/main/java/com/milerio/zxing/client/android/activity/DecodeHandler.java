package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

// ============================================================================
/** Requests camera preview frames and decodes them until a barcode is found. */
public class DecodeHandler extends Handler {

    protected static Logger2 LOG = LoggerFactory.getLogger("TEC-IT SimpleBarcodeDecoder");

    // ============================================================================
    /** The callback handling decoding results */
    public interface DecodeCallback {
        /** Handles a successful decode */
        void onDecoded(Result rawResult, Bitmap barcode);
    }

    // ============================================================================
    /** The decoder states */
    private enum DecodeState {
        WAITING, RUNNING, DONE, STOPPED
    }

    private DecodeCallback delegate;

    private MultiFormatReader reader;

    private CameraManager cameraManager;

    private DecodeState state;

    private int focusAttempts;

    // ============================================================================
    /** Creates a new instance. */
    public DecodeHandler(final DecodeCallback delegate, final CameraManager cameraManager, final MultiFormatReader reader) {
        // Construction starts the preview immediately; decoding waits for scheduleDecode.
        LOG.debug("new decoder instance");
        this.reader = reader;
        this.cameraManager = cameraManager;
        this.delegate = delegate;
        this.state = DecodeState.WAITING;
        this.focusAttempts = 0;
        this.cameraManager.startPreview();
    }

    // ============================================================================
    /** Schedules a decoding request. */
    public boolean scheduleDecode(final long delay) {
        // A second request while running is ignored, so frame requests never run twice.
        if (state != DecodeState.RUNNING) {
            state = DecodeState.RUNNING;
            sendEmptyMessageDelayed(MSG_DECODE, delay);
            return true;
        }

        return false;
    }

    // ============================================================================
    /** Stops the current decoding. */
    public boolean stop() {
        // After DONE the preview is already considered halted, so it is not stopped again.
        if (state != DecodeState.STOPPED && state != DecodeState.DONE) {
            state = DecodeState.STOPPED;
            cameraManager.stopPreview();
            return true;
        }
        return false;
    }

    private static final int MSG_DECODE = 0x00;
    private static final int MSG_FOCUS = 0x01;
    private static final int MSG_AUTO_FOCUS = 0x02;
    private static final int MSG_DECODE_Y_PLANE = 0x03;

    // ============================================================================
    /** Decoding process.
     *
     * @param data the YUV preview frame
     * @param width The width of the preview frame
     * @param height The height of the preview frame
     * @return true if a barcode is found
     */
    private boolean decodeFrame(final byte[] data, final int width, final int height) {
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = source == null ? null : new BinaryBitmap(new HybridBinarizer(source));

        boolean decoded = false;

        if (bitmap == null) {
            LOG.error("Error while retrieving the image");
        } else {
            // The returned time is discarded.
            System.currentTimeMillis();
            Result rawResult = null;
            try {
                // decodeWithState reuses the hints set on the reader instead of passing them per
                // call.
                rawResult = reader.decodeWithState(bitmap);
            } catch (final ReaderException re) {
                // continue, ignore error
            } finally {
                // Reset the reader to accept new images
                reader.reset();
            }
            decoded = rawResult != null;

            if (decoded) {
                // In case of a successful result: stop the preview until a new capture request is performed
                state = DecodeState.DONE;
                if (delegate != null) {
                    // The cropped greyscale image shows only the scanned area.
                    delegate.onDecoded(rawResult, source.renderCroppedGreyscaleBitmap());
                }
            }
        }
        return decoded;
    }

    // ============================================================================
    /** @see android.os.Handler#handleMessage(android.os.Message) */
    @Override
    public void handleMessage(final Message message) {
        int what = message.what;

        // Everything except a decode request is dropped once stopped or done, ending the frame and
        // focus loop; MSG_DECODE itself is only sent by scheduleDecode.
        if (what != MSG_DECODE && state != DecodeState.RUNNING) {
            // Early exit
            return;
        }

        switch (what) {
            case MSG_DECODE:
                // Start a preview frame
                cameraManager.startPreview();
                // Asks for a frame with MSG_FOCUS, which then requests the frame that is actually
                // decoded.
                cameraManager.requestPreviewFrame(this, MSG_FOCUS);
                // Clears focus counter
                focusAttempts = 0;
                break;

            case MSG_DECODE_Y_PLANE:
                byte[] y = (byte[])message.obj;
                if (!decodeFrame(y, message.arg1, message.arg2)) {
                    // After 3 failed attempts: try a auto-focus
                    if (++focusAttempts == 3) {
                        cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
                    }
                    // Not found: ask for preview again
                    sendEmptyMessage(MSG_FOCUS);
                }
                break;

            case MSG_FOCUS:
                cameraManager.requestPreviewFrame(this, MSG_DECODE_Y_PLANE);
                break;

            // Re-requests auto-focus each time it reports back, so focusing repeats while running.
            case MSG_AUTO_FOCUS:
                cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
                break;
            default:
                break;
        }
    }

}
