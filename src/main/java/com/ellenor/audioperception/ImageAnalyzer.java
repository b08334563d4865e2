/*
 * Turns each NV21 frame into a reused ARGB pixel array and three channel means in one pass over
 * the pixels. Every call overwrites these shared fields, so they hold the values of the latest
 * decoded frame.
 */
package com.ellenor.audioperception;

/**
 * Decodes camera frames to packed ARGB pixels and the mean of each colour channel, which the
 * playback threads turn into notes.
 */
class ImageAnalyzer {
	// Last frame as ARGB ints: red bits 16-23, green 8-15, blue 0-7
	int[] mRGBData;
	int mImageWidth;
	int mImageHeight;

	// Channel means over the last frame, 0-255
	double imageRedMean;
	double imageGreenMean;
	double imageBlueMean;

	/**
	 * Converts an NV21 (YUV420SP) frame: a full-size Y plane followed by interleaved V/U samples,
	 * one pair per 2x2 block of pixels.
	 */
	void decodeYUV420SP(byte[] yuv420sp, int width, int height) {
		int frameSize = width * height;
		// The array is in place before the size is set, as the threads read both.
		if (mRGBData == null || mRGBData.length != frameSize) {
			mRGBData = new int[frameSize];
		}
		mImageWidth = width;
		mImageHeight = height;

		long redSum = 0;
		long greenSum = 0;
		long blueSum = 0;
		for (int j = 0, yp = 0; j < height; j++) {
			// Each chroma row serves two pixel rows, so rows 0 and 1 read from frameSize and rows
			// 2 and 3 read from frameSize + width.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = Math.max((0xFF & yuv420sp[yp]) - 16, 0);
				// An even column reads a new V/U pair, and the odd column after it reuses that
				// pair.
				if ((i & 1) == 0) {
					v = (0xFF & yuv420sp[uvp++]) - 128;
					u = (0xFF & yuv420sp[uvp++]) - 128;
				}
				int red = clamp((1.164 * y) + (1.596 * v));
				int green = clamp((1.164 * y) - (0.813 * v) - (0.391 * u));
				int blue = clamp((1.164 * y) + (2.018 * u));

				mRGBData[yp] = 0xFF000000 | (red << 16) | (green << 8) | blue;
				redSum += red;
				greenSum += green;
				blueSum += blue;
			}
		}
		// If width or height is zero, both the sums and frameSize are 0, so the means become NaN.
		imageRedMean = (double) redSum / frameSize;
		imageGreenMean = (double) greenSum / frameSize;
		imageBlueMean = (double) blueSum / frameSize;
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
