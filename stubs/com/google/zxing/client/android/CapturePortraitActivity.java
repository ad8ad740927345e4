/*
 * Stand-in for the zxing Android client's portrait capture activity
 * (com.google.zxing.client.android.CapturePortraitActivity): the capture stand-in, declared in portrait. Not zxing's code.
 */
package com.google.zxing.client.android;

public class CapturePortraitActivity extends CaptureActivity {
}
