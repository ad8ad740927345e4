/*
 * Reports whether the device has any camera, choosing the camera API by SDK level.
 */
package com.milerio.android.terms;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class CameraUtils {
	public static boolean hasCamera(Context context) {
		// The API-specific calls sit in nested classes, which load only when their branch runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return Camera2Check.camerasAvailableApi2(context);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return LegacyCameraCheck.camerasAvailableLegacy();
		}
		// cannot be checked on older versions, assume a camera is present
		return true;
	}

	private static class LegacyCameraCheck {
		static boolean camerasAvailableLegacy() {
			return Camera.getNumberOfCameras() > 0;
		}
	}

	private static class Camera2Check {
		static boolean camerasAvailableApi2(Context context) {
			try {
				CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				return cm.getCameraIdList().length > 0;
			}
			catch (CameraAccessException e) {
				return false;
			}
		}
	}
}
