/*
 * Keeps appearance preferences in one private preferences file and turns them into a light or dark
 * palette, a short weather line and a battery line for the screen. Static helpers read that file
 * directly, so other code can ask for the theme or the cached weather without an instance. An
 * instance adds the settings dialog and weather fetching. Both use one single-thread executor for
 * network calls and post results back to the main thread, where counters for the dialog session
 * and the settings generation decide whether a late result still applies. Every saved change runs
 * the supplied callback so the owner can redraw, and destroy must be called when the activity
 * ends.
 */
package com.renvavan.cozycompanions;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// Owns the theme, optional local weather, and the settings dialog.
final class Appearance {
    private final Activity activity;
    /**
     * Runs on the main thread after a saved change or a finished fetch so the owner can redraw.
     * Fetch callbacks skip it once destroy has set dead.
     */
    private final Runnable changed;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Has a single worker, so city searches and weather fetches run one at a time in submission
     * order. shutdownNow in destroy interrupts the running one.
     */
    private final java.util.concurrent.ExecutorService network =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Holds the open city pickers so that closing settings, or destroy, can dismiss them. Each
     * picker removes itself when dismissed.
     */
    private final ArrayList<AlertDialog> choices = new ArrayList<>();
    private AlertDialog settings;
    /**
     * Bumped when settings opens and again when it is dismissed, so a search result that arrives
     * for an older dialog is dropped.
     */
    private int settingsSession;
    /**
     * Bumped on each successful save. A fetch started under an older value is not stored.
     */
    private int generation;
    /**
     * Epoch seconds before which an unforced refresh is skipped. It is set 900 seconds ahead when
     * a fetch starts and reset to 0 on save.
     */
    private long nextAttempt;
    /**
     * busy is true while a fetch is in flight and blocks a second one. dead is set by destroy and
     * silences every later callback.
     */
    private boolean busy, dead;
    /**
     * Empty means the last fetch succeeded. summary uses a non-empty value to show retry or
     * Cached.
     */
    private String error = "";

    Appearance(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        prefs = preferences(activity);
    }

