/*
 * Runs a four-page swipeable introduction in which only one page at a time sits inside the scroll
 * view, and the shared pageIndex (1..4) picks which builder makes the next page. The arrow buttons
 * and horizontal flings both go through nextPage and previousPage. Those methods animate the old
 * page out, add a freshly built layout and scroll it back to the top. Each builder stores its new
 * layout in currentPage, so a page change must apply the exit animation before building and the
 * enter animation after. Moving past the last page, or pressing back, leaves for the compass or
 * the test screen depending on the caller's flag.
 */
package com.jalrino.compass;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Tutorial extends LocaleActivity implements GestureDetector.OnGestureListener{
	/**
	 * Pixels in one density-independent pixel, taken from the launching intent; it scales the
	 * button margins.
	 */
	private int dipPx=1;
	/**
	 * Smaller screen side less 10, from the caller; half of it becomes each arrow button's width.
	 */
	private int shortSide=0;
	private int screenWidth=0;
	private int screenHeight=0;
	/**
	 * 1-based index of the page on screen, kept within 1..pageCount by the two navigation methods.
	 */
	private int pageIndex=1;
	private int pageCount=4;
	private int smallTextSize=20;
	private int textColor=Color.BLACK;
	private int titleTextSize=30;
	/**
	 * Set from the "blnfrom" extra; it decides whether finishing goes to Compass or Test, whether
	 * back returns to Compass, and whether the power page shows its info button.
	 */
	boolean fromCompass=false;
	int backgroundColor=Color.WHITE;
	Button nextButton;
	Button prevButton;
	/**
	 * Layout on screen; every build*Page call replaces it, so it points at the newest page as soon
	 * as a builder runs.
	 */
	LinearLayout currentPage;
	private ScrollView scrollView;
	GestureDetector gestureDetector;
	/**
	 * Advances one page: from page 2 the old layout slides left and is removed, pageIndex becomes
	 * 3 and the power page is added. On the last page it leaves the tutorial instead of wrapping
	 * around.
	 */
	private void nextPage(){
		if(currentPage==null){
			return;
		}
		// This must come before the builder below reassigns currentPage, so the exit animation
		// lands on the outgoing page.
		currentPage.setAnimation(createExitToLeftAnimation());
		scrollView.removeView(currentPage);
		if(pageIndex<pageCount){
			pageIndex++;
			if(pageIndex==2){
				scrollView.addView(buildSettingPage());
			}else if(pageIndex==3){
				scrollView.addView(buildPowerPage());
			}else if(pageIndex==4){
				scrollView.addView(buildReminderPage());
			}
			// currentPage now refers to the page just built, so this animation is the entering
			// one.
			currentPage.setAnimation(createEnterFromRightAnimation());
			// Delayed past the 230 ms slide so the new page is shown from its top.
			scrollView.postDelayed(new Runnable(){				
				@Override
				public void run(){
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}, 300);
			// Any page after the first can go back.
			prevButton.setEnabled(true);
		}else{
			// Past the final page: return to the compass if it launched the tutorial, otherwise
			// continue to the test screen.
			if(fromCompass){
				goToCompass();
			}else{
				goToTest();
			}
		}
	}
	/**
	 * Mirror of nextPage that moves one page back and does nothing on page 1. The target page is
	 * rebuilt from scratch, so pages keep no state between visits.
	 */
	private void previousPage(){
		if(currentPage==null||pageIndex==1){
			return;
		}
		currentPage.setAnimation(createExitToRightAnimation());
		scrollView.removeView(currentPage);
		if(pageIndex>1){
			pageIndex--;
		}else{
			prevButton.setEnabled(false);
		}
		// Returning to the first page disables the back arrow again.
		if(pageIndex==1){
			scrollView.addView(buildWelcomePage());
			prevButton.setEnabled(false);
		}else if(pageIndex==2){
			scrollView.addView(buildSettingPage());
		}else if(pageIndex==3){
			scrollView.addView(buildPowerPage());
		}else if(pageIndex==4){
			scrollView.addView(buildReminderPage());
		}
		currentPage.setAnimation(createEnterFromLeftAnimation());
		scrollView.postDelayed(new Runnable(){			
			@Override
			public void run(){
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}		
		}, 300);
	}
	/**
	 * Passes the screen size on to the compass, clears the pages and finishes this activity.
	 */
	private void goToCompass(){
		scrollView.removeAllViews();
		Intent i=new Intent(getApplicationContext(), Compass.class);
		i.putExtra("scH", screenHeight);
		i.putExtra("scW", screenWidth);
		startActivity(i);
		finish();
	}
	/**
	 * Same hand-off as goToCompass, but to the test screen.
	 */
	private void goToTest(){
		scrollView.removeAllViews();
		Intent i=new Intent(getApplicationContext(), Test.class);
		i.putExtra("scH", screenHeight);
		i.putExtra("scW", screenWidth);
		startActivity(i);
		finish();
	}
	/**
	 * Shared 230 ms accelerating timing for all four slide animations.
	 */
	private Animation applyAnimationStyle(Animation animation){
		animation.setDuration(230);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
	/**
	 * Offsets are fractions of the parent width: 1.0 starts one full width to the right and 0 ends
	 * in the normal position. The Y values stay 0, so every slide is horizontal.
	 */
	private Animation createEnterFromRightAnimation(){
		return applyAnimationStyle( 
				new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 1.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	private Animation createEnterFromLeftAnimation(){
		return applyAnimationStyle(
				new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, -1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	/**
	 * Exit animations start in place and end a full parent width off to one side.
	 */
	private Animation createExitToLeftAnimation(){
		return applyAnimationStyle(
				new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, -1.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f, 
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	private Animation createExitToRightAnimation(){
		return applyAnimationStyle(
				new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f));
	}
	/**
	 * Page 1 stacks a title, two messages and two images vertically; like every builder, it
	 * records the new layout in currentPage.
	 */
	private LinearLayout buildWelcomePage(){
		LinearLayout layout=new LinearLayout(this);
		currentPage=layout;
		layout.setBackgroundColor(backgroundColor);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleTxt=new TextView(this);
		titleTxt.setTextSize(titleTextSize);
		titleTxt.setText(getString(R.string.welcome));
		titleTxt.setTextColor(textColor);
		TextView msg1Txt=new TextView(this);
		msg1Txt.setTextSize(smallTextSize);
		msg1Txt.setText(getString(R.string.welMsg1));
		msg1Txt.setTextColor(textColor);
		ImageView img1=new ImageView(this);
		img1.setImageResource(R.drawable.ic_launcher_horizon);
		TextView msg2Txt=new TextView(this);
		msg2Txt.setTextSize(smallTextSize);
		msg2Txt.setText(getString(R.string.welMsg2));
		msg2Txt.setTextColor(textColor);
		ImageView img2=new ImageView(this);
		img2.setImageResource(R.drawable.ic_launcher_sw);
		layout.addView(titleTxt);
		layout.addView(msg1Txt);
		layout.addView(img1);
		layout.addView(msg2Txt);
		layout.addView(img2);		
		return layout;
	}
	private LinearLayout buildSettingPage(){
		LinearLayout layout=new LinearLayout(this);
		currentPage=layout;
		layout.setBackgroundColor(backgroundColor);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleTxt=new TextView(this);
		titleTxt.setTextSize(titleTextSize);
		titleTxt.setText(getString(R.string.Setting));
		titleTxt.setTextColor(textColor);
		TextView msgTxt=new TextView(this);
		msgTxt.setTextSize(smallTextSize);
		msgTxt.setText(getString(R.string.welMsg3));
		msgTxt.setTextColor(textColor);
		ImageView imgV=new ImageView(this);
		imgV.setImageResource(R.drawable.ic_launcher_st);
		
		layout.addView(titleTxt);
		layout.addView(msgTxt);
		layout.addView(imgV);
		return layout;
	}
	/**
	 * Page 3 adds the info button only when the tutorial came from the compass, with margins
	 * scaled by dipPx: dipPx 3 gives 24 px on the left and 60 px on top.
	 */
	private LinearLayout buildPowerPage(){
		LinearLayout layout=new LinearLayout(this);
		currentPage=layout;
		layout.setBackgroundColor(backgroundColor);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleTxt=new TextView(this);
		titleTxt.setTextSize(titleTextSize);
		titleTxt.setText(getString(R.string.powerST));
		titleTxt.setTextColor(textColor);
		TextView msgTxt=new TextView(this);
		msgTxt.setTextSize(smallTextSize);
		msgTxt.setText(getString(R.string.powerS));
		msgTxt.setTextColor(textColor);
		Button moreBtn=new Button(this);
		moreBtn.setText(getString(R.string.moreInfo));
		moreBtn.setBackgroundResource(R.drawable.shap_btn_rect_g);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				openPowerSavingDoc();
			}
		});
		ImageView imgV=new ImageView(this);
		imgV.setImageResource(R.drawable.ic_launcher_gm);		
		LinearLayout.LayoutParams llpg=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llpg.setMargins(8*dipPx, 20*dipPx, 0, 0);
		layout.addView(titleTxt);
		layout.addView(msgTxt);
		layout.addView(imgV);
		if(fromCompass){
			layout.addView(moreBtn, llpg);
		}
		return layout;
	}
	/**
	 * Final page, with a title and text only.
	 */
	private LinearLayout buildReminderPage(){
		LinearLayout layout=new LinearLayout(this);
		currentPage=layout;
		layout.setBackgroundColor(backgroundColor);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView titleTxt=new TextView(this);
		titleTxt.setTextSize(titleTextSize);
		titleTxt.setText(getString(R.string.reminder));
		titleTxt.setTextColor(textColor);
		TextView msgTxt=new TextView(this);
		msgTxt.setTextSize(smallTextSize);
		msgTxt.setText(getString(R.string.welReminder));
		msgTxt.setTextColor(textColor);
		layout.addView(titleTxt);
		layout.addView(msgTxt);
		return layout;
	}
	/**
	 * Opens the power-saving document in whichever app handles a view intent, with the
	 * R.string.TNLanguage text appended as the id parameter.
	 */
	private void openPowerSavingDoc(){
		try{
			Intent i=new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://vendor.example/document/power_saving?id="+getString(R.string.TNLanguage)));
			startActivity(i);
		}catch(Exception e){
		}
	}
	/**
	 * A first back press returns to the compass when the tutorial was launched from it, and
	 * otherwise just closes. Held-key repeats (repeat count above 0) fall through to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(event.getRepeatCount()==0){
				if(fromCompass){
					goToCompass();
				}else{
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The remaining gesture callbacks are unused; returning false leaves those events unconsumed.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {	
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {		
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e){}
	/**
	 * Flings are acted on but always reported as unconsumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Mostly horizontal swipe: leftwards goes forward, rightwards goes back
		if(Math.abs(2*velocityY) < Math.abs(velocityX)){
			// A fling counts as horizontal when |vx| is more than twice |vy|: vx=-600, vy=200
			// gives 400<600, and since -600 is below -200 px/s it moves forward. Slower flings do
			// nothing.
			if(velocityX < -200){
				nextPage();
			}else if(velocityX > 200){
				previousPage();
			}
		}
		return false;
	}
	/**
	 * Every touch goes to the normal view hierarchy first and then to the gesture detector, so a
	 * swipe registers even when it starts on a button or on the scroll view. The detector's result
	 * is what gets returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		super.dispatchTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}
	/**
	 * Reads the caller's screen metrics, orientation code and source flag, then builds the arrow
	 * bar and shows page 1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_t);
		Bundle extras;
		final Intent intent=getIntent();
		if(intent!=null){
			extras = intent.getExtras();
			if(extras!=null){
				// getInt yields 0 for an absent key, so a missing density makes the margins 0.
				dipPx=extras.getInt("intpxOfDIP");
				screenHeight=extras.getInt("scH");
				screenWidth=extras.getInt("scW");
				// For example, scrS 720 gives 710, so each arrow is 355 px wide.
				shortSide=extras.getInt("scrS")-10;
				int fromOri = extras.getInt("ori");
				this.fromCompass=extras.getBoolean("blnfrom");
				// Codes 0-3 lock the orientation; any other value leaves it unchanged.
				switch(fromOri){
				case 0:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 1:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case 2:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case 3:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				}
			}
		}
		scrollView=findViewById(R.id.lo1);
		scrollView.setBackgroundColor(backgroundColor);
		LinearLayout buttonLayout = findViewById(R.id.lo2);
		buttonLayout.setBackgroundColor(backgroundColor);
		nextButton=new Button(this);
		nextButton.setText(">");
		nextButton.setPadding(0, 0, 0, 0);
		nextButton.setTextSize(28);
		nextButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		nextButton.setTextColor(backgroundColor);
		nextButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		prevButton=new Button(this);
		prevButton.setText("<");
		prevButton.setPadding(0, 0, 0, 0);
		prevButton.setTextSize(28);
		prevButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		prevButton.setTextColor(backgroundColor);
		prevButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				nextPage();
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				previousPage();
			}
		});
		// An absent scrS leaves -10 here, so the width falls back to 200 (100 px per button).
		if(shortSide<1){
			shortSide=200;
		}
		prevButton.setWidth(shortSide/2);
		nextButton.setWidth(shortSide/2);		
		LinearLayout.LayoutParams llpNxt=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llpNxt.setMargins(8*dipPx, 0, 0, 0);
		buttonLayout.addView(prevButton);
		// Only the next button gets the margin, which puts an 8 dp gap between the arrows.
		buttonLayout.addView(nextButton, llpNxt);
		scrollView.addView(buildWelcomePage());
		// Page 1 has nothing before it.
		prevButton.setEnabled(false);
		// dispatchTouchEvent feeds every touch to this detector, which reports flings back to
		// onFling.
		gestureDetector=new GestureDetector(this);
	}
}
