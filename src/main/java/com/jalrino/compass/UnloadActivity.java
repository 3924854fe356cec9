/*
 * Edits one setting, chosen by the "type" extra, and sends the result to the compass screen.
 * onCreate reads the type and the current value into fields, then builds the matching control: a
 * language list, resolution slider, sensitivity slider, range list or style list. Every control
 * writes its choice into the shared selectedValue byte. The OK button starts Compass with the
 * type, the value and the screen size, and for language it also stores the value in preferences;
 * back starts Compass with type -1 instead.
 */
package com.jalrino.compass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class UnloadActivity extends LocaleActivity{
	private LinearLayout contentLayout;
	/**
	 * Which setting is edited: 1 language, 2 resolution, 3 and 4 sensitivity, 5 range, 6 style;
	 * any other value shows only the OK button.
	 */
	private byte type=0;
	/**
	 * The meaning depends on type: a list index, a percentage, or a sensitivity level, where for
	 * type 3 a value below 1 ticks the default checkbox.
	 */
	private byte selectedValue=0;
	int screenHeight=0;
	int screenWidth=0;
	/**
	 * Slider runs 0..30. For type 3, a checkbox toggles between the default (value -1, slider
	 * hidden) and a custom level starting at 15. Type 4 shows the slider alone, preset to the
	 * incoming value.
	 */
	private void buildSensitivityControls(){
		final SeekBar ss=new SeekBar(this);
		ss.setMax(30);
		ss.setBackgroundColor(Color.WHITE);
		ss.setProgressDrawable(new ColorDrawable(Color.WHITE));
		ss.setId(88);
		final TextView hintTxtV=new TextView(this);
		hintTxtV.setTextSize(20);
		hintTxtV.setText("---       <->       +++");
		hintTxtV.setTextColor(Color.WHITE);
		hintTxtV.setGravity(Gravity.CENTER);
		TextView sensitivityTxtV=new TextView(this);
		sensitivityTxtV.setText(getString(R.string.sensitivity));
		sensitivityTxtV.setTextSize(25);
		sensitivityTxtV.setTextColor(Color.WHITE);
		View v0=new View(this);
		v0.setBackgroundColor(Color.WHITE);
		ss.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				// Progress 0 is never stored, so the lowest value this slider can produce is 1.
				if(seekBar.getProgress()>0){
					selectedValue=(byte)(seekBar.getProgress());
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				
			}
		});
		contentLayout.addView(sensitivityTxtV);
		contentLayout.addView(v0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		if(this.type==3){
			final CheckBox ck=new CheckBox(this);
			ck.setText(getString(R.string.CompDef));
			// An incoming value below 1 ticks the box and hides the slider and the hint.
			if(selectedValue<1){
				ck.setChecked(true);
				ss.setVisibility(View.GONE);
				hintTxtV.setVisibility(View.GONE);
			}else{
				ck.setChecked(false);
				ss.setProgress(selectedValue);
			}
			ck.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0){
					if(ck.isChecked()){
						ss.setVisibility(View.GONE);
						hintTxtV.setVisibility(View.GONE);
						// -1 marks the default; the hidden slider no longer changes the value.
						selectedValue=-1;
					}else{
						// Unticking starts from the middle of the 0..30 range.
						selectedValue=15;
						ss.setProgress(15);
						ss.setVisibility(View.VISIBLE);
						hintTxtV.setVisibility(View.VISIBLE);
					}
				}
			});
			contentLayout.addView(ck);
		}else{
			ss.setProgress(selectedValue);
		}
		contentLayout.addView(ss);
		contentLayout.addView(hintTxtV);
	}
	/**
	 * Two-entry style list; the incoming value is used directly as the selected index, and each
	 * selection replaces it.
	 */
	private void buildStylePicker(){
		final Spinner spStyle=new Spinner(this);
		String[] strStyleArray={getString(R.string.style)+" 1", getString(R.string.style)+" 2"};
		ArrayAdapter<String> arrayAdapterStyle=new ArrayAdapter<String>(this, R.layout.layout2, strStyleArray);
		spStyle.setAdapter(arrayAdapterStyle);
		spStyle.setSelection(selectedValue);
		spStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3){
				selectedValue=(byte)index;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
		});
		View v3=new View(this);
		v3.setBackgroundColor(Color.WHITE);
		TextView mStyleTxtV=new TextView(this);
		mStyleTxtV.setText(getString(R.string.style));
		mStyleTxtV.setTextColor(Color.WHITE);
		mStyleTxtV.setTextSize(25);
		contentLayout.addView(mStyleTxtV);
		contentLayout.addView(v3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		contentLayout.addView(spStyle);
	}
	/**
	 * Index 0 is automatic, followed by 17 languages; the chosen index is what gets saved under
	 * "btyLangu".
	 */
	private void buildLanguagePicker(){
		final Spinner spLang=new Spinner(this);
		String[] strLangArray={getString(R.string.autoL),
		getString(R.string.en), getString(R.string.bg), getString(R.string.da),
		getString(R.string.de), getString(R.string.es), getString(R.string.fi),
		getString(R.string.fr), getString(R.string.it), getString(R.string.ja),
		getString(R.string.ko), getString(R.string.no), getString(R.string.pt),
		getString(R.string.ru), getString(R.string.sv), getString(R.string.tr),
		getString(R.string.zh), getString(R.string.zhcn)};
		
		ArrayAdapter<String> arrayAdapterLang=new ArrayAdapter<String>(this, R.layout.layout2, strLangArray);
		spLang.setAdapter(arrayAdapterLang);
		spLang.setSelection(selectedValue);
		spLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3){
				selectedValue=(byte)index;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		View vl3=new View(this);
		vl3.setBackgroundColor(Color.WHITE);
		TextView mLangTxtV=new TextView(this);
		mLangTxtV.setText(getString(R.string.LLang));
		mLangTxtV.setTextColor(Color.WHITE);
		mLangTxtV.setTextSize(25);
		contentLayout.addView(mLangTxtV);
		contentLayout.addView(vl3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		contentLayout.addView(spLang);
	}
	/**
	 * Resolution is stored as the percentage itself, not as the slider position: an incoming 60
	 * puts the slider at 40.
	 */
	private void buildResolutionControls(){
		final SeekBar ss=new SeekBar(this);
		ss.setMax(80);
		final String resString=getString(R.string.Reso);
		final TextView txtVTop=new TextView(this);
		txtVTop.setText(getString(R.string.ResoL));
		txtVTop.setTextSize(20);
		final TextView txtVBot=new TextView(this);
		txtVBot.setTextSize(20);
		txtVBot.setGravity(Gravity.CENTER);
		// Progress 0..80 maps to a resolution of 20..100 %
		ss.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				txtVBot.setText(resString+": "+(ss.getProgress()+20)+" %");
				selectedValue=(byte)(ss.getProgress()+20);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}
		});
		// The label is also set directly on the next line because the listener fires only when
		// progress actually changes, as when the incoming value is 20 and progress stays 0.
		ss.setProgress(selectedValue-20);
		txtVBot.setText(resString+": "+selectedValue+" %");
		contentLayout.addView(txtVTop);
		contentLayout.addView(ss);
		contentLayout.addView(txtVBot);
	}
	/**
	 * Range entries come from the rangeSelection array resource; as with the other lists, the
	 * value is the selected index.
	 */
	private void buildRangePicker(){
		final Spinner spRange=new Spinner(this);
		spRange.setAdapter(ArrayAdapter.createFromResource(this, R.array.rangeSelection, R.layout.layout2));
		spRange.setSelection(selectedValue);
		spRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3){
				selectedValue=(byte)index;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
		});
		View v4=new View(this);
		v4.setBackgroundColor(Color.WHITE);
		TextView rangeTxtV=new TextView(this);
		rangeTxtV.setText(getString(R.string.GMRangeUnit));
		rangeTxtV.setTextSize(25);
		rangeTxtV.setTextColor(Color.WHITE);
		contentLayout.addView(rangeTxtV);
		contentLayout.addView(v4, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		contentLayout.addView(spRange);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_reset);
		contentLayout=findViewById(R.id.lo1);
		final Intent intent=this.getIntent();
		Bundle extras;
		if(intent!=null){
			extras=intent.getExtras();
			if(extras!=null){
				type=extras.getByte("type");
				selectedValue=extras.getByte("value");
				this.screenHeight=extras.getInt("scH");
				this.screenWidth=extras.getInt("scW");
			}
		}
		// Types 3 and 4 share the sensitivity builder, which adds the default checkbox only for
		// type 3.
		switch(type){
		case 1:
			buildLanguagePicker();
			break;
		case 2:
			buildResolutionControls();
			break;
		case 3:
		case 4:
			buildSensitivityControls();
			break;
		case 5:
			buildRangePicker();
			break;
		case 6:
			buildStylePicker();
			break;
		}
		// Added last so the OK button sits below whichever control was built.
		Button reStart=new Button(this);
		reStart.setText(getString(R.string.btOK));
		reStart.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Sends the edited type and value along with the screen size that was passed in.
				Intent intentC=new Intent(getApplicationContext(), Compass.class);
				intentC.putExtra("type", type);
				intentC.putExtra("value", selectedValue);
				intentC.putExtra("scH", screenHeight);
				intentC.putExtra("scW", screenWidth);
				// Only the language choice is also persisted here; commit writes synchronously
				// before the activity switch.
				if(type==1){
					SharedPreferences.Editor editor=getSharedPreferences("Compass", MODE_PRIVATE).edit();
					editor.putInt("btyLangu", selectedValue);
					editor.commit();
				}
				startActivity(intentC);
				finish();
			}
		});
		contentLayout.addView(reStart);
	}
	/**
	 * A first back press discards the edit: Compass gets type -1 and no value.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(event.getRepeatCount()==0){
				Intent intent = new Intent(getApplicationContext(), Compass.class);
				intent.putExtra("type", (byte)-1);
				intent.putExtra("scH", screenHeight);
				intent.putExtra("scW", screenWidth);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
