/*
 * Runs a magnetic-field measuring screen that drives C_Service. onCreate restores counters and
 * times from the "Compass" preferences, builds five buttons and an interval seek bar, then starts
 * and binds the service; the connection callback hands the restored values back to it with
 * restoreState. While bound, the service pushes readings through the SensorListener callbacks,
 * which write them into the text views scaled by unitScale. Start and Stop flip service.running
 * and stamp startTime and endTime, and Reset clears the service counters, labels and stored
 * records. saveState copies the service's counters into preferences on pause and on back, and
 * while a measurement runs in the background a partial wake lock is held until resume.
 */
package com.jalrino.compass;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity that also serves as the service's listener, so the bound C_Service calls
 * onMagneticUpdate, onAverageUpdate and onGaussUpdate below with each new reading.
 */
public class Capture extends LocaleActivity implements C_Service.SensorListener {
    TextView tvTime, tvMax, tvMin, tvAvg, tvAccumulate, tvInterval, tvGaussMeter;
    /**
     * Callbacks for the bind made in startSensorService; serviceBound is true only between
     * onServiceConnected and an unbind or disconnect, and most service calls in this class check
     * it first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            C_Service.LocalBinder binder = (C_Service.LocalBinder) service;
            Capture.this.service = binder.getService();
            serviceBound = true;
            // The listener is set as soon as the binder arrives so readings reach the text views;
            // stopSensorService clears it again before unbinding.
            Capture.this.service.setListener(Capture.this);
            // Any sensor state other than 1 lets the values loaded from preferences in onCreate be
            // pushed into the service; state 1 skips the restore and shows the sensor error dialog
            // instead.
            if (Capture.this.service.getSensorState() != 1) {
                // These fields hold what onCreate read from preferences; of them only
                // recordInterval changes later, through the seek bar.
                Capture.this.service.restoreState(seconds, minutes, hours, sampleCount, maxGauss, minGauss, avgGauss, recordInterval);
            } else {
                showSensorError();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process is lost, not on unbindService;
            // clearing the flag keeps the guarded code from using the stale service reference.
            serviceBound = false;
        }
    };

    /**
     * Filled in onCreate in the order Start, Stop, Reset, Data, Settings, with view ids 200 to 204
     * that the click listener switches on.
     */
    Button[] buttons = new Button[5]; // Array button
    C_Service service;
    boolean serviceBound = false;
    /**
     * True unless a measurement was started here; onPause only moves the service to the background
     * and takes the wake lock while this is false.
     */
    boolean stopped = true;

    Intent serviceIntent;

    SharedPreferences prefs;
    /**
     * recordsCache is read and written back unchanged under its preference key; gaussUnit is
     * appended to every shown value and decides unitScale.
     */
    String recordsCache, gaussUnit;

    PowerManager powerManager;
    /**
     * Partial wake lock taken only in onPause during a measurement; onResume and onDestroy release
     * it if it is held.
     */
    PowerManager.WakeLock wakeLock;

    private AlertDialog.Builder dialogBuilder;
    /**
     * The dialog shown last; most show methods dismiss it before replacing it, so only one stays
     * on screen.
     */
    private AlertDialog dialog;
    Toast toast;

    /**
     * Deletes every row of the record table and closes the helper in finally, so the connection is
     * released even when the delete throws; any failure is ignored and the on-screen reset still
     * completes.
     */
    private void clearRecords() {
        SQLiteOpenHelper databaseHandler = null;
        try {
            databaseHandler = new TimestampDbHelper(this, "SP3085T.db3", 1);
            SQLiteDatabase writableDatabase = databaseHandler.getReadableDatabase();
            writableDatabase.execSQL("DELETE FROM tbmg29dk2");
        } catch (Exception ignored) {
        } finally {
            if (databaseHandler != null) {
                databaseHandler.close();
            }
        }
    }

