/*
 * Stand-in for the zxing Android client's viewfinder (com.google.zxing.client.android.ViewfinderView): a plain
 * view that keeps the possible result points reported while decoding. Not zxing's code.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

public class ViewfinderView extends View {

	private CameraManager cameraManager;
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public ViewfinderView(Context context) {
		super(context);
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (possibleResultPoints) {
			possibleResultPoints.add(point);
		}
		postInvalidate();
	}
}
