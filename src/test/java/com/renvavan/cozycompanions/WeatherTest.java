/*
 * Runs the WeatherService program from stubs through Stand on port 8788 once for the whole class,
 * then searches for a city from the Display properties dialog. One test picks a match and checks
 * the saved city, temperature, weather class and header, and the other checks the no-match
 * message.
 */
package com.renvavan.cozycompanions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private static Stand service;

    @BeforeClass public static void start() throws Exception { service = new Stand("WeatherService.java", 8788); }

    @AfterClass public static void stop() { service.close(); }


    /**
     * Finds the city field by its hint, fills it and presses Find a city.
     */
    private static void search(View settings, String city) {
        EditText field = (EditText) Screens.first(settings,
                view -> view instanceof EditText && "City, state or country".equals(String.valueOf(((EditText) view).getHint())));
        field.setText(city);
        Screens.press(settings, "Find a city");
    }

    @Test public void aChosenCitysWeatherReachesTheHeader() throws Exception {
        MainActivity activity = Screens.open().get();
        Screens.press(activity, "Display properties");
        AlertDialog settings = Screens.dialog();
        search(settings.getWindow().getDecorView(), "Portland");
        // The results appear as a new dialog, so the test waits until the latest dialog is no
        // longer the settings one.
        Screens.until(() -> Screens.dialog() != settings);
        AlertDialog picker = Screens.dialog();
        assertNotNull(Screens.label(picker.getWindow().getDecorView(), "Portland, Maine, United States"));
        // Item 0 is picked; the saved city asserted below is the Oregon match, while the label
        // check above only needs the Maine entry to be listed somewhere.
        shadowOf(picker.getListView()).performItemClick(0);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View header = activity.getWindow().getDecorView();
        // Waits until no header text starting with Weather or Checking remains.
        Screens.until(() -> Screens.label(header, "Weather") == null && Screens.label(header, "Checking") == null);
        android.content.SharedPreferences stored = activity.getSharedPreferences("appearance_v1", 0);
        assertEquals("Portland, Oregon, United States", stored.getString("city", ""));
        // The temperature is saved as a double's raw long bits and is decoded back the same way.
        double temperature = Double.longBitsToDouble(stored.getLong("temp", 0));
        assertNotNull(Screens.label(header, AppearanceRules.temperature(temperature, false) + " · "));
        int expected = WeatherRules.classify(stored.getInt("code", -1), temperature, stored.getBoolean("day", true));
        assertTrue(expected >= 0);
        assertEquals(expected, Appearance.weather(activity));
    }

    @Test public void aSearchWithNoMatchSaysSo() throws Exception {
        MainActivity activity = Screens.open().get();
        Screens.press(activity, "Display properties");
        View settings = Screens.shown();
        search(settings, "Atlantis");
        Screens.until(() -> Screens.label(settings, "No cities found. Try adding a state or country.") != null);
    }
}
