/*
 * Shows the aux channel's settings and keeps them in step with row 3 of NetData. onCreate sizes
 * the background, finds the views and tags the two knobs 4001 and 4002, which RotatView maps to
 * row 3, columns 0 and 1; each EQ bar finds its own column from its view id. onResume calls
 * aux_refurbish, which redraws every control from NetData, so values changed elsewhere show when
 * the screen comes back. The toggle clicks flip columns 9 and 10 through NetData.put, which also
 * raises their send flags.
 */
package cn.com.tortato.s1;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import dialog.ImageEQGain_Bar;

import java.io.IOException;
import java.io.InputStream;

import widget.RotatView;

/**
 * Aux settings screen, built like MicActivity: two knobs, seven EQ bars and the Dynamic and 3D
 * toggles (row 3, columns 9 and 10).
 */
public class AuxActivity extends Activity {

	/**
	 * Index i here pairs with NetData row 3, column i + 2 in aux_refurbish, so the order must
	 * match the EQ columns.
	 */
	private static final int[] EQ = { R.id.aux_eq1, R.id.aux_eq2, R.id.aux_eq3, R.id.aux_eq4,
			R.id.aux_eq5, R.id.aux_eq6, R.id.aux_eq7 };

	private RotatView aux_master;
	private RotatView aux_effect;
	private ImageButton aux_dynamic;
	private ImageButton aux_3d;
	private ImageButton backHome;
	private final ImageEQGain_Bar[] aux_eq = new ImageEQGain_Bar[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aux_setting);

		LinearLayout aux_background = (LinearLayout) findViewById(R.id.aux_background);
		ViewGroup.LayoutParams lp = aux_background.getLayoutParams();
		// 24% of the home height less 30 dp; for example homeheight 1000 and density 2 give (1000
		// - 60) * 0.24 = 225.6, cut to 225 px.
		lp.height = (int) ((NetData.homeheight - 30 * NetData.density) * 0.24);
		aux_background.setLayoutParams(lp);
		getPicture(aux_background, R.drawable.home_aux_di);

		aux_dynamic = (ImageButton) findViewById(R.id.aux_dynamic);
		aux_3d = (ImageButton) findViewById(R.id.aux_3d);
		backHome = (ImageButton) findViewById(R.id.backHome);
		aux_dynamic.setOnClickListener(onimageClicklister);
		aux_3d.setOnClickListener(onimageClicklister);
		backHome.setOnClickListener(onimageClicklister);

		for (int i = 0; i < 7; i++) {
			aux_eq[i] = (ImageEQGain_Bar) findViewById(EQ[i]);
		}

		aux_master = (RotatView) findViewById(R.id.aux_master);
		aux_master.setRotatDrawableResource(R.drawable.mode_niu2);
		aux_effect = (RotatView) findViewById(R.id.aux_effect);
		aux_effect.setRotatDrawableResource(R.drawable.mode_niu2);
		// These tags are the only link from a knob drag to NetData; without them RotatView's
		// target returns null and nothing is stored or sent.
		aux_master.setTag(4001);
		aux_effect.setTag(4002);
	}

	/** Decodes at half width and half height (inSampleSize 2) and sets it as the background. */
	static void getPicture(LinearLayout myLinear, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		// Reading the drawable as a raw stream lets the Options downsample it while decoding.
		InputStream is = myLinear.getResources().openRawResource(id);
		myLinear.setBackgroundDrawable(new BitmapDrawable(myLinear.getResources(),
				BitmapFactory.decodeStream(is, null, options)));
		// A failed close is ignored because the bitmap is already decoded by then.
		try { is.close(); } catch (IOException e) { }
	}

	/** Shows a toggle's state: aux_off for 0, aux_on otherwise. */
	private static void showToggle(ImageButton button, int value) {
		button.setBackgroundResource(value == 0 ? R.drawable.aux_off : R.drawable.aux_on);
	}

	/**
	 * Knobs use refurbish, which clamps to 0..100, and EQ bar i reads column i + 2, the
	 * aux_eq(i+1) value.
	 */
	public void aux_refurbish() {
		aux_master.refurbish(NetData.aux_volume);
		aux_effect.refurbish(NetData.aux_effect_data);
		for (int i = 0; i < 7; i++) {
			aux_eq[i].setGain(NetData.get(3, i + 2));
		}
		showToggle(aux_dynamic, NetData.aux_dynamic_data);
		showToggle(aux_3d, NetData.aux_3d_data);
	}


	private View.OnClickListener onimageClicklister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backHome) {
				finish();
				return;
			}
			// Switches between 0 and 1, shows it and raises the flag.
			int column = v == aux_dynamic ? 9 : 10;
			// 0 becomes 1 and any other value becomes 0.
			int value = NetData.get(3, column) == 0 ? 1 : 0;
			NetData.put(3, column, value);
			// Shows the value just stored, the same one aux_refurbish would show.
			showToggle((ImageButton) v, value);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		aux_refurbish();
	}
}