    /**
     * Used when rebinding from onResume fails; the dialog cannot be cancelled, so the user must
     * tap OK, and it does not dismiss an earlier dialog.
     */
    private void showError(String error) {
        dialogBuilder = new AlertDialog.Builder(this).setMessage(error).setCancelable(false)
                .setPositiveButton(getString(R.string.btOK), null);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Finishing here runs onPause, which saves state, and onDestroy, which stops the service if it
     * is bound.
     */
    private void openCldScreen() {
        Intent callNextScreen = new Intent(getApplicationContext(), CLDAcc.class);// call next Screen
        callNextScreen.putExtra("UNPD1235", password);
        callNextScreen.putExtra("intpxOfDIP", dipPx);
        callNextScreen.putExtra("scW", screenWidth);

        startActivity(callNextScreen);
        finish();
    }

    /**
     * Does nothing until the service is bound, because the sample count is read from it. While a
     * measurement runs, endTime moves to now, so a start of 1,000,000 ms opened at 1,060,000 ms
     * hands the data screen a 60-second span.
     */
    private void openComDataScreen() {
        if (serviceBound) {
            if (service.running) {
                endTime = System.currentTimeMillis();
            }
            Intent callNextScreen = new Intent(getApplicationContext(), ComData.class);
            callNextScreen.putExtra("intpxOfDIP", dipPx);
            callNextScreen.putExtra("scW", screenWidth);
            callNextScreen.putExtra("UNPD1235", password);
            callNextScreen.putExtra("lnStartDate", startTime);
            callNextScreen.putExtra("lnEndDate", endTime);
            callNextScreen.putExtra("mag_count", service.magCount);

            startActivity(callNextScreen);
            finish();
        }
    }

    // HELP_SAVE_POWER
    private void openHelpPage() {
        // The catch swallows the failure raised when no app can open the link, so the button then
        // does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The language parameter comes from a string resource, so it follows the app's locale.
            intent.setData(Uri.parse("https://vendor.example/document/power_saving?id="
                    + getString(R.string.TNLanguage)));
            startActivity(intent);
        } catch (Exception ignored) {
        }

    }

    /**
     * Called from Start: the service prepares before the dialog appears and recalibrates only when
     * OK is tapped; cancelling the dialog with Back skips recalibrate. The icon sits above an
     * empty label.
     */
    private void showRecalibrateDialog() {
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.VERTICAL);

        // Text MSG
        TextView MSGlabel = new TextView(this);

        ImageView recal = new ImageView(this);
        recal.setImageResource(R.drawable.ic_launcher_rc);
        linearlayout.addView(recal);
        linearlayout.addView(MSGlabel);

        if (serviceBound) {
            service.prepareRecalibration();
        }

        dialogBuilder = new AlertDialog.Builder(this);
        String msg = getString(R.string.recalibrateNeed) + "\n" + "\n" + getString(R.string.reCal);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setView(linearlayout);

