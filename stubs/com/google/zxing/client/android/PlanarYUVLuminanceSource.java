/*
 * Stand-in for the zxing Android client's luminance source (com.google.zxing.client.android.PlanarYUVLuminanceSource):
 * wraps zxing core's PlanarYUVLuminanceSource (final there) and adds the greyscale bitmap of the cropped area.
 * Not zxing's code.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * crop is not overridden, so cropping throws here, unlike in core's source.
 */
public class PlanarYUVLuminanceSource extends LuminanceSource {

	private final com.google.zxing.PlanarYUVLuminanceSource source;

	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width,
			int height, boolean reverseHorizontal) {
		super(width, height);
		source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width,
				height, reverseHorizontal);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	public Bitmap renderCroppedGreyscaleBitmap() {
		int width = getWidth();
		int height = getHeight();
		byte[] luminance = getMatrix();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int grey = luminance[i] & 0xff;
			pixels[i] = 0xFF000000 | (grey * 0x00010101);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
