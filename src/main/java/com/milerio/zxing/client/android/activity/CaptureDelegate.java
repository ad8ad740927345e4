package com.milerio.zxing.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.milerio.android.DeviceIdentity;
import com.milerio.zxing.client.android.BarcodeScanner;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Opens the camera for a host activity, shows the viewfinder and forwards decoded barcodes
 * to the {@link CaptureHost}.
 */
public class CaptureDelegate implements SurfaceHolder.Callback, DecodeHandler.DecodeCallback {

    // The active camera manager
    private CameraManager cameraManager;

    // Where the actual decoding happens
    private DecodeHandler decoder;

    // The view finder used by the camera manager for viewing purpose
    private ViewfinderView viewfinder;

    // Flag with The surface availability
    private boolean surfaceReady;

    // Indicates the camera is started
    private boolean started = false;

    // The 'inactivity' timer when the user leaves the UI without actively run the scan
    private InactivityTimer inactivityTimer;

    // Barcode formats to decode
    private Collection<BarcodeFormat> supportedFormats;

    // An optional char set, e.g. "UTF-8"
    private String characterSet;

    // The manager act for beep and vibe feedback
    private BeepManager beepManager;

    // The current orientation (landscape or portrait)
    private int orientation;

    // The host
    private Activity activity;

    /**
     * Receives the result callbacks and supplies the preview and viewfinder views.
     */
    private CaptureHost host;

    // The current application settings
    private BarcodeScanner settings;

    /**
     * Whether decoding was requested, used to resume it after a configuration change.
     */
    private boolean decoding;

    //============================================================================
    /**
     * Creates a new instance.
     * @param activity The host activity
     * @param host the capture host
     */
    public CaptureDelegate(final Activity activity, final CaptureHost host) {
        this.activity = activity;
        this.host = host;

        this.cameraManager = null;
        this.decoder = null;
        this.viewfinder = null;
        this.surfaceReady = false;
        this.inactivityTimer = null;
        this.beepManager = null;
        this.orientation = Configuration.ORIENTATION_UNDEFINED;
        this.settings = null;
        this.decoding = false;
        this.started = false;
    }

    //============================================================================
    /** Configure the capture delegate: inactivity timer and orientation.
     * Must be called from parent's {@link Activity#onCreate(android.os.Bundle)}
     */
    public void initialize() {
        // Keeps the screen on while the scanner is shown, so aiming is not interrupted by the
        // display timeout.
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.inactivityTimer = new InactivityTimer(activity);
        // Initial orientation
        this.orientation = this.activity.getResources().getConfiguration().orientation;
    }

    //============================================================================
    /** Handles the screen configuration change.
     * Must be called from parent's {@link Activity#onConfigurationChanged(Configuration)}
     * @param newConfig the new configuration.
     */
    public void handleConfigChange(final Configuration newConfig) {
        // Only restarts while running; a change during pause is picked up by the next startCamera.
        if (this.started) {
            // Restart the camera and resume decoding if it was running
            boolean decodingStarted = this.decoding;
            // A new CameraManager is needed because its landscape flag is fixed at construction;
            // stopCamera clears the cached orientation so it is read anew.
            stopCamera();
            startCamera();
            if (decodingStarted) {
                startDecoding(0L);
            }
        }
    }

    //============================================================================
    /** Start camera.
     *
     * Must be called from parent's {@link Activity#onResume()}
     * Instantiates and configures the camera manager. Set a surface holder callback to start
     * capture when ready.
     */
    public void startCamera() {
        this.started = true;
        // isLandscape is evaluated here, once per start.
        this.cameraManager = new CameraManager(this.activity.getApplication(), this.isLandscape());
        this.viewfinder = this.host.getViewfinder();
        this.viewfinder.setCameraManager(this.cameraManager);
        this.viewfinder.setVisibility(View.VISIBLE);
        // Dropped so openCamera builds a decoder for the new camera manager.
        this.decoder = null;

        SurfaceHolder surfaceHolder = this.host.getPreview().getHolder();
        // If the surface already exists surfaceCreated will not fire again, so the camera must be
        // opened directly.
        if (this.surfaceReady) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            this.openCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);

