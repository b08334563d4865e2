package com.ellenor.audioperception;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Random;

/**
 * Plays a note per image colour reading, either as SoundPool samples (SoundPoolPlayClass) or as
 * generated FM tones streamed to an AudioTrack (CalculateBufferThreadClass); a shared handler
 * reports the note index to the overlay.
 */
public class AudioPerception extends Activity {
	CalculateBufferThreadClass calculateBufferThreadClass;
	SoundPoolPlayClass soundPoolPlayClass;

	private Preview mPreview;
	private DrawOnTop mDrawOnTop;
	private ImageAnalyzer imageAnalyzer;
	private AdView adView;

	static short[][] piano_sound;
	// Constants 

	int PIANO_C = 1;
	int PIANO_D = 2;
	int PIANO_E = 3;
	int PIANO_F = 4;
	int PIANO_G = 5;
	int PIANO_A = 6;
	int PIANO_B = 7;
	int PIANO_C1 = 8;
	int PIANO_D1 = 9;
	int PIANO_E1 = 10;
	int PIANO_F1 = 11;

	int GUITAR_START = 11;
	int GUITAR_C = 12;
	int GUITAR_D = 13;
	int GUITAR_E = 14;
	int GUITAR_F = 15;
	int GUITAR_G = 16;
	int GUITAR_A = 17;
	int GUITAR_B = 18;
	int GUITAR_C1 = 19;
	int GUITAR_D1 = 20;
	int GUITAR_E1 = 21;
	int GUITAR_F1 = 22;

	int FLUTE_START = 22;
	int FLUTE_C = 23;
	int FLUTE_D = 24;
	int FLUTE_E = 25;
	int FLUTE_F = 26;
	int FLUTE_G = 27;
	int FLUTE_A = 28;
	int FLUTE_B = 29;
	int FLUTE_C1 = 30;
	int FLUTE_D1 = 31;
	int FLUTE_E1 = 32;
	int FLUTE_F1 = 33;
	int SOUND_AMOUNT = 11;
	
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundsMap;
		
		

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        // requestWindowFeature must come before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        mDrawOnTop = new DrawOnTop(this);
        imageAnalyzer = new ImageAnalyzer();
        mPreview = new Preview(this, mDrawOnTop, imageAnalyzer);
        
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(mPreview);
        rl.addView(adView);
        adView.loadAd(new AdRequest());
                
        setContentView(rl);
        // Added after setContentView so the overlay is drawn above the preview and the ad.
        addContentView(mDrawOnTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        

        // Load the sound
		soundPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
		soundsMap = new HashMap<Integer, Integer>();

		soundsMap.put(PIANO_C, soundPool.load(this, R.raw.pianoc, 1));
		soundsMap.put(PIANO_D, soundPool.load(this, R.raw.pianod, 1));
		soundsMap.put(PIANO_E, soundPool.load(this, R.raw.pianoe, 1));
		soundsMap.put(PIANO_F, soundPool.load(this, R.raw.pianof, 1));
		soundsMap.put(PIANO_G, soundPool.load(this, R.raw.pianog, 1));
		soundsMap.put(PIANO_A, soundPool.load(this, R.raw.pianoa, 1));
		soundsMap.put(PIANO_B, soundPool.load(this, R.raw.pianob, 1));
		soundsMap.put(PIANO_C1, soundPool.load(this, R.raw.pianoc1, 1));
		soundsMap.put(PIANO_D1, soundPool.load(this, R.raw.pianod1, 1));
		soundsMap.put(PIANO_E1, soundPool.load(this, R.raw.pianoe1, 1));
		soundsMap.put(PIANO_F1, soundPool.load(this, R.raw.pianof1, 1));
		
		soundsMap.put(GUITAR_C, soundPool.load(this, R.raw.guitarc, 1));
		soundsMap.put(GUITAR_D, soundPool.load(this, R.raw.guitard, 1));
		soundsMap.put(GUITAR_E, soundPool.load(this, R.raw.guitare, 1));
		soundsMap.put(GUITAR_F, soundPool.load(this, R.raw.guitarf, 1));
		soundsMap.put(GUITAR_G, soundPool.load(this, R.raw.guitarg, 1));
		soundsMap.put(GUITAR_A, soundPool.load(this, R.raw.guitara, 1));
		soundsMap.put(GUITAR_B, soundPool.load(this, R.raw.guitarb, 1));
		soundsMap.put(GUITAR_C1, soundPool.load(this, R.raw.guitarc1, 1));
		soundsMap.put(GUITAR_D1, soundPool.load(this, R.raw.guitard1, 1));
		soundsMap.put(GUITAR_E1, soundPool.load(this, R.raw.guitare1, 1));
		soundsMap.put(GUITAR_F1, soundPool.load(this, R.raw.guitarf1, 1));
		
		soundsMap.put(FLUTE_C, soundPool.load(this, R.raw.flutec, 1));
		soundsMap.put(FLUTE_D, soundPool.load(this, R.raw.fluted, 1));
		soundsMap.put(FLUTE_E, soundPool.load(this, R.raw.flutee, 1));
		soundsMap.put(FLUTE_F, soundPool.load(this, R.raw.flutef, 1));
		soundsMap.put(FLUTE_G, soundPool.load(this, R.raw.fluteg, 1));
		soundsMap.put(FLUTE_A, soundPool.load(this, R.raw.flutea, 1));
		soundsMap.put(FLUTE_B, soundPool.load(this, R.raw.fluteb, 1));
		soundsMap.put(FLUTE_C1, soundPool.load(this, R.raw.flutec1, 1));
		soundsMap.put(FLUTE_D1, soundPool.load(this, R.raw.fluted1, 1));
		soundsMap.put(FLUTE_E1, soundPool.load(this, R.raw.flutee1, 1));
		soundsMap.put(FLUTE_F1, soundPool.load(this, R.raw.flutef1, 1));
		 
		// The handler was created on the UI thread, so the notes this thread posts are handled
		// there.
		if (MainActivity.instrument_select == 3) { // 3 for generated tones
			calculateBufferThreadClass = new CalculateBufferThreadClass(playHandler);
			calculateBufferThreadClass.start();
		} else {
			soundPoolPlayClass = new SoundPoolPlayClass(playHandler);
			soundPoolPlayClass.start();
		}
        
        
    
    }
    
