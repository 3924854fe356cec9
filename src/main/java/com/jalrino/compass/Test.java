/*
 * Runs a timed self-check of the magnetic field and acceleration sensors, then opens the Compass
 * activity with the results and device-class flags. onCreate builds the screen and shows a guide
 * dialog, and its OK button starts a one-second Timer. The Timer posts progressTask to the UI
 * thread, which fills a four-step progress bar and then calls checkResults. Meanwhile
 * onSensorChanged stores first and later readings in shared fields that checkResults compares
 * against thresholds. A background thread also collects sensor and hardware details and posts them
 * to a stats server, with one retry on the default address.
 */
package com.jalrino.compass;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/*
 *  테스트 액티비티
 * 	- 기기 진단 및 센서값 설정
 */
@SuppressWarnings("deprecation")
public class Test extends LocaleActivity implements SensorEventListener
{
	/**
	 * Whole pixels per dp, truncated by the int cast in onCreate (a 2.75 scale becomes 2); used to
	 * scale margins and padding.
	 */
	private int density = 1;							//dp<->pixel 변환용 변수
    /**
     * Screen size passed in by the caller's extras and handed on to Compass and the stats payload;
     * stays 0 when no extras arrive.
     */
    private int scW = 0;                                //sc크기를 가져오기위한 변수
    private int scH = 0;                                //sc크기를 가져오기위한 변수
    
    private int textSize = 20;							//글꼴 크기
    private int textColor = 0xff000000;					//글꼴 색
    private int titleTextSize = 30;						//글꼴 크기
    
    /**
     * Holds only the sensor-list part of the payload; launchResult saves it to preferences.
     */
    String strSensor = "";                              //서버전송을 위한 문자열
    int sdkVersion = Build.VERSION.SDK_INT;             //버전
    /**
     * Constant sent in both the normal and error payloads.
     */
    int bitDepth = 32;                                  //통계 전송용 비트 값
    /**
     * Written by memoryGb on the stats thread; launchResult reads it to choose the memory class,
     * so it is still 0.0 if the stats thread has not reached memoryGb yet.
     */
    double ramGb = 0.0;                                  //램 용량

