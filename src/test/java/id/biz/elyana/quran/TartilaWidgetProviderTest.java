/*
 * Tests the home-screen widget by writing prayer times to its shared preferences, faking the wall
 * clock through the default time zone, and placing a widget with Robolectric's shadow
 * AppWidgetManager. The values shown are then read from the TextViews of the inflated view.
 * widgetAt commits the times and sets the clock before placing, because the view is read right
 * after it is created. The static helpers are also used by MainActivityTest.
 */
package id.biz.elyana.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TartilaWidgetProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The widget reads the wall clock: a time zone is chosen so that it reads hour:minute now. */
    static void clockAt(int hour, int minute) throws InterruptedException {
        // Near the end of a minute it waits 6 s, so the minute cannot roll over between computing
        // the offset and the widget reading the clock.
        if (new Date().getTime() % 60000 > 55000) Thread.sleep(6000);
        // The offset is target minus UTC minutes of the day, mod 1440. At UTC 22:00, a target of
        // 9:00 gives 540 - 1320 = -780, and floorMod gives 660, so the zone is GMT+11:00.
        long offset = Math.floorMod(hour * 60 + minute - new Date().getTime() / 60000 % 1440, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    static View placeWidget(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // createWidget inflates the layout and has the provider update it, so the returned view
        // already shows the rendered values.
        return shadowOf(mgr).getViewFor(shadowOf(mgr).createWidget(TartilaWidgetProvider.class, R.layout.widget_tartila));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private View widgetAt(int hour, int minute, String... times) throws InterruptedException {
        String[] names = {"subuh", "dzuhur", "ashar", "maghrib", "isya"};
        SharedPreferences.Editor editor =
                context.getSharedPreferences(TartilaWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit();
        // times[i] goes to names[i], so passing fewer times leaves the later keys unset.
        for (int i = 0; i < times.length; i++) editor.putString(names[i], times[i]);
        editor.commit();
        clockAt(hour, minute);
        return placeWidget(context);
    }

    @Test
    public void placedWidgetShowsDateNextPrayerAndCountdown() throws Exception {
        View widget = widgetAt(13, 5, "04:30", "12:00", "15:20", "18:01", "19:15");
        // SimpleDateFormat uses the default time zone that clockAt set, so both sides agree on
        // today's date.
        assertEquals(new SimpleDateFormat("EEEE, d MMM", new Locale("id", "ID")).format(new Date()),
                text(widget, R.id.widget_date));
        assertEquals("Ashar\n15:20", text(widget, R.id.widget_next_prayer));
        // From 13:05 to Ashar at 15:20 is 2 hours 15 minutes.
        assertEquals("-02:15", text(widget, R.id.widget_countdown));
        assertEquals("2 jam 15 menit lagi", text(widget, R.id.widget_countdown_sub));
    }

    @Test
    public void afterIsyaTheNextIsTomorrowsSubuh() throws Exception {
        View widget = widgetAt(21, 0, "04:22", "11:48", "15:10", "17:55", "19:07");
        assertEquals("Subuh\n04:22", text(widget, R.id.widget_next_prayer));
        // From 21:00 to midnight is 3:00, plus 4:22 to tomorrow's Subuh, giving 7:22.
        assertEquals("-07:22", text(widget, R.id.widget_countdown));
        assertEquals("7 jam 22 menit lagi", text(widget, R.id.widget_countdown_sub));
    }

    @Test
    public void storedTimeThatDoesNotParseFallsBackToItsDefault() throws Exception {
        View widget = widgetAt(11, 30, "04:22", "siang");
        assertEquals("Dzuhur\nsiang", text(widget, R.id.widget_next_prayer));
        // The text keeps "siang", but the countdown runs from 11:30 to 11:48, the fallback time
        // used for Dzuhur.
        assertEquals("18 menit lagi", text(widget, R.id.widget_countdown_sub));
    }

    @Test
    public void tappingTheWidgetOpensMainActivity() {
        placeWidget(context).findViewById(R.id.widget_container).performClick();
        // This is null if no activity was started, and the next line would then throw.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