    /**
     * Static helpers and instances share this file, so a value saved by the dialog is seen by the
     * static readers at once.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("appearance_v1", Context.MODE_PRIVATE);
    }

    static boolean dark(Context context) {
        SharedPreferences p = preferences(context);
        java.time.LocalTime now = java.time.LocalTime.now();
        boolean system = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Start and end are minutes after midnight, compared with the current local time in the
        // same unit. With the defaults 1200 and 420 the window runs from 20:00 to 07:00, and at
        // 21:30 the current value is 21*60+30 = 1290. Mode defaults to 2, the Follow system entry
        // of the dialog, which uses the night flag of the current configuration.
        return AppearanceRules.isDark(p.getInt("mode", 2), p.getInt("start", 1_200),
                p.getInt("end", 420), now.getHour() * 60 + now.getMinute(), system);
    }

    static void palette(Context context, boolean seasonal) {
        // Applies the dark decision and the holiday state to SoftUi's shared palette. The same
        // seasonal flag is passed to both.
        SoftUi.use(dark(context), seasonal);
        SoftUi.holiday(HolidayPanel.active(context, seasonal));
    }

    boolean smooth() {
        // Smooth transitions need all three: the user's switch, no quiet-animations flag in the
        // economy snapshot, and the system animator setting. If reading the snapshot throws, the
        // flag counts as off rather than blocking transitions.
        boolean quiet = false;
        try { quiet = EconomyStore.get(activity).snapshot().life.quietAnimations; }
        catch (Exception ignored) {}
        return prefs.getBoolean("smooth", true)
                && !quiet
                && ValueAnimator.areAnimatorsEnabled();
    }

    void toggle() {
        // Saves the opposite of the palette now in use as an explicit mode, 0 for Light or 1 for
        // Dark, which also leaves Follow system or Scheduled. commit is synchronous, so the
        // callback sees the new value. On failure the callback is skipped and the theme stays.
        if (!prefs.edit().putInt("mode", SoftUi.DARK ? 0 : 1).commit()) {
            notice("Couldn't save your theme.");
            return;
        }
        changed.run();
    }

    static boolean expressive(Context context) {
        return preferences(context).getBoolean("expressive_faces", true);
    }

    static boolean weatherMoments(Context context) {
        return preferences(context).getBoolean("weather_moments", true);
    }

    static long weatherStamp(Context context) {
        return preferences(context).getLong("fetched", 0);
    }

    static int weather(Context context) {
        SharedPreferences p = preferences(context);
        // Returns -1 unless weather is on, a place is saved and a reading exists, and also when
        // WeatherRules does not find the reading recent. Otherwise the class comes from the stored
        // code, temperature and day flag.
        if (!p.getBoolean("weather", false) || !p.getBoolean("place", false)
                || !p.getBoolean("has_weather", false)) return -1;
        long now = now(), fetched = p.getLong("fetched", 0);
        if (!WeatherRules.recent(now, fetched, p.getLong("observed", 0))) {
            return -1;
        }
        return WeatherRules.classify(p.getInt("code", -1),
                Double.longBitsToDouble(p.getLong("temp", 0)),
                p.getBoolean("day", true));
    }

    static String battery(Context context) {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last intent
            // without keeping any registration.
            android.content.Intent intent = context.registerReceiver(null,
                    new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            if (intent == null || !intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
                return "Battery unavailable";
            }
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Rejects missing or impossible values so the percent stays within 0 to 100.
            if (level < 0 || scale <= 0 || level > scale) return "Battery unavailable";
            // For example, level 45 and scale 50 give round(4500 / 50) = 90, shown as 90% plus the
            // charging suffix.
            int percent = Math.round(level * 100f / scale);
            String charging = status == BatteryManager.BATTERY_STATUS_CHARGING ? " · Charging"
                    : status == BatteryManager.BATTERY_STATUS_FULL ? " · Full" : "";
            return percent + "%" + charging;
        } catch (Exception ignored) {
            return "Battery unavailable";
        }
    }

    private static long now() {
        // Epoch seconds. Every stored time in this class uses this unit.
        return System.currentTimeMillis() / 1_000;
    }

    private long fetched() {
        long value = prefs.getLong("fetched", 0);
        // A stored fetch time counts only when it is positive and no more than 900 seconds ahead
        // of the clock. A clock moved far back makes the reading look unfetched rather than fresh.
        // 0 means no reading.
        return value > 0 && value <= now() + 900 ? value : 0;
    }

    String summary() {
        // Checks run in order: setup missing, then no reading (busy, failed or waiting), then an
        // invalid temperature. Only then is the reading shown, marked Cached when it is stale or
        // the last fetch failed.
        if (!prefs.getBoolean("weather", false) || !prefs.getBoolean("place", false)) {
            return "Weather · Choose a city";
        }
        if (!prefs.getBoolean("has_weather", false) || fetched() == 0) {
            return busy ? "Checking the sky…" : !error.isEmpty()
                    ? "Weather unavailable · Tap to retry" : "Weather · Waiting for connection";
        }
        // The temperature is stored as the raw bits of a double in a long because
        // SharedPreferences has no double type.
        double temp = Double.longBitsToDouble(prefs.getLong("temp", 0));
        if (!AppearanceRules.validTemperature(temp)) return "Weather unavailable";
        boolean cached = !AppearanceRules.fresh(now(), fetched()) || !error.isEmpty();
        return AppearanceRules.temperature(temp, prefs.getBoolean("fahrenheit", false))
                + " · " + AppearanceRules.condition(prefs.getInt("code", -1), prefs.getBoolean("day", true))
                + (cached ? " · Cached" : "");
    }

    String detail() {
        if (!prefs.getBoolean("weather", false) || !prefs.getBoolean("place", false)) {
            return "Choose a city · No location access needed";
        }
        long fetched = fetched();
        // fetched is in seconds, so it is scaled to milliseconds for Date. The Updated part is
        // left out when no valid fetch time exists.
        return prefs.getString("city", "") + (fetched > 0 ? " · Updated "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(fetched * 1_000)) : "") + " · Open-Meteo";
    }

    void weatherTapped() {
        // With a place set, a tap forces a refresh that ignores the throttle and freshness, though
        // busy still blocks it, and shows the city and update time. Otherwise it opens settings.
        if (prefs.getBoolean("weather", false) && prefs.getBoolean("place", false)) {
            refreshWeather(true);
            notice(detail());
        } else {
            showSettings();
        }
    }

    private static JSONObject json(String address) throws Exception {
        // Fetches one URL on the calling thread and parses the body as a JSON object. Any of these
        // becomes an IOException: a non-200 status (including redirects, since following them is
        // off), a body over 262144 bytes, an interrupt, or an error flag in the JSON. The
        // connection is always disconnected in finally.
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "FelixRavi/1.10.0");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            try (java.io.InputStream in = c.getInputStream();
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] data = new byte[4_096];
                for (int n; (n = in.read(data)) != -1;) {
                    // Bound memory and stop promptly when the task is interrupted.
                    if (Thread.currentThread().isInterrupted() || out.size() + n > 262_144) {
                        throw new IOException();
                    }
                    out.write(data, 0, n);
                }
                // The body is decoded as UTF-8 only after it has been read in full.
                JSONObject result = new JSONObject(out.toString("UTF-8"));
                if (result.optBoolean("error", false)) throw new IOException();
                return result;
            }
        } finally {
            c.disconnect();
        }
    }

    void refreshWeather(boolean force) {
        long now = now();
        // Unforced calls also wait until nextAttempt and skip while a saved reading is still
        // fresh. force bypasses only those two checks, not busy, dead or missing setup.
        if (dead || busy || !prefs.getBoolean("weather", false)
                || !prefs.getBoolean("place", false)
                || (!force && (now < nextAttempt
                || (prefs.getBoolean("has_weather", false) && AppearanceRules.fresh(now, fetched()))))) return;
        // Pin this request to these coordinates; the result is only kept if
        // they still match after any settings edit.
        final String lat = prefs.getString("lat", "");
        final String lon = prefs.getString("lon", "");
        final int wanted = generation;
        // Coordinates are stored as strings. Anything that does not parse to a finite latitude
        // within 90 and a longitude within 180 stops here and sets error, without starting a fetch
        // or the throttle.
        try {
            double parsedLat = Double.parseDouble(lat);
            double parsedLon = Double.parseDouble(lon);
            if (!Double.isFinite(parsedLat) || !Double.isFinite(parsedLon)
                    || Math.abs(parsedLat) > 90 || Math.abs(parsedLon) > 180) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = "Choose your city again.";
            return;
        }
        // Both fields are set on the main thread before the task is submitted, so a second call
        // before the result posts returns early. A failed fetch still delays the next unforced
        // attempt by 900 seconds.
        busy = true;
        nextAttempt = now + 900;
        network.execute(() -> {
            double temp = 0;
            int code = -1;
            boolean day = true;
            long observedAt = 0;
            String problem = "";
            try {
                // The stored strings are URL-encoded as they are, so the request uses exactly the
                // values that are compared again when the result arrives.
                String place = "latitude=" + URLEncoder.encode(lat, "UTF-8") + "&longitude=" +
                        URLEncoder.encode(lon, "UTF-8");
                JSONObject current = json(System.getProperty("cozy.forecast", "https://api.open-meteo.com") + "/v1/forecast?" + place +
                        "&current=temperature_2m,weather_code,is_day&temperature_unit=celsius"
                        + "&timeformat=unixtime&forecast_days=1").getJSONObject("current");
                temp = current.getDouble("temperature_2m");
                code = current.getInt("weather_code");
                int isDay = current.getInt("is_day");
                day = isDay == 1;
                observedAt = current.getLong("time");
                // A reading is kept only if the temperature passes validTemperature, is_day is 0
                // or 1, and the observation time lies between a day in the past and 900 seconds
                // ahead. Anything else is handled like a network failure.
                if (!AppearanceRules.validTemperature(temp) || isDay < 0 || isDay > 1
                        || observedAt < now() - 86_400 || observedAt > now() + 900) {
                    throw new IOException();
                }
            } catch (Exception e) {
                problem = "Couldn't refresh. Saved weather is shown when available.";
            }
            // These copies are final because the lambda posted below can capture only effectively
            // final values.
            final String finalProblem = problem;
            final double finalTemp = temp;
            final int finalCode = code;
            final boolean finalDay = day;
            final long finalObservedAt = observedAt;
            main.post(() -> {
                // busy is cleared before the dead check so the flag never stays set, even for a
                // result that is thrown away.
                busy = false;
                if (dead) return;
                // The result applies only if no save happened since the request started and
                // weather is still on with the same coordinates. A stale result leaves the stored
                // reading and error unchanged but still triggers the redraw.
                if (wanted == generation && prefs.getBoolean("weather", false)
                        && lat.equals(prefs.getString("lat", "")) && lon.equals(prefs.getString("lon", ""))) {
                    error = finalProblem;
                    // fetched records when the reading arrived on this device and observed holds
                    // the server's time for it, both in epoch seconds. A failed fetch sets error
                    // and keeps the old reading, which summary then labels Cached.
                    if (finalProblem.isEmpty() && !prefs.edit()
                            .putLong("temp", Double.doubleToLongBits(finalTemp)).putInt("code", finalCode)
                            .putBoolean("day", finalDay).putLong("fetched", now())
                            .putLong("observed", finalObservedAt)
                            .putBoolean("has_weather", true).commit()) {
                        error = "Weather loaded, but it couldn't be saved.";
                    }
                }
                changed.run();
            });
        });
    }

    void showSettings() {
        // Only one settings dialog exists at a time. session ties asynchronous search results to
        // this particular dialog.
        if (settings != null && settings.isShowing()) return;
        final int session = ++settingsSession;
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = SoftUi.dp(activity, 20);
        page.setPadding(pad, pad, pad, pad);

        add(page, label("A softer space, day or night."));
        add(page, label("Color mode"));
        Spinner mode = new Spinner(activity);
        String[] modes = {"Light", "Dark", "Follow system", "Scheduled"};
        mode.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, modes));
        // Clamps a stored mode outside 0 to 3 onto a valid spinner entry.
        mode.setSelection(Math.max(0, Math.min(3, prefs.getInt("mode", 2))));
        add(page, mode);

        add(page, label("Dark hours · local device time (24-hour HH:mm)"));
        LinearLayout range = new LinearLayout(activity);
        EditText start = input(AppearanceRules.time(prefs.getInt("start", 1_200)));
        EditText end = input(AppearanceRules.time(prefs.getInt("end", 420)));
        start.setContentDescription("Dark mode starts, 24-hour time");
        end.setContentDescription("Dark mode ends, 24-hour time");
        range.addView(start, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        range.addView(label(" to "));
        range.addView(end, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(page, range);
        // Start and end times are editable only while Scheduled, position 3, is selected.
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean scheduled = position == 3;
                start.setEnabled(scheduled);
                end.setEnabled(scheduled);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        Switch smooth = toggle("Smooth theme transitions", prefs.getBoolean("smooth", true));
        add(page, smooth);
        add(page, label("Quieter animations and Android's animation setting also apply."));

        Switch weather = toggle("Show weather for my chosen city", prefs.getBoolean("weather", false));
        add(page, weather);
        EditText search = input("");
        search.setHint("City, state or country");
        search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        add(page, search);
        Button find = new Button(activity);
        find.setText("Find a city");
        add(page, find);
        TextView chosen = label(prefs.getString("city", "No city chosen"));
        add(page, chosen);
        // Holds the pending city, latitude and longitude in a mutable array so the picker lambda
        // can change them. Nothing is saved until the positive button passes validation.
        String[] chosenPlace = { prefs.getString("city", ""), prefs.getString("lat", ""),
                prefs.getString("lon", "") };
        find.setOnClickListener(unused -> {
            String query = search.getText().toString().trim();
            if (query.length() < 2) { chosen.setText("Type at least two characters."); return; }
            find.setEnabled(false); chosen.setText("Looking for cities…");
            // The search runs on the shared executor, so it waits behind any weather fetch already
            // in progress.
            network.execute(() -> {
                ArrayList<String[]> results = new ArrayList<>();
                String problem = "";
                try {
                    JSONObject data = json(System.getProperty("cozy.geocoding", "https://geocoding-api.open-meteo.com") + "/v1/search?name=" +
                            URLEncoder.encode(query, "UTF-8") + "&count=8&language=en&format=json");
                    JSONArray matches = data.optJSONArray("results");
                    // Matches with non-finite or out-of-range coordinates are skipped. Each kept
                    // match becomes its name, admin area and country joined by commas, plus the
                    // coordinates as strings.
                    if (matches != null) for (int i = 0; i < matches.length(); i++) {
                        JSONObject match = matches.getJSONObject(i);
                        double lat = match.getDouble("latitude"), lon = match.getDouble("longitude");
                        if (!Double.isFinite(lat) || !Double.isFinite(lon)
                                || Math.abs(lat) > 90 || Math.abs(lon) > 180) continue;
                        String admin = match.optString("admin1", "");
                        String country = match.optString("country", "");
                        results.add(new String[] { match.getString("name")
                                + (admin.isEmpty() ? "" : ", " + admin)
                                + (country.isEmpty() ? "" : ", " + country),
                                Double.toString(lat), Double.toString(lon) });
                    }
                    if (results.isEmpty()) problem = "No cities found. Try adding a state or country.";
                } catch (Exception e) { problem = "Couldn't search cities. Check your connection and try again."; }
                final String finalProblem = problem;
                main.post(() -> {
                    // Drops the result if the app was destroyed or this dialog was closed or
                    // replaced, since its views are no longer shown.
                    if (dead || session != settingsSession
                            || settings == null || !settings.isShowing()) return;
                    find.setEnabled(true);
                    if (!finalProblem.isEmpty()) { chosen.setText(finalProblem); return; }
                    String[] labels = new String[results.size()];
                    for (int i = 0; i < labels.length; i++) labels[i] = results.get(i)[0];
                    AlertDialog picker = new AlertDialog.Builder(activity).setTitle("Choose your city")
                            .setItems(labels, (dialog, choice) -> {
                                String[] selected = results.get(choice);
                                // Copies the chosen row into the pending place and turns the
                                // weather switch on. Nothing is saved yet.
                                System.arraycopy(selected, 0, chosenPlace, 0, 3);
                                chosen.setText(selected[0]); weather.setChecked(true);
                            }).setNegativeButton("Cancel", null).create();
                    choices.add(picker);
                    picker.setOnDismissListener(dialog -> choices.remove(picker));
                    picker.show();
                    SoftUi.dialog(picker);
                });
            });
        });
        Switch fahrenheit = toggle("Use Fahrenheit (°F)", prefs.getBoolean("fahrenheit", false));
        add(page, fahrenheit);
        add(page, label("Weather sends the city search or chosen coordinates to Open-Meteo. "
                + "No GPS permission is used. Refreshes about every 30 minutes while the app is open; "
                + "offline readings are marked Cached."));
        TextView source = label("Weather: Open-Meteo · City data: GeoNames");
        source.setTextColor(SoftUi.ACCENT); source.setClickable(true);
        source.setOnClickListener(unused -> {
            try { activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://open-meteo.com/"))); }
            catch (Exception ignored) { notice("Weather: https://open-meteo.com"); }
        });
        add(page, source);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        // The positive button gets a null listener here and its real one in the show listener. A
        // button wired through getButton does not dismiss the dialog by itself, so failed
        // validation keeps it open.
        settings = new AlertDialog.Builder(activity).setTitle("Appearance + your day")
                .setView(scroll).setNegativeButton("Cancel", null)
                .setPositiveButton("Save my space", null).create();
        // Incrementing the session here makes any search results still queued for this dialog be
        // ignored. The list is copied because each dismiss removes an entry from choices.
        settings.setOnDismissListener(unused -> {
            // Make late network callbacks for this session inert.
            settingsSession++;
            settings = null;
            for (AlertDialog choice : new ArrayList<>(choices)) choice.dismiss();
        });
        settings.setOnShowListener(unused -> {
            SoftUi.dialog(settings);
            settings.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                int wantedStart = AppearanceRules.parseTime(start.getText().toString());
                int wantedEnd = AppearanceRules.parseTime(end.getText().toString());
                // Times must be valid and different only in Scheduled mode. In other modes bad
                // times are simply not saved and the previous ones stay.
                if (mode.getSelectedItemPosition() == 3
                        && (wantedStart < 0 || wantedEnd < 0 || wantedStart == wantedEnd)) {
                    notice("Use two different valid times, such as 20:00 and 07:00."); return;
                }
                // Weather on requires a chosen city. A city may still be saved with weather off.
                if (weather.isChecked() && chosenPlace[0].isEmpty()) { notice("Find and choose a city first."); return; }
                // Commit only after every field is valid.
                SharedPreferences.Editor editor = prefs.edit()
                        .putInt("mode", mode.getSelectedItemPosition())
                        .putBoolean("smooth", smooth.isChecked())
                        .putBoolean("weather", weather.isChecked())
                        .putBoolean("fahrenheit", fahrenheit.isChecked())
                        .putString("city", chosenPlace[0])
                        .putString("lat", chosenPlace[1]).putString("lon", chosenPlace[2])
                        .putBoolean("place", !chosenPlace[0].isEmpty());
                if (wantedStart >= 0 && wantedEnd >= 0 && wantedStart != wantedEnd) {
                    editor.putInt("start", wantedStart).putInt("end", wantedEnd);
                }
                // Compares with the coordinates saved before this edit. The check runs before
                // commit, while prefs still holds the old values.
                if (!chosenPlace[1].equals(prefs.getString("lat", ""))
                        || !chosenPlace[2].equals(prefs.getString("lon", ""))) {
                    // New coordinates: drop the weather saved for the old place.
                    editor.putBoolean("has_weather", false).remove("fetched").remove("observed");
                }
                // commit is synchronous. On failure nothing below runs and the dialog stays open
                // for another try.
                if (!editor.commit()) {
                    notice("Couldn't save your settings.");
                    return;
                }
                // generation++ makes any in-flight fetch result be discarded, nextAttempt 0 lifts
                // the throttle and error is cleared. The following refresh is unforced, so it
                // skips when a fresh reading for unchanged coordinates exists and returns early
                // while a fetch is still busy.
                generation++; nextAttempt = 0; error = "";
                settings.dismiss(); changed.run(); refreshWeather(false);
            });
        });
        settings.show();
    }

    private TextView label(String text) {
        TextView t = new TextView(activity);
        t.setText(text); t.setTextColor(SoftUi.INK); t.setTextSize(14);
        return t;
    }

    private EditText input(String value) {
        EditText e = new EditText(activity);
        e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setText(value); e.setTextColor(SoftUi.INK); e.setHintTextColor(SoftUi.MUTED);
        return e;
    }

    private Switch toggle(String text, boolean checked) {
        Switch s = new Switch(activity);
        s.setText(text); s.setTextColor(SoftUi.INK); s.setChecked(checked);
        s.setMinimumHeight(SoftUi.dp(activity, 48));
        return s;
    }

    private void add(LinearLayout page, View view) {
        // Every row fills the dialog width and has a 12 dp gap below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = SoftUi.dp(activity, 12);
        page.addView(view, params);
    }

    private void notice(String text) {
        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_LONG).show();
    }

    void destroy() {
        // dead is set first so callbacks that still run see it. shutdownNow interrupts the worker,
        // whose read loop in json checks for that, and removing every message from the main
        // handler drops results already posted. The list of pickers is copied because each dismiss
        // edits choices.
        dead = true;
        if (settings != null) settings.dismiss();
        for (AlertDialog choice : new ArrayList<>(choices)) choice.dismiss();
        network.shutdownNow(); main.removeCallbacksAndMessages(null);
    }
}
