package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderView;

/**
 * Host aware by the delegate.
 *
 */
public interface CaptureHost {

    /**
     * Get the view finder.
     * @return the view finder
     * @see com.google.zxing.client.android.ViewfinderView
     */
    ViewfinderView getViewfinder();

    /**
     * Get the preview.
     * @return the preview view
     * @see android.view.SurfaceView
     * @see com.google.zxing.client.android.camera.CameraManager
     * @see com.google.zxing.client.android.camera.CameraManager#openDriver(android.view.SurfaceHolder)
     */
    SurfaceView getPreview();

    /**
     * Hide the result view.
     */
    void hideResult();

    /**
     * Notifies a scan result.
     *
     * @param rawResult the scan result
     * @param barcode a preview from the scan
     */
    void onResult(Result rawResult, Bitmap barcode);

}
