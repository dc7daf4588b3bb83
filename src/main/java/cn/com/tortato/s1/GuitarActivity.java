/*
 * Drives a guitar settings screen whose widgets mirror values kept in static fields of NetData.
 * onCreate sizes the background rows from NetData.homeheight, binds two knob groups, seven EQ bars
 * and two wheels, and hooks the wheels and the back button to listeners. onResume then calls
 * guitar_refurbish, so the knobs, wheels, EQ bars and labels show the current NetData values each
 * time the screen comes to the front. Turning a wheel writes the chosen index back to NetData,
 * rewrites the dependent labels and sets a flag in NetData.sendDataMark. What the second knob
 * group shows and which labels it gets depend on the modulation index.
 */
package cn.com.tortato.s1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialog.ImageEQGain_Bar;

import java.io.IOException;
import java.io.InputStream;

import widget.ArrayWheelAdapter;
import widget.OnWheelChangedListener;
import widget.RotatView;
import widget.WheelView;

public class GuitarActivity extends Activity {

	/**
	 * Entries for the amplifier wheel; a wheel position is an index into this array, so position 0
	 * is "Allpass" and position 5 is "Metal Zone", and that index is what is stored in
	 * NetData.guitar_a_amplifier.
	 */
	private static String modes[] = { "Allpass", "Driver", "Trubo",
			"Bule Driver", "Distortion", "Metal Zone" };
	/**
	 * Entries for the modulation wheel; the stored index 0, 1 or 2 picks which labels and which
	 * refresh calls setmodulationtext uses.
	 */
	private static String modulationModes[] = { "Allpass", "Flanger", "Chorus" };

	private WheelView guitar_amplifier;
	private WheelView guitar_modulation;

	private RotatView guitar_master;
	private RotatView guitar_effect;

	private RotatView guitar_level;
	private RotatView guitar_tone;
	private RotatView guitar_gain;

	/**
	 * Second knob group, bound to the rate2, res2 and depth2 view ids; what each knob shows
	 * changes with the modulation index.
	 */
	private RotatView guitar_level2;
	private RotatView guitar_tone2;
	private RotatView guitar_gain2;

	/**
	 * Seven EQ bars, each refreshed in guitar_refurbish from the matching guitar_eqN_data field of
	 * NetData.
	 */
	private ImageEQGain_Bar guitar_eq1;
	private ImageEQGain_Bar guitar_eq2;
	private ImageEQGain_Bar guitar_eq3;
	private ImageEQGain_Bar guitar_eq4;
	private ImageEQGain_Bar guitar_eq5;
	private ImageEQGain_Bar guitar_eq6;
	private ImageEQGain_Bar guitar_eq7;

	private ImageButton backHome;

	private LinearLayout guitar_background;
	private LinearLayout guitar_background1;
	private LinearLayout guitar_background2;
	private LinearLayout guitar_background3;
	private LinearLayout guitar_background4;

