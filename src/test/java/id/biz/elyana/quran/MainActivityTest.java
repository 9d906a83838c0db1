/*
 * Runs MainActivity under Robolectric and drives its JavaScript bridge by reflection, as the
 * page's script would. The tests check that prayer-time syncs land in shared preferences and
 * redraw a placed widget, and that the compass streams headings to the page through evaluated
 * JavaScript. Each test first calls launch with its own set of shadow sensors, then calls bridge
 * methods and feeds sensor events. The heading the page received is read back by parsing the last
 * evaluated script.
 */
package id.biz.elyana.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * Held as Object because its class is never named here; it is reached only through the call
     * helper's reflection.
     */
    private Object bridge;

    /** Starts MainActivity as the launcher does, on a device with the given sensors. */
    private void launch(int... sensorTypes) {
        // Sensors are added before the activity is built, so they are present from its creation
        // on.
        for (int type : sensorTypes) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        // setup() drives the activity through create, start and resume, which the pause and resume
        // test relies on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // This is null if nothing was registered under this name, which
        // launcherStartRegistersTheBridge checks.
        bridge = shadowOf(webView).getJavascriptInterface("TartilaNativeBridge");
    }

    /** Calls a bridge method as the page does. */
    private Object call(String name, Object... args) throws Exception {
        // The first public method with a matching name is used, whatever its parameters, so an
        // overloaded name would pick whichever getMethods lists first.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // This lets invoke succeed even when the bridge's own class is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void send(int type, float... values) {
        // Every event carries timestamp 1, so anything in the activity that tells events apart by
        // time cannot be using this field.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
        // Idling the main looper runs any work the listener posted, so the page update is visible
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A rotation vector that turns the device to the given compass heading. */
    private void sendHeading(double degrees) {
        // This is a quaternion for a rotation about the z axis by minus the heading, since azimuth
        // grows clockwise. For 90, half is -π/4, giving z = -0.7071 and w = 0.7071.
        double half = Math.toRadians(-degrees) / 2;
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, (float) Math.sin(half), (float) Math.cos(half));
    }

    /** The heading last sent to the page's window.onNativeCompassUpdate. */
    private float pageHeading() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // For a script such as window.onNativeCompassUpdate(90.0), the text between the last '('
        // and ')' is 90.0.
        return Float.parseFloat(js.substring(js.lastIndexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void launcherStartRegistersTheBridge() {
        launch();
        assertNotNull(bridge);
    }

    @Test
    public void syncStoresTimesAndRedrawsPlacedWidget() throws Exception {
        // At 9:00 Subuh has passed, so Dzuhur at 09:45 is next, 45 minutes away, shown as -00:45.
        TartilaWidgetProviderTest.clockAt(9, 0);
        // The widget is placed before the sync, so the sync itself must redraw the existing
        // instance.
        View widget = TartilaWidgetProviderTest.placeWidget(context);
        launch();
        call("syncWidgetPrayerTimes", "Bandung", "04:10", "09:45", "15:00", "17:50", "19:00");
        assertEquals("Bandung", context.getSharedPreferences(TartilaWidgetProvider.PREFS_NAME, 0).getString("kota", null));
        assertEquals("Dzuhur\n09:45", TartilaWidgetProviderTest.text(widget, R.id.widget_next_prayer));
        assertEquals("-00:45", TartilaWidgetProviderTest.text(widget, R.id.widget_countdown));
    }

    @Test
    public void emptyOrNullSyncValueKeepsTheStoredTime() throws Exception {
        launch();
        call("syncWidgetPrayerTimes", "Bandung", "04:10", "11:45", "15:00", "17:50", "19:00");
        // Null and empty values leave the stored ones in place, so only dzuhur changes, to 12:01.
        call("syncWidgetPrayerTimes", null, "", "12:01", null, "", "");
        SharedPreferences prefs = context.getSharedPreferences(TartilaWidgetProvider.PREFS_NAME, 0);
        assertEquals("Bandung", prefs.getString("kota", null));
        assertEquals("04:10", prefs.getString("subuh", null));
        assertEquals("12:01", prefs.getString("dzuhur", null));
        assertEquals("19:00", prefs.getString("isya", null));
    }

    @Test
    public void compassSendsHeadingsToThePageUntilStopped() throws Exception {
        launch(Sensor.TYPE_ROTATION_VECTOR);
        // The result comes back boxed, so it is compared with true as an Object.
        assertEquals(true, call("hasCompassSensor"));
        call("startCompass");
        sendHeading(90);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.onNativeCompassUpdate("));
        assertEquals(90f, pageHeading(), 0.01f);
        call("stopCompass");
        // The activity itself is the sensor listener, so its absence proves stopCompass
        // unregistered it.
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
    }

    @Test
    public void withoutRotationVectorAccelerometerAndMagnetometerGiveTheHeading() throws Exception {
        launch(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals(true, call("hasCompassSensor"));
        call("startCompass");
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // An accelerometer reading alone yields no heading and no script call.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // With gravity on +z the device lies flat. A field along -x and -z makes east point along
        // +y, the top of the device, so the azimuth is 90.
        send(Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
        assertEquals(90f, pageHeading(), 0.01f);
    }

    @Test
    public void headingIsSmoothedTheShortWayAcrossNorth() throws Exception {
        launch(Sensor.TYPE_ROTATION_VECTOR);
        call("startCompass");
        sendHeading(350);
        // Waiting past the 33 ms throttle keeps the second event. All events share timestamp 1, so
        // the throttle goes by wall time.
        Thread.sleep(40);
        sendHeading(10);
        // 359 lies 9 degrees past 350 along the 20-degree arc through north; smoothing the long
        // way would land below 350.
        assertEquals(359f, pageHeading(), 0.01f);
    }

    @Test
    public void eventsWithin33msOfTheLastHeadingAreDropped() throws Exception {
        launch(Sensor.TYPE_ROTATION_VECTOR);
        call("startCompass");
        sendHeading(90);
        // Sent straight after the first, this one falls inside the throttle window and is dropped,
        // so the page keeps 90.
        sendHeading(180);
        assertEquals(90f, pageHeading(), 0.01f);
    }

    @Test
    public void pauseUnregistersAndResumeRegistersAgain() throws Exception {
        launch(Sensor.TYPE_ROTATION_VECTOR);
        call("startCompass");
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
        // Resume registers the listener again without startCompass being called a second time.
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(controller.get()));
    }
}