	@Override
	public void onDestroy() {
		adView.destroy();
		// StopThread only sets a flag. The thread exits at its next check, which can be up to one
		// note and one 1.5 s sleep later.
		if(calculateBufferThreadClass != null)
			calculateBufferThreadClass.StopThread();
		
		if(soundPoolPlayClass != null)
			soundPoolPlayClass.StopThread();
		// Frees the loaded samples; a play that the stopping thread still makes then does nothing.
		soundPool.release();
		
		super.onDestroy();
	}
    
	/**
	 * Loops until stopped, each pass mapping the current colour data to notes 1-11, playing them
	 * and posting message codes 10/11.
	 */
	public class SoundPoolPlayClass extends Thread {

		public static final byte STATE_NOT_STARTED = 10;
		public static final byte STATE_RUNNING = 11;
		public static final byte STATE_DONE = 12;

		public static final int MESSAGE_COMPLETE = 10;
		public static final int MESSAGE_ONGOING = 11;

		private volatile boolean mblnStop;

		private byte mbytStatus = STATE_NOT_STARTED;

		public Handler onHandler = null;
		AudioManager mgr;
		float streamVolumeCurrent;
		float streamVolumeMax;
		float volume;
		
		SoundPoolPlayClass(Handler handler) {
			onHandler = handler;


			mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Ratio in 0..1 as SoundPool.play expects, e.g. 7 / 15 ≈ 0.47. It is read once here,
			// so later volume changes are not picked up.
			volume = streamVolumeCurrent / streamVolumeMax;
			
		}

