package com.jalrino.compass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/** This activity applies the locale stored in the preferences
    (or the system language) to its base context
-----------------------------------------------*/
public class LocaleActivity extends Activity {
	// Current value of the language
	public byte languageCode;		
	// Current label of the language
	public String languageLabel;	
    
	/**
	 * Convert a language code to an ISO 639-1 tag
	 *
	 * @param code language code
	 * @return Language tag
	 */
	private String toLanguageTag(final byte code) {
		switch (code) {
			case 2:
				return "bg";
			case 3:
				return "da";
			case 4:
				return "de";
			case 5:
				return "es";
			case 6:
				return "fi";
			case 7:
				return "fr";
			case 8:
				return "it";
			case 9:
				return "ja";
			case 10:
				return "ko";
			case 11:
				return "no";
			case 12:
				return "pt";
			case 13:
				return "ru";
			case 14:
				return "sv";
			case 15:
				return "tr";
			case 16:
				return "zh";
			case 17:
				return "c";
		}

		// Any code not listed, for example 1, maps to "en".
		return "en";
	}

	@Override
    protected void attachBaseContext(Context baseContext) {
		// Read the current locale
	    SharedPreferences pref = baseContext.getSharedPreferences("Compass", Context.MODE_PRIVATE);
	    // Stored as an int but cast to byte, so values outside -128..127 wrap. 0 means follow the
	    // system language.
	    this.languageCode = (byte) pref.getInt("btyLangu", 0);
	    Locale locale = null;

	    if (this.languageCode != 0) {
			// Chinese codes are resolved here to locales with a region. toLanguageTag would only
			// give a bare tag.
			if (this.languageCode == 16) {
				locale = Locale.TRADITIONAL_CHINESE;
			} else if (this.languageCode == 17) {
			    locale = Locale.SIMPLIFIED_CHINESE;
			} else {
			    locale = new Locale(this.toLanguageTag(this.languageCode));
			}
		}

		// Default to the system language
		if (locale == null) {
		    // Only the system language is kept. Its country, for example the "GB" of en_GB, is
		    // dropped.
		    String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
			locale = new Locale(lang);
		}

	    super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(baseContext, locale));
    }
	
	/** onCreate(Bundle) is called when the activity starts 
	 a. Invoke the onCreate() method of the superclass
	 b. Get the label of the current language */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read after attachBaseContext, so the label comes from the chosen locale's resources.
		this.languageLabel = this.getString(R.string.TNLanguage);
	}
}
