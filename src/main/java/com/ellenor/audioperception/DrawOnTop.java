package com.ellenor.audioperception;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Overlay that draws an enveloped sine whose height follows the last note index.
 */
class DrawOnTop extends View {
	Paint mPaintBlack;
	Paint mPaintYellow;
	Paint mPaintRed;
	Paint mPaintGreen;
	Paint mPaintBlue;
	int mIndex;
	// Squares of the bin values 0-255
	double[] mBinSquared;

	// Sine wave shaped by a rising and falling envelope, drawn as the overlay.
	double yPixels[];
	
    public DrawOnTop(Context context) {
        super(context);

    	mPaintBlack = new Paint();
		mPaintBlack.setStyle(Paint.Style.FILL);
		mPaintBlack.setColor(Color.BLACK);
		mPaintBlack.setTextSize(25);

		mPaintYellow = new Paint();
		mPaintYellow.setStyle(Paint.Style.FILL);
		mPaintYellow.setColor(Color.YELLOW);
		mPaintYellow.setTextSize(25);

		mPaintRed = new Paint();
		mPaintRed.setStyle(Paint.Style.FILL);
		mPaintRed.setColor(Color.RED);
		mPaintRed.setTextSize(25);

		mPaintGreen = new Paint();
		mPaintGreen.setStyle(Paint.Style.FILL);
		mPaintGreen.setColor(Color.GREEN);
		mPaintGreen.setTextSize(25);

		mPaintBlue = new Paint();
		mPaintBlue.setStyle(Paint.Style.FILL);
		mPaintBlue.setColor(Color.BLUE);
		mPaintBlue.setTextSize(25);

		mIndex = 0;
		mBinSquared = new double[256];

		for (int iIdx = 0; iIdx < 256; iIdx++) {
			mBinSquared[iIdx] = iIdx * iIdx;
		}

		// 0.15707964 rad per point gives a 40-point period, so 480 points hold 12 cycles. A
		// triangular envelope peaks at 240, e.g. point 120 is scaled by 0.5.
		yPixels = new double[480];
		float freqDivision = 0.15707964f;
		for (int iIdx = 0; iIdx < 480; iIdx++) {
			yPixels[iIdx] = Math.sin(iIdx * freqDivision);
			if (iIdx < 240) {
				yPixels[iIdx] = yPixels[iIdx] * (iIdx / 240f);
			} else {
				yPixels[iIdx] = yPixels[iIdx] * ((480 - iIdx) / 240f);
			}
		}
		
   }

	
	@Override
    protected void onDraw(Canvas canvas) {
		// Get the size dimensions of the canvas
		int displayHeight = canvas.getHeight();

		
		if(AudioPerception.piano_sound != null) {

			float[] pointsM = new float[960];

			for (int iIdx = 0; iIdx < 480; iIdx++) {

				pointsM[iIdx * 2] = iIdx;
				// Amplitude is mIndex / 88 of half the height, e.g. index 11 gives 0.125.
				pointsM[iIdx * 2 + 1] = (float)(yPixels[iIdx] * (displayHeight / 2) * (mIndex / 88f) 
						+ displayHeight / 2);
			}
			// drawLines takes 4 floats per segment: the first call joins points 0-1, 2-3, ...,
			// the second, from offset 2, joins 1-2, 3-4, ..., so the curve is continuous.
			canvas.drawLines(pointsM, mPaintYellow);
			canvas.drawLines(pointsM, 2, 956, mPaintYellow);
		}

		
		
		super.onDraw(canvas);
	}
}
