/*
 * Shows a full-screen splash that measures the display and, on a tap of the frame, opens the
 * tutorial with those measurements, then finishes itself.
 */
package com.jalrino.compass;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TutorialCV extends LocaleActivity implements View.OnClickListener{
	/**
	 * Display size in pixels, measured in onCreate and forwarded on tap.
	 */
	int screenHeight, screenWidth;
	@Override
	public void onClick(View v){
		// The cast truncates, so a density of 1.5 gives 1 pixel per dp.
		int dipPx=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,this.getApplicationContext().getResources().getDisplayMetrics());
		Intent intent=new Intent(getApplicationContext(), Tutorial.class);
		intent.putExtra("bgc", -8011265);
		intent.putExtra("scH", this.screenHeight);
		intent.putExtra("scW", this.screenWidth);
		// The tutorial subtracts 10 from this to size its arrow buttons.
		intent.putExtra("scrS", Math.min(this.screenWidth, this.screenHeight));
		// 11 is outside the tutorial's orientation codes 0-3, so the current orientation is kept.
		intent.putExtra("ori", 11);
		intent.putExtra("intpxOfDIP", dipPx);
		// With no "blnfrom" extra, the tutorial ends at the test screen.
		startActivity(intent);
		finish();
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tcv);
		TextView tv1=findViewById(R.id.cvLogo);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm=getWindowManager();
		// Display.getSize needs API 13, and older versions use getWidth/getHeight instead. Both
		// branches push the logo down by height/3.8, e.g. 1920/3.8 gives 505 px.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size=new Point();
			wm.getDefaultDisplay().getSize(size);
			this.screenWidth=size.x;
			this.screenHeight=size.y;
			tv1.setPadding(10, (int)(this.screenHeight/3.8), 0, 0);
		}else{
			Display d=wm.getDefaultDisplay();
			this.screenWidth=d.getWidth();
			this.screenHeight=d.getHeight();
			tv1.setPadding(10, (int)(this.screenHeight/3.8), 0, 0);
		}
		FrameLayout fl=findViewById(R.id.frame1);
		fl.setOnClickListener(this);
	};
}