	private TextView guitar_rate_text;
	private TextView guitar_res_text;
	private TextView guitar_depth_text;
	private TextView guitar_amp_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guitar_setting);

		guitar_background = (LinearLayout) findViewById(R.id.guitar_background);
		guitar_background1 = (LinearLayout) findViewById(R.id.guitar_background1);
		guitar_background2 = (LinearLayout) findViewById(R.id.guitar_background2);
		guitar_background3 = (LinearLayout) findViewById(R.id.guitar_background3);
		guitar_background4 = (LinearLayout) findViewById(R.id.guitar_background4);

		// Row heights are fixed fractions of NetData.homeheight, truncated to int: with homeheight
		// 1000 the rows get 50, 210, 170 and 400 pixels. guitar_background3 keeps the height from
		// its layout.
		ViewGroup.LayoutParams lp = guitar_background4
				.getLayoutParams();
		lp.height = (int) ((NetData.homeheight) * 0.05);
		guitar_background4.setLayoutParams(lp);

		lp = guitar_background.getLayoutParams();
		lp.height = (int) ((NetData.homeheight) * 0.21);
		guitar_background.setLayoutParams(lp);
		lp = guitar_background1.getLayoutParams();
		lp.height = (int) ((NetData.homeheight) * 0.17);
		guitar_background1.setLayoutParams(lp);
		lp = guitar_background2.getLayoutParams();
		lp.height = (int) ((NetData.homeheight) * 0.4);
		guitar_background2.setLayoutParams(lp);

		// Logged from onCreate, before the first layout pass, so getHeight typically reads 0 here;
		// onWindowFocusChanged logs the heights again once layout has run.
		Log.i("tag", "guitar:height:" + guitar_background3.getHeight());
		// The first row's background comes from a downsampled decode; see getPicture.
		getPicture(guitar_background, R.drawable.home_guitar_di);
		backHome = (ImageButton) findViewById(R.id.backHome);

		backHome.setOnClickListener(onimageClicklister);

		guitar_rate_text = (TextView) findViewById(R.id.guitar_rate_text);

		guitar_res_text = (TextView) findViewById(R.id.guitar_res_text);

		guitar_depth_text = (TextView) findViewById(R.id.guitar_depth_text);
		guitar_amp_text = (TextView) findViewById(R.id.guitar_amp_text);

		guitar_master = (RotatView) findViewById(R.id.guitar_master);
		guitar_master.setRotatDrawableResource(R.drawable.mode_niu2);
		guitar_effect = (RotatView) findViewById(R.id.guitar_effect);
		guitar_effect.setRotatDrawableResource(R.drawable.mode_niu2);

		guitar_level = (RotatView) findViewById(R.id.guitar_level);
		guitar_level.setRotatDrawableResource(R.drawable.guitar_b8);
		guitar_tone = (RotatView) findViewById(R.id.guitar_tone);
		guitar_tone.setRotatDrawableResource(R.drawable.guitar_b8);
		guitar_gain = (RotatView) findViewById(R.id.guitar_gain);
		guitar_gain.setRotatDrawableResource(R.drawable.guitar_b8);

		guitar_level2 = (RotatView) findViewById(R.id.guitar_rate2);
		guitar_level2.setRotatDrawableResource(R.drawable.guitar_b8);
		guitar_tone2 = (RotatView) findViewById(R.id.guitar_res2);
		guitar_tone2.setRotatDrawableResource(R.drawable.guitar_b8);
		guitar_gain2 = (RotatView) findViewById(R.id.guitar_depth2);
		guitar_gain2.setRotatDrawableResource(R.drawable.guitar_b8);

		// Each knob carries a distinct Integer tag in the 2001 to 2007 range; the mic screen uses
		// the 3000 range.
		guitar_master.setTag(2001);
		guitar_effect.setTag(2002);
		guitar_level.setTag(2003);
		guitar_gain.setTag(2004);

		guitar_level2.setTag(2005);
		guitar_tone2.setTag(2006);
		guitar_gain2.setTag(2007);

		guitar_eq1 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq1);
		guitar_eq2 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq2);
		guitar_eq3 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq3);
		guitar_eq4 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq4);
		guitar_eq5 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq5);
		guitar_eq6 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq6);
		guitar_eq7 = (ImageEQGain_Bar) findViewById(R.id.guitar_eq7);

		// The wheel is positioned from NetData before the change listener is attached, so setting
		// the initial item here cannot run this class's listener.
		ArrayWheelAdapter amplifierAdapter = new ArrayWheelAdapter(this,
				modes);
		amplifierAdapter.setTextSize(15);
		amplifierAdapter.setTextColor(0xff000000);
		guitar_amplifier = (WheelView) findViewById(R.id.guitar_amplifier);
		guitar_amplifier.setViewAdapter(amplifierAdapter);
		guitar_amplifier.setCurrentItem(NetData.guitar_a_amplifier);
		guitar_amplifier.addChangingListener(listener);

		ArrayWheelAdapter modulationAdapter = new ArrayWheelAdapter(
				this, modulationModes);
		modulationAdapter.setTextSize(15);
		modulationAdapter.setTextColor(0xff000000);
		guitar_modulation = (WheelView) findViewById(R.id.guitar_modulation);
		guitar_modulation.setViewAdapter(modulationAdapter);
		guitar_modulation.setCurrentItem(NetData.guitar_b_modulation);
		guitar_modulation.addChangingListener(listener);

	}

	/**
	 * Decodes a raw drawable resource with inSampleSize 2, so a 1000 by 600 image becomes a 500 by
	 * 300 bitmap with a quarter of the pixels, and sets it as the layout's background. The stream
	 * is closed right after decoding, and a failure to close it is ignored.
	 */
	private void getPicture(LinearLayout myLinear, int id) {
		InputStream is = this.getResources().openRawResource(id); // 切图片资源
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 2;
		Bitmap btp = BitmapFactory.decodeStream(is, null, options);
		try { is.close(); } catch (IOException e) { }
		BitmapDrawable bmpDraw = new BitmapDrawable(btp);
		myLinear.setBackgroundDrawable(bmpDraw);

	}

	/**
	 * Copies NetData values into the widgets; onResume calls it, so values that changed while the
	 * screen was in the background appear when it returns. The labels are set through
	 * setamplifiertext and setmodulationtext, and the second knob group is refreshed only inside
	 * setmodulationtext.
	 */
	public void guitar_refurbish() {
		guitar_master.refurbish(NetData.guitar_volume);
		guitar_effect.refurbish(NetData.guitar_effectlevel);

		guitar_level.refurbish(NetData.guitar_a_level);
		guitar_gain.refurbish1(NetData.guitar_a_gain);

		guitar_amplifier.setCurrentItem(NetData.guitar_a_amplifier);

		guitar_modulation.setCurrentItem(NetData.guitar_b_modulation);

		setamplifiertext();
		guitar_eq1.setGain(NetData.guitar_eq1_data);
		guitar_eq2.setGain(NetData.guitar_eq2_data);
		guitar_eq3.setGain(NetData.guitar_eq3_data);
		guitar_eq4.setGain(NetData.guitar_eq4_data);
		guitar_eq5.setGain(NetData.guitar_eq5_data);
		guitar_eq6.setGain(NetData.guitar_eq6_data);
		guitar_eq7.setGain(NetData.guitar_eq7_data);

		setmodulationtext();
	}

	/**
	 * Picks labels by modulation index. Index 0 (Allpass) shows "Null" on all three labels and
	 * refreshes no knob. Index 1 (Flanger) shows Rate, Res, Depth. Index 2 (Chorus) shows Rate,
	 * E.Level, Depth. Any other index changes nothing.
	 */
	private void setmodulationtext() {

		if (NetData.guitar_b_modulation == 0) {
			guitar_rate_text.setText("Null");
			guitar_res_text.setText("Null");
			guitar_depth_text.setText("Null");
		} else if (NetData.guitar_b_modulation == 1) {
			guitar_rate_text.setText("Rate");
			guitar_res_text.setText("Res");
			guitar_depth_text.setText("Depth");
		} else if (NetData.guitar_b_modulation == 2) {
			guitar_rate_text.setText("Rate");
			guitar_res_text.setText("E.Level");
			guitar_depth_text.setText("Depth");
		}

		// Each mode reads its own NetData field, guitar_b_level for index 1 and guitar_b_level1
		// for index 2, and passes it to a different refurbish variant, so the two modes keep
		// separate stored values.
		if (NetData.guitar_b_modulation == 1) {
			guitar_level2.refurbish2(NetData.guitar_b_level);
		} else if (NetData.guitar_b_modulation == 2) {
			guitar_level2.refurbish3(NetData.guitar_b_level1);
		}

		if (NetData.guitar_b_modulation == 1) {
			guitar_tone2.refurbish4(NetData.guitar_b_tone);
		} else if (NetData.guitar_b_modulation == 2) {
			guitar_tone2.refurbish5(NetData.guitar_b_tone1);
		}

		if (NetData.guitar_b_modulation == 1) {
			guitar_gain2.refurbish2(NetData.guitar_b_gain);
		} else if (NetData.guitar_b_modulation == 2) {
			guitar_gain2.refurbish3(NetData.guitar_b_gain1);
		}
	}

	/**
	 * Index 1 in modes ("Driver") shows "Null"; every other index, including 0, shows "GAIN".
	 */
	private void setamplifiertext() {
		if (NetData.guitar_a_amplifier == 1) {
			guitar_amp_text.setText("Null");
		} else if (NetData.guitar_a_amplifier != 1) {
			guitar_amp_text.setText("GAIN");
		}

	}

	/**
	 * The action bar's home button behaves like the back key and the event is consumed; other
	 * items fall through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by both wheels and told apart by reference. Each change first stores the new index in
	 * NetData and refreshes the dependent labels, then sets a flag in NetData.sendDataMark: entry
	 * [1][2] for the amplifier and [1][12] for modulation.
	 */
	OnWheelChangedListener listener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == guitar_amplifier) {
				NetData.guitar_a_amplifier = newValue;
				setamplifiertext();
				NetData.sendDataMark[1][2] = 1;
			} else if (wheel == guitar_modulation) {
				NetData.guitar_b_modulation = newValue;
				setmodulationtext();
				NetData.sendDataMark[1][12] = 1;
			}
		}
	};

	/**
	 * Only the back button is handled; finish closes this screen and returns to the one below it
	 * in the task.
	 */
	private View.OnClickListener onimageClicklister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backHome) {
				finish();
			}

		}
	};

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so the widgets always
		// start from NetData rather than from their layout defaults.
		guitar_refurbish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// By the time the window focus changes, layout has run, so these reflect the heights
		// applied in onCreate.
		Log.i("tag", "guitar:height:" + guitar_background.getHeight());
		Log.i("tag", "guitar:height:" + guitar_background1.getHeight());
		Log.i("tag", "guitar:height:" + guitar_background2.getHeight());
		Log.i("tag", "guitar:height:" + guitar_background3.getHeight());
	}

}
