/*
 * Runs a three-tab compass activity: tab 0 turns a compass dial under a heading label, tab 1 moves
 * a field-strength needle with an alarm and a min/max range, and tab 2 holds the settings and
 * about buttons. onSensorChanged smooths readings with lowPass and routes them to updateHeading or
 * updateHeadingFromRotation for the dial, and to updateGaussDisplay for the gauge. rotateDial and
 * rotateNeedle run one animation at a time and queue the latest value. Settings load from the
 * activity preferences in onCreate and are written by savePrefs; some are applied by restarting
 * through UnloadActivity with "type" and "value" extras. A background version check posts its
 * results on handler, and those results choose the ads through showAd.
 */
package com.jalrino.compass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class Compass extends TabActivity implements SensorEventListener, GestureDetector.OnGestureListener {
    /**
     * Magnitude of the magnetometer vector, truncated to a short in onSensorChanged. Values below
     * 1 make the gauge show its data-bad warning, and savePrefs stores this value under "LMF".
     */
    private short fieldStrength;
    /**
     * Loaded from "LMF", so it holds the field strength saved at the end of the previous session.
     * onCreate forces the recalibration dialog when it is above 80 or below 5.
     */
    private short magFieldLimit;
    /**
     * Language index read in attachBaseContext and saved as "btyLangu". 0 keeps the system
     * language, 16 and 17 pick the Chinese locales, and any other value goes through
     * languageCodeFor.
     */
    private byte languageCode;
    /**
     * onCreate compares this with requiredVersion and opens TutorialCV instead of building the
     * tabs while it is lower. It is raised to requiredVersion only on a start with the "Test"
     * extra set.
     */
    private byte versionNumber;
    /**
     * Created on the first showWebAd call, reused after that, and destroyed in onDestroy.
     */
    WebView adWebView;
    private String courseLabel, eastLabel, southLabel, westLabel, northLabel, northEastLabel,
        southEastLabel, southWestLabel, northWestLabel, strengthPrefix;
    int usageCount; /*Total number of times the application is opened*/
    int lastTab; /*The last tab visited*/
    /**
     * Number of custom text banners shown for the current server ad version. Once it exceeds 5,
     * showAd marks that version as seen and resets the count.
     */
    byte greenCount;
    private SharedPreferences prefs;
    private TabHost tabHost;
    public TextView headingText;
    public TextView gaussText;
    private TextView gaussWarning, gaussWarningValue, rangeText, multiplierText;
    /**
     * Low-pass filtered sensor vectors. Both start null; lowPass then returns the first raw
     * reading, so that reading seeds the filter.
     */
    float[] accelValues;
    float[] magValues;
    private ImageView outerRing, compassDial, gaussDial, gaussNeedle, alarmIcon;
    boolean alarmSound;
    boolean alarmVibrate;
    String marketUrl;
    String language;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    GestureDetector gestureDetector;
    private ScrollView tab1Scroll, tab3Scroll;
    private AdView adView, adView2;
    private LinearLayout tab1Layout, tab2Layout, tab3Layout;
    boolean ratingAsked;
    LinearLayout adContainer, adContainer2;
    /**
     * Ad version from the last server reply. showAd builds its own text banner only while this is
     * greater than lastAdVersion.
     */
    int serverAdVersion;
    private Vibrator vibrator;
    /**
     * Flag string kept in "strSensor" and parsed by hasAdFlag. An empty string means no flag is
     * present.
     */
    String sensorString;
    /**
     * Picks the restart type that the sensitivity button sends: 4 when set, 3 otherwise. onCreate
     * maps that type back to this flag.
     */
    boolean noOrientationLock;
    /**
     * Alarm level in raw field units; the seek bar allows 0 to 500. rotateNeedle compares the
     * unscaled strength against it, so the mG display shows ten times this number.
     */
    private int alarmThreshold;

    String shareUrl = "\nhttps://vendor.example/mobileApps/compass.html";
    String storeUrl = "https://appgallery.cloud.huawei.com/marketshare/app/C000000000";
    /**
     * Weight of each new sample in lowPass. onCreate recomputes it as sensitivity / 100, so the
     * default sensitivity of 15 gives 0.15.
     */
    private float smoothingFactor = 0.15F;
    String adLink = "";
    String adText = "";
    String password = null;
    /**
     * Smaller screen side, scaled by scaleSize percent. The dial, ring, needle and alarm images
     * are all square at this size.
     */
    int minSide = 0;
    int headerTextSize = 30;
    int textSize = 20;
    int screenWidth = 0, screenHeight = 0;
    /**
     * Server ad version that has already been seen or clicked, persisted as "adVe".
     */
    int lastAdVersion = 0;
    /* Colors*/
    int textColorDark = Color.DKGRAY, textColorLight = Color.LTGRAY, backgroundColor = -11373000;
    /**
     * holdEnabled stops onSensorChanged from processing any event. checkPending and firstRun each
     * allow a single retry against the default baseUrl, in VersionFailHandler and ReportRetryTask
     * respectively.
     */
    boolean
        holdEnabled = false,
        rangeLineShown = false,
        checkPending = true,
        firstRun = true,
        aboveThreshold = false, /*Determines if the current magnetic field strength has reached the alarm threshold*/
        alarmShown = false; /*Determines if the alarm icon was already shown*/
    int appBuild = 32;
    String versionName = "3.3.5";
    /**
     * These start inverted, so the first displayed reading becomes both the minimum and the
     * maximum.
     */
    int minReading = 1000, maxReading = 0;
    int sdkInt = Build.VERSION.SDK_INT;
    byte rating = 5;
    /**
     * Pixels per dip, truncated to an int in onCreate, so a 1.5x screen uses 1.
     */
    int density = 1;
    /**
     * exitConfirmed is set before the rating dialog opens, so the next back press finishes at
     * once. resumed stops onResume from registering listeners twice; showRecalibrateDialog2 clears
     * it to force a fresh registration.
     */
    boolean
        exitConfirmed = false,
        rateUnlocked = false,
        adShown = false,
        resumed = false;
    /**
     * Persisted strings. baseUrl is the server root used by ReportTask, VersionCheckTask and
     * showMagneticInfo; VersionResultHandler can replace it and resetBaseUrl restores it.
     */
    String
        delimiter = "",
        signKey = "",
        keyPrefix = "",
        suffixKey = "",
        baseUrl = "";
    /**
     * Gauge-tab buttons with ids 200 to 203 (hold, range line, reset and capture), handled by the
     * shared click listener in onCreate.
     */
    Button tabButtons[] = new Button[4];

    /**
     * Created with the activity and released in onDestroy. updateTask plays its alarm tone on the
     * notification stream.
     */
    final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    private SensorManager sensorManager = null;

    /*Settings*/
    private int scaleFactor = 10, gaussAngle = 0, trueNorthAdjust = 0, unitScale = 1, pendingStrength = -1;
    /**
     * dialAngle is the rotation the dial was last animated to, and it is kept at or below zero.
     * pendingHeading and pendingStrength hold a value that arrived while an animation was running;
     * -1 means none is queued.
     */
    private float dialAngle = 0.0F, heading = 0.0F, pendingHeading = -1.0F;
    /**
     * sensitivity is a percentage that becomes smoothingFactor. scaleSize is the dial size as a
     * percentage of the smaller screen side.
     */
    private int sensitivity = 8, scaleSize = 100;
    /**
     * The stored versionNumber must reach requiredVersion before the main UI is built. panelStyle
     * selects the outer ring image, 0 or 1.
     */
    private byte requiredVersion = 3, panelStyle = 0;
    private String gaussUnit = "";
    /**
     * usingFallbackSensor marks the accelerometer-plus-magnetometer path chosen in onResume.
     * rangeMode lets rotateNeedle switch between the x10 and x100 scales, useFusedSensor prefers
     * the orientation sensor, calibrationNeeded shows the recalibration dialog at start, and
     * externalSensor leaves sensorManager null.
     */
    boolean
        usingFallbackSensor = false,
        dialAnimating = false,
        needleAnimating = false,
        rangeMode = false,
        useFusedSensor = true,
        calibrationNeeded = true,
        dataBadShown = false,
        externalSensor = false;
    String adUnitTop = "ca-app-pub-0000000000000000/0000000000";
    String adUnitBottom = "ca-app-pub-0000000000000000/1111111111";
    int clickCount = 0;
    /**
     * Stays -1 until memoryClass or a test start sets it. In the fallback ad path, 0 means no ads,
     * 1 a top banner, and 2 both a top and a bottom banner.
     */
    int adLevel = -1;

    final Handler uiHandler = new Handler();
    /**
     * Alarm loop on the UI thread that runs independently of the sensor rate. It reads
     * aboveThreshold, which rotateNeedle sets, and shows or hides the alarm icon when that
     * changes. It vibrates or beeps on every pass while the level is exceeded.
     */
    private Runnable updateTask = new Runnable() {
        public void run() {
            if(aboveThreshold){
                if(!alarmShown){
                    alarmIcon.setVisibility(View.VISIBLE);
                    alarmShown = true;
                }
                if(alarmVibrate){
                    // Each pass while above the threshold gives a 100 ms pulse, so the alarm
                    // repeats twice a second.
                    vibrator.vibrate(100);
                }
                if(alarmSound){
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
                }
            }else{
                if(alarmShown){
                    alarmIcon.setVisibility(View.GONE);
                    alarmShown = false;
                }
            }
            // Reposts itself every 500 ms. onPause and showRecalibrateDialog2 remove it, and
            // onResume starts it again.
            uiHandler.postDelayed(this, 500);
        }
    };

    /* Handler and timerTask to post messages to the GUI thread */
    final Handler handler = new Handler();
    /**
     * Posted once, one second after onCreate, to flag a missing reading. This task does not
     * repost, so later changes are handled by updateGaussDisplay.
     */
    final Runnable warningTask = new Runnable() {
        public void run() {
            if(fieldStrength < 1 && !dataBadShown){
                gaussWarningValue.startAnimation(createBlinkAnimation());
                gaussWarningValue.setText(getString(R.string.dataBad) + (int)fieldStrength);
                gaussWarning.startAnimation(createBlinkAnimation());
                gaussWarning.setText(getString(R.string.dataBad));
                dataBadShown = true;
            }else if(fieldStrength > 0 && dataBadShown){
                gaussWarning.setText("");
                gaussWarningValue.setText("");
                dataBadShown = false;
                gaussWarning.clearAnimation();
                gaussWarningValue.clearAnimation();
            }
        }
    };

    /**
     * adCountry is the country code for which ad type 3 is kept. An adFlag of -2 turns off the
     * hasAdFlag check in showAd.
     */
    String adCountry = "";
    int adFlag = -2;

    LinearLayout.LayoutParams halfWidthParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Does nothing when there is no network. Otherwise ReportTask sends the report on its own
     * thread; when errorMsg is null, retry is sent as id3.
     */
    final void sendReport(String errorMsg, String id2, boolean retry){
        if(!NetworkUtils.isNetworkConnected(this)){
            return;
        }
        ReportTask r = new ReportTask(this, errorMsg, id2, retry);
        r.start();
    }

    /** Compass Related section Start */
    private void rotateDial(){
        // Rotates the dial the shortest way to -heading. Only one animation runs at a time; a
        // heading that arrives meanwhile lands in pendingHeading and is replayed from
        // onAnimationEnd. Example: with dialAngle -350 (showing 350) and heading 10, the
        // difference |10 - 350| is 340. Since 350 > 10, the third branch sets heading to -10 and
        // dialAngle to 10, giving a 20 degree turn; afterwards dialAngle becomes -10.
        if(!dialAnimating){
            dialAnimating = true;
            // Picks up the value queued while the previous animation ran.
            if(pendingHeading > 0){
                heading = pendingHeading;
                pendingHeading = -1;
            }
            // When the two are under 180 degrees apart, the plain negative target is already the
            // short way. The other two branches shift either the target or the start by 360, so
            // the turn crosses north instead of sweeping the long way.
            if(Math.abs(heading + dialAngle) < 180.0F){
                heading = -heading;
            }else if(-dialAngle < heading){
                heading = 360.0F - heading;
            }else if(-dialAngle > heading){
                heading = -heading;
                dialAngle = dialAngle + 360.0F;
            }
            RotateAnimation animation = new RotateAnimation(dialAngle, heading,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator(0.5F));
            // Fill-after keeps the dial at the end angle, because the view itself is only
            // animated, never rotated.
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            compassDial.startAnimation(animation);

            // Stores where the dial now points, shifted to a non-positive value, so the next call
            // measures its turn from there.
            dialAngle = (heading < 0) ? heading : (heading - 360.0F);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    dialAnimating = false;
                    if(pendingHeading > 0){
                        rotateDial();
                    }
                }
                public void onAnimationRepeat(Animation animation) {}
            });
        }else{
            pendingHeading = heading;
        }
    }

    /**
     * Passes the screen metrics, background colour and password to Capture, then finishes this
     * activity. Capture can restart it with "intCPReturn", which onCreate uses to reopen a tab.
     */
    private void openCapture() {
        Intent capture = new Intent(getApplicationContext(), Capture.class);
        capture.putExtra("bgc", backgroundColor);
        capture.putExtra("scrS", Math.min(screenWidth, screenHeight));
        capture.putExtra("scH", screenHeight);
        capture.putExtra("scW", screenWidth);
        capture.putExtra("intpxOfDIP", density);
        capture.putExtra("UNPD1235", password);
        startActivity(capture);
        finish();
    }

    /**
     * Skips when offline. VersionCheckTask posts VersionResultHandler or VersionFailHandler back
     * on handler.
     */
    final void checkVersion(){
        if(!NetworkUtils.isNetworkConnected(this)){
            return;
        }
        VersionCheckTask v = new VersionCheckTask(this);
        v.start();
    }

    /**
     * Returns whether the Flag with the given number exists in the internal
     * Flag String.
     *
     * @param flagNum
     *            The number of the Flag to be tested, or -1 to read the trailing marker.
     * @return A boolean indicating whether the Flag with the given number is
     *         present.
     */
    private boolean hasAdFlag(int flagNum) {
        // The last character is ignored, and the one before it is the marker read for -1. The
        // flags are the text before the last three characters, each ended by "^". Example:
        // "3^7^x1y" gives marker "1" and flags "3^7^", so flagNum 7 returns true and 5 returns
        // false.
        if (sensorString.equals(""))
            return false;
        String valueString = sensorString.substring(sensorString.length() - 2,
            sensorString.length() - 1);
        if(flagNum == -1){
            return valueString.equals("1");
        }

        String flags = sensorString.substring(0,
            sensorString.length() - 3);
        return flags.contains(flagNum + "^");
    }

    private Animation createBlinkAnimation(){
        // Pulses between 30 % and full opacity every half second, reversing forever until the
        // warning code calls clearAnimation.
        AlphaAnimation animation = new AlphaAnimation(0.3F, 1.0F);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationEnd(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
        });
        return animation;
    }

    private Animation createFadeAnimation(){
        // Fades in from 0.1 to 0.8 over 1.5 s and stays at 0.8 because of fill-after.
        AlphaAnimation animation = new AlphaAnimation(0.1F, 0.8F);
        animation.setDuration(1500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    private int memoryClass(){
        // Reads the first line of /proc/meminfo, whose second field is total memory in kB, and
        // converts it to GB. Under 0.3 GB gives 0 and over 0.68 GB gives 2. Anything in between,
        // and any read or parse failure, gives 1. Example: 524288 kB is 0.5 GB, so the result is
        // 1.
        try {
            BufferedReader localBufferedReader = new BufferedReader(new FileReader("/proc/meminfo"));
            String toSplit = localBufferedReader.readLine();
            String[] sizes = toSplit.split("\\s+");

            double memTotal = Double.valueOf(sizes[1]) / 1024.0 / 1024.0;
            localBufferedReader.close();
            if(memTotal < 0.3){
                return 0;/*Low Memory and No Top Ad*/
            }
            if (memTotal > 0.68) {
                return 2;/*Share Ad*/
            }
        }catch (Exception e) {
        }
        return 1;
    }

    private String languageCodeFor(byte pos){
        // Maps indices 2 to 15 to language codes; any other index gives English. attachBaseContext
        // handles 16 and 17 before this method is reached.
        switch(pos){
            case 2 :
                return "bg";
            case 3 :
                return "da";
            case 4 :
                return "de";
            case 5 :
                return "es";
            case 6 :
                return "fi";
            case 7 :
                return "fr";
            case 8 :
                return "it";
            case 9 :
                return "ja";
            case 10 :
                return "ko";
            case 11 :
                return "no";
            case 12 :
                return "pt";
            case 13 :
                return "ru";
            case 14 :
                return "sv";
            case 15 :
                return "tr";
            default :
                return "en";
        }
    }

    private void loadBannerAds(){
        // Always adds the top banner, and adds the bottom one only when adLevel is 2. Both
        // requests come from the same builder.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitTop);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adContainer.addView(adView);
        adView.loadAd(adRequestBuilder.build());

        if(adLevel == 2){
            adView2 = new AdView(this);
            adView2.setAdSize(AdSize.SMART_BANNER);
            adView2.setAdUnitId(adUnitBottom);
            adContainer2.addView(adView2);
            adView2.loadAd(adRequestBuilder.build());
        }
    }

    /**
     * Creates the WebView once, with JavaScript on and a transparent background. Both ad
     * containers are cleared first. The view goes into the gauge tab's bottom container when tab 1
     * is showing, and into the top one otherwise. Type 5 loads an inline script page; every other
     * type loads a page URL with the language appended.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebAd(int adType){
        if(adWebView == null){
            adWebView = new WebView(this);
            adWebView.getSettings().setJavaScriptEnabled(true);
            adWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        int tab = tabHost.getCurrentTab();
        adContainer.removeAllViews();
        adContainer2.removeAllViews();
        if(tab == 1) adContainer2.addView(adWebView);
        else adContainer.addView(adWebView);
        adWebView.clearCache(false);
        if(adType == 5){
            adWebView.loadData("<html><body style='margin:0;padding:0;'><script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=000000000'></script></body></html>",
                "text/html", "utf-8");
        }else
            adWebView.loadUrl("https://mobile.vendor.example/advDis?lang=" + language);

        adShown = true;
    }

    /* Low-Pass-Filter for smoothing */
    private float[] lowPass(float[] input, float[] output){
        // Exponential smoothing done in place on output: each element moves smoothingFactor of the
        // way toward the new input. Example with 0.15: a previous value of 40 and an input of 50
        // give 40 + 0.15 x 10 = 41.5. A null output returns the input array itself, which then
        // becomes the filter state.
        if(output == null) return input;
        for(int i = 0; i < input.length; i++) {
            output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
        }

        return output;
    }

    /**
     * The alarm flag is set before the animation check so the alarm responds even while the needle
     * is still moving.
     */
    private void rotateNeedle(int strength) {
        // Like rotateDial, this runs one needle animation at a time and replays the value left in
        // pendingStrength when the animation ends.
        if(strength > alarmThreshold){
            aboveThreshold = true;
        }else{
            aboveThreshold = false;
        }
        if(!needleAnimating){
            needleAnimating = true;
            // onAnimationEnd has already passed the queued value in, so it is cleared here.
            if(pendingStrength > 0)
                pendingStrength = -1;
            // 83 degrees is full scale, and it is used for any strength of 1000 or more.
            int needleAngle = 83;
            if(strength < 1000){
                // Hysteresis: the scale switches to x100 above 100 and back to x10 below 60;
                // between 60 and 100 it stays where it was. The strength text turns red while the
                // strength is above 100.
                if(rangeMode){
                    if(strength > 100){
                        scaleFactor = 100;
                        gaussText.setTextColor(Color.RED);
                        multiplierText.setText("x " + scaleFactor*unitScale);
                    }else{
                        gaussText.setTextColor(textColorLight);
                        if(strength < 60){
                            scaleFactor = 10;
                            multiplierText.setText("x " + scaleFactor*unitScale);
                        }
                    }
                }
                // Integer maths, 83 degrees per ten scale units. Example: 45 at x10 gives 45 x 83
                // = 3735, /10 = 373, /10 = 37 degrees. 250 at x100 gives 20750 / 10 / 100 = 20
                // degrees.
                needleAngle = strength * 83 / 10 / scaleFactor;
            }

            RotateAnimation animation = new RotateAnimation(gaussAngle, needleAngle,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.748F);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator(0.5F));
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            gaussNeedle.startAnimation(animation);
            // Recorded immediately, so the next animation starts from this target.
            gaussAngle = needleAngle;
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    needleAnimating = false;
                    if(pendingStrength > 0){
                        rotateNeedle(pendingStrength);
                    }
                }
                public void onAnimationRepeat(Animation animation) {}
            });
        }else{
            pendingStrength = strength;
        }
    }

    private void showMagneticInfo(){
        // Shows a dialog whose only content is a WebView loading the magnetic-field page from
        // baseUrl in the current language.
        WebView webview = new WebView(this);
        webview.loadUrl(baseUrl + "/mobileApps/compass/earthMagnetic?lang=" + language);

        dialogBuilder = new AlertDialog.Builder(this)
            .setPositiveButton(getString(R.string.btOK), null)
            .setView(webview);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showRateDialog() {
        // The arrow button drives the flow, using its own label as state. A rating of 4 or more
        // opens marketUrl. A lower rating first reveals the comment box and relabels the button; a
        // second press Base64-encodes the comment and sends it as report 14. Every press except
        // that first low one dismisses the dialog and finishes the activity.
        final AlertDialog myDialog = new AlertDialog.Builder(this).create();

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(8*density, 12*density, 8*density, 0);

        TextView label0 = new TextView(this);
        label0.setText(getString(R.string.Version) + " " + versionName);
        label0.setTextColor(textColorDark);

        final TextView label1 = new TextView(this);
        label1.setTextSize(20);
        label1.setTextColor(Color.BLACK);
        label1.setText(getString(R.string.comment));
        label1.setVisibility(View.GONE);

        final RatingBar rating2 = new RatingBar(this);
        rating2.setNumStars(5);
        rating2.setMax(5);
        rating2.setRating(rating);

        TextView label2 = new TextView(this);
        label2.setTextSize(20);
        label2.setTextColor(textColorDark);
        label2.setText(getString(R.string.rate5));

        final EditText editText1 = new EditText(this);
        editText1.setSingleLine(false);
        editText1.setLines(3);
        editText1.setVisibility(View.GONE);

        final Button button1 = new Button(this);
        button1.setBackgroundResource(R.drawable.shap_btn_rect_b);
        button1.setTextSize(35);
        button1.setText(">");
        button1.setTextColor(Color.WHITE);
        button1.setPadding(0, 0, 0, 0);

        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bar's rating is stored back, so a later dialog opens at the same value.
                rating = (byte)rating2.getRating();
                if(rating >= 4){
                    try{
                        Intent ratingIntent = new Intent(Intent.ACTION_VIEW);
                        ratingIntent.setData(Uri.parse(marketUrl));
                        ratingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(ratingIntent);
                    }catch(Exception reportEx){
                        sendReport("TGlrZUZhaWw=", "14", true);
                    }
                }else{
                    if(button1.getText().toString().equals(">")){
                        label1.setVisibility(View.VISIBLE);
                        editText1.setVisibility(View.VISIBLE);
                        editText1.setSelection(0);
                        editText1.setTextColor(Color.DKGRAY);
                        button1.setText("> " + getString(R.string.comment));
                        return;
                    }
                    // Placeholder reported if UTF-8 encoding of the comment throws.
                    String commentText = "U3VnRUZhaWw=";
                    try {
                        byte[] base = Base64.encode(editText1.getText().toString().getBytes("UTF-8"), Base64.NO_WRAP);
                        commentText = new String(base, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    showToast(getString(R.string.tksCm));
                    sendReport(commentText, "14", true);
                }
                myDialog.dismiss();
                finish();
            }
        });

        LinearLayout myParent = new LinearLayout(this);
        myParent.setOrientation(LinearLayout.VERTICAL);
        myParent.setBackgroundColor(Color.WHITE);
        myParent.setPadding(0, 20, 0, 20);

        myParent.addView(label0, fullWidthParams);
        myParent.addView(rating2, layout);
        myParent.addView(label2, layout);
        myParent.addView(label1, fullWidthParams);
        myParent.addView(editText1, fullWidthParams);
        myParent.addView(button1, fullWidthParams);

        myDialog.setView(myParent, 0, 0, 0, 0);
        myDialog.show();
    }

    private void showRecalibrateDialog(){
        // OK clears calibrationNeeded, which savePrefs persists, so this start-up prompt stops
        // appearing. Any open dialog is dismissed first, so only one dialog is tracked in the
        // dialog field.
        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        TextView dialogText = new TextView(this);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_launcher_rc);

        layout.addView(image);
        layout.addView(dialogText);
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.reCalR) + " " + getString(R.string.reCal));
        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(getString(R.string.btOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                calibrationNeeded = false;
                dialog.dismiss();
            }
        });

        if(dialog != null){dialog.dismiss();}
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showRecalibrateDialog2(){
        // Restarts sensor delivery before showing the prompt. Listeners are unregistered, the
        // alarm loop is removed, resumed is cleared, and onResume is called directly so it
        // registers the listeners and reposts updateTask again.
        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        TextView dialogText = new TextView(this);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_launcher_rc);

        layout.addView(image);
        layout.addView(dialogText);
        if(sensorManager != null){
            sensorManager.unregisterListener(this);
        }
        // let onResume register the sensor listeners again
        uiHandler.removeCallbacks(updateTask);
        resumed = false;
        onResume();
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.reCal));
        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(getString(R.string.btOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showToast(getString(R.string.btRecalibrate));
                // Clearing dialAnimating lets the next heading start a new dial animation even if
                // an earlier one never reported its end.
                dialAnimating = false;
                calibrationNeeded = false;
                dialog.dismiss();
            }
        });

        if(dialog != null){dialog.dismiss();}
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showSensorError(){
        // Replaces any open dialog with an OK-only message. onResume shows it when neither sensor
        // pair is present.
        if(dialog != null){
            dialog.dismiss();
        }
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.sensorErr));
        dialogBuilder.setPositiveButton(getString(R.string.btOK), null);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * dialogAlarmThreshold
     */
    private void showAlarmDialog(){
        // Changes apply live as the bar or boxes move; OK only closes the dialog. The bar works in
        // raw units and the text multiplies by unitScale, so 200 shows as 200 in µT and as 2000 in
        // mG.
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(backgroundColor);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView dialogText = new TextView(this);
        dialogText.setTextSize(textSize);
        dialogText.setText(getString(R.string.AlmThr) + " " + alarmThreshold*unitScale + gaussUnit);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(500);
        seekBar.setProgress(alarmThreshold);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alarmThreshold = progress;
                dialogText.setText(getString(R.string.AlmThr) + " " + alarmThreshold*unitScale + gaussUnit);
            }
        });

        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText(getString(R.string.AlmSnd));
        checkBox.setChecked(alarmSound);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alarmSound = checkBox.isChecked();
            }
        });

        final CheckBox checkBox2 = new CheckBox(this);
        checkBox2.setText(getString(R.string.AlmVib));
        checkBox2.setChecked(alarmVibrate);
        checkBox2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alarmVibrate = checkBox2.isChecked();
            }
        });

        layout.addView(dialogText);
        layout.addView(seekBar);
        layout.addView(checkBox);
        layout.addView(checkBox2);
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.AlmThr))
            .setPositiveButton(getString(R.string.btOK), null)
            .setView(layout);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showOffsetDialog(){
        // The bar's 0 to 100 range maps to -50..+50 degrees through progress - 50. The check skips
        // progress 0, so the lowest value that can be set here is -49.
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.THAdjust));
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(backgroundColor);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView dialogText = new TextView(this);
        dialogText.setTextSize(textSize);
        dialogText.setText(getString(R.string.Adjust) + ": " + trueNorthAdjust);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(100);
        seekBar.setProgress(trueNorthAdjust + 50);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(seekBar.getProgress() > 0){
                    trueNorthAdjust = seekBar.getProgress() - 50;
                    dialogText.setText(getString(R.string.Adjust) + ": " + trueNorthAdjust);
                }
            }
        });

        layout.addView(dialogText);
        layout.addView(seekBar);
        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(getString(R.string.btOK), null);
        if(dialog != null){dialog.dismiss();}
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void setUnit(byte unit){
        // Indices 0 and 1 are µT and mG with auto-range; 2 and 3 are the same units at the fixed
        // x100 scale. Other values leave both fields unchanged. Case 2008 in onCreate builds the
        // same index.
        switch(unit){
            case 0:
                gaussUnit = getString(R.string.uT);
                rangeMode = true;
                break;
            case 1:
                gaussUnit = "mG";
                rangeMode = true;
                break;
            case 2:
                gaussUnit = getString(R.string.uT);
                rangeMode = false;
                break;
            case 3:
                gaussUnit = "mG";
                rangeMode = false;
                break;
        }
    }

    /**
     * Show ad as given type.
     */
    final void showAd(int adType){
        // Turns the server's ad type into what is shown. Type 9 is the plain banner fallback, and
        // each check below can force it: type 3 outside adCountry, adLink naming an installed
        // package, a failed flag check, or a link that does not start with "http". Only types
        // other than 5 and 9 with a newer serverAdVersion get the green text banner. The rest load
        // banners or the web ad, and both containers fade in at the end.
        String country = NetworkUtils.getCountryCode(this);
        int adIconId = (adType != 2) ? R.drawable.img_google : R.drawable.smile_message;
        // After more than five text banners, the current server version counts as seen, so the
        // text banner stops until the server raises its version. Report 15 records this.
        if(greenCount > 5){
            lastAdVersion = serverAdVersion;
            greenCount = 0;
            sendReport(null, "15", false);
        }

        if(adType == 3 && !country.equals(adCountry)){
            adType = 9;
        }

        // A link that is neither a URL nor a search is treated as a package name. If that package
        // is installed, the ad is marked as seen and falls back to type 9.
        if((!adLink.startsWith("http")) && (!adLink.contains("search")) && NetworkUtils.isPackageInstalled(this, adLink)){
            lastAdVersion = serverAdVersion;
            greenCount = 0;
            adType = 9;
        }

        // An adFlag above -2 asks for a flag that must be present in sensorString.
        if(adFlag > -2 && !hasAdFlag(adFlag)){
            adType = 9;
        }

        if(!adLink.startsWith("http")){
            adType = 9;
        }

        if((adType != 5 && adType != 9) && serverAdVersion > lastAdVersion){
            final View.OnClickListener clickListener = new View.OnClickListener() {
                // A click marks the version as seen, saves it at once and sends report 15. A link
                // of "n" means there is nothing to open. Non-URL links get storeUrl prepended, and
                // a failing startActivity is ignored.
                public void onClick(View v) {
                    lastAdVersion = serverAdVersion;
                    savePrefs();
                    sendReport(null, "15", true);

                    if((adLink.equals("n"))) return;
                    String packageName = (!adLink.startsWith("http") && !adLink.contains("search")) ? storeUrl : "";

                    try{
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(packageName + adLink));
                        startActivity(i);
                    }catch(Exception e){}
                }
            };

            float scale = this.getApplicationContext().getResources().getDisplayMetrics().density;
            // Each banner is 50 dp tall, full screen width, with weight 17.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, (int)(50 * scale), 17);
            LinearLayout layout1[] = new LinearLayout[2];
            ImageView image[] = new ImageView[2];
            TextView label[] = new TextView[2];
            // Two identical banners are built, one per container, because a view can have only one
            // parent.
            for(int i = 0; i < 2; i++){
                layout1[i] = new LinearLayout(this);
                layout1[i].setLayoutParams(params);
                layout1[i].setBackgroundColor(Color.DKGRAY);
                image[i] = new ImageView(this);
                image[i].setImageResource(adIconId);
                image[i].setScaleType(ImageView.ScaleType.FIT_START);
                label[i] = new TextView(this);
                label[i].setTextSize(18);
                label[i].setText(adText);
                label[i].setPadding(0, (int)(10 * scale), 0, 0);
                label[i].setTextColor(Color.GREEN);
                layout1[i].addView(image[i]);
                layout1[i].addView(label[i]);
                layout1[i].setOnClickListener(clickListener);
            }
            adContainer.addView(layout1[0]);
            adContainer2.addView(layout1[1]);
            greenCount++;
        }else{
            // The fallback path shows nothing on SDK levels below 10, or when adLevel is 0 or
            // less.
            if(sdkInt < 10 || adLevel < 1){
                return;
            }
            // Types 1 to 3 and 9 load banners, and types 4 and 5 load the web ad. Any other type
            // leaves the containers empty apart from the fade.
            switch(adType){
                case 1:
                case 2:
                case 3:
                    loadBannerAds();
                    break;
                case 4:
                case 5:
                    showWebAd(adType);
                    break;
                case 9:
                    loadBannerAds();
                    break;
            }
        }
        adContainer.setAnimation(createFadeAnimation());
        adContainer2.setAnimation(createFadeAnimation());
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void openTutorial() {
        // Opens the manual with the screen metrics and "blnfrom" set, then finishes this activity.
        Intent intent = new Intent(getApplicationContext(), Tutorial.class);
        intent.putExtra("bgc", backgroundColor);
        intent.putExtra("scrS", Math.min(screenWidth, screenHeight));
        intent.putExtra("scH", screenHeight);
        intent.putExtra("scW", screenWidth);
        intent.putExtra("ori", 11);
        intent.putExtra("blnfrom", true);
        intent.putExtra("intpxOfDIP", density);
        startActivity(intent);
        finish();
    }

    private void openTutorialCv(){
        // Opens TutorialCV and finishes. onCreate uses this when versionNumber is below
        // requiredVersion.
        Intent intent = new Intent(getApplicationContext(), TutorialCV.class);
        startActivity(intent);
        finish();
    }

    final void resetBaseUrl(){
        // Restores the default server root. The one-time retries in ReportRetryTask and
        // VersionFailHandler use it.
        baseUrl = "https://vendor.example";
    }

    private void updateHeadingFromRotation() {
        // Computes the heading for the accelerometer-plus-magnetometer path; onSensorChanged calls
        // it only on tab 0. Nothing happens until both filtered vectors exist.
        if (accelValues == null || magValues == null) return;

        float[] rotation = new float[9];

        // getRotationMatrix returns false when no matrix can be built from the readings, and the
        // heading is then left untouched. The first value from getOrientation is the azimuth in
        // radians. It is converted to degrees, moved into 0..360 and corrected by trueNorthAdjust,
        // as in updateHeading.
        if (SensorManager.getRotationMatrix(rotation, new float[9], accelValues, magValues)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);

            // azimuth is in radians
            heading = (float) Math.toDegrees(orientation[0]);

            // normalize to 0..360
            if (heading < 0) heading += 360f;

            // apply true-north correction
            heading = (heading + trueNorthAdjust + 360) % 360;

            // avoid tiny animation spam
            if (Math.abs(heading + dialAngle) < 1f) return;

            // Eight 45-degree sectors centred on each direction, with north split across both
            // ends. Example: 100 falls in 67..112 and shows east.
            if(heading >= 0 && heading < 22){
                headingText.setText(courseLabel + " " + (int)heading + northLabel);
            }

            if(heading >= 22 && heading < 67){
                headingText.setText(courseLabel + " " + (int)heading + northEastLabel);
            }

            if(heading >= 67 && heading < 112){
                headingText.setText(courseLabel + " " + (int)heading + eastLabel);
            }

            if(heading >= 112 && heading < 158){
                headingText.setText(courseLabel + " " + (int)heading + southEastLabel);
            }

            if(heading >= 158 && heading < 202){
                headingText.setText(courseLabel + " " + (int)heading + southLabel);
            }

            if(heading >= 202 && heading < 247){
                headingText.setText(courseLabel + " " + (int)heading + southWestLabel);
            }

            if(heading >= 247 && heading < 292){
                headingText.setText(courseLabel + " " + (int)heading + westLabel);
            }

            if(heading >= 292 && heading < 337){
                headingText.setText(courseLabel + " " + (int)heading + northWestLabel);
            }

            if(heading >= 337 && heading <= 359){
                headingText.setText(courseLabel + " " + (int)heading + northLabel);
            }

            rotateDial();
        }
    }

    /**
     * Refreshes the gauge tab. First comes the data-bad banner, which shows while fieldStrength is
     * below 1 and clears on the first positive reading. Then, only on tab 1, it updates the
     * strength text, the min/max range line and the needle. All displayed values are multiplied by
     * unitScale.
     */
    private void updateGaussDisplay() {
        // data-bad banner
        if (fieldStrength < 1 && !dataBadShown) {
            gaussWarning.startAnimation(createBlinkAnimation());
            gaussWarning.setText(getString(R.string.dataBad));
            dataBadShown = true;
        } else if (fieldStrength > 0 && dataBadShown) {
            gaussWarning.setText("");
            gaussWarningValue.setText("");
            dataBadShown = false;
            gaussWarning.clearAnimation();
            gaussWarningValue.clearAnimation();
        }

        // only update gauss text/needle when on that tab
        if (tabHost.getCurrentTab() == 1 && fieldStrength != gaussAngle) {
            gaussText.setText(strengthPrefix + fieldStrength * unitScale + gaussUnit);

            // minReading and maxReading widen with every shown value until showResetDialog sets
            // both to the current reading.
            if (fieldStrength > maxReading) maxReading = fieldStrength;
            if (fieldStrength < minReading) minReading = fieldStrength;

            rangeText.setText(
                strengthPrefix + " |<- "
                    + minReading * unitScale + gaussUnit + ", "
                    + maxReading * unitScale + gaussUnit + " ->|"
            );

            rotateNeedle(fieldStrength);
        }
    }

    private void updateHeading(float newHeading){
        // Adding 360 before the modulo keeps negative corrections in range. Example: a sensor
        // value of 10 with an adjust of -20 gives (10 - 20 + 360) % 360 = 350.
        heading = (newHeading + trueNorthAdjust + 360) % 360;/* A little correction */

        // dialAngle holds the negated shown heading, so a sum under one degree means the dial
        // already points there and no animation starts. Example: dialAngle -90 and heading 90.4
        // give 0.4.
        if(Math.abs(heading + dialAngle) < 1.0F){
            return;
        }

        // Same eight sectors as in updateHeadingFromRotation.
        if(heading >= 0 && heading < 22){
            headingText.setText(courseLabel + " " + (int)heading + northLabel);
        }

        if(heading >= 22 && heading < 67){
            headingText.setText(courseLabel + " " + (int)heading + northEastLabel);
        }

        if(heading >= 67 && heading < 112){
            headingText.setText(courseLabel + " " + (int)heading + eastLabel);
        }

        if(heading >= 112 && heading < 158){
            headingText.setText(courseLabel + " " + (int)heading + southEastLabel);
        }

        if(heading >= 158 && heading < 202){
            headingText.setText(courseLabel + " " + (int)heading + southLabel);
        }

        if(heading >= 202 && heading < 247){
            headingText.setText(courseLabel + " " + (int)heading + southWestLabel);
        }

        if(heading >= 247 && heading < 292){
            headingText.setText(courseLabel + " " + (int)heading + westLabel);
        }

        if(heading >= 292 && heading < 337){
            headingText.setText(courseLabel + " " + (int)heading + northWestLabel);
        }

        if(heading >= 337 && heading <= 359){
            headingText.setText(courseLabel + " " + (int)heading + northLabel);
        }
        rotateDial();
    }

    /**
     * savePrefs
     */
    private void savePrefs(){
        // Writes every persisted setting and counter in one synchronous commit. It is called from
        // onPause, from a test start, when the rating is asked, from the ad click, and before the
        // rating dialog. "LMF" stores the current fieldStrength, which the next onCreate reads as
        // magFieldLimit.
        SharedPreferences.Editor setEditor = getPreferences(MODE_PRIVATE).edit();
        setEditor.putInt("sensitivity", sensitivity);
        setEditor.putString("gaussUnit", gaussUnit);
        setEditor.putInt("inTrueAdj", trueNorthAdjust);
        setEditor.putInt("adVe", lastAdVersion);
        setEditor.putBoolean("rec", calibrationNeeded);
        setEditor.putBoolean("range", rangeMode);
        setEditor.putBoolean("DFS", useFusedSensor);
        setEditor.putBoolean("AlmSnd", alarmSound);
        setEditor.putBoolean("AlmVib", alarmVibrate);
        setEditor.putInt("scSize", scaleSize);
        setEditor.putInt("verN", versionNumber);
        setEditor.putInt("btyLangu", languageCode);
        setEditor.putInt("btyPanelStyle", panelStyle);
        setEditor.putInt("almThre", alarmThreshold);
        setEditor.putInt("LMF", fieldStrength);
        setEditor.putInt("usCN", usageCount);
        setEditor.putInt("intLastTab", lastTab);
        setEditor.putBoolean("blnRatAsk", ratingAsked);
        setEditor.putBoolean("noOri", noOrientationLock);
        setEditor.putBoolean("KIi23sd", rateUnlocked);
        setEditor.putInt("fsdfiiJad", adLevel);
        setEditor.putString("fc46Vv", delimiter);
        setEditor.putString("fc4___AA_VGF", signKey);
        setEditor.putString("EDZHNE", keyPrefix);
        setEditor.putString("TEDEDZHNh", suffixKey);
        setEditor.putString("FEHOIEhhfdfe", baseUrl);
        setEditor.putInt("greenC", greenCount);
        setEditor.putString("strSensor", sensorString);
        setEditor.commit();
    }

    public void showResetDialog(){
        // OK sets both range ends to the current reading. The dialog cannot be cancelled except
        // through its buttons.
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.btReset) + " ?")
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btOK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    maxReading = minReading = fieldStrength;
                }
            })
            .setNegativeButton(getString(R.string.btCancel), null);
        if(dialog != null){dialog.dismiss();}
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Runs before onCreate, so the language is read straight from the "Compass" preferences of the
     * base context. The chosen locale wraps the context, so every later string resource resolves
     * in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        languageCode = (byte)newBase.getSharedPreferences("Compass", MODE_PRIVATE).getInt("btyLangu", 0);
        Locale locale = null;

        if(languageCode != 0) {
            switch(languageCode){
                case 16 :
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case 17 :
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                default :
                    locale = new Locale(languageCodeFor(languageCode));
            }
        }

        if(locale == null){
            // Only the language part of the system locale is kept; any country is dropped.
            locale = new Locale(Resources.getSystem().getConfiguration().locale.getLanguage());
        }

        Context ctx = LocaleContextWrapper.wrapWithLocale(newBase, locale);
        super.attachBaseContext(ctx);
    }

    /**
     * Views get the touch first, and the gesture detector's result is what is returned, so onFling
     * can switch tabs over any view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Builds the whole UI in code, and the order matters. Preferences load first, then the restart
     * extras override them, and the version gate can end the method before any view exists.
     * Derived values (unitScale, scaleFactor, smoothingFactor and the multiplier text) are
     * computed only after the views, from the final settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*Calculate Dip Per Px*/
        density = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F,
            getApplicationContext().getResources().getDisplayMetrics());
        /*left, top, right, bottom*/
        fullWidthParams.setMargins(8*density, 0, 8*density, 0);
        // The margins use the truncated density, so they scale with the screen.
        halfWidthParams.setMargins(8*density, 20, 8*density, 0);

        // These defaults are what a first start uses, for example sensitivity 15, an alarm at 200,
        // and µT units with auto-range.
        prefs = getPreferences(MODE_PRIVATE);

        scaleSize = prefs.getInt("scSize", 100);
        sensitivity = prefs.getInt("sensitivity", 15);
        useFusedSensor = prefs.getBoolean("DFS", true);
        versionNumber = (byte)prefs.getInt("verN", 1);
        panelStyle = (byte)prefs.getInt("btyPanelStyle", 0);
        gaussUnit = prefs.getString("gaussUnit", getString(R.string.uT));
        rangeMode = prefs.getBoolean("range", true);
        magFieldLimit = (short)prefs.getInt("LMF", 35);
        usageCount = prefs.getInt("usCN", 0);
        lastTab = prefs.getInt("intLastTab", 0);
        ratingAsked = prefs.getBoolean("blnRatAsk", false);
        greenCount = (byte)prefs.getInt("greenC", 0);

        sensorString = prefs.getString("strSensor", "");
        delimiter = prefs.getString("fc46Vv", "fc46Vv");
        signKey = prefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
        keyPrefix = prefs.getString("EDZHNE", "EDZHNE");
        suffixKey = prefs.getString("TEDEDZHNh", "TEDEDZHNh");
        baseUrl = prefs.getString("FEHOIEhhfdfe", "https://vendor.example");

        trueNorthAdjust = prefs.getInt("inTrueAdj", 0);
        calibrationNeeded = prefs.getBoolean("rec", true);
        alarmSound = prefs.getBoolean("AlmSnd", true);
        alarmVibrate = prefs.getBoolean("AlmVib", false);
        alarmThreshold = prefs.getInt("almThre", 200);
        lastAdVersion = prefs.getInt("adVe", 0);
        noOrientationLock = prefs.getBoolean("noOri", true);
        rateUnlocked = prefs.getBoolean("KIi23sd", false);
        externalSensor = prefs.getBoolean("blnExtSensor", false);
        adLevel = prefs.getInt("fsdfiiJad", -1);
        // The field is dropped after loading; savePrefs opens its own editor.
        prefs = null;

        // Capped at 32. The exit dialog offers rating when this is 2 or a multiple of 5.
        if(usageCount < 32){
            usageCount++;
        }

        byte type = 0;
        byte value = 0;
        boolean testing = false;
        int extraPar = 0;
        int testAdLevel = 1;
        int captureReturn = 0;
        boolean fromTest = false;

        // Extras come from a restart through UnloadActivity, a return from Capture, or a test
        // start. Absent keys read as 0 or false, which leaves the defaults in place.
        Intent starter = getIntent();
        Bundle b;
        if(starter != null && (b = starter.getExtras()) != null){
            type = b.getByte("type");
            value = b.getByte("value");
            int receivedA;
            receivedA = b.getInt("scH"); if(receivedA != 0) screenHeight = receivedA;
            receivedA = b.getInt("scW"); if(receivedA != 0) screenWidth = receivedA;
            testing = b.getBoolean("Test");
            extraPar = b.getInt("KIi23sd");
            fromTest = b.getBoolean("blnFromTest");
            testAdLevel = b.getInt("fsdfiiJad", 1);
            password = b.getString("UNPD1235");
            captureReturn = b.getInt("intCPReturn");
        }
        language = getString(R.string.TNLanguage);
        // Applies the one setting carried by the restart: 1 is language, 2 dial size, 3 and 4
        // sensor mode, 5 unit index and 6 panel style. For 3 and 4, a value of -1 means the
        // orientation sensor and any other value is the smoothing percentage. Example: type 4 with
        // value 8 turns off the orientation sensor, with smoothing 0.08.
        switch(type){
            case 1: languageCode = value;
                break;
            case 2: scaleSize = value;
                break;
            case 3: noOrientationLock = false;
                if(value == -1){
                    useFusedSensor = true;
                }else{
                    sensitivity = value;
                    smoothingFactor = value/100.0F;
                    useFusedSensor = false;
                }
                break;
            case 4:
                noOrientationLock = true;
                useFusedSensor = false;
                sensitivity = value;
                smoothingFactor = value/100.0F;
                break;
            case 5: setUnit(value);
                break;
            case 6: panelStyle = value;
                break;
        }

        // A test start moves versionNumber past the gate, may unlock the rating prompt, sets
        // adLevel from the extra, and saves all of it at once.
        if(testing){
            versionNumber = requiredVersion;
            if(extraPar == 1){
                rateUnlocked = true;
            }
            adLevel = testAdLevel;
            savePrefs();
        }
        // An unknown ad level is derived from device memory.
        if(adLevel == -1){
            adLevel = memoryClass();
        }

        // The activity is replaced by TutorialCV before any view is built.
        if(versionNumber < requiredVersion){
            openTutorialCv();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Screen size comes from the extras after a restart, and from the default display
        // otherwise.
        if(screenWidth == 0){
            Display display = getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        tabHost = getTabHost();
        LayoutInflater.from(this).inflate(R.layout.activity_compass, tabHost.getTabContentView(), true);
        tabHost.addTab(tabHost.newTabSpec("tab1")
            .setIndicator(getString(R.string.compass)).setContent(R.id.tab1));
        tabHost.addTab(tabHost.newTabSpec("tab2")
            .setIndicator(getString(R.string.gauss)).setContent(R.id.tab2));
        tabHost.addTab(tabHost.newTabSpec("tab3")
            .setIndicator(getString(R.string.misc)).setContent(R.id.tab3));

        // All three tab indicators shrink to 70 % of the first one's height.
        double h = tabHost.getTabWidget().getChildAt(0).getLayoutParams().height;
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tabHost.getTabWidget().getChildAt(1).getLayoutParams().height =
            tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = (int) (h * .7);

        tabHost.setOnTabChangedListener(new TabSlideListener(this, tabHost));

        // A return from Capture with 10 or 20 reopens the gauge or settings tab; otherwise the
        // last tab saved in "intLastTab" opens.
        if(captureReturn == 10){
            tabHost.setCurrentTab(1);
        }else if(captureReturn == 20){
            tabHost.setCurrentTab(2);
        }else{
            tabHost.setCurrentTab(lastTab);
        }

        // Example: a 720 x 1280 screen with scaleSize 80 gives 720 x 80 / 100 = 576 px.
        minSide = (screenWidth > screenHeight) ? screenHeight : screenWidth;
        minSide = minSide * scaleSize / 100;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(minSide, minSide);

        headingText = new TextView(this);
        headingText.setTextSize(25);

        courseLabel = getString(R.string.course);
        eastLabel = getString(R.string.e);
        southLabel = getString(R.string.s);
        westLabel = getString(R.string.w);
        northLabel = getString(R.string.n);
        northEastLabel = getString(R.string.ne);
        southEastLabel = getString(R.string.se);
        northWestLabel = getString(R.string.nw);
        southWestLabel = getString(R.string.sw);
        strengthPrefix = getString(R.string.mgStrength) + " ";

        FrameLayout layout = new FrameLayout(this);
        int inBgV, outBgV;
        // HD dial images are used for large dials or on SDK 14 and above.
        if(minSide > 701 || sdkInt >= 14){
            inBgV = R.drawable.ic_launcher_inhd;
            outBgV = R.drawable.ic_launcher_out1hd;
        }else {
            inBgV = R.drawable.ic_launcher_in;
            outBgV = R.drawable.ic_launcher_out1;
        }

        outerRing = new ImageView(this);
        outerRing.setScaleType(ImageView.ScaleType.FIT_XY);
        outerRing.setLayoutParams(layoutParams);
        compassDial = new ImageView(this);
        compassDial.setScaleType(ImageView.ScaleType.FIT_XY);
        compassDial.setLayoutParams(layoutParams);
        // Any panelStyle other than 0 or 1 leaves the outer ring without an image.
        switch(panelStyle){
            case 0 :
                outerRing.setImageResource(outBgV);
                break;
            case 1 :
                outerRing.setImageResource(R.drawable.ic_launcher_out2);
        }
        compassDial.setImageResource(inBgV);

        gaussWarningValue = new TextView(this);
        gaussWarningValue.setTextSize(30);
        gaussWarningValue.setTextColor(Color.YELLOW);

        // Stacked in a FrameLayout: the dial, then the ring on top, then the warning text.
        layout.addView(compassDial);
        layout.addView(outerRing);
        layout.addView(gaussWarningValue);
        layout.setPadding(0, 0, 0, density*3);

        adContainer = new LinearLayout(this);

        tab1Scroll = findViewById(R.id.tab1);
        tab1Layout = new LinearLayout(this);
        tab1Layout.setOrientation(LinearLayout.VERTICAL);
        tab1Scroll.addView(tab1Layout);

        tab1Layout.addView(headingText);
        tab1Layout.addView(layout);
        tab1Layout.addView(adContainer);

        // With an external sensor, no system sensor manager is fetched.
        if(!externalSensor){
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        int gN, mfo, mfo2;
        if(minSide > 650 || sdkInt >= 14){
            gN = R.drawable.ic_launcher_nd;
            mfo = R.drawable.ic_launcher_mfo;
            mfo2 = R.drawable.ic_launcher_mfo_mg;
        }else{
            gN = R.drawable.ic_launcher_nd_m;
            mfo = R.drawable.ic_launcher_mfo_m;
            mfo2 = R.drawable.ic_launcher_mfo_mg_m;
        }

        int mfo3 = mfo;
        // mG units use the dial face printed in mG.
        if(gaussUnit.equals("mG")){
            mfo3 = mfo2;
        }

        multiplierText = new TextView(this);
        multiplierText.setTextSize(20);
        multiplierText.setTextColor(Color.rgb(150, 23, 6));
        // The padding places the multiplier label 70 % across and about 43 % down the gauge.
        multiplierText.setPadding((int)(minSide * 0.7), (int)(minSide / 2.3), 0, 0);
        FrameLayout layout1 = new FrameLayout(this);

        gaussDial = new ImageView(this);
        gaussDial.setImageResource(mfo3);
        gaussDial.setScaleType(ImageView.ScaleType.FIT_XY);
        gaussDial.setLayoutParams(layoutParams);

        gaussNeedle = new ImageView(this);
        gaussNeedle.setImageResource(gN);
        gaussNeedle.setScaleType(ImageView.ScaleType.FIT_XY);
        gaussNeedle.setLayoutParams(layoutParams);

        alarmIcon = new ImageView(this);
        alarmIcon.setImageResource(R.drawable.ic_launcher_mye);
        alarmIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        alarmIcon.setLayoutParams(layoutParams);

        gaussWarning = new TextView(this);
        gaussWarning.setTextSize(30);
        gaussWarning.setTextColor(Color.YELLOW);

        layout1.addView(gaussDial);
        layout1.addView(multiplierText);
        layout1.addView(gaussNeedle);
        layout1.addView(alarmIcon);
        layout1.addView(gaussWarning);

        // Hidden until updateTask sees the alarm level exceeded.
        alarmIcon.setVisibility(View.GONE);

        ScrollView tab2Scroll = findViewById(R.id.tab2);
        tab2Layout = new LinearLayout(this);
        tab2Layout.setOrientation(LinearLayout.VERTICAL);

        gaussText = new TextView(this);
        gaussText.setTextSize(25);
        gaussText.setText(strengthPrefix);

        tab2Layout.addView(gaussText);
        tab2Layout.addView(layout1);

        // Shared handler that dispatches on the view id. Ids 200 to 203 are the gauge buttons and
        // 2002 to 2014 the settings and about buttons; any other id, such as 2015, does nothing.
        // Settings that need a restart start UnloadActivity with "type", "value" and the screen
        // size, then finish, so the next onCreate applies them.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int option = v.getId();
                switch (option){
                    case 200 :
                        // Toggling hold freezes every sensor update in onSensorChanged; yellow
                        // styling shows that it is on.
                        if (holdEnabled){
                            tabButtons[0].setBackgroundResource(R.drawable.shape_btn_sel);
                            tabButtons[0].setTextColor(Color.LTGRAY);
                            holdEnabled = false;
                        }else{
                            tabButtons[0].setBackgroundResource(R.drawable.shape_rect_yd);
                            holdEnabled = true;
                            tabButtons[0].setTextColor(Color.YELLOW);
                        }
                        break;
                    case 201 :
                        // After more than ten range toggles, ratingAsked is set once and saved.
                        clickCount++;
                        if(!ratingAsked && clickCount > 10){
                            ratingAsked = true;
                            showToast("Good!! :)");
                            savePrefs();
                        }
                        if (rangeLineShown){
                            tabButtons[1].setBackgroundResource(R.drawable.shape_btn_sel);
                            tabButtons[1].setTextColor(Color.LTGRAY);
                            rangeText.setVisibility(View.GONE);
                            rangeLineShown = false;
                        }else{
                            tabButtons[1].setBackgroundResource(R.drawable.shape_rect_yd);
                            rangeText.setVisibility(View.VISIBLE);
                            rangeLineShown = true;
                            tabButtons[1].setTextColor(Color.YELLOW);
                        }
                        break;
                    case 202:
                        showResetDialog();
                        break;
                    case 203:
                        openCapture();
                        break;
                    default :
                        Intent nextIntent = null;

                        switch(option){
                            case 2002 :
                                try{
                                    nextIntent = new Intent(Intent.ACTION_SEND);
                                    nextIntent.setType("text/plain");
                                    nextIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                    startActivity(Intent.createChooser(nextIntent, "Share"));
                                }catch(Exception errorException){
                                }
                                break;
                            case 2003 :
                                showRecalibrateDialog2();
                                break;
                            case 2004 :
                                nextIntent = new Intent(getApplicationContext(), UnloadActivity.class);
                                nextIntent.putExtra("scH", screenHeight);
                                nextIntent.putExtra("scW", screenWidth);
                                if(noOrientationLock){
                                    nextIntent.putExtra("type", (byte)4);
                                }else{
                                    nextIntent.putExtra("type", (byte)3);
                                }
                                // -1 tells onCreate to use the orientation sensor; otherwise the
                                // sensitivity percentage is sent.
                                nextIntent.putExtra("value", (useFusedSensor) ? (byte)-1 : (byte)sensitivity);
                                startActivity(nextIntent);
                                finish();
                                break;
                            case 2005:
                                try{
                                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                    myIntent.setData(Uri.parse(marketUrl));
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(myIntent);
                                }catch(Exception errorException){
                                }
                                break;
                            case 2006:
                                try{
                                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                    myIntent.setData(Uri.parse("https://vendor.example/mobileApps/index?lang=" + language));
                                    startActivity(myIntent);
                                }catch(Exception errorException){
                                }
                                break;
                            case 2007:/*Alarm threshold Dialog*/
                                showAlarmDialog();
                                break;
                            case 2008:
                                // Inverse of setUnit: auto-range gives 0 or 1 and fixed scale
                                // gives 2 or 3, with mG taking the odd index.
                                byte unitIdx;
                                if(rangeMode){
                                    unitIdx = gaussUnit.equals("mG") ? (byte)1 : (byte)0;
                                }else{
                                    unitIdx = gaussUnit.equals("mG") ? (byte)3 : (byte)2;
                                }
                                Intent intent = new Intent(getApplicationContext(), UnloadActivity.class);
                                intent.putExtra("type", (byte)5);
                                intent.putExtra("value", unitIdx);
                                intent.putExtra("scH", screenHeight);
                                intent.putExtra("scW", screenWidth);
                                startActivity(intent);
                                finish();
                                break;
                            case 2009:
                                showOffsetDialog();
                                break;
                            case 2010:
                                showMagneticInfo();
                                break;
                            case 2011:
                                Intent intent2 = new Intent(getApplicationContext(), UnloadActivity.class);
                                intent2.putExtra("type", (byte)2);
                                intent2.putExtra("value", (byte)scaleSize);
                                intent2.putExtra("scH", screenHeight);
                                intent2.putExtra("scW", screenWidth);
                                startActivity(intent2);
                                finish();
                                break;
                            case 2012:
                                Intent intent3 = new Intent(getApplicationContext(), UnloadActivity.class);
                                intent3.putExtra("type", (byte)1);
                                intent3.putExtra("value", languageCode);
                                intent3.putExtra("scH", screenHeight);
                                intent3.putExtra("scW", screenWidth);
                                startActivity(intent3);
                                finish();
                                break;
                            case 2013:
                                openTutorial();
                                break;
                            case 2014:
                                Intent intent4 = new Intent(getApplicationContext(), UnloadActivity.class);
                                intent4.putExtra("type", (byte)6);
                                intent4.putExtra("value", panelStyle);
                                intent4.putExtra("scH", screenHeight);
                                intent4.putExtra("scW", screenWidth);
                                startActivity(intent4);
                                finish();
                                break;
                            default :
                                return;
                        }
                }
            }
        };
        LinearLayout layout2 = new LinearLayout(this);

        // Ids 200 to 203 link each button to its case in the handler. Each button starts at a
        // third of the screen width.
        for(byte a = 0; a < 4; a++){
            tabButtons[a] = new Button(this);
            tabButtons[a].setId(200 + a);
            tabButtons[a].setOnClickListener(clickListener);
            tabButtons[a].setTextSize(18);
            tabButtons[a].setTextColor(Color.LTGRAY);
            tabButtons[a].setWidth(screenWidth/3);
            tabButtons[a].setBackgroundResource(R.drawable.shape_btn_sel);
        }

        layout2.addView(tabButtons[0]);
        layout2.addView(tabButtons[1]);
        layout2.addView(tabButtons[2]);
        tabButtons[0].setText("H");
        tabButtons[1].setText("|<-->|");
        tabButtons[2].setText(getString(R.string.btReset));
        tabButtons[3].setText("Rec");

        tab2Layout.addView(layout2);
        // The capture button gets the full width, on its own row below the other three.
        tabButtons[3].setWidth(screenWidth);
        tab2Layout.addView(tabButtons[3]);
        tab2Scroll.addView(tab2Layout);
        rangeText = new TextView(this);
        rangeText.setTextSize(18);
        tab2Layout.addView(rangeText);
        rangeText.setVisibility(View.GONE);
        adContainer2 = new LinearLayout(this);
        tab2Layout.addView(adContainer2);

        tab3Scroll = findViewById(R.id.tab3);
        tab3Layout = new LinearLayout(this);
        tab3Layout.setOrientation(LinearLayout.VERTICAL);
        tab3Scroll.addView(tab3Layout);
        TextView text1 = new TextView(this);
        text1.setText(getString(R.string.Setting));
        text1.setTextSize(headerTextSize);
        TextView text2 = new TextView(this);
        text2.setText(getString(R.string.About));
        text2.setTextSize(headerTextSize);

        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
        }
        TextView versionText = new TextView(this);
        versionText.setText(getString(R.string.Version) + " " + appVersion);

        Button recalibrate = new Button(this);
        recalibrate.setTextSize(textSize);
        recalibrate.setText(getString(R.string.btRecalibrate));
        recalibrate.setId(2003);
        recalibrate.setOnClickListener(clickListener);

        Button sensitivityButton = new Button(this);
        sensitivityButton.setTextSize(textSize);
        sensitivityButton.setText(getString(R.string.sensitivity));
        sensitivityButton.setId(2004);
        sensitivityButton.setOnClickListener(clickListener);

        Button report = new Button(this);
        report.setTextSize(textSize);
        // LinkMovementMethod handles the link, so a tap opens the mail link instead of firing a
        // click id.
        report.setText(Html.fromHtml("<a href=\"mailto:support@vendor.example?subject=" + getString(R.string.app_name) + "\">"
            + getString(R.string.feedback) + "</a>"));
        report.setMovementMethod(LinkMovementMethod.getInstance());

        Button share = new Button(this);
        share.setTextSize(textSize);
        share.setText(getString(R.string.shareWith));
        share.setId(2002);
        share.setOnClickListener(clickListener);

        Button aboutApp = new Button(this);
        aboutApp.setTextSize(textSize);
        aboutApp.setText(getString(R.string.AboutApp));
        aboutApp.setId(2005);
        aboutApp.setOnClickListener(clickListener);

        Button apps = new Button(this);
        apps.setTextSize(textSize);
        apps.setText(getString(R.string.OtherApps));
        apps.setId(2006);
        apps.setOnClickListener(clickListener);

        Button setAlarmT = new Button(this);
        setAlarmT.setTextSize(textSize);
        setAlarmT.setText(getString(R.string.Alarm));
        setAlarmT.setId(2007);
        setAlarmT.setOnClickListener(clickListener);

        Button range = new Button(this);
        range.setTextSize(textSize);
        range.setText(getString(R.string.GMRangeUnit));
        range.setId(2008);
        range.setOnClickListener(clickListener);

        Button thAdjust = new Button(this);
        thAdjust.setTextSize(textSize);
        thAdjust.setText(getString(R.string.THAdjust));
        thAdjust.setId(2009);
        thAdjust.setOnClickListener(clickListener);

        Button magnetic = new Button(this);
        magnetic.setTextSize(textSize);
        magnetic.setText(getString(R.string.GMAboutMG));
        magnetic.setId(2010);
        magnetic.setOnClickListener(clickListener);

        Button languageButton = new Button(this);
        languageButton.setTextSize(textSize);
        languageButton.setText(getString(R.string.LLang));
        languageButton.setId(2012);
        languageButton.setOnClickListener(clickListener);

        Button manualButton = new Button(this);
        manualButton.setTextSize(textSize);
        manualButton.setText(getString(R.string.manual));
        manualButton.setId(2013);
        manualButton.setOnClickListener(clickListener);

        Button selectGauge = new Button(this);
        selectGauge.setTextSize(textSize);
        selectGauge.setText(getString(R.string.style));
        selectGauge.setId(2014);
        selectGauge.setOnClickListener(clickListener);

        Button sensor = new Button(this);
        sensor.setTextSize(textSize);
        sensor.setText(getString(R.string.ext_s_se));
        sensor.setId(2015);
        sensor.setOnClickListener(clickListener);

        View spczTop = new View(this);
        spczTop.setBackgroundColor(textColorLight);

        tab3Layout.addView(text1);
        tab3Layout.addView(spczTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        tab3Layout.addView(sensitivityButton);
        tab3Layout.addView(recalibrate);
        tab3Layout.addView(thAdjust);
        tab3Layout.addView(setAlarmT);
        tab3Layout.addView(range);
        tab3Layout.addView(languageButton);
        tab3Layout.addView(selectGauge);

        /*Separator*/
        View spcz1 = new View(this);
        spcz1.setBackgroundColor(textColorLight);
        tab3Layout.addView(spcz1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tab3Layout.addView(text2);
        View spcz2 = new View(this);
        spcz2.setBackgroundColor(textColorLight);
        tab3Layout.addView(spcz2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        tab3Layout.addView(versionText);
        tab3Layout.addView(aboutApp);
        tab3Layout.addView(apps);
        tab3Layout.addView(share);
        tab3Layout.addView(report);
        tab3Layout.addView(magnetic);
        tab3Layout.addView(manualButton);

        // Derived from the final unit and range settings: mG shows values ten times larger, and
        // without auto-range the scale stays at x100.
        if(gaussUnit.equals("mG")) unitScale = 10;
        if(!rangeMode) scaleFactor = 100;
        // Recomputed here, so the value set in the restart switch is overwritten by the same
        // formula.
        smoothingFactor = sensitivity/100.0F;

        // This activity is its own gesture listener, and dispatchTouchEvent feeds it.
        gestureDetector = new GestureDetector(this);
        if(calibrationNeeded){showRecalibrateDialog();}
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        handler.postDelayed(warningTask, 1000);
        // A start coming from a test skips the network version check.
        if(!fromTest){
            checkVersion();
        }

        // A saved field strength outside 5 to 80 re-registers the sensors and asks for
        // recalibration.
        if(magFieldLimit > 80 || magFieldLimit < 5){
            showRecalibrateDialog2();
        }

        multiplierText.setText("x " + scaleFactor*unitScale);
        // A storeUrl containing the checked marker is used as it is; otherwise the package name is
        // appended.
        marketUrl = storeUrl.contains("huawei") ? storeUrl : (storeUrl + "com.jalrino.compass");
    }

    /**
     * Releases the ad views and the tone generator. onPause has already stopped the alarm loop.
     */
    @Override
    protected void onDestroy() {
        if(adWebView != null){
            adWebView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (adView2 != null) {
            adView2.destroy();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Switches tabs on mostly horizontal flings, where the horizontal speed exceeds twice the
     * vertical. A fling faster than 200 px/s to the left moves to the next tab, and one to the
     * right moves to the previous tab, stopping at tabs 0 and 2. It returns false on every path.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        int tabNum = tabHost.getCurrentTab();
        /*Only swap tabs when the fling is mainly horizontal*/
        if(Math.abs(velocityY*2.0F) < Math.abs(velocityX)) {
            if (velocityX < -200) {
                if(tabNum == 2){
                    tabHost.setCurrentTab(2);
                    return false;
                }
                tabHost.setCurrentTab(tabNum + 1);
            }else if (velocityX > 200) {
                if(tabNum == 0){
                    tabHost.setCurrentTab(0);
                    return false;
                }
                tabHost.setCurrentTab(tabNum - 1);
            }
        }
        return false;
    }

    /**
     * The first back press shows an exit dialog with a share icon. OK finishes, unless rating is
     * unlocked and usageCount is 2 or a multiple of 5; then exitConfirmed is set and the rating
     * dialog opens instead. Once exitConfirmed is set, a later back press finishes at once.
     * Example: a usageCount of 10 opens the rating dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key repeats from a held button are ignored, so one press shows one dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(exitConfirmed){
                finish();
                return true;
            }
            LinearLayout.LayoutParams fullParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout layout = new LinearLayout(this);
            layout.setGravity(Gravity.RIGHT);
            layout.setLayoutParams(fullParam);

            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView exitText = new TextView(this);
            exitText.setText(getString(R.string.quitConfirm));
            exitText.setTextSize(20);

            ImageView share = new ImageView(this);
            share.setImageResource(R.drawable.iv_share2);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.advPromo1)
                        + "\nDownload:" + shareUrl);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareWith)));
                }
            });
            layout.addView(share);
            mainLayout.addView(exitText);
            mainLayout.addView(layout);

            dialogBuilder = new AlertDialog.Builder(this)
                .setView(mainLayout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btOK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(rateUnlocked && ((usageCount == 2) || (usageCount % 5 == 0))) {
                            exitConfirmed = true;
                            savePrefs();
                            showRateDialog();
                        }
                        else{
                            finish();
                        }
                    }
                }).setNegativeButton(getString(R.string.btCancel), null);
            if(dialog != null){dialog.dismiss();}
            dialog = dialogBuilder.create();
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Undoes onResume: the ads are paused, the sensors unregistered, the alarm loop stopped, and
     * resumed cleared so the next onResume registers again. The open dialog is dismissed and
     * forgotten, then everything is saved.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (adView != null) {
            adView.pause();
        }
        if (adView2 != null) {
            adView2.pause();
        }
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        uiHandler.removeCallbacks(updateTask);

        savePrefs();
        super.onPause();
    }

    /**
     * Registers the sensors once per resume. When fused mode is on and the orientation sensor is
     * present, it registers that sensor plus the magnetometer. Otherwise it registers the
     * accelerometer and magnetometer, which must both exist, and sets usingFallbackSensor; if
     * neither pair is available, it shows the sensor error dialog. The magnetometer is registered
     * in both branches so the gauge gets data either way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(resumed) return;
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (orientationSensor != null && useFusedSensor) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (accelerometerSensor != null && magneticSensor != null) {
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            usingFallbackSensor = true;
        } else {
            showSensorError();
        }

        if (adView != null) {
            adView.resume();
        }
        if (adView2 != null) {
            adView2.resume();
        }

        // Restarts the alarm loop that onPause removed.
        uiHandler.postDelayed(updateTask, 500);
        resumed = true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    /* Compass and Gauss sensor input; "H" (hold) freezes all readings */
    @Override
    public void onSensorChanged(SensorEvent e) {
        // Routes each event by sensor type. Values are cloned because the event belongs to the
        // platform and may be reused. The magnetometer is filtered only on the compass tab, where
        // it feeds the heading; on other tabs the raw vector is kept so the gauge reacts without
        // lag, and the filter later resumes from it. Accelerometer events matter only on tab 0 in
        // fallback mode.
        if(!holdEnabled) {
            switch (e.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    if (tabHost.getCurrentTab() == 0 && usingFallbackSensor) {
                        accelValues = lowPass(e.values.clone(), accelValues);
                        updateHeadingFromRotation();
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if (tabHost.getCurrentTab() == 0) {
                        magValues = lowPass(e.values.clone(), magValues);
                    } else {
                        magValues = e.values.clone();
                    }

                    // field strength is the magnitude of the magnetometer vector
                    float x = magValues[0];
                    float y = magValues[1];
                    float z = magValues[2];
                    // Example: (30, -20, 40) µT gives sqrt(900 + 400 + 1600) = sqrt(2900), about
                    // 53.9, which is stored as 53.
                    fieldStrength = (short)Math.sqrt(x*x + y*y + z*z);

                    if (tabHost.getCurrentTab() == 1) {
                        updateGaussDisplay();
                    }
                    break;
                case Sensor.TYPE_ORIENTATION:
                    if (tabHost.getCurrentTab() == 0) {
                        // The first value from the orientation sensor is the azimuth in degrees.
                        updateHeading(e.values[0]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
