/*
 * Runs the app in Robolectric as a phone driven by text commands. A Phone registers its shadow
 * sensors and launches the launcher activity, creating and binding each manifest service before an
 * activity opens. It turns commands into clicks, typing, seek and pick changes, flings, keys,
 * sensor events and clock steps. After each command settle joins new worker threads, runs the main
 * looper, follows started activities and stopped services, and show renders the dialog, the
 * screen, images, web pages, the latest toast and the last outside intent as the returned text.
 * Start and main feed it from standard input.
 */
package com.jalrino.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone, for the app under Robolectric: it launches the manifest's launcher activity and each
 * activity the app starts, creates and binds the app's services, and reads commands (one a line)
 * as the screen, touch, keys, sensors and clock. The tests drive the app through it too.
 */
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    ActivityController<? extends Activity> current;
    /**
     * Keyed by the service class name from the manifest; an entry lasts until the app stops that
     * service.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app sent outside itself (browser, store, chooser), newest last */
    final List<Intent> outside = new ArrayList<>();
    /** Threads that ran before the last command: the app's network threads are the new ones */
    private Set<Thread> known = new HashSet<>(Thread.getAllStackTraces().keySet());
    /**
     * Set by the home command: the activity is already paused and stopped, so open must neither
     * pause nor close it again.
     */
    private boolean home;
    /**
     * Activities that finished inside onCreate and were never started; they are never paused, and
     * close destroys them without a stop.
     */
    private final Set<ActivityController<? extends Activity>> createdOnly = new HashSet<>();

    /** A phone with the given sensors; with none given, magnetometer, accelerometer and orientation. */
    public Phone(int... sensorTypes) {
        if (sensorTypes.length == 0) {
            sensorTypes = new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION};
        }
        for (int type : sensorTypes) {
            // Each type is added to the shadow sensor manager, so getDefaultSensor finds it and
            // the sensor command can send it readings.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // Android connects a ServiceConnection once; delivered at bind time, a bind retried before
        // the connection arrives (Capture.onResume) finds it bound, as on the phone
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        String server = System.getProperty("server");
        // Only a non-empty property is stored; without one, the preferences stay as they are.
        if (server != null && !server.isEmpty()) {
            app.getSharedPreferences("Compass", Context.MODE_PRIVATE).edit().putString("FEHOIEhhfdfe", server).commit();
        }
    }

    /** Starts the launcher activity with the Intent a launcher sends; returns the screen. */
    public String launch() {
        // The package manager's launch intent opens whichever activity the manifest marks as
        // launcher; NEW_TASK matches what a launcher adds.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(intent);
        // Settling before show follows activities that the launched one starts at once, such as a
        // splash handing over.
        settle();
        return show();
    }

    public Activity activity() {
        // Null once the app has closed.
        return current == null ? null : current.get();
    }

    private void open(Intent intent) {
        // an activity the home key left is stopped already
        ActivityController<? extends Activity> previous = home ? null : current;
        home = false;
        // Android pauses the current activity before the next one is created
        if (previous != null && !createdOnly.contains(previous)) {
            previous.pause();
        }
        // Services exist before the activity is created, so a bind in onCreate already finds a
        // registered binder.
        startServices();
        try {
            // Needs an explicit component in the intent; settle only passes intents whose
            // component lies in the app's package.
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        current.create();
        // Android takes an activity that finishes in onCreate no further
        if (current.get().isFinishing()) {
            createdOnly.add(current);
        } else {
            current.start().postCreate(null).resume().visible();
        }
        // The previous activity closes only after the new one is resumed and visible, matching
        // Android's order.
        if (previous != null) {
            close(previous);
        }
    }

    private void close(ActivityController<? extends Activity> c) {
        // An activity that never started is only destroyed; a finishing one is stopped and
        // destroyed; any other is only stopped, so the back stack keeps it.
        if (createdOnly.remove(c)) {
            c.destroy();
        } else if (c.get().isFinishing()) {
            c.stop().destroy();
        } else {
            c.stop();
        }
    }

    /** The manifest's services, created and bound as Android binds them. */
    private void startServices() {
        try {
            ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            // services is null when the manifest declares none.
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                if (!services.containsKey(info.name)) {
                    Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
                    // Each service is created once and kept, so its state lasts across activities.
                    ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
                    services.put(info.name, sc);
                    ComponentName name = new ComponentName(app, cls);
                    // Registering the binder makes later bindService calls for this component
                    // receive it directly.
                    shadowOf(app).setComponentNameAndServiceForBindService(name, sc.get().onBind(new Intent().setComponent(name)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's threads finish and its posts run, and follows the activities it starts. */
    void settle() {
        // Runs at most 50 rounds. An opened activity can start threads and posts of its own, so
        // the loop repeats until a round finds nothing left to do.
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A new thread is one not in known that is alive and named with the Thread- prefix
                // Java gives unnamed threads; Timer- threads are left running. Each one is joined
                // for up to 20 seconds.
                if (!known.contains(t) && t.isAlive() && t.getName().startsWith("Thread-")) {
                    busy = true;
                    try {
                        t.join(20000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Runs the main looper's tasks that are due, without moving the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                busy = true;
                // Activities of the app's own package are opened; any other intent is only
                // recorded in outside.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    open(next);
                } else {
                    outside.add(next);
                }
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                // A stopped service is destroyed and dropped, so the next open creates it afresh.
                ServiceController<? extends Service> sc = services.remove(stopped.getComponent().getClassName());
                if (sc != null) {
                    sc.destroy();
                }
            }
            // An activity that finished without starting another is paused, unless it never
            // started, and closed; current becomes null, which show renders as (app closed).
            if (current != null && current.get().isFinishing() && next == null) {
                if (!createdOnly.contains(current)) current.pause();
                close(current);
                current = null;
            }
            if (!busy) {
                break;
            }
        }
        // Threads alive now, including any that outlasted their join, count as known for the next
        // command.
        known = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Runs one command and returns what the screen then shows. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+");
        // rest is the text after the command word with its inner spaces kept, so 'tap Log in'
        // looks for the label 'Log in'.
        String rest = line.trim().substring(w[0].length()).trim();
        switch (w[0]) {
            case "show":
                return show();
            case "launch":
                return launch();
            case "tap":
                View v = find(rest);
                if (v == null) {
                    return "no view " + rest + "\n" + show();
                }
                // The click goes to the clickable view that find returned, which may be an
                // ancestor of the labelled view.
                v.performClick();
                break;
            case "type":
                List<View> edits = visible(EditText.class);
                ((EditText) edits.get(Integer.parseInt(w[1]) - 1)).setText(rest.substring(w[1].length()).trim());
                break;
            case "seek":
                SeekBar bar = (SeekBar) visible(SeekBar.class).get(0);
                // The listener gets start and stop tracking around the change, as a drag would, so
                // code that acts on stop sees the new progress.
                SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
                if (l != null) l.onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(w[1]));
                if (l != null) l.onStopTrackingTouch(bar);
                break;
            case "pick":
                List<View> stars = visible(RatingBar.class);
                // A visible RatingBar takes the number as stars; otherwise the first visible
                // Spinner moves to that position.
                if (!stars.isEmpty()) {
                    ((RatingBar) stars.get(0)).setRating(Integer.parseInt(w[1]));
                } else {
                    Spinner spinner = (Spinner) visible(Spinner.class).get(0);
                    int n = Integer.parseInt(w[1]);
                    spinner.setSelection(n);
                    if (spinner.getOnItemSelectedListener() != null) {
                        // The listener is called directly, with position and id both n, so the
                        // selection takes effect within this command.
                        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), n, n);
                    }
                }
                break;
            case "fling":
                // Any word other than left flings right.
                fling("left".equals(w[1]) ? -1 : 1);
                break;
            case "back":
                Dialog d = dialog();
                // Back is sent as a down and then an up key event, to the open dialog if there is
                // one, else to the activity.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (d != null) d.dispatchKeyEvent(key);
                    else current.get().dispatchKeyEvent(key);
                }
                break;
            case "home":
                // Only pauses and stops; the home flag keeps open and return from treating the
                // activity as still running.
                current.pause().stop();
                home = true;
                break;
            case "return":
                // return brings the activity stopped by home back through restart, start and
                // resume.
                current.restart().start().resume();
                home = false;
                break;
            case "sensor":
                // Any word other than magnetic or accelerometer means the orientation sensor.
                int type = w[1].equals("magnetic") ? Sensor.TYPE_MAGNETIC_FIELD
                        : w[1].equals("accelerometer") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_ORIENTATION;
                Sensor sensor = sensors.getDefaultSensor(type);
                if (sensor == null) {
                    return "no " + w[1] + " sensor\n" + show();
                }
                // Exactly three values are read, for example 'sensor magnetic 30 0 40'.
                float[] values = {Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])};
                shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                break;
            case "wait":
                // The wait runs in 100 ms steps, rounded: 0.5 gives 5 steps and 2 gives 20.
                long steps = Math.round(Double.parseDouble(w[1]) * 10);
                for (long i = 0; i < steps; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // java.util.Timer keeps real time
                    if (timerRunning()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    settle();
                }
                break;
            default:
                return "unknown command: " + w[0] + "\n";
        }
        settle();
        return show();
    }

    private static boolean timerRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its unnamed threads Timer- followed by a number.
            if (t.getName().startsWith("Timer-") && t.isAlive()) return true;
        }
        return false;
    }

    private void fling(int direction) {
        Activity a = current.get();
        View root = a.getWindow().getDecorView();
        // A horizontal drag at mid height plus one pixel, from x 700 to 100 for left or from 100
        // to 700 for right, over 50 ms. For left, the moves pass 580, 460, 340 and 220, each 120
        // px apart.
        float y = root.getHeight() / 2f + 1, from = direction < 0 ? 700 : 100, to = direction < 0 ? 100 : 700;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The open dialog of the activity in front, if any */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first, and only a dialog still showing and made with the front activity
        // counts, so dialogs of activities behind it are ignored.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i)) == activity()) return shown.get(i);
        }
        return null;
    }

    /** The activity whose context the dialog was made with */
    private static Context owner(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        // The dialog's root comes first, so visible, find and show put its views ahead of the
        // screen's.
        if (d != null) roots.add(d.getWindow().getDecorView());
        if (current != null) roots.add(current.get().getWindow().getDecorView());
        return roots;
    }

    /** The visible views of the open dialog, then of the screen, in order */
    List<View> visible(Class<? extends View> kind) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) collect(root, kind, found);
        return found;
    }

    private static void collect(View v, Class<? extends View> kind, List<View> found) {
        // A view that is not VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), kind, found);
        }
    }

    /**
     * The visible view whose text, id name or id number is the given one, dialog first; a touch on
     * it reaches its first clickable ancestor.
     */
    public View find(String label) {
        // A view matches by its text, its id number or its resource entry name. From a match the
        // walk climbs to the first clickable ancestor; a match with none is skipped and the search
        // goes on.
        for (View v : visible(View.class)) {
            boolean named = v instanceof TextView && label.equals(((TextView) v).getText().toString())
                    || v.getId() != View.NO_ID && (label.equals(String.valueOf(v.getId())) || label.equals(idName(v)));
            for (View t = v; named && t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
                if (t.isClickable()) return t;
            }
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        // Ids with a zero top byte are not resource ids, for example those from
        // View.generateViewId, so they are named by number.
        if (v.getId() >>> 24 == 0) return String.valueOf(v.getId());
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            // An id with no resource entry falls back to its number.
            return String.valueOf(v.getId());
        }
    }

    /** What the screen shows: the activity, the open dialog's texts, the screen's texts, the last toast */
    public String show() {
        StringBuilder out = new StringBuilder("== ").append(current == null ? "(app closed)" : current.get().getClass().getSimpleName()).append('\n');
        if (dialog() != null) out.append("[dialog]\n");
        List<View> roots = roots();
        for (View root : roots) {
            // When a dialog is open, [screen] separates the activity's views from the dialog's.
            if (root != roots.get(0)) out.append("[screen]\n");
            List<View> views = new ArrayList<>();
            collect(root, View.class, views);
            for (View v : views) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                // Seek, rating and spinner views render their state instead of text.
                if (v instanceof SeekBar) text = "seek " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
                if (v instanceof RatingBar) text = "stars " + ((RatingBar) v).getRating();
                if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) text = "pick " + ((Spinner) v).getSelectedItem();
                // A clickable leaf with no text renders as its id name in brackets, such as
                // [btnBack], which tap also accepts as a label.
                if (text.isEmpty() && v.isClickable() && !(v instanceof ViewGroup)) text = "[" + idName(v) + "]";
                // Disabled views get an (off) prefix, and line breaks become ' / ', so a two-line
                // profile text reads 'Name: … / User ID: …'.
                if (!text.isEmpty()) out.append(v.isEnabled() ? "  " : "  (off) ").append(text.replace("\n", " / ")).append('\n');
                if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                    int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                    // Only drawables made from a resource are named by their entry.
                    if (res > 0) out.append("  (image ").append(app.getResources().getResourceEntryName(res)).append(")\n");
                }
                if (v instanceof WebView) {
                    ShadowWebView web = shadowOf((WebView) v);
                    if (web.getLastLoadedUrl() != null) out.append("  (web ").append(web.getLastLoadedUrl()).append(")\n");
                    else if (web.getLastLoadData() != null || web.getLastLoadDataWithBaseURL() != null) out.append("  (web data)\n");
                }
            }
        }
        if (ShadowToast.getLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        // The last outside intent is shown in its URI form.
        if (!outside.isEmpty()) out.append("intent: ").append(outside.get(outside.size() - 1).toUri(0)).append('\n');
        return out.toString();
    }

    /** The start: the app under Robolectric, driven by the lines of standard input. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            Phone phone = new Phone();
            System.out.print(phone.launch());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines and lines starting with # are skipped; each other line is echoed
                // with '> ' before the screen it produces.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                System.out.print(phone.run(line));
            }
        }
    }

    public static void main(String[] args) {
        // what surefire's argLine gives the tests
        System.getProperties().putIfAbsent("robolectric.usePreinstrumentedJars", "false");
        // putIfAbsent lets -D options given on the command line take precedence.
        System.getProperties().putIfAbsent("javax.net.ssl.trustStore", "stubs/server/truststore.p12");
        System.getProperties().putIfAbsent("javax.net.ssl.trustStorePassword", "changeit");
        // Running Start.start as a single JUnit request lets the Robolectric runner set up the
        // Android environment; the exit code is 0 only when it succeeds.
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
