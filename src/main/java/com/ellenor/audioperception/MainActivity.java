/*
 * Keeps the chosen colour source and instrument in static fields. They are set from the spinner
 * positions only when Start is tapped, just before AudioPerception is started. The choices travel
 * in these shared statics, not in the Intent, and stay set until the next tap.
 */
package com.ellenor.audioperception;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

/**
 * Launcher screen: picks the colour source and the instrument that AudioPerception's playback
 * threads read, and Start opens the player.
 */
public class MainActivity extends Activity {
	// 0-2 red, green, blue mean; 3-5 red, green, blue of each pixel
	static int RGB_select = 0;
	// 0 piano, 1 guitar, 2 flute, 3 generated tones
	static int instrument_select = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final Spinner rgbSpinner = (Spinner) findViewById(R.id.rgb_select);
		final Spinner instrumentSpinner = (Spinner) findViewById(R.id.instrument_select);

		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Spinner positions are stored as the codes listed on the fields, so the spinner
				// entries must stay in that order.
				RGB_select = rgbSpinner.getSelectedItemPosition();
				instrument_select = instrumentSpinner.getSelectedItemPosition();
				startActivity(new Intent(MainActivity.this, AudioPerception.class));
			}
		});
	}
}