        dialogBuilder.setPositiveButton(getString(R.string.btOK), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                Toast.makeText(Capture.this, getString(R.string.btRecalibrate), Toast.LENGTH_SHORT).show();
                if (serviceBound) {
                    service.recalibrate();
                }
                dialog.dismiss(); // Finish recalibrate Dialog
            }
        });

        // The old dialog is dismissed before the field is overwritten, otherwise it would stay on
        // screen with no reference left.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Shown from onServiceConnected when the sensor state check fails.
     */
    private void showSensorError() {
        if (dialog != null) {
            dialog.dismiss();
        }

        dialogBuilder = new AlertDialog.Builder(this);
        String msg = getString(R.string.sensorErr);
        dialogBuilder.setMessage(msg);

        dialogBuilder.setPositiveButton(getString(R.string.btOK), null);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Shown once, on first run, with a help-link button and an OK button stacked under the
     * message.
     */
    private void showPowerSavingDialog() {
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.VERTICAL);

        // Text MSG
        TextView MSG_label = new TextView(this);
        MSG_label.setText(getString(R.string.powerS));
        MSG_label.setTextSize(textSize);

        // Button 1
        Button btConti = new Button(this);
        btConti.setText(getString(R.string.moreInfo));
        btConti.setBackgroundResource(R.drawable.shap_btn_rect_g);
        btConti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openHelpPage();
            }
        });

        // Button 2
        Button btReset = new Button(this);
        btReset.setText(getString(R.string.btOK));
        btReset.setBackgroundResource(R.drawable.shap_btn_rect_g);
        btReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // dialog is read at click time, when it already holds this dialog, assigned
                // further below.
                dialog.dismiss();
            }
        });

        LinearLayout.LayoutParams viewlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With dipPx 3 each child gets 24 px side margins and 30 px top and bottom margins.
        viewlayout.setMargins(8 * dipPx, 10 * dipPx, 8 * dipPx, 10 * dipPx);
        linearlayout.addView(MSG_label, viewlayout);

        linearlayout.addView(btConti, viewlayout);
        linearlayout.addView(btReset, viewlayout);

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(linearlayout);

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Cancelling the previous toast keeps repeated pause messages from queueing behind each other.
     */
    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // A running measurement is closed at the moment of leaving so the saved endTime matches.
        if (serviceBound && service.running) {
            endTime = System.currentTimeMillis();
        }
        saveState();
        // Clearing saveOnPause after the save keeps the onPause that follows finish from writing
        // the preferences again.
        saveOnPause = false;
        stopped = true;
        Intent callNextScreen = new Intent(getApplicationContext(), Compass.class);
        callNextScreen.putExtra("UNPD1235", password);
        callNextScreen.putExtra("intCPReturn", 10);
        startActivity(callNextScreen);
        // Kill Service
        stopSensorService();

        finish();
    }

    private void startSensorService() {
        // Starting the service before binding keeps it alive independently of the binding, so it
        // survives unbinding until stopService is called.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Order matters: the service is switched with runInForeground, the listener is cleared so no
     * callbacks reach a finishing activity, then it is unbound and stopped.
     */
    private void stopSensorService() {
        if (serviceBound) {
            service.runInForeground();
            service.setListener(null);
            unbindService(serviceConnection);
            serviceBound = false;
            stopService(serviceIntent);
        }
    }

    private void saveState() {
        // Writes only while bound, since the counters are read from the service, and only while
        // saveOnPause is set. The keys must match the reads in onCreate, and commit writes
        // synchronously before the activity moves on.
        if (serviceBound && saveOnPause) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UNPD1240", uid);
            editor.putBoolean("blnUserLogon", userLoggedOn);
            editor.putInt("swSecond", service.seconds);
            editor.putInt("swMinus", service.minutes);
            editor.putInt("swHour", service.hours);
            editor.putInt("bty_rec_interval", service.recordInterval);
            editor.putInt("mag_max", service.magMax);
            editor.putInt("mag_min", service.magMin);
            editor.putInt("mag_avg", service.magAvg);
            editor.putInt("mag_count", service.magCount);
            editor.putLong("lnStartDate", startTime);
            editor.putLong("lnEndDate", endTime);
            editor.putString("abr2309", recordsCache);
            editor.putBoolean("FGL923012", firstRun);
            editor.commit();
        }
    }

    @Override
    public void onMagneticUpdate(short magnetic, String timeStr, short maxMgnetic, short minMagnetic) {
        // Raw values are multiplied by unitScale, so a reading of 45 with the unit "mG" shows as
        // "450 mG".
        tvGaussMeter.setText(magnetic * unitScale + " " + gaussUnit);
        tvTime.setText(timeStr);
        tvMax.setText(getString(R.string.max) + ": " + maxMgnetic * unitScale + " " + gaussUnit);
        tvMin.setText(getString(R.string.min) + ": " + minMagnetic * unitScale + " " + gaussUnit);
    }

    @Override
    public void onAverageUpdate(short avg, int accumulate) {
        tvAvg.setText(getString(R.string.average) + ": " + avg * unitScale + " " + gaussUnit);
        tvAccumulate.setText(getString(R.string.accumulate) + ": " + accumulate);
    }

    @Override
    public void onGaussUpdate(short gaus) {
        tvGaussMeter.setText(gaus * unitScale + " " + gaussUnit);
    }


    private String password;

    private int screenWidth = 0;
    /**
     * Pixels per dip from the intent extras; used for margins and button widths.
     */
    private int dipPx = 1;
    private boolean userLoggedOn = false;
    private String uid;
    byte seconds;
    byte minutes;
    /**
     * Stopwatch parts shown as h:m:s; seconds and minutes fit in bytes, hours is an int.
     */
    int hours;
    byte recordInterval;
    int sampleCount;
    short maxGauss;
    /**
     * Raw service units; 1000 is the default meaning no minimum recorded yet, which the screen
     * shows as 0.
     */
    short minGauss;
    short avgGauss;
    /**
     * 0 means no measurement has started; Start sets startTime only while it is 0, so stopping and
     * restarting keep the first start.
     */
    long startTime = 0;
    long endTime = 0;

    /**
     * Set to false only on back, after its own save.
     */
    private boolean saveOnPause = true;

    /**
     * 1 by default, 10 when the unit is "mG".
     */
    int unitScale = 1;

    int textSize = 17;

    // one time show instructions
    boolean firstRun = true;
    /**
     * Created on the main thread, so the delayed rebind in onResume runs there.
     */
    final Handler handler = new Handler(); // create new Handel

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cap);

        serviceIntent = new Intent(this, C_Service.class);

        // restore data login, text box from last saved
        prefs = this.getSharedPreferences(
                "Compass", Context.MODE_PRIVATE);

        uid = prefs.getString("UNPD1240", "");

        userLoggedOn = prefs.getBoolean("blnUserLogon", false);

        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        if (extras != null) {
            screenWidth = extras.getInt("scW");
            dipPx = extras.getInt("intpxOfDIP");
            password = extras.getString("UNPD1235");
            // The user id and logon state come from the extras only when an "SD" string is
            // present. Otherwise the stored values read above stay in force.
            if (extras.getString("SD") != null) {
                uid = extras.getString("UNPD1240");
                userLoggedOn = extras.getBoolean("blnUserLogon");
            }
        }

        // Keeps the screen on while visible; the wake lock covers the paused case.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Screen not sleep

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");

        seconds = (byte) prefs.getInt("swSecond", 0);
        minutes = (byte) prefs.getInt("swMinus", 0);
        hours = prefs.getInt("swHour", 0);
        // A stored interval defaults to 10 seconds, which the seek bar shows as progress 9.
        recordInterval = (byte) prefs.getInt("bty_rec_interval", 10);
        maxGauss = (short) prefs.getInt("mag_max", 0);
        // 1000 marks an unset minimum, matching the check below.
        minGauss = (short) prefs.getInt("mag_min", 1000);
        avgGauss = (short) prefs.getInt("mag_avg", 0);
        sampleCount = prefs.getInt("mag_count", 0);
        startTime = prefs.getLong("lnStartDate", 0);
        endTime = prefs.getLong("lnEndDate", 0);
        recordsCache = prefs.getString("abr2309", "");
        gaussUnit = prefs.getString("gaussUnit", getString(R.string.uT));
        firstRun = prefs.getBoolean("FGL923012", true);

        if (gaussUnit.equals("mG")) {
            unitScale = 10;
        }

        LinearLayout ButtonContainer1, ButtonContainer2;

        //connect with xml
        ButtonContainer1 = findViewById(R.id.lo_button_1);
        ButtonContainer2 = findViewById(R.id.lo_button_2);
        tvTime = findViewById(R.id.tv_time);
        SeekBar sbInterval = findViewById(R.id.sb_interval);
        tvInterval = findViewById(R.id.tv_interval);
        tvMax = findViewById(R.id.tv_max);
        tvMin = findViewById(R.id.tv_min);
        tvAvg = findViewById(R.id.tv_avg);
        tvAccumulate = findViewById(R.id.tv_accu);
        tvGaussMeter = findViewById(R.id.tv_gauss_meter);

        tvAvg.setText(getString(R.string.average) + ": " + avgGauss * unitScale + " " + gaussUnit);
        tvAccumulate.setText(getString(R.string.accumulate) + ": " + sampleCount);
        // Parts are not zero-padded, so 1 hour 5 minutes 3 seconds shows as 1:5:3.
        tvTime.setText(hours + ":" + minutes + ":" + seconds);
        tvMax.setText(getString(R.string.max) + ": " + maxGauss * unitScale + " " + gaussUnit);
        if (minGauss == 1000) {
            tvMin.setText(getString(R.string.min) + ": 0 " + gaussUnit);
        } else {
            tvMin.setText(getString(R.string.min) + ": " + minGauss * unitScale + " " + gaussUnit);
        }

        // Create Dynamic buttons
        for (int i = 0; i < 5; i++) {
            // Each button gets its own listener, but all share this switch on the view id.
            View.OnClickListener buttonListener = new View.OnClickListener() {

                public void onClick(View arg0) {
                    int getId = arg0.getId();
                    switch (getId) {
                        // start
                        case 200:
                            // Start acts only when bound and idle; it recolors the Start button,
                            // flags the service as running and asks for recalibration.
                            if (serviceBound && !service.running) {
                                buttons[0].setBackgroundResource(R.drawable.shape_rect_yd);
                                service.running = true;
                                stopped = false;
                                buttons[0].setTextColor(Color.YELLOW);
                                showRecalibrateDialog();
                                if (startTime == 0) {
                                    startTime = System.currentTimeMillis();
                                }
                            }
                            break;
                        // stop
                        case 201:
                            // Stop acts only during a measurement; it restores the Start button
                            // look, ends recording in the service and stamps endTime.
                            if (serviceBound && service.running) {
                                buttons[0].setBackgroundResource(R.drawable.shape_btn_sel); // default value
                                service.running = false; // default value
                                stopped = true;
                                buttons[0].setTextColor(Color.LTGRAY);
                                service.stopRecording();
                                endTime = System.currentTimeMillis();
                            }
                            break;
                        // reset
                        case 202:
                            resetData();
                            break;

                        // data
                        case 203:
                            // Marked stopped before leaving so onPause neither sends the service
                            // to the background nor takes the wake lock.
                            stopped = true;
                            openComDataScreen();
                            break;

                        // settings
                        case 204:
                            stopped = true;
                            openCldScreen();
                            break;

                        default:
                            break;
                    }
                }
            };

            // Android Dynamic Create Button
            buttons[i] = new Button(this);

            buttons[i].setId(i + 200);
            buttons[i].setOnClickListener(buttonListener);

            buttons[i].setTextSize(textSize);
            buttons[i].setTextColor(Color.LTGRAY);
            // Three buttons share a row, e.g. width 1080 px and dipPx 3 give (1080 - 36) / 3 = 348
            // px each.
            buttons[i].setWidth((screenWidth - (12 * dipPx)) / 3); // condition button fixed in screen

            buttons[i].setBackgroundResource(R.drawable.shape_btn_sel);

        }

        buttons[0].setTextSize(textSize + 3);
        buttons[1].setTextSize(textSize + 3);
        buttons[2].setTextSize(textSize + 3);
        // Data and Settings share the second row, half the screen width each.
        buttons[3].setWidth(screenWidth / 2);
        buttons[4].setWidth(screenWidth / 2);

        buttons[0].setText(getString(R.string.btStart));// Start Measurement
        buttons[1].setText(getString(R.string.btStop));// Stop sensor
        buttons[2].setText(getString(R.string.btReset));// Reset Value

        buttons[3].setText(getString(R.string.data));
        buttons[4].setText(getString(R.string.Setting));

        ButtonContainer1.addView(buttons[0]);
        ButtonContainer1.addView(buttons[1]);
        ButtonContainer1.addView(buttons[2]);

        ButtonContainer2.addView(buttons[3]);
        ButtonContainer2.addView(buttons[4]);

        // ------ seek bar start
        sbInterval.setProgress(recordInterval - 1); // progress 0 is an interval of 1 second
        // Progress 0 to 59 maps to intervals of 1 to 60 seconds.
        sbInterval.setMax(59);

        tvInterval.setText(getString(R.string.recInt) + ": " + recordInterval + getString(R.string.second));

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvInterval.setText(getString(R.string.recInt) + ": " + (progress + 1) + getString(R.string.second));
                // The interval is kept locally for saving and also pushed to the service when
                // bound; 60 fits in a byte.
                recordInterval = (byte) (progress + 1);
                if (serviceBound) service.recordInterval = (byte) (progress + 1);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        // ---- end select seek bar

        //Start service
        startSensorService();

        // Show start dialog
        if (firstRun) {
            // firstRun is cleared first so any save from here on stores false and the dialog
            // appears only once.
            firstRun = false;
            saveState();

            showPowerSavingDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the service when leaving by any path other than back, which already stopped it.
        if (serviceBound) {
            stopSensorService();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // During a measurement the service is told to work in the background and the wake lock
        // keeps the CPU running while the screen is hidden; state is saved either way.
        if (!stopped && serviceBound) {

            showToast(getString(R.string.bgNotifi));
            service.runInBackground(null);

            wakeLock.acquire();
        }
        saveState();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The lock is needed only while paused, so it is dropped on return.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (serviceBound) {
            service.runInForeground();
        } else {
            // When not yet bound, binding is retried after 200 ms; a failure is shown in the error
            // dialog.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        startSensorService();
                    } catch (Exception e) {
                        showError(e.toString());
                    }
                }
            }, 200L);
        }
    }

    // Ask to reset all recorded data
    public void resetData() {
        // Confirmation dialog; on OK the service counters, times, labels and stored records are
        // cleared, and Cancel leaves everything as it was.
        dialogBuilder = new AlertDialog.Builder(this).setMessage(getString(R.string.btReset) + " ?")
                .setCancelable(false).setPositiveButton(getString(R.string.btOK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (serviceBound) {
                            service.resetMeasurements();
                        }
                        // Both times go back to 0 so the next Start records a fresh startTime.
                        endTime = 0;
                        startTime = 0;

                        tvAccumulate.setText(getString(R.string.accumulate) + ": 0");
                        tvAvg.setText(getString(R.string.average) + ": 0 " + gaussUnit);
                        tvMax.setText(getString(R.string.max) + ": 0 " + gaussUnit);
                        tvMin.setText(getString(R.string.min) + ": 0 " + gaussUnit);
                        tvTime.setText("0:0:0");

                        clearRecords();
                    }
                }).setNegativeButton(getString(R.string.btCancel), null);
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }
}
