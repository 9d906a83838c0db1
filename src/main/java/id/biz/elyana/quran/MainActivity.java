/*
 * Hosts the Capacitor web app and adds a JavaScript object named TartilaNativeBridge through which
 * the page pushes prayer times into the widget's preferences and starts or stops a native compass.
 * The compass prefers one rotation-vector sensor and otherwise pairs accelerometer and
 * magnetometer readings. onSensorChanged throttles, smooths and forwards each heading to
 * window.onNativeCompassUpdate in the page. isCompassListening is shared by the start and stop
 * helpers and the lifecycle callbacks: onPause unregisters the listener but leaves the flag set so
 * onResume knows to re-register, and onDestroy stops everything.
 */
package id.biz.elyana.quran;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * True from a start request until stopNativeCompass, including while paused; it blocks double
     * registration and tells onResume whether to restart.
     */
    private boolean isCompassListening = false;

    /**
     * Latest accelerometer and magnetometer vectors, kept across events because the fallback
     * heading needs one of each and they arrive separately; the has-flags mark whether each has
     * been filled since the last stop.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;

    /**
     * Last smoothed heading in degrees from 0 to 360; -1 means none yet, so the first resolved
     * reading is sent unsmoothed.
     */
    private float lastHeading = -1.0f;
    private long lastHeadingUpdateTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize SensorManager for Native Compass
        try {
            // Failures here are swallowed, leaving any sensor not yet looked up null, so
            // hasCompassSensor and startNativeCompass act as if it were absent.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                // Fallback to Geomagnetic Rotation Vector if Rotation Vector is not supported
                if (rotationSensor == null) {
                    rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                }
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        } catch (Exception e) {
        }

        // Register JavaScript interface for widget daily update synchronization
        try {
            com.getcapacitor.Bridge bridge = getBridge();
            WebView webView = (bridge != null) ? bridge.getWebView() : null;
            if (webView != null) {
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void syncWidgetPrayerTimes(String kota, String subuh, String dzuhur, String ashar, String maghrib, String isya) {
                        try {
                            SharedPreferences prefs = MainActivity.this.getSharedPreferences(TartilaWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            // Null or empty arguments are skipped, so the value stored by an
                            // earlier sync survives; a call carrying only isya updates just that
                            // key.
                            if (kota != null && !kota.isEmpty()) editor.putString("kota", kota);
                            if (subuh != null && !subuh.isEmpty()) editor.putString("subuh", subuh);
                            if (dzuhur != null && !dzuhur.isEmpty()) editor.putString("dzuhur", dzuhur);
                            if (ashar != null && !ashar.isEmpty()) editor.putString("ashar", ashar);
                            if (maghrib != null && !maghrib.isEmpty()) editor.putString("maghrib", maghrib);
                            if (isya != null && !isya.isEmpty()) editor.putString("isya", isya);

                            // apply writes to disk asynchronously but updates the in-memory
                            // preferences at once, so updateAppWidget below, reading the same
                            // preferences file, already sees the new times.
                            editor.apply();

                            // Trigger widget refresh immediately on all app widgets
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainActivity.this);
                            ComponentName thisWidget = new ComponentName(MainActivity.this, TartilaWidgetProvider.class);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                            if (appWidgetIds != null && appWidgetIds.length > 0) {
                                for (int appWidgetId : appWidgetIds) {
                                    TartilaWidgetProvider.updateAppWidget(MainActivity.this, appWidgetManager, appWidgetId);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @JavascriptInterface
                    public void startCompass() {
                        // JavaScript interface methods run on a WebView background thread, so the
                        // work is posted to the UI thread, where the lifecycle callbacks also read
                        // and change isCompassListening.
                        runOnUiThread(() -> MainActivity.this.startNativeCompass());
                    }

                    @JavascriptInterface
                    public void stopCompass() {
                        runOnUiThread(() -> MainActivity.this.stopNativeCompass());
                    }

                    @JavascriptInterface
                    public boolean hasCompassSensor() {
                        return rotationSensor != null || magnetometer != null;
                    }
                }, "TartilaNativeBridge");
            }
        } catch (Exception ignored) {
        }
    }

    private void startNativeCompass() {
        if (sensorManager == null || isCompassListening) return;
        boolean registered = false;
        if (rotationSensor != null) {
            // registerListener returns false when registration fails; only then, or with no
            // rotation sensor, are the accelerometer and magnetometer registered as a pair.
            registered = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
        
        if (!registered) {
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Set even when nothing could be registered, so further start calls are ignored until a
        // stop.
        isCompassListening = true;
    }

    private void stopNativeCompass() {
        if (sensorManager == null || !isCompassListening) return;
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception ignored) {}
        isCompassListening = false;
        // Reset raw sensor state on stop
        hasGravity = false;
        hasGeomagnetic = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // Throttle frequent sensor events to prevent overloading the WebView main thread
        // to ~30 Hz (33ms interval)
        if (currentTime - lastHeadingUpdateTime < 33) {
            // Events inside the window are dropped before their values are copied, raw
            // accelerometer and magnetometer readings included; the window restarts only when a
            // heading is actually sent.
            return;
        }

        float azimuth = 0;
        boolean isHeadingResolved = false;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ||
            event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            azimuth = (float) Math.toDegrees(orientation[0]);
            // getOrientation gives azimuth in radians from -π to π; after conversion, adding 360
            // and taking the remainder maps -180..180 onto 0..360, so -90 becomes 270 and 45 stays
            // 45.
            azimuth = (azimuth + 360) % 360;
            isHeadingResolved = true;
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }

        // Fallback: compute azimuth from accelerometer and magnetometer readings
        if (!isHeadingResolved && hasGravity && hasGeomagnetic) {
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            // getRotationMatrix returns false when the readings give no orientation, such as in
            // free fall, and then no heading is sent for this event.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = (azimuth + 360) % 360;
                isHeadingResolved = true;
            }
        }

        if (isHeadingResolved) {
            float smoothedAzimuth = azimuth;

            if (lastHeading >= 0) {
                // Smooth out azimuth angle number flipping across 360/0 boundary
                float diff = smoothedAzimuth - lastHeading;
                // Takes the shorter way round: from a last 350 to a new 10, diff is -340 and
                // becomes 20, so h = 350 + 0.45 × 20 = 359 instead of swinging back through 180.
                if (diff > 180) diff -= 360;
                if (diff < -180) diff += 360;

                // Moves 45% of the way toward each new reading; the modulo wraps results past
                // either end, so last 2 and new 350 give diff -12, h = -3.4, stored as 356.6.
                float h = lastHeading + 0.45f * diff;
                smoothedAzimuth = (h + 360) % 360;
            }
            
            lastHeading = smoothedAzimuth;
            lastHeadingUpdateTime = currentTime;

            // Broadcast azimuth updates straight to the active WebView frontend
            final float finalAzimuth = smoothedAzimuth;
            try {
                com.getcapacitor.Bridge bridge = getBridge();
                WebView liveWebView = (bridge != null) ? bridge.getWebView() : null;
                if (liveWebView != null) {
                    liveWebView.post(() -> {
                        // The typeof check turns the call into a no-op while the page has not
                        // defined the handler.
                        String js = "if (typeof window.onNativeCompassUpdate === 'function') { " +
                                    "window.onNativeCompassUpdate(" + finalAzimuth + "); }";
                        liveWebView.evaluateJavascript(js, null);
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // startNativeCompass returns early while the flag is true, so it must be cleared first for
        // the listeners to be registered again.
        if (isCompassListening) {
            // Listeners were unregistered in onPause; allow re-registration
            isCompassListening = false;
            startNativeCompass();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is left true, which is how onResume knows to restart; hasGravity and
        // hasGeomagnetic are kept too, so after resuming the fallback may pair a fresh reading
        // with one from before the pause.
        if (sensorManager != null && isCompassListening) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters and clears the flags if the compass was running, and returns at once
        // otherwise.
        stopNativeCompass();
    }
}
