/*
 * Stand-in for the zxing Android client's capture activity (com.google.zxing.client.android.CaptureActivity), built
 * on the project's CaptureSkeletonActivity/CaptureDelegate/DecodeHandler: it decodes the frames of the camera
 * stand-in and returns the text as SCAN_RESULT (and SCAN_RESULT_FORMAT), as the scan intent's callers expect.
 * Not zxing's code.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.milerio.zxing.client.android.activity.CaptureSkeletonActivity;

public class CaptureActivity extends CaptureSkeletonActivity {

	private SurfaceView preview;
	private ViewfinderView viewfinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		preview = new SurfaceView(this);
		viewfinder = new ViewfinderView(this);
		layout.addView(preview);
		layout.addView(viewfinder);
		setContentView(layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stand-in camera needs no surface: open it at once (a repeated surfaceCreated is ignored).
		getDelegate().surfaceCreated(preview.getHolder());
		getDelegate().startDecoding(0L);
	}

	@Override
	public ViewfinderView getViewfinder() {
		return viewfinder;
	}

	@Override
	public SurfaceView getPreview() {
		return preview;
	}

	@Override
	public void hideResult() {
	}

	/**
	 * Only the text and format are returned. zxing's activity also adds extras such as the raw
	 * bytes.
	 */
	@Override
	public void onResult(Result rawResult, Bitmap barcode) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_RESULT", rawResult.getText());
		intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
