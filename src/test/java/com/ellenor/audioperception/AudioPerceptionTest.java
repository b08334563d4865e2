/*
 * Drives the app under Robolectric from the launcher to the player. startFromLauncher taps Start
 * and creates AudioPerception. showColour fires the preview's surface callbacks and feeds a
 * single-colour NV21 frame through the shadow camera. awaitOverlayIndex idles the main looper
 * until the note posted by the playback thread reaches the overlay. The RecordingAudioTrack shadow
 * captures what the tone thread writes. Each player test ends in leaveAndCheckThreadEnded, which
 * @After also runs if a test left a player open.
 */
package com.ellenor.audioperception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPerceptionTest.RecordingAudioTrack.class)
public class AudioPerceptionTest {
	private static final int[] GUITAR_SOUNDS = { R.raw.guitarc, R.raw.guitard, R.raw.guitare,
			R.raw.guitarf, R.raw.guitarg, R.raw.guitara, R.raw.guitarb, R.raw.guitarc1,
			R.raw.guitard1, R.raw.guitare1, R.raw.guitarf1 };
	private static final int[] PIANO_SOUNDS = { R.raw.pianoc, R.raw.pianod, R.raw.pianoe,
			R.raw.pianof, R.raw.pianog, R.raw.pianoa, R.raw.pianob, R.raw.pianoc1,
			R.raw.pianod1, R.raw.pianoe1, R.raw.pianof1 };