            // Android versions before 3.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                setLegacyType(surfaceHolder);
            }
        }

        if (this.beepManager != null) {
            this.beepManager.updatePrefs();
        }
        // Must follow initialize, which creates the timer; otherwise this throws.
        this.inactivityTimer.onResume();

        // Read after openCamera may already have run; createDecoder handles that by reading
        // formats itself when still empty.
        this.settings = BarcodeScanner.getInstance(this.activity);
        this.characterSet = settings.getCharset();
        this.supportedFormats = settings.getBarcodeFormats();
    }

    //============================================================================
    /** Stops the camera.
     *
     * Must be called from parent's {@link Activity#onPause()}
     * */
    public void stopCamera() {
        this.started = false;
        // Decoding is stopped before the driver is closed so no frame request reaches a closed
        // camera.
        this.stopDecoding();
        this.decoder = null;

        this.inactivityTimer.onPause();
        // Assumes startCamera has run, since cameraManager is only created there.
        this.cameraManager.closeDriver();
        // The callback is only removed while still waiting for the surface; once ready it stays
        // registered across restarts.
        if (!this.surfaceReady) {
            this.host.getPreview().getHolder().removeCallback(this);
        }

        // Resets the current orientation
        this.orientation = Configuration.ORIENTATION_UNDEFINED;
    }

    //============================================================================
    /** Release all resources (e.g. inactivity timer).
     * Must be called from parent's {@link Activity#onDestroy()}
     * */
    public void release() {
        this.inactivityTimer.shutdown();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Do nothing
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        // Guards against a repeated callback opening the camera twice.
        if (surfaceHolder != null && !surfaceReady) {
            surfaceReady = true;
            openCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // The next startCamera then waits for a new surface instead of opening the camera
        // directly.
        surfaceReady = false;
    }

    @Override
    public void onDecoded(final Result rawResult, final Bitmap barcode) {
        // A result counts as user activity and resets the inactivity timer.
        inactivityTimer.onActivity();
        host.onResult(rawResult, barcode);
    }

    //============================================================================
    /** Sets the push buffers surface type required by old Android versions.
     *
     * @param surfaceHolder the surface holder
     */
    private void setLegacyType(final SurfaceHolder surfaceHolder) {
        // Separate method keeps the deprecated call out of startCamera.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    //============================================================================
    /** Tries to open the camera and start the decoding.
     *
     * @param surfaceHolder the surface holder
     */
    private void openCamera(final SurfaceHolder surfaceHolder) {
        // Any failure, including a missing camera permission, leads to an error dialog that
        // finishes the activity.
        try {
            this.cameraManager.openDriver(surfaceHolder);
            // Creates the helper object to decode the camera preview frames
            if (this.decoder == null) {
                this.decoder = this.createDecoder();
            }
        } catch (final Throwable t) {
            Log.e("CaptureSkeletonDelegate", "Error while initializing the camera", t);
            this.showCameraError();
        }
    }

    //============================================================================
    /** Creates the decoder with the hints from the current settings. */
    private DecodeHandler createDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        // Available barcode types: use at least all supported by the scanner
        if (this.supportedFormats == null || this.supportedFormats.isEmpty()) {
            this.supportedFormats = settings.getBarcodeFormats();
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, this.supportedFormats);

        // Apply barcode settings
        if (!settings.isRemoveSymbologyId()) {
            // The hint is active by its presence, the value is not used
            hints.put(DecodeHintType.ASSUME_GS1, null);
        }

        // Register the picture char set to apply (if any)
        if (this.characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, this.characterSet);
        }

        // Register the 'signal bar code found' interface helper
        ViewfinderResultPointCallback callback = new ViewfinderResultPointCallback(this.host.getViewfinder());
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);

        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        return new DecodeHandler(this, this.cameraManager, reader);
    }

    //============================================================================
    /** Starts decoding after the delay.
     *
     * @param delay the delay in millisecond
     * @return true if decoding will be started
     */
    public boolean startDecoding(final long delay) {
        // Null until the camera has opened, so calls before that only return false.
        if (this.decoder != null) {
            // Activates decoding
            decoding = true;
            this.decoder.scheduleDecode(delay);

            // Shows again the camera framing rectangle
            this.viewfinder.setVisibility(View.VISIBLE);
            // Hiding the result is part of every new scan, so hosts need not do it.
            this.host.hideResult();
            return true;
        }
        return false;
    }

    //============================================================================
    /** Stops decoding.
     *
     * @return true if decoding will be stopped
     */
    public boolean stopDecoding() {
        // Viewfinder hiding only happens when a decoder exists.
        if (this.decoder != null) {
            decoding = false;
            this.decoder.stop();

            // Hides camera framing rectangle
            this.viewfinder.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    //============================================================================
    /** Shows the camera error. */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        // Sets the title
        int title = R.string.app_name;
        builder.setTitle(this.activity.getString(title));
        // Sets the message
        String msg = null;
        // A missing camera permission gets its own message; any other open failure is reported as
        // a camera error.
        if (!DeviceIdentity.hasPermission(this.activity, "android.permission.CAMERA")) {
            msg = this.activity.getString(R.string.commons_toast_no_camera_permissions);
        } else {
            msg = this.activity.getString(R.string.msg_camera_framework_bug);
        }
        builder.setMessage(msg);
        // Both confirming and cancelling finish the activity, since the scanner cannot work
        // without a camera.
        builder.setPositiveButton(R.string.button_ok, new FinishListener(this.activity));
        builder.setOnCancelListener(new FinishListener(this.activity));
        builder.show();
    }

    //============================================================================
    /** Returns true if the screen orientation is landscape
     *
     * @return true if landscape
     */
    protected boolean isLandscape() {
        // The cached value is reset in stopCamera so a rotation is seen on the next start.
        int orient = this.orientation;
        // Reads the orientation when not known yet
        if (orient == Configuration.ORIENTATION_UNDEFINED) {
            this.orientation = orient = this.activity.getResources().getConfiguration().orientation;
        }

        // Returns true when landscape
        return orient == Configuration.ORIENTATION_LANDSCAPE;
    }

    //============================================================================
    /** Returns true if the key is for scanning purpose
     *
     * @param keyCode The virtual code of the event
     * @param event The key event
     * @return true if the key is for scanning
     */
    public boolean isScanKey(final int keyCode, final KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA;
    }

}
