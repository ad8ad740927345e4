/*
 * Stand-in for the zxing Android client's front light mode (com.google.zxing.client.android.camera.FrontLightMode):
 * the zxing Android client is not served as a library. Not zxing's code.
 */
package com.google.zxing.client.android.camera;

public enum FrontLightMode {
	ON, OFF
}
