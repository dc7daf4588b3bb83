/*
 * Shows the effect settings and writes them to row 4 of NetData. Each knob i is tagged 5001 + i,
 * which RotatView maps to row 4, column i + 1; the wheel writes column 0 through NetData.put.
 * onResume reloads the wheel and every knob from NetData.
 */
package cn.com.tortato.s1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import widget.ArrayWheelAdapter;
import widget.OnWheelChangedListener;
import widget.RotatView;
import widget.WheelView;

/**
 * Effect settings screen: the effect mode wheel (row 4, column 0) and six knobs for reverb and
 * delay (columns 1 to 6, tags 5001 to 5006).
 */
public class EffectActivity extends Activity {

	/**
	 * A label's index is the value stored as effect_mode_data.
	 */
	private static String modes[] = { "Reverb", "Delay", "Reverb+Delay" };

	private static final int[] KNOBS = { R.id.effect_r_level, R.id.effect_r_tone, R.id.effect_r_time,
			R.id.effect_d_level, R.id.effect_f_back, R.id.effect_d_time };

	private WheelView effect_mode;
	private final RotatView[] knobs = new RotatView[6];
	private ImageButton backHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.effect_setting);
		// Uses AuxActivity's half-size decode.
		AuxActivity.getPicture((LinearLayout) findViewById(R.id.effect_background), R.drawable.home_effect_di);

		backHome = (ImageButton) findViewById(R.id.backHome);
		backHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		for (int i = 0; i < 6; i++) {
			knobs[i] = (RotatView) findViewById(KNOBS[i]);
			knobs[i].setRotatDrawableResource(R.drawable.guitar_b8);
			knobs[i].setTag(5001 + i);
		}

		ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, modes);
		adapter.setTextSize(15);
		adapter.setTextColor(0xffffffff);
		effect_mode = (WheelView) findViewById(R.id.effect_mode);
		effect_mode.setViewAdapter(adapter);
		// Restored before the listener is added, so restoring sends nothing.
		effect_mode.setCurrentItem(NetData.effect_mode_data);
		effect_mode.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				NetData.put(4, 0, newValue);
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached by now, so if effect_mode_data differs from the wheel this also
		// raises row 4, column 0 and resends the mode; an out-of-range value is ignored.
		effect_mode.setCurrentItem(NetData.effect_mode_data);
		for (int i = 0; i < 6; i++) {
			// refurbish shows each value on a 0..100 scale.
			knobs[i].refurbish(NetData.get(4, i + 1));
		}
	}
}
