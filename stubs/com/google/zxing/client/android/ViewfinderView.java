/*
 * Stand-in for the zxing Android client's viewfinder (com.google.zxing.client.android.ViewfinderView): a plain
 * view that draws nothing; the camera manager and the possible result points reported while decoding are not
 * kept. Not zxing's code.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

public class ViewfinderView extends View {

	public ViewfinderView(Context context) {
		super(context);
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
	}

	public void addPossibleResultPoint(ResultPoint point) {
	}
}
