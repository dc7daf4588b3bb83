/*
 * Drives a microphone settings screen whose widgets show values kept in static fields of NetData.
 * onCreate sizes the background and gives it an image, then binds two knobs, seven EQ bars, an
 * anti-feedback toggle and a back button. onResume calls mic_refurbish to copy NetData into those
 * widgets. The only input handled here is button clicks: the toggle flips NetData.mic_anti_data,
 * swaps its image and flags NetData.sendDataMark[2][9], and the back button closes the screen.
 */
package cn.com.tortato.s1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import dialog.ImageEQGain_Bar;

import java.io.IOException;
import java.io.InputStream;

import widget.RotatView;

public class MicActivity extends Activity {

	private RotatView mic_master;
	private RotatView mic_effect;
	private ImageButton mic_antifeedback;
	private ImageButton backHome;
	
	private ImageEQGain_Bar mic_eq1;
	private ImageEQGain_Bar mic_eq2;
	private ImageEQGain_Bar mic_eq3;
	private ImageEQGain_Bar mic_eq4;
	private ImageEQGain_Bar mic_eq5;
	private ImageEQGain_Bar mic_eq6;
	private ImageEQGain_Bar mic_eq7;

	private LinearLayout mic_background;
	private LinearLayout aux_eq_back;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mic_setting);
    
		mic_background = (LinearLayout) findViewById(R.id.mic_background);
	
		ViewGroup.LayoutParams lp = mic_background
				.getLayoutParams();
		// Height is 24% of homeheight after subtracting 30 density-scaled units: with homeheight
		// 1000 and density 2, (1000 - 60) * 0.24 = 225.6, truncated to 225.
		lp.height = (int) ((NetData.homeheight-30*NetData.density)* 0.24);
		mic_background.setLayoutParams(lp);
		getPicture(mic_background, R.drawable.home_mic_di);
		
		mic_antifeedback = (ImageButton) findViewById(R.id.mic_antifeedback);
		backHome = (ImageButton) findViewById(R.id.backHome);
		
		mic_antifeedback.setOnClickListener(onimageClicklister);
		backHome.setOnClickListener(onimageClicklister);
		
		mic_eq1 = (ImageEQGain_Bar) findViewById(R.id.mic_eq1);
		mic_eq2 = (ImageEQGain_Bar) findViewById(R.id.mic_eq2);
		mic_eq3 = (ImageEQGain_Bar) findViewById(R.id.mic_eq3);
		mic_eq4 = (ImageEQGain_Bar) findViewById(R.id.mic_eq4);
		mic_eq5 = (ImageEQGain_Bar) findViewById(R.id.mic_eq5);
		mic_eq6 = (ImageEQGain_Bar) findViewById(R.id.mic_eq6);
		mic_eq7 = (ImageEQGain_Bar) findViewById(R.id.mic_eq7);
		
		mic_master = (RotatView) findViewById(R.id.mic_master);
		mic_master.setRotatDrawableResource(R.drawable.mode_niu2);
		mic_effect = (RotatView) findViewById(R.id.mic_effect);
		mic_effect.setRotatDrawableResource(R.drawable.mode_niu2);
		
		// Distinct Integer tags for the two knobs, in the 3000 range, where the guitar screen uses
		// 2001 to 2007.
		mic_master.setTag(3001);
		mic_effect.setTag(3002);
	}

	/**
	 * Same decode as on the guitar screen: inSampleSize 2 halves width and height, and the stream
	 * is closed after decoding, with a close failure ignored.
	 */
	private void getPicture(LinearLayout myLinear,int id){
		InputStream is=this.getResources().openRawResource(id);  //切图片资源     
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2; 
        Bitmap btp =BitmapFactory.decodeStream( is, null, options );     
        try { is.close(); } catch (IOException e) { }
        BitmapDrawable bmpDraw = new BitmapDrawable(btp);
		myLinear.setBackgroundDrawable(bmpDraw);
		
	}
	
	public void mic_refurbish() {
		mic_master.refurbish(NetData.mic_volume);
		mic_effect.refurbish(NetData.mic_effect_data);
		mic_eq1.setGain(NetData.mic_eq1_data);
		mic_eq2.setGain(NetData.mic_eq2_data);
		mic_eq3.setGain(NetData.mic_eq3_data);
		mic_eq4.setGain(NetData.mic_eq4_data);
		mic_eq5.setGain(NetData.mic_eq5_data);
		mic_eq6.setGain(NetData.mic_eq6_data);
		mic_eq7.setGain(NetData.mic_eq7_data);
	    // Only 0 shows the off image; any nonzero value shows on.
	    if (NetData.mic_anti_data == 0) {
			mic_antifeedback.setBackgroundResource(R.drawable.aux_off);
		} else {
			mic_antifeedback.setBackgroundResource(R.drawable.aux_on);
		}

	}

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

private View.OnClickListener onimageClicklister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mic_antifeedback) {
		        // The toggle treats 0 as off and anything else as on, so a stored 2 displays as on
		        // and a click sets it to 0. The send flag is set on every toggle, in either
		        // direction.
		        if (NetData.mic_anti_data == 0) {
					NetData.mic_anti_data = 1;
					mic_antifeedback.setBackgroundResource(R.drawable.aux_on);
				} else {
					NetData.mic_anti_data = 0;
					mic_antifeedback.setBackgroundResource(R.drawable.aux_off);
				}
		        NetData.sendDataMark[2][9]=1;
			} else if (v == backHome) {
				finish();
			}

		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		mic_refurbish();
	}

    
	
}