		@Override
		public void run() {
			double calc_index = 0.0;
			boolean process_mean;
			Message oMessage;
			
			while (!mblnStop) {
				
				//Send a message
				mbytStatus = STATE_RUNNING;
				
				calc_index = 0;
				process_mean = false;
				// RGB_select 0-2 plays one note from a channel mean; any other value falls through
				// to the per-pixel branch.
				if((MainActivity.RGB_select == 0)) {
					calc_index = imageAnalyzer.imageRedMean;
					process_mean = true;
				} else if((MainActivity.RGB_select == 1)) {
					calc_index = imageAnalyzer.imageGreenMean;
					process_mean = true;
				} else if((MainActivity.RGB_select == 2)) {
					calc_index = imageAnalyzer.imageBlueMean;
					process_mean = true;
				}
				if(process_mean) {
				
					//Get next sound file. 
					calc_index = (calc_index % SOUND_AMOUNT) + 1; // 1-11
					
					//Send a message
					if (onHandler != null) {
						//Get a message
						oMessage = onHandler.obtainMessage();
						//Initialize the message object
						oMessage.arg1 = (int)calc_index;
						// Code 11 (not the other thread's 1) lets playHandler tell which thread
						// posted.
						oMessage.what = MESSAGE_ONGOING;
						//Send the message
						onHandler.sendMessage(oMessage);
					}

					//Play sound using soundPool sound
					playSound((int)calc_index, 1.0f);
				
				//Use the RGB data instead. 	
				} else {
					if (imageAnalyzer.mRGBData != null) {
						// One note per pixel, each followed by a 0.5-1.5 s sleep, so a full frame
						// takes a long time. The stop flag is checked after every pixel.
						for (int iIdx = 0; iIdx < imageAnalyzer.mImageWidth
								* imageAnalyzer.mImageHeight; iIdx++) {
							// Determine which pixle is selected.
							int temp_freq = 0;
							if ((MainActivity.RGB_select == 3)) { // RED
								// Pulls 8-bit channels from packed ARGB ints: red bits 16-23,
								// green 8-15, blue 0-7. Any other RGB_select leaves 0, which maps
								// to note 1.
								temp_freq = (imageAnalyzer.mRGBData[iIdx] >> 16) & 0xFF;
							} else if ((MainActivity.RGB_select == 4)) { // GREEN
								temp_freq = (imageAnalyzer.mRGBData[iIdx] >> 8) & 0xFF;
							} else if ((MainActivity.RGB_select == 5)) { // BLUE
								temp_freq = imageAnalyzer.mRGBData[iIdx] & 0xFF;
							}
							// Check against the number of sounds available
							temp_freq = (temp_freq % SOUND_AMOUNT) + 1;
							
							//Send a message
							if (onHandler != null) {
								//Get a message
								oMessage = onHandler.obtainMessage();
								//Initialize the message object
								oMessage.arg1 = temp_freq;
								oMessage.what = MESSAGE_ONGOING;
								//Send the message
								onHandler.sendMessage(oMessage);
							}

							playSound(temp_freq, 1.0f);
							if (mblnStop) {
								break;
							}
						}
					}
				}
				// Skips the completion message when stopping.
				if (mblnStop) {
					break;
				}
				//Send a message. 
				mbytStatus = STATE_DONE;
				if (onHandler != null) {
					//Get a message
					oMessage = onHandler.obtainMessage();
					//Initialize the message object
					oMessage.arg1 = 1;
					oMessage.what = MESSAGE_COMPLETE;
					//Send the message
					onHandler.sendMessage(oMessage);
				}
			}	
		}
	
		public void StopThread() {
			mblnStop = true;
		}

		public byte GetStatus() {
			return (mbytStatus);
		}
		
