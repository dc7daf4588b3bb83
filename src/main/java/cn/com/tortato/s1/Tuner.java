/*
 * Shows the pitch of the microphone signal as a note name, a frequency and a cents offset.
 * onResume starts a reader thread when RECORD_AUDIO is granted and otherwise asks for it, starting
 * from the permission callback; onPause clears reader, which ends the loop and releases the
 * recorder. Each read of up to 4096 samples at 44100 Hz goes through pitch, and the result is
 * passed to show on the UI thread.
 */
package cn.com.tortato.s1;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Guitar tuner: while resumed it reads the microphone on a background thread, finds the pitch by
 * autocorrelation and shows the nearest equal-tempered note (A4 = 440 Hz) and how far off it is.
 */
public class Tuner extends Activity {

	private static final int RATE = 44100;
	private static final String[] NOTES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	private TextView note;
	private TextView hz;
	private TextView cents;
	/** The thread that reads the microphone; it stops once it is no longer this one. */
	private volatile Thread reader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuner);
		note = (TextView) findViewById(R.id.tuner_note);
		hz = (TextView) findViewById(R.id.tuner_hz);
		cents = (TextView) findViewById(R.id.tuner_cents);
		findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			start();
		} else {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The reader check keeps a second thread from starting when one is already running.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && reader == null) {
			start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The loop sees this only after its current read returns.
		reader = null;
	}

	private void start() {
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				short[] buffer = new short[4096];
				// At least 8192 bytes, one full buffer of 16-bit samples, or the platform minimum
				// if that is larger.
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(2 * buffer.length, AudioRecord.getMinBufferSize(RATE,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
				record.startRecording();
				while (reader == Thread.currentThread()) {
					int n = record.read(buffer, 0, buffer.length);
					if (n > 0) {
						final double frequency = pitch(buffer, n);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								show(frequency);
							}
						});
					}
				}
				record.stop();
				record.release();
			}
		});
		reader.start();
	}

	/**
	 * The fundamental frequency of the samples, 60 to 1000 Hz, or 0 when they are too quiet: the
	 * first peak of the normalized autocorrelation within 90% of the highest, refined by a parabola.
	 */
	static double pitch(short[] samples, int n) {
		// minLag is 44 (about 1002 Hz) and maxLag is 735 (60 Hz).
		int minLag = RATE / 1000, maxLag = RATE / 60;
		double energy = 0;
		for (int i = 0; i < n; i++) {
			energy += samples[i] * samples[i];
		}
		// Needs more than 1470 samples, two of the longest periods, and an RMS of at least 300.
		if (n <= 2 * maxLag || Math.sqrt(energy / n) < 300) {
			return 0;
		}
		// Sized so that lag maxLag + 1 fits; the loop below starts at minLag - 1 so each peak
		// candidate has both neighbours.
		double[] r = new double[maxLag + 2];
		double best = 0;
		for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
			double sum = 0, squares = 0;
			for (int i = 0; i < n - lag; i++) {
				sum += samples[i] * samples[i + lag];
				squares += samples[i] * samples[i] + samples[i + lag] * samples[i + lag];
			}
			// Normalized to -1..1, reaching 1 when the signal repeats exactly after lag samples.
			r[lag] = 2 * sum / squares;
			best = Math.max(best, r[lag]);
		}
		for (int lag = minLag; lag <= maxLag; lag++) {
			// Taking the first peak near the best one favours the shortest period, which avoids
			// reporting an octave too low.
			if (r[lag] > 0.9 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
				// The vertex of the parabola through the three points; for r = 0.8, 1.0, 0.9 at
				// lag 100 the shift is 0.167, giving 44100 / 100.167 = 440.3 Hz.
				double shift = (r[lag - 1] - r[lag + 1]) / (2 * (r[lag - 1] - 2 * r[lag] + r[lag + 1]));
				return RATE / (lag + shift);
			}
		}
		return 0;
	}

	private void show(double frequency) {
		if (frequency <= 0) {
			note.setText("-");
			hz.setText("");
			cents.setText("");
			return;
		}
		// MIDI note number, 69 for 440 Hz; 446 Hz gives 69.23, so nearest is 69, which shows A and
		// 23 cents sharp.
		double midi = 69 + 12 * Math.log(frequency / 440) / Math.log(2);
		int nearest = (int) Math.round(midi);
		int offset = (int) Math.round((midi - nearest) * 100);
		note.setText(NOTES[nearest % 12]);
		hz.setText(String.format("%.1f Hz", frequency));
		cents.setText(offset == 0 ? "0 cents" : Math.abs(offset) + (offset > 0 ? " cents sharp" : " cents flat"));
	}

}
