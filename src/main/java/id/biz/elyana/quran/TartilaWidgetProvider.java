/*
 * Draws the home-screen widget with today's date, the next of five daily prayers and the time left
 * until it, from times kept in the TartilaWidgetPrefs preferences. updateAppWidget is static so
 * both the system's onUpdate and MainActivity's JavaScript sync can redraw a widget id. It reads
 * the stored times, turns each into minutes since midnight with parseToMinutes, and picks the
 * first one still ahead of now. Missing or unparsable times fall back to built-in defaults.
 */
package id.biz.elyana.quran;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * TartilaWidgetProvider
 * Home screen widget menampilkan waktu sholat berikutnya + countdown.
 * Di-update oleh: sistem + MainActivity.java saat data di-push
 * ke widget via JS interface.
 */
public class TartilaWidgetProvider extends AppWidgetProvider {

    // SharedPreferences yang dipakai widget untuk baca data waktu sholat
    public static final String PREFS_NAME    = "TartilaWidgetPrefs";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Each id the system passes gets its own full redraw.
        for (int id : ids) {
            updateAppWidget(context, mgr, id);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager mgr, int widgetId) {
        // Load layout
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tartila);

        // Intent ke MainActivity (buka app saat tap widget)
        Intent openApp = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the activity is started from outside one; request code 0 with
        // the same intent gives all widget instances one shared PendingIntent.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_container, pi);

        // ── Tanggal hari ini ──────────────────────────────────────────────────
        try {
            // The Indonesian locale makes the day and month names Indonesian.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMM", new Locale("id", "ID"));
            String today = sdf.format(new Date());
            views.setTextViewText(R.id.widget_date, today);
        } catch (Exception ignored) {}

        // ── Baca data waktu sholat dari SharedPreferences ────────────────────
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults apply until MainActivity has stored a value for the key; they match the
        // fallback hours and minutes passed to parseToMinutes below.
        String subuh   = prefs.getString("subuh",   "04:22");
        String dzuhur  = prefs.getString("dzuhur",  "11:48");
        String ashar   = prefs.getString("ashar",   "15:10");
        String maghrib = prefs.getString("maghrib", "17:55");
        String isya    = prefs.getString("isya",    "19:07");

        // ── Hitung sholat berikutnya & countdown ─────────────────────────────
        Calendar now = Calendar.getInstance();
        // Minutes since local midnight, so 20:00 is 1200.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        int mSubuh   = parseToMinutes(subuh,   4, 22);
        int mDzuhur  = parseToMinutes(dzuhur,  11, 48);
        int mAshar   = parseToMinutes(ashar,   15, 10);
        int mMaghrib = parseToMinutes(maghrib, 17, 55);
        int mIsya    = parseToMinutes(isya,    19, 7);

        String nextPrayerName;
        String nextPrayerTime;
        int nextMinutes;

        // The cascade assumes the five times ascend through the day; the first time strictly later
        // than now wins, so at exactly 11:48 Dzuhur counts as passed and Ashar is next.
        if (nowMinutes < mSubuh) {
            nextPrayerName = "Subuh";   nextPrayerTime = subuh;   nextMinutes = mSubuh;
        } else if (nowMinutes < mDzuhur) {
            nextPrayerName = "Dzuhur";  nextPrayerTime = dzuhur;  nextMinutes = mDzuhur;
        } else if (nowMinutes < mAshar) {
            nextPrayerName = "Ashar";   nextPrayerTime = ashar;   nextMinutes = mAshar;
        } else if (nowMinutes < mMaghrib) {
            nextPrayerName = "Maghrib"; nextPrayerTime = maghrib; nextMinutes = mMaghrib;
        } else if (nowMinutes < mIsya) {
            nextPrayerName = "Isya";    nextPrayerTime = isya;    nextMinutes = mIsya;
        } else {
            // After Isya the next prayer is tomorrow's Subuh: at 20:00 with Subuh 04:22 (262),
            // nextMinutes is 1702 and the gap 502 minutes.
            nextPrayerName = "Subuh";   nextPrayerTime = subuh;   nextMinutes = mSubuh + 1440; // +24jam
        }

        // Hitung selisih menit
        int diffMin = nextMinutes - nowMinutes;
        // Adds a day if the difference comes out negative.
        if (diffMin < 0) diffMin += 1440;
        int diffHour = diffMin / 60;
        int diffMinRem = diffMin % 60;

        // A gap of 502 minutes gives 8 hours and 22 minutes, shown as -08:22.
        String countdownStr = String.format(Locale.getDefault(), "-%02d:%02d", diffHour, diffMinRem);

        // ── Push ke RemoteViews ───────────────────────────────────────────────
        views.setTextViewText(R.id.widget_next_prayer,
                nextPrayerName + "\n" + nextPrayerTime);
        views.setTextViewText(R.id.widget_countdown, countdownStr);

        // The hour part is left out under an hour, so 45 minutes reads 45 menit lagi and 502 reads
        // 8 jam 22 menit lagi.
        String sub = (diffHour > 0 ? diffHour + " jam " : "") + diffMinRem + " menit lagi";
        views.setTextViewText(R.id.widget_countdown_sub, sub);

        // The countdown stays as computed here and changes only when this method runs again.
        mgr.updateAppWidget(widgetId, views);
    }

    // "HH:MM" → menit sejak 00:00
    private static int parseToMinutes(String t, int defH, int defM) {
        try {
            // A null string, a missing colon or a non-numeric part all throw and are caught,
            // returning the default; parts are not range-checked, and 05:30 gives 330.
            String[] parts = t.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return defH * 60 + defM;
        }
    }
}