		// Plays the sound of the selected instrument; piano is the default
		public void playSound(int sound, float fSpeed) {

			if(MainActivity.instrument_select == 1) { // 1 for Guitar 
				// sound must be 1-11 before the offset. A key outside 1-33 makes get return null,
				// and unboxing it throws.
				sound += GUITAR_START; // 11 
			} else if(MainActivity.instrument_select == 2) { // 2 for Flute
				sound += FLUTE_START; // 22
			}
			// Priority 1, no loop; fSpeed is the playback rate, 1.0 being normal.
			soundPool.play(soundsMap.get(sound), volume, volume, 1, 0, fSpeed);

			// Sleeps to vary the tone lengths.
			try {
				Random rand = new Random();
				int  i = rand.nextInt(100);
				// 0-99 splits about into thirds: 67-99 sleeps 1.5 s, 34-66 1 s, 0-33 0.5 s. The
				// sleep also paces this thread's loop.
				if(i > 66) {
					Thread.sleep(1500);// 1.5 second 
				} else if (i > 33) {
					Thread.sleep(1000);// 1 second  
				} else {
					Thread.sleep(500);// .5 second 
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Builds one enveloped FM buffer per entry of piano_frequencies and streams them by colour
	 * index. Its message codes 0/1 differ from the other thread's.
	 */
	public class CalculateBufferThreadClass extends Thread {

		private byte mbytStatus = STATE_NOT_STARTED;

		public static final byte STATE_NOT_STARTED = 0;
		public static final byte STATE_RUNNING = 1;
		public static final byte STATE_DONE = 2;

		public static final int MESSAGE_COMPLETE = 0;
		public static final int MESSAGE_ONGOING = 1;

		public Handler onHandler = null;
		/**
		 * 15 tones. Colour values are reduced modulo this length to index piano_sound.
		 */
		double piano_frequencies[] = { (293.665), // D
				(311.127), // E Flat
				(329.628), // E
				(349.228), // F
				(369.994), // F Sharp
				(391.995), // G
				(415.305), // G Sharp
				(440), // A
				(466.164), // B flat
				(493.883), // B
				(523.251), // C
				(554.365), // C Sharp
				(587.33), // D
				(622.254), // D Sharp
				(659.255) // E
		};

		// number of samples per second
		int sample_rate;

		// Minimum number of samples allowed.
		int minBufSize;

		short[] samples;
		
		// Attack/decay/sustain/release volume envelope, one value per sample
		float[] ADSR_values;

		private volatile boolean mblnStop;

		CalculateBufferThreadClass(Handler handler) {
			onHandler = handler;

			// Set the samples per second for the audiotrack.
			sample_rate = 11025;

			// Calculate the minimum number of samples to process.
			minBufSize = AudioTrack.getMinBufferSize(sample_rate,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			

			// Instantiate a 16 bit audio buffer.
			samples = new short[minBufSize];

		}

		@Override
		public void run() {

			double imageMean = 0;
			boolean process_mean;
			Message oMessage;

			// The envelope must exist before initialize_sound multiplies each sample by it.
			initialize_ADSR();

			initialize_sound();
			// Create the audioTrack
			AudioTrack fSound = new AudioTrack(AudioManager.STREAM_MUSIC,
					sample_rate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, minBufSize,
					AudioTrack.MODE_STREAM);

			// In stream mode, write blocks until the data is queued, which paces this loop to one
			// buffer per note.
			fSound.play();

			while (!mblnStop) {

				// Send a message
				mbytStatus = STATE_RUNNING;

				// Calculate MeanFrequency
				imageMean = 0;
				process_mean = false;
				if ((MainActivity.RGB_select == 0)) {
					imageMean = imageAnalyzer.imageRedMean;
					process_mean = true;
				} else if ((MainActivity.RGB_select == 1)) {
					imageMean = imageAnalyzer.imageGreenMean;
					process_mean = true;
				} else if ((MainActivity.RGB_select == 2)) {
					imageMean = imageAnalyzer.imageBlueMean;
					process_mean = true;
				}

				if (process_mean) { // If you are using the mean of an RGB value.
					// Index 0-14, e.g. mean 200 % 15 = 5.
					imageMean = imageMean % piano_frequencies.length;
					if (onHandler != null) {
						// Get a message
						oMessage = onHandler.obtainMessage();
						// Initialize the message object
						oMessage.arg1 = (int) imageMean;
						oMessage.what = MESSAGE_ONGOING;
						// Send the message
						onHandler.sendMessage(oMessage);
					}

					fSound.write(piano_sound[(int) imageMean], 0, minBufSize);

				} else { // Use the RGB data instead.
					if (imageAnalyzer.mRGBData != null) {
						for (int iIdx = 0; iIdx < imageAnalyzer.mImageWidth
								* imageAnalyzer.mImageHeight; iIdx++) {
							// Determine which pixle is selected.
							int temp_freq = 0;
							if ((MainActivity.RGB_select == 3)) { // RED
								temp_freq = (imageAnalyzer.mRGBData[iIdx] >> 16) & 0xFF;
							} else if ((MainActivity.RGB_select == 4)) { // GREEN
								temp_freq = (imageAnalyzer.mRGBData[iIdx] >> 8) & 0xFF;
							} else if ((MainActivity.RGB_select == 5)) { // BLUE
								temp_freq = imageAnalyzer.mRGBData[iIdx] & 0xFF;
							}
							// Check against the number of piano sounds available
							temp_freq = temp_freq % piano_frequencies.length;
							if (onHandler != null) {
								// Get a message
								oMessage = onHandler.obtainMessage();
								// Initialize the message object
								oMessage.arg1 = temp_freq;
								oMessage.what = MESSAGE_ONGOING;
								// Send the message
								onHandler.sendMessage(oMessage);
							}
							fSound.write(piano_sound[temp_freq], 0, minBufSize);					
							
							// break out of for loop if the system wants to stop
							if (mblnStop) {
								break;
							}
						}

					}
				}

				// break out of string loop if the system wants to stop.
				if (mblnStop) {
					break;
				}

				// Send a message.
				mbytStatus = STATE_DONE;

				if (onHandler != null) {
					// Get a message
					oMessage = onHandler.obtainMessage();
					// Initialize the message object
					oMessage.arg1 = 1;
					oMessage.what = MESSAGE_COMPLETE;
					// Send the message
					onHandler.sendMessage(oMessage);
				}
			}
			fSound.release();
		}

		public void StopThread() {
			mblnStop = true;
		}

		public byte GetStatus() {
			return (mbytStatus);
		}

		/**
		 * With minBufSize 2000: attack climbs 0.005 per sample to about 1 by index 200. Decay
		 * drops 0.0005 per sample to about 0.8 by index 600. Sustain holds until 1800, then
		 * release drops 0.004 per sample to 0.
		 */
		private void initialize_ADSR() {
			//(1 = full volume, 0 = off)
			ADSR_values = new float[minBufSize];

			for (int i = 0; i < minBufSize; i++) {
				// Set up the attack up to 10%
				if (i < (minBufSize * 0.1)) {
					ADSR_values[i] = i * (1.0f / (float) (minBufSize * 0.1));
					// Set up the decay, reduce volume to sustain level by 20%
				} else if (i < (minBufSize * 0.3)) {
					// Later phases read i - 1. Index 0 always falls in the attack branch whenever
					// minBufSize > 0.
					ADSR_values[i] = ADSR_values[i - 1]
							- (0.2f / (float) (minBufSize * 0.2));
					// maintain sustain level until 90%
				} else if (i < (minBufSize * 0.9)) {
					ADSR_values[i] = ADSR_values[i - 1];
					// Release (reduce to 0) in last 10%
				} else {
					ADSR_values[i] = ADSR_values[i - 1]
							- (0.8f / (float) (minBufSize * 0.1));
					// Do not allow the values to go below 0.
					if (ADSR_values[i] < 0) {
						ADSR_values[i] = 0;
					}
				}
			}
		}
		
		/**
		 * Fills the static piano_sound. The overlay only starts drawing once this array exists.
		 */
		private void initialize_sound() {
			
			piano_sound = new short[piano_frequencies.length][minBufSize];
			// Generate an FM tone with the ADSR envelope for each frequency
			for (int temp_freq = 0; temp_freq < piano_frequencies.length; temp_freq++) {

				float temp_freq_fc = (float) piano_frequencies[temp_freq];
				float temp_freq_fm = (float) piano_frequencies[temp_freq];

				// This determines the number of positions we move on the
				// sine wave to calculate the increment factor.
				float increment_fc = (float) (2 * Math.PI) * temp_freq_fc
						/ sample_rate;
				// Carrier and modulator share one frequency. At 440 Hz and 11025 Hz each advances
				// 2π·440/11025 ≈ 0.251 rad per sample.
				float increment_fm = (float) (2 * Math.PI) * temp_freq_fm
						/ sample_rate;

				float angle_fc = 0;
				float angle_fm = 0;
				for (int iIdx = 0; iIdx < minBufSize; iIdx++) {

					float angle_fm2 = (float) Math
					.cos((angle_fm) - (Math.PI / 2));
					// cos(x - π/2) = sin(x), so the sample is 32767·sin(carrier +
					// sin(modulator))·envelope. The envelope of at most 1 keeps it within short
					// range.
					piano_sound[temp_freq][iIdx] = (short) (32767 * Math
							.cos(angle_fc +
									angle_fm2 -
									 (Math.PI / 2)) *
									 ADSR_values[iIdx]);
					angle_fc += increment_fc;
					angle_fm += increment_fm;
				}

			}
		}
	}
	
	
	// handler that passes the current sound index to the overlay
	final Handler playHandler 
	= new Handler() {
		@Override
		public void handleMessage (Message oMessage) {
			// Only the two "ongoing" codes (11 from the SoundPool thread, 1 from the buffer
			// thread) update the index; completion messages are ignored.
			switch (oMessage.what) {
			case SoundPoolPlayClass.MESSAGE_ONGOING: // ongoing message from the sound pool thread
				if (mDrawOnTop != null) {
					mDrawOnTop.mIndex = oMessage.arg1;
				}
				break;
			// ongoing message from the buffer thread
			case CalculateBufferThreadClass.MESSAGE_ONGOING:
				if (mDrawOnTop != null) {
					mDrawOnTop.mIndex = oMessage.arg1;
				}
				break;
			}
		}
	};
}
