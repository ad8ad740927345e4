package com.milerio.zxing.client.android.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

//============================================================================
/**
 * Base class with the main functions to implement a barcode scanner. This makes it simple to build
 * a custom barcode scanner UI. To do this simply the scanner delegate {@link CaptureDelegate} needs
 * to be added to your {@link Activity}. See the implementation of {@link CaptureExampleActivity}
 * for a very simple scanner.
 */
public abstract class CaptureSkeletonActivity extends Activity implements CaptureHost {

    /**
     * Created with the activity as both context and host, before onCreate, so subclasses can use
     * it from any lifecycle callback.
     */
    private CaptureDelegate delegate = new CaptureDelegate(this, this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate.initialize();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        delegate.handleConfigChange(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after super.onResume so the host layout and views already exist.
        delegate.startCamera();
    }

    @Override
    public void onPause() {
        // The camera is closed before super.onPause so it is released while the activity is still
        // valid.
        delegate.stopCamera();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // release only shuts down the inactivity timer; onPause has already closed the camera.
        delegate.release();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Focus and camera keys are consumed so the system does not handle them too.
        return delegate.isScanKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    //============================================================================
    /**
     * Gets the CaptureDelegate helper class.
     *
     * @return the capture delegate helper class
     */
    protected CaptureDelegate getDelegate() {
        return delegate;
    }
}
