package com.jalrino.compass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/**
 * Recording service behind Capture. It listens to the magnetometer from creation. While running,
 * a one-second tick advances the clock and every recordInterval seconds one sample is stored in
 * tbmg29dk2; max, min, average and count are taken over the stored samples.
 */
public class C_Service extends Service implements SensorEventListener {
    /** Capture's view of the readings and counters. */
    public interface SensorListener {
        void onMagneticUpdate(short magnetic, String timeStr, short max, short min);
        void onAverageUpdate(short avg, int count);
        void onGaussUpdate(short gauss);
    }

    public class LocalBinder extends Binder {
        C_Service getService() {
            return C_Service.this;
        }
    }

    boolean running = false;
    byte seconds, minutes;
    int hours;
    byte recordInterval = 10;
    /**
     * 1000 is Capture's "no minimum yet".
     */
    short magMax = 0, magMin = 1000, magAvg = 0;
    int magCount = 0;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler();
    private SensorManager sensorManager;
    private Sensor magneticSensor;
    private SensorListener listener;
    /** Open for the service's lifetime, so a sample does not reopen the database */
    private TimestampDbHelper dbHelper;
    /** Strength of the latest reading */
    private short current = 0;
    /** Sum of the stored samples, for the average */
    private long total = 0;
    /** Seconds since the last stored sample */
    private int elapsed = 0;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (running) {
                if (++seconds == 60) {
                    seconds = 0;
                    if (++minutes == 60) {
                        minutes = 0;
                        hours++;
                    }
                }
                if (++elapsed >= recordInterval) {
                    elapsed = 0;
                    storeSample(current);
                }
                if (listener != null) {
                    listener.onMagneticUpdate(current, hours + ":" + minutes + ":" + seconds, magMax, magMin);
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Stores (timestamp in ms, value) and updates max, min, average and count.
     */
    private void storeSample(short value) {
        ContentValues row = new ContentValues();
        row.put("timestamp", System.currentTimeMillis());
        row.put("gaussValue", value);
        dbHelper.getWritableDatabase().insert("tbmg29dk2", null, row);
        if (value > magMax) magMax = value;
        if (value < magMin) magMin = value;
        magCount++;
        total += value;
        magAvg = (short) (total / magCount);
        if (listener != null) {
            listener.onAverageUpdate(magAvg, magCount);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        dbHelper = new TimestampDbHelper(this, "SP3085T.db3", 1);
        recalibrate();
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        sensorManager.unregisterListener(this);
        runInForeground();
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    void setListener(SensorListener listener) {
        this.listener = listener;
    }

    /**
     * @return 1 when the device has no magnetometer, else 0
     */
    int getSensorState() {
        return (magneticSensor == null) ? 1 : 0;
    }

    void restoreState(byte seconds, byte minutes, int hours, int count, short max, short min, short avg, byte interval) {
        this.seconds = seconds;
        this.minutes = minutes;
        this.hours = hours;
        this.magCount = count;
        this.magMax = max;
        this.magMin = min;
        this.magAvg = avg;
        this.recordInterval = interval;
        total = (long) avg * count;
    }

    /** Stops the magnetometer input while the recalibration hint is open. */
    void prepareRecalibration() {
        sensorManager.unregisterListener(this);
    }

    /** Starts the magnetometer input again. */
    void recalibrate() {
        if (magneticSensor != null) {
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /** Called once running is false: the next start counts a full interval before its first sample. */
    void stopRecording() {
        elapsed = 0;
    }

    void resetMeasurements() {
        seconds = minutes = 0;
        hours = 0;
        magMax = magAvg = 0;
        magMin = 1000;
        magCount = 0;
        total = 0;
        elapsed = 0;
    }

    /**
     * Keeps the recording going while Capture is left: a foreground notification that opens
     * Capture. A null text shows bgNotifi.
     */
    void runInBackground(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("rec", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "rec");
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Capture.class),
                PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text == null ? getString(R.string.bgNotifi) : text)
                .setContentIntent(open);
        startForeground(1, builder.build());
    }

    void runInForeground() {
        stopForeground(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        current = (short) Math.sqrt(x * x + y * y + z * z);
        if (!running && listener != null) {
            listener.onGaussUpdate(current);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
