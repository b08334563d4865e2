/*
 * Ties the camera's life to the preview surface. surfaceCreated opens the camera, attaches the
 * display and registers a per-frame callback. That callback decodes into the shared ImageAnalyzer
 * and then invalidates the overlay. surfaceDestroyed detaches the callback, stops the preview and
 * releases the camera.
 */
package com.ellenor.audioperception;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and hands each preview frame to the ImageAnalyzer, then redraws the
 * overlay with the latest note.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder mHolder;
	Camera mCamera;
	DrawOnTop mDrawOnTop;
	ImageAnalyzer mImageAnalyzer;

	Preview(Context context, DrawOnTop drawOnTop, ImageAnalyzer imageAnalyzer) {
		super(context);
		mDrawOnTop = drawOnTop;
		mImageAnalyzer = imageAnalyzer;

		// Open and release the camera as the surface comes and goes.
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
			return;
		}
		// Frames come as NV21, the camera's default preview format, at a size that nothing changes.
		final Camera.Size size = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				mImageAnalyzer.decodeYUV420SP(data, size.width, size.height);
				mDrawOnTop.invalidate();
			}
		});
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The callback is cleared before the preview stops, so no frame reaches the analyzer
			// after the camera is released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