	/** Records what the tone thread streams, taking about a buffer's time as a device's write does. */
	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		/**
		 * These are static and volatile because the tone thread writes them and the test thread
		 * reads them after joining that thread.
		 */
		static volatile short[] lastWritten;
		static volatile boolean playingAtWrite;
		static volatile AudioTrack lastTrack;
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short(short[] audioData, int offset, int size, int format,
				boolean isBlocking) throws InterruptedException {
			lastWritten = audioData;
			lastTrack = track;
			playingAtWrite = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			// Sleeps size * 1000 / 22050 ms plus one, so 2205 shorts take 101 ms. This keeps the
			// writing thread from looping at full speed, and the extra millisecond makes even tiny
			// writes pause.
			Thread.sleep(size * 1000L / (2 * 11025) + 1);
			return size;
		}
	}

	private ActivityController<AudioPerception> player;

	@After
	public void leavePlayer() throws InterruptedException {
		if (player != null) {
			leaveAndCheckThreadEnded();
		}
	}

	/**
	 * Chooses at the launcher, taps Start, and creates the activity that it started. The rest of
	 * its start waits for a camera frame: before one, a per-pixel thread posts without pause.
	 */
	private AudioPerception startFromLauncher(int rgbSelect, int instrumentSelect) {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Spinner) launcher.findViewById(R.id.rgb_select)).setSelection(rgbSelect);
		((Spinner) launcher.findViewById(R.id.instrument_select)).setSelection(instrumentSelect);
		launcher.findViewById(R.id.start).performClick();

		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AudioPerception.class.getName(), next.getComponent().getClassName());
		player = Robolectric.buildActivity(AudioPerception.class, next).create();
		return player.get();
	}

	private static Preview previewOf(AudioPerception activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the layout: the Preview is the first child of content's first child, and the
		// overlay is content's second child.
		return (Preview) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private static DrawOnTop overlayOf(AudioPerception activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (DrawOnTop) content.getChildAt(1);
	}

	/** One NV21 camera frame of a single colour, at the camera's preview size. */
	private static byte[] frameOf(Preview preview, int red, int green, int blue) {
		Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
		int frameSize = size.width * size.height;
		// NV21 holds width * height luma bytes plus half as many chroma bytes, so 640 by 480 gives
		// 307200 + 153600 = 460800.
		byte[] frame = new byte[frameSize * 3 / 2];
		// This is the BT.601 forward conversion that the decoder reverses. For 200, 100, 50 it
		// gives Y 123, V 175 and U 91, which decode back to 200, 101 and 50.
		Arrays.fill(frame, 0, frameSize, (byte) Math.round(0.257 * red + 0.504 * green + 0.098 * blue + 16));
		for (int i = frameSize; i < frame.length; i += 2) {
			// V comes before U in each pair, the order in which decodeYUV420SP reads them.
			frame[i] = (byte) Math.round(0.439 * red - 0.368 * green - 0.071 * blue + 128);
			frame[i + 1] = (byte) Math.round(-0.148 * red - 0.291 * green + 0.439 * blue + 128);
		}
		return frame;
	}

	/** Creates the preview's surface, delivers a frame of the colour and shows the player. */
	private Preview showColour(AudioPerception activity, int red, int green, int blue) {
		Preview preview = previewOf(activity);
		// The callbacks are fired by hand so that Preview opens the shadow camera and registers
		// its frame callback before a frame is sent.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		shadowOf(preview.mCamera).invokePreviewCallback(frameOf(preview, red, green, blue));
		player.start().resume().visible();
		return preview;
	}

	/** Runs the main looper until the overlay shows the note index, as playHandler sets it. */
	private static void awaitOverlayIndex(DrawOnTop overlay, int index) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, idling the main looper so that messages posted
		// by the playback thread run. The final assert reports the last index seen.
		long deadline = System.currentTimeMillis() + 10000;
		while (overlay.mIndex != index && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(index, overlay.mIndex);
	}

	/** Leaves the player; the playback thread that ran ends and the samples are released. */
	private void leaveAndCheckThreadEnded() throws InterruptedException {
		AudioPerception activity = player.get();
		SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
		// Tone mode leaves soundPoolPlayClass null, so the buffer thread is the one checked.
		Thread thread = activity.soundPoolPlayClass != null ? activity.soundPoolPlayClass
				: activity.calculateBufferThreadClass;
		player.pause().stop().destroy();
		player = null;
		// The join is bounded, so a thread that keeps running fails the assert instead of hanging
		// the run.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(0, (int) ReflectionHelpers.getField(soundPool, "mState")); // released
	}

	@Test
	public void startStoresTheChoicesAndOpensThePlayer() {
		MainActivity.RGB_select = 0;
		MainActivity.instrument_select = 0;
		startFromLauncher(4, 2);
		assertEquals(4, MainActivity.RGB_select);
		assertEquals(2, MainActivity.instrument_select);
	}

	@Test
	public void cameraFrameBecomesColourReadingsAndRedrawsTheOverlay() {
		AudioPerception activity = startFromLauncher(0, 0);
		Preview preview = showColour(activity, 10, 20, 30);
		DrawOnTop overlay = overlayOf(activity);
		shadowOf(overlay).clearWasInvalidated();

		shadowOf(preview.mCamera).invokePreviewCallback(frameOf(preview, 200, 100, 50));

		ImageAnalyzer analyzer = preview.mImageAnalyzer;
		// 640 by 480 is the preview size the shadow camera reports.
		assertEquals(640, analyzer.mImageWidth);
		assertEquals(480, analyzer.mImageHeight);
		// A delta of 2 absorbs rounding in both conversions.
		assertEquals(200, analyzer.imageRedMean, 2);
		assertEquals(100, analyzer.imageGreenMean, 2);
		assertEquals(50, analyzer.imageBlueMean, 2);
		// Pixel 641 is row 1, column 1, an odd row and an odd column, so it checks chroma shared
		// from the pair read at pixel 0.
		int pixel = analyzer.mRGBData[641];
		assertEquals(200, Color.red(pixel), 2);
		assertEquals(100, Color.green(pixel), 2);
		assertEquals(50, Color.blue(pixel), 2);
		assertTrue(shadowOf(overlay).wasInvalidated());
	}

	private static boolean wasPlayed(AudioPerception activity, int sound) {
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool")).wasResourcePlayed(sound);
	}

	@Test
	public void guitarPlaysTheNoteOfTheRedMean() throws Exception {
		AudioPerception activity = startFromLauncher(0, 1);
		Preview preview = showColour(activity, 200, 100, 50);
		// Red decodes to 200, so the note is 200 % 11 + 1 = 3, and the expected sample is
		// GUITAR_SOUNDS[2].
		int note = (int) (preview.mImageAnalyzer.imageRedMean % 11) + 1;

		awaitOverlayIndex(overlayOf(activity), note);
		leaveAndCheckThreadEnded();
		assertTrue(wasPlayed(activity, GUITAR_SOUNDS[note - 1]));
	}

	@Test
	public void pianoPlaysTheBlueOfEachPixel() throws Exception {
		AudioPerception activity = startFromLauncher(5, 0);
		Preview preview = showColour(activity, 30, 60, 120);
		// The blue is read back from the decoder because rounding moves it. 30, 60, 120 decodes to
		// a blue of 121, so the note is 121 % 11 + 1 = 1.
		int note = (preview.mImageAnalyzer.mRGBData[0] & 0xFF) % 11 + 1;

		awaitOverlayIndex(overlayOf(activity), note);
		leaveAndCheckThreadEnded();
		assertTrue(wasPlayed(activity, PIANO_SOUNDS[note - 1]));
	}

	@Test
	public void generatedTonesStreamTheBufferOfTheGreenMean() throws InterruptedException {
		AudioPerception activity = startFromLauncher(1, 3);
		assertNull(activity.soundPoolPlayClass);
		Preview preview = showColour(activity, 200, 100, 50);
		// Green decodes to 101, so the index is 101 % 15 = 11. Unlike the sample notes, there is
		// no +1 here.
		int index = (int) (preview.mImageAnalyzer.imageGreenMean % 15);

		awaitOverlayIndex(overlayOf(activity), index);
		leaveAndCheckThreadEnded();
		assertEquals(15, AudioPerception.piano_sound.length);
		// assertSame shows that the thread wrote the stored buffer array itself. playingAtWrite
		// shows the track was playing at that write.
		assertSame(AudioPerception.piano_sound[index], RecordingAudioTrack.lastWritten);
		assertTrue(RecordingAudioTrack.playingAtWrite);
		// A released AudioTrack reports STATE_UNINITIALIZED, so this shows that leaving the player
		// released the track.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, RecordingAudioTrack.lastTrack.getState());
	}

	/** Rows of the bitmap that hold any of the overlay's yellow. */
	private static int waveHeight(DrawOnTop overlay, int index) {
		Bitmap bitmap = Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888);
		overlay.mIndex = index;
		overlay.draw(new Canvas(bitmap));
		int rows = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Stops at a row's first yellow pixel, so each row counts once and the result is a
				// height in rows.
				if (bitmap.getPixel(x, y) == Color.YELLOW) {
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void overlayWaveGrowsWithTheNoteIndexOnceTonesExist() {
		DrawOnTop overlay = new DrawOnTop(RuntimeEnvironment.getApplication());
		// With no tone buffers, the overlay draws no yellow even at index 11.
		AudioPerception.piano_sound = null;
		assertEquals(0, waveHeight(overlay, 11));

		// Fifteen one-sample rows are enough to draw the wave, so its height follows the index and
		// not the sample values.
		AudioPerception.piano_sound = new short[15][1];
		int low = waveHeight(overlay, 2);
		assertTrue(low > 0);
		assertTrue(waveHeight(overlay, 11) > low);
	}
}