    LayoutParams contentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);     //행 설정
    LayoutParams titleParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);        //제목 설정

    /**
     * Index 0 is the title, 1 the magnetic sensor row, 2 the acceleration row and 3 the blinking
     * status line.
     */
    TextView[] textViews = new TextView[4];

    /**
     * Lets the stats thread hand flag changes and the retry back to the UI thread.
     */
    final Handler mainHandler = new Handler();

    ProgressBar progressBar;

    /**
     * -1 marks that no orientation event has arrived yet, since azimuth values are never negative.
     */
    float initialAzimuth = -1;              //최초 방위각
    /**
     * -1 until the first acceleration event; a negative sum stays in checkResults when no event
     * ever arrived.
     */
    float accelMagnitudeStart = -1;         //최초 가속도 크기
    float magMagnitudeStart = -1;           //최초 자기장 크기
    /**
     * Magnitude of the most recent magnetic reading after the first one; stays 0 if only one
     * reading or none came in.
     */
    float magMagnitudeEnd = 0;              //이후 자기장 크기
    boolean sensorsOk = true;               //센서 정상 여부
    boolean orientationChanged = false;     //방위 변화 여부
    /**
     * Set on the UI thread when the stats thread finds no magnetic field sensor in the device
     * list.
     */
    boolean sensorMissing = false;          //필수센서 인식여부이후 동작을 위한 flag
    /**
     * Cleared by checkResults so that a later onResume does not register the listeners again after
     * the test is over.
     */
    boolean sensorsActive = true;           //센서 리스너 등록 여부
    /**
     * Counts timer ticks; the bar's max is 4, so ticks one to four advance it and the fifth ends
     * the test.
     */
    int progressCount = 0;                  //프로그레스 count변수
    LinearLayout layoutContainer;			//전 행 포함한 layout
    private SensorManager sensorManager;    //센서 매니저

    String magSensorName, accSensorName;    //자기장, 가속도 센서 이름

    /**
     * Allows exactly one resend on the default address after the first stats upload fails.
     */
    boolean retryPending = true;            //기본 주소로 재시도 가능 여부

    /**
     * Set to null once cancelled by checkResults or onDestroy, so both check it before use.
     */
    private Timer timer = new Timer();

    String serverUrl = "";

    final Handler uiHandler = new Handler();
    /**
     * Runs on the UI thread once per second after the guide dialog closes. With the first tick at
     * 0 s, ticks at 0, 1, 2 and 3 s set progress to 1 through 4, and the tick at about 4 s calls
     * checkResults.
     */
    final Runnable progressTask = new Runnable()
    {
        public void run()
        {
            if (progressCount < 4)               // progress update
            {
                progressCount += 1;
                progressBar.setProgress(progressCount);
            } else                                  //check Result
            {
                checkResults();
            }
        }
    };

    /*****************************************************************************
     * class: Test
     * method: onCreate userDefined
     * return type: void
     * description: initialization of activity
     *****************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the test screen, shows the guide dialog that gates the timer, and starts the
        // stats upload at once, in parallel with the test.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        //화면 크기 값 받기
        Intent i = getIntent();
        Bundle b = null;
        if (i!= null) {
            b = i.getExtras();
            if (b!= null)
            {
                scW = b.getInt("scW");
                scH = b.getInt("scH");
            }
        }
        //서버 주소 읽기
        SharedPreferences setting = getSharedPreferences("Compass", MODE_PRIVATE);
        // A stored server address overrides the built-in default; sendStatistics reads this field
        // from its thread.
        this.serverUrl = setting.getString("FEHOIEhhfdfe", "https://compass-stats.example");

        //sensor init
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);   //센서매니저

        //dp<->pixel 변환계수 구하기 및 패딩설정
        //row및 title의 파라미터 설정
        this.density = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Title rows get 8dp side margins only; content rows add a 20-pixel top gap.
        titleParams.setMargins(8*density, 0, 8*density, 0);
        contentParams.setMargins(8*density, 20, 8*density, 0);

        layoutContainer = findViewById(R.id.lotest);

        magSensorName = getString(R.string.magSen);		//자기장 센서 이름할당
        accSensorName = getString(R.string.accSen);		//가속도 센서 이름할당

        //텍스트뷰 생성
        for (int i1=0;i1<4;i1++){
            textViews[i1] = new TextView(this);		//텍스트뷰 생성
            textViews[i1].setTextColor(textColor);		//글꼴 색
        }

        // Both sensor rows start as abnormal and only change once readings arrive in
        // onSensorChanged.
        textViews[0].setTextSize(titleTextSize);
        textViews[0].setText(getString(R.string.testCal));
        textViews[1].setTextSize(19);
        textViews[1].setText(magSensorName +" : "+ getString(R.string.abnormal));
        textViews[2].setTextSize(19);
        textViews[2].setText(accSensorName +" : "+ getString(R.string.abnormal));
        textViews[3].setTextSize(textSize);
        textViews[3].setText(getString(R.string.tesing)+"  ...");
        textViews[3].startAnimation(blinkAnimation());

        // Added in display order: title, status line, progress bar, magnetic row and then
        // acceleration row.
        layoutContainer.addView(textViews[0], titleParams);     //제목 삽입
        layoutContainer.addView(textViews[3], contentParams);   //검색중 삽입
        // Horizontal style is needed so setProgress draws a filling bar instead of a spinner.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(4);
        layoutContainer.addView(progressBar, titleParams);
        layoutContainer.addView(textViews[1], contentParams);
        layoutContainer.addView(textViews[2], contentParams);

        textViews[1].setPadding(5*density,10*density,0,0);
        textViews[2].setPadding(5*density,10*density,0,0);
        textViews[3].setPadding(0,10*density,0,0);

        // The dialog must be confirmed before the timer starts, so no result is judged while the
        // user is still reading the guide.
        showCalibrationDialog();

        sendStatistics();
    }

    /*****************************************************************************
     * class: Test
     * method: showCalibrationDialog userDefined
     * return type: void
     * description: show calibration guide dialog
     *****************************************************************************/
    private void showCalibrationDialog() {
        //AlertDialog 커스텀 레이아웃 사용
        //리니어레이아웃 설정
        LinearLayout layout = new LinearLayout(this);
        // Builds a non-cancellable guide dialog inside a ScrollView; its only exit is the OK
        // button, which dismisses it and starts the one-second timer that drives progressTask.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(0, 20, 0, 20);
        //스크롤뷰 세터
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);

        TextView[] hintTexts = new TextView[2];        //hintTexts : 안내 문구

        //hintTexts : 안내 문구 생성 및 글꼴 색
        for (int i1=0;i1<2;i1++){
            hintTexts[i1] = new TextView(this);		//텍스트뷰 생성
            hintTexts[i1].setTextColor(textColor);		//글꼴 색
        }

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Back and outside touches are blocked, so the timer can start only from the OK button.
        dialog.setCancelable(false);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_launcher_rc);

        layout.addView(hintTexts[0], titleParams);     //제목 삽입
        layout.addView(image, contentParams);     //이미지 삽입

        layout.addView(hintTexts[1], contentParams);
        hintTexts[0].setTextSize(textSize);
        hintTexts[0].setText(getString(R.string.testCalTx1));
        hintTexts[1].setTextSize(textSize);
        hintTexts[1].setText(getString(R.string.reCal));

        //레이아웃 하단 버튼 삽입
        //버튼 생성 및 디자인 적용
        Button okButton;
        okButton = new Button(this);							//버튼 생성
        okButton.setBackgroundResource(R.drawable.shap_btn_rect_b);	//디자인 붙이기
        okButton.setTextSize(20);
        okButton.setText(getString(R.string.btOK));

        //버튼에 레이아웃에 삽입
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();  //AlertDialog 소멸
                // TimerTask runs on a background thread, so it posts to uiHandler instead of
                // touching views itself.
                timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        uiHandler.post(progressTask);
                    }
                }, 0, 1000); //즉시 시작, 1초 간격
            }
        });

        layout.addView(okButton, contentParams);
        dialog.setView(scrollView, 0, 0, 0, 0);

        dialog.show();
    }

    /*****************************************************************************
     * class: Test
     * method: cpuCoreCount userDefined
     * return type: int
     * description: get check count of cpu cores
     *****************************************************************************/
    private int cpuCoreCount() {
        // Counts the entries under the CPU directory that CpuDirFilter accepts. Any failure, such
        // as listFiles returning null for an unreadable directory, falls back to 1.
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirFilter());
            return files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    /*****************************************************************************
     * class: Test
     * method: cpuHardware userDefined
     * return type: String
     * description: get cpu hardware chip
     *****************************************************************************/
    private String cpuHardware() {
        // Returns the first line of cpuinfo that contains "Hardware". If the file has no such
        // line, the loop ends on readLine's null and null is returned. If reading throws, the last
        // line read, or the empty string, comes back.
        String content = "";
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            while (true)
            {
                content = reader.readLine();
                if (content == null || content.contains("Hardware")) break;
            }
            reader.close();
        } catch (Exception e) {
        }
        return content;
    }

    /*****************************************************************************
     * class: Test
     * method: storageGb userDefined
     * return type: int
     * description: get check maximum availability of flashmemory
     *****************************************************************************/
    private int storageGb() {
        // Total size of the data partition, from total block count times block size, truncated to
        // whole GiB; for example, 30 GiB plus 500 MiB gives 30.
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long bytesAvailable = (long) stat.getBlockCount() * stat.getBlockSize();
        return (int)(bytesAvailable / 1024 / 1024 / 1024);
    }

    /*****************************************************************************
     * class: Test
     * method: cpuMaxFreq userDefined
     * return type: double
     * description: get check maximum frequency of cpu
     *****************************************************************************/
    private double cpuMaxFreq() {

        RandomAccessFile reader;
        double freq = 0.0;
        try
        {
            // The file holds kHz, so dividing by one million gives GHz; 1800000 becomes 1.8. Any
            // read or parse failure leaves 0.0.
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String txt = reader.readLine();
            reader.close();
            freq = Double.parseDouble(txt);
        }
        catch (Exception e)
        {

        }
        return freq/1000000.0;
    }

    /*****************************************************************************
     * class: Test
     * method: memoryGb userDefined
     * return type: double
     * description: get total RAM in GB
     *****************************************************************************/
    private double memoryGb() {

        try {
            // Open /proc/meminfo
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream);

            // First line of the /proc/meminfo file is MemTotal
            String line = in.readLine();

            // The second whitespace-separated token of the MemTotal line is in kB, and two
            // divisions by 1024 give GB; 2097152 kB gives 2.0.
            double availableMB = Double.valueOf(line.split("\\s+")[1]) / (double)1024 / (double)1024;
            in.close();
            // Also caches the value for launchResult's memory class; on failure ramGb keeps its
            // earlier value.
            ramGb =  availableMB;
            return availableMB;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /*****************************************************************************
     * class: Test
     * method: sendStatistics userDefined
     * return type: void
     * description: method for transferring parameters
     *****************************************************************************/
    private void sendStatistics()
    {
        // Everything runs off the UI thread because it reads system files and makes a blocking
        // network call; fields shared with the UI thread are only flagged through mainHandler.
        new Thread() {
            HttpsURLConnection conn;
            String str="";
            public void run(){
                try
                {
                    SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                    StringBuilder sensorBld = new StringBuilder();  //센서 목록 문자열
                    // Keyed by sensor type, so several sensors of one type keep only the vendor of
                    // the last one listed.
                    SparseArray<String> availableSensors = new SparseArray<String>(30);
                    List<Sensor> sensorList;

                    int sensorCount = 0;
                    if (mSensorManager!= null && (sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL)) != null) {
                        sensorCount = sensorList.size();
                        for (int sensorid = 0; sensorid < sensorCount; sensorid++) {
                            availableSensors.put(sensorList.get(sensorid).getType(), sensorList.get(sensorid).getVendor());
                        }

                    }
                    // The missing-sensor flag is set on the UI thread; checkResults later uses it
                    // to pick the error message and launchResult uses it for the sensor flag.
                    if (availableSensors.indexOfKey(Sensor.TYPE_MAGNETIC_FIELD) < 0) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                try
                                {
                                    sensorMissing = true;

                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    // Each entry becomes type^vendor#, and types come out in ascending key order.
                    for (int i1 = 0;i1< availableSensors.size(); i1++){
                        int type = availableSensors.keyAt(i1);
                        sensorBld.append(type+"^");
                        sensorBld.append(availableSensors.get(type));
                        sensorBld.append("#");
                    }

                    if(sensorCount>0)
                    {
                        // Drops the trailing '#'. For example, types 1 and 2 with vendors A and B
                        // give "1^A#2^B=" before the GPS flag is appended.
                        sensorBld.setLength(sensorBld.length() - 1);
                        sensorBld.append("=");
                    }else{
                        sensorBld.append("null=");
                    }

                    // With GPS this adds "1=", which makes "1^A#2^B=1=" for the example above.
                    sensorBld.append(hasGps()+"=");

                    // Captured before the device fields are appended below, so only the sensor
                    // list and GPS flag are saved for Compass.
                    strSensor = sensorBld.toString();
                    // Appends the device fields to the same builder, each ending in '=', then adds
                    // screen width and height and the closing word; the hardware helpers run here
                    // on this thread.
                    str = "id1=compass&id2=11&" +
                            "id3="+sensorBld.append(Build.MANUFACTURER+"=").append(Build.BRAND+"=").append(Build.MODEL+"=").append(Build.DEVICE+"=").append(sdkVersion+"=").append(bitDepth+"=").append(cpuMaxFreq()+"=").append(cpuCoreCount()+"=").append(cpuHardware()+"=").append(memoryGb()+"=").append(storageGb()+"=").append(scW+"="+scH+"=") +
                            "Statistic";
                }
                catch(Exception e)
                {
                    // Any failure while building the payload sends an error record (id2=13) with
                    // the exception text instead.
                    str = "id1=compass&id2=13&id3="+bitDepth+"&model="+Build.MODEL+"&design="+Build.DEVICE+"&errMsg=E#S#"+e.toString()+"&apii="+sdkVersion;
                }

                // POSTs the form-style string with 3-second connect and read timeouts. One
                // response line is read only to complete the exchange, and its content is ignored.
                try
                {
                    //서버 접속 설정
                    conn = (HttpsURLConnection)new URL(serverUrl+"/mobileApps/index").openConnection();
                    conn.setConnectTimeout(3000); // 3초 setting
                    conn.setReadTimeout(3000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("connection", "close");
                    OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                    osw.write(str);
                    osw.flush();
                    osw.close();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    reader.readLine();

                    //다읽은후 닫기
                    reader.close();
                }
                catch (Exception ee)
                {
                    // Any network failure schedules one retry on the UI thread. retryPending is
                    // cleared before the recursive call, so a second failure ends the attempts.
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    if (retryPending) {
                                        setDefaultUrl();
                                        retryPending=false;
                                        sendStatistics();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }catch(Exception eee){}
                }
                finally {
                    //conn.disconnect()은 byte의 모든 변환이 끝난 후에 닫아주어야 한다.
                    //더불어 network를 안쓰고 있을 때 닫는 것이므로 null 체크를 해줘야한다.
                    if (conn != null) {
                        // Runs whether the upload worked or not; conn stays null when
                        // openConnection itself threw.
                        conn.disconnect();
                        conn = null;
                    }
                }

            }
        }.start();
    }

    /*****************************************************************************
     * class: Test
     * method: setDefaultUrl userDefined
     * return type: void
     * description: method for setting default server address
     *****************************************************************************/
    private void setDefaultUrl() {

        // Used only by the single retry in sendStatistics; the stored preference value is left as
        // it was.
        this.serverUrl = "https://compass-stats.example";
    }

    @Override
    protected void onPause() {
        if (sensorManager != null) {
            // Stops sensor delivery while the screen is in the background; onResume registers
            // again only while the test is still running.
            sensorManager.unregisterListener(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each sensor registers only if the device has it, so a missing sensor simply sends no
        // events and its start value stays at -1.
        if (sensorsActive)
        {
            Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (orientation != null)       sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_NORMAL);
            if (magnetic != null)          sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_NORMAL);
            if (accelerometer != null)     sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Cleanup is needed here too, because leaving during the test would otherwise leave the
        // timer posting progressTask to a destroyed activity.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        //종료
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }

        super.onDestroy();
    }

    /*****************************************************************************
     * class: Test
     * method: blinkAnimation userDefined
     * return type: Animation
     * description: method for blinking
     *****************************************************************************/
    private Animation blinkAnimation() {
        // Fades between 30% and full opacity over 500 ms, reversing forever until checkResults
        // clears it.
        Animation animation1 = new AlphaAnimation(0.3f, 1.0f);
        animation1.setDuration(500);
        animation1.setInterpolator(new LinearInterpolator());
        animation1.setRepeatCount(Animation.INFINITE);
        animation1.setRepeatMode(Animation.REVERSE);
        animation1.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        return animation1;
    }

    /*****************************************************************************
     * class: Test
     * method: checkResults userDefined
     * return type: void
     * description: method for result of analyzing
     *****************************************************************************/
    private void checkResults() {

        // Ends the test: stops further re-registration and timer ticks, then judges the stored
        // readings.
        sensorsActive = false;
        //종료
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        //이벤트 소멸
        if (sensorManager != null)    sensorManager.unregisterListener(this);
        //check sensor values
        float accMagnitude;    // |x| + |y| + |z|
        // Acceleration uses the sum of absolute axes while magnetism uses the Euclidean length.
        accMagnitude = Math.abs(accelX) + Math.abs(accelY) + Math.abs(accelZ);

        // Adds the first and last acceleration sums. With the device at rest, about 9.8 on Z each
        // time gives 19.6 and passes; with no events at all, -1 + 0 = -1 fails.
        if ((accelMagnitudeStart + accMagnitude) < 10)
        {
            textViews[2].setText(accSensorName+" : "+getString(R.string.abnormal));
            sensorsOk = false;
        }
        // A typical field of about 45 on both the first and last readings gives 90 and passes;
        // with no readings, -1 + 0 fails, and one reading only counts its own value.
        if ((magMagnitudeStart + magMagnitudeEnd) < 20)
        {
            textViews[1].setText(magSensorName+" : "+getString(R.string.abnormal));
            sensorsOk = false;
        }
        textViews[3].clearAnimation();
        if (!sensorsOk) {
            textViews[3].setText(getString(R.string.errOc));

            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            // Button ids 0 and 1 come from setId below.
            OnClickListener li = new OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog.dismiss();
                    switch (v.getId())
                    {
                        // "Ignore" launches Compass anyway, then falls through to the finish call,
                        // which is harmless since launchResult already finishes.
                        case 0:
                            launchResult(orientationChanged);
                        // "Exit" finishes without opening Compass.
                        case 1:
                            break;
                        default:
                            return;
                    }
                    finish();
                }
            };

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);        //레이아웃 세로형 지정
            layout.setBackgroundColor(Color.WHITE);        //레이아웃 배경 흰색
            layout.setPadding(0, 20, 0, 20);
            //스크롤뷰 세터
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(layout);

            TextView textA = new TextView(this);
            textA.setTextSize(textSize);
            textA.setTextColor(Color.DKGRAY);
            TextView textB = new TextView(this);
            textB.setTextSize(textSize-3);
            textB.setTextColor(Color.DKGRAY);
            textB.setVisibility(View.GONE);

            textB.setText(getString(R.string.sErr2));
            String msg1;
            // A missing sensor gets its own message with smaller text; otherwise the general error
            // and its second line are shown.
            if (sensorMissing)
            {
                msg1 = getString(R.string.sMis);
                textA.setTextSize(textSize-3);
            }
            else
            {
                msg1 = getString(R.string.sErr1);
                textB.setVisibility(View.VISIBLE);
            }

            textA.setText(msg1);

            //버튼 생성 및 디자인 적용
            Button[] buttons = new Button[2];
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new Button(this);
                buttons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
                buttons[i].setTextSize(20);
                buttons[i].setId(i);
                buttons[i].setOnClickListener(li);
            }

            buttons[0].setText(getString(R.string.ignore));
            buttons[1].setText(getString(R.string.exit));
            layout.addView(textA, titleParams);
            layout.addView(textB, contentParams);
            layout.addView(buttons[0], contentParams);
            layout.addView(buttons[1], contentParams);
            dialog.setCancelable(false);
            dialog.setView(scrollView, 0, 0, 0, 0);
            dialog.show();
            return;
        }
        // Reached only when both sensors passed.
        launchResult(orientationChanged);
        finish();
    }

    /*****************************************************************************
     * class: Test
     * method: launchResult userDefined
     * return type: void
     * description: method for starting main activity
     *****************************************************************************/
    private void launchResult(boolean useOrientation)
    {
        // Compass reads the saved sensor list back from the same "Compass" preferences file.
        SharedPreferences loadData = getSharedPreferences("Compass", MODE_PRIVATE);
        SharedPreferences.Editor saveData = loadData.edit();
        saveData.putString("strSensor", strSensor);
        saveData.commit();

        Intent resultIntent = new Intent(getApplicationContext(), Compass.class);
        resultIntent.putExtra("scH", scH);
        resultIntent.putExtra("scW", scW);
        resultIntent.putExtra("Test", true);


        // Memory class from ramGb: above 0.68 gives 2, below 0.3 gives 0, and anything between
        // gives 1. For example, 2.0 gives 2, 0.5 gives 1, and the unset 0.0 gives 0.
        if (ramGb > 0.68)
            resultIntent.putExtra("fsdfiiJad", 2);
        else if (ramGb < 0.3)
            resultIntent.putExtra("fsdfiiJad", 0);
        else
            resultIntent.putExtra("fsdfiiJad", 1);


        //필수 센서 유무 결과를 인텐트에 삽입
        resultIntent.putExtra("KIi23sd", ((sensorMissing || !sensorsOk) ? -1 : 1));
        // The type and value bytes depend on whether the azimuth moved during the test.
        if (useOrientation)
        {
            resultIntent.putExtra("type", (byte) 3);
            resultIntent.putExtra("value", (byte) -1);
        }else{
            resultIntent.putExtra("type", (byte) 4);
            resultIntent.putExtra("value", (byte) 15);
        }
        resultIntent.putExtra("blnFromTest", true);
        startActivity(resultIntent);
        finish();
    }

    /**
     * Latest acceleration after the first event; they stay 0 if only one event arrived.
     */
    float accelX, accelY, accelZ;

    /**
     * Runs on the UI thread while listeners are registered. The first reading of each sensor is
     * kept as a baseline and later readings overwrite the "end" values that checkResults compares.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                float[] accel = event.values.clone();
                String mes  = "\n\nX: "+accel[0] +"\nY: "+accel[1] +"\nZ: "+accel[2] +"\n";
                if (textViews[2] != null)
                {
                    textViews[2].setText(accSensorName+mes);
                }

                // The first event only sets the baseline, and its axes are not copied into accelX
                // to accelZ.
                if (accelMagnitudeStart < 0)
                {
                    accelMagnitudeStart = Math.abs(accel[0]) + Math.abs(accel[1]) + Math.abs(accel[2]);
                } else {
                    accelX = accel[0];
                    accelY = accel[1];
                    accelZ = accel[2];
                }
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                float[] field = event.values.clone();
                String msg  = "\n\nX: "+field[0] +"\nY: "+field[1] +"\nZ: "+field[2] +"\n";
                if (textViews[1] != null)
                {
                    textViews[1].setText(magSensorName+msg);
                }

                // The same first-and-later split as for acceleration, using the vector length
                // instead; for example, axes 30, 0 and 40 give 50.
                if (magMagnitudeStart < 0)
                    magMagnitudeStart = (float) Math.sqrt(field[0] * field[0] + field[1] * field[1] + field[2] * field[2]);
                else
                    magMagnitudeEnd = (float) Math.sqrt(field[0] * field[0] + field[1] * field[1] + field[2] * field[2]);

                break;

            case Sensor.TYPE_ORIENTATION:
                float azimuth = event.values[0];
                // The first event stores the baseline. Any later value that is exactly different
                // marks a change, even a tiny one.
                if (initialAzimuth < 0) initialAzimuth = azimuth;

                if (initialAzimuth != azimuth) orientationChanged = true;
                break;

            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    //GPS 있는지 확인하는 부분
    public int hasGps() {

        // Returns 1 or 0 for the stats payload: 1 only when the GPS provider is among all
        // providers, whether enabled or not.
        LocationManager mLocMan = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if(mLocMan == null) return 0;
        List<String> providers = mLocMan.getAllProviders();
        if(providers == null) return 0;
        boolean findgps = providers.contains(LocationManager.GPS_PROVIDER);
        if (findgps) {
            return 1;
        }else{
            return 0;
        }
    }

}
