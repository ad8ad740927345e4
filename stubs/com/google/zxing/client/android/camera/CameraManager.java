/*
 * Stand-in for the zxing Android client's camera manager (com.google.zxing.client.android.camera.CameraManager):
 * no camera hardware here. Its "preview frames" are the luminance plane of the image file named by the system
 * property zxing.camera.image (any format BitmapFactory reads), so the real zxing decoder reads a real barcode.
 * With no such image, opening the driver fails as a missing camera does. Not zxing's code.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.PlanarYUVLuminanceSource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraManager {

	/** The system property naming the image that stands for the camera's view. */
	public static final String IMAGE_PROPERTY = "zxing.camera.image";

	/** Delay between two frames, about what a preview delivers. */
	private static final long FRAME_DELAY_MS = 50;

	private byte[] frame;
	private int width;
	private int height;
	private boolean previewing;

	public CameraManager(Context context, boolean landscape) {
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		String path = System.getProperty(IMAGE_PROPERTY);
		Bitmap image = null;
		if (path != null) {
			try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
				image = BitmapFactory.decodeStream(in);
			}
		}
		if (image == null) {
			throw new IOException("No camera (no image in " + IMAGE_PROPERTY + ")");
		}
		width = image.getWidth();
		height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		frame = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			frame[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
		}
	}

	public void closeDriver() {
		frame = null;
		previewing = false;
	}

	public void startPreview() {
		previewing = frame != null;
	}

	public void stopPreview() {
		previewing = false;
	}

	/** Posts the next frame to the handler as message what, with arg1/arg2 = width/height. */
	public void requestPreviewFrame(Handler handler, int what) {
		if (previewing && handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(what, width, height, frame), FRAME_DELAY_MS);
		}
	}

	/** The image is always in focus: no message is posted. */
	public void requestAutoFocus(Handler handler, int what) {
	}

	/**
	 * This uses the whole frame. zxing's manager crops to the framing rectangle and may return
	 * null.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}
}
