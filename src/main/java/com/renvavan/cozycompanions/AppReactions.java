/*
 * Maps the app currently in the foreground to a reaction rule, which carries a pose and one line
 * for each of two companions. Built-in rules are parsed once from an XML asset. Custom rules are
 * kept as a JSON array in shared preferences and reparsed only when that string changes. changed
 * polls usage events, picks the most recently resumed package, and, if it differs from the last
 * one seen, looks it up with match. add and remove edit the custom list and write it back.
 */
package com.renvavan.cozycompanions;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** Curated foreground-app reactions plus locally saved custom reactions. */
final class AppReactions {
    /**
     * packages may hold several comma-separated package names; felix and ravi are the two lines
     * shown.
     */
    static final class Rule {
        String id;
        String label;
        String packages;
        /**
         * The "wave" default survives only for custom rules, since built-in parsing assigns the
         * mood attribute directly.
         */
        String pose = "wave";
        String felix;
        String ravi;
        @Override public String toString() { return label; }
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final ArrayList<Rule> builtins = new ArrayList<>();
    private final ArrayList<Rule> custom = new ArrayList<>();
    /**
     * lastJson is the preference string last parsed or written, letting refresh skip reparsing.
     * lastApp and lastQuery carry polling state between calls to changed.
     */
    private String lastJson = "";
    private String lastApp = "";
    private long lastQuery;

    AppReactions(Context context) throws Exception {
        this.context = context;
        preferences = context.getSharedPreferences("cozy", Context.MODE_PRIVATE);
        // Attributes come from each reaction start tag, and felix and ravi child text fills the
        // current rule. The end tag appends the rule, so built-ins keep document order.
        try (InputStream input = context.getAssets().open("reactions.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            Rule current = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("reaction".equals(parser.getName())) {
                        current = new Rule();
                        current.id = parser.getAttributeValue(null, "id");
                        current.label = parser.getAttributeValue(null, "label");
                        current.packages = parser.getAttributeValue(null, "android");
                        current.pose = parser.getAttributeValue(null, "mood");
                    } else if ("felix".equals(parser.getName())) {
                        current.felix = parser.nextText();
                    } else if ("ravi".equals(parser.getName())) {
                        current.ravi = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "reaction".equals(parser.getName())) {
                    builtins.add(current);
                }
            }
        }
        refresh();
    }

    /**
     * Checks the usage-access app op for this app's uid. Returns false for any mode other than
     * allowed, and also on a security exception.
     */
    static boolean allowed(Context context) {
        try {
            AppOpsManager operations = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            return operations.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Skips work when the stored string equals lastJson. Entries that fail valid are dropped one
     * by one, but any parse error, such as a missing key, discards all custom rules.
     */
    private void refresh() {
        String value = preferences.getString("custom_reactions", "[]");
        if (value.equals(lastJson)) return;
        lastJson = value;
        custom.clear();
        try {
            JSONArray array = new JSONArray(value);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                Rule rule = new Rule();
                rule.id = object.getString("id");
                rule.label = object.getString("label");
                rule.packages = object.getString("package");
                rule.felix = object.getString("felix");
                rule.ravi = object.getString("ravi");
                if (valid(rule.packages, rule.felix, rule.ravi)) custom.add(rule);
            }
        } catch (Exception ignored) {
            custom.clear();
        }
    }

    /**
     * Returns a new list, built-ins first and then custom rules, so callers can change it without
     * touching the stored rules.
     */
    ArrayList<Rule> all() {
        refresh();
        ArrayList<Rule> rules = new ArrayList<>(builtins);
        rules.addAll(custom);
        return rules;
    }

    /**
     * Returns the first rule with a matching id, in the order of all().
     */
    Rule find(String id) {
        for (Rule rule : all()) {
            if (rule.id.equals(id)) return rule;
        }
        return null;
    }

    /** Custom package rules intentionally outrank a broad curated family. */
    Rule match(String packageName) {
        // Scans from the end, so custom rules, which are appended after the built-ins, win. Each
        // packages string is split on commas and compared trimmed and case-insensitively; for
        // example, "com.a.b, com.c.d" matches "COM.C.D".
        ArrayList<Rule> rules = all();
        for (int index = rules.size() - 1; index >= 0; index--) {
            for (String entry : rules.get(index).packages.split(",")) {
                if (entry.trim().equalsIgnoreCase(packageName)) return rules.get(index);
            }
        }
        return null;
    }

    /** Fast-path Usage Stats polling; returns a mapped newly seen foreground app. */
    Rule changed() {
        if (!allowed(context)) return null;
        long now = System.currentTimeMillis();
        // The window reaches back at most 12 seconds and overlaps the previous query by 50 ms.
        // Example: on the first call lastQuery is 0, so start is now-12000; a call 3000 ms later
        // starts 50 ms before the previous now. Math.min keeps start at or below now if the clock
        // moved backwards.
        long start = Math.min(now, Math.max(now - 12_000L, lastQuery - 50L));
        lastQuery = now;
        try {
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents events = usage.queryEvents(start, now);
            if (events == null) return null;
            UsageEvents.Event event = new UsageEvents.Event();
            String app = null;
            long latest = 0;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Only resume events count, and >= keeps the last of several events with equal
                // timestamps.
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED && event.getTimeStamp() >= latest) {
                    app = event.getPackageName();
                    latest = event.getTimeStamp();
                }
            }
            // Returns null when no resume happened in the window or the app is unchanged, so one
            // app triggers at most once until another is seen. lastApp is updated even when no
            // rule matches.
            if (app == null || app.equals(lastApp)) return null;
            lastApp = app;
            return match(app);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    String lastApp() { return lastApp; }

    /**
     * The package must be a dotted name with two or more segments of letters, digits or
     * underscores: "com.example" passes, but "example" and "com..x" fail. Commas are not allowed,
     * so a valid custom rule names exactly one package. Each line must be non-blank and at most 40
     * characters.
     */
    static boolean valid(String packages, String felix, String ravi) {
        return packages != null && packages.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+") &&
                packages.length() <= 150 && felix != null && ravi != null &&
                !felix.trim().isEmpty() && !ravi.trim().isEmpty() &&
                felix.length() <= 40 && ravi.length() <= 40;
    }

    /**
     * Replaces any custom rule with the same lower-cased id, then persists the list. Example:
     * "Com.Foo.App " becomes id custom-com.foo.app with label "Com.Foo.App (custom)".
     */
    void add(String packageName, String felix, String ravi) throws Exception {
        refresh();
        String trimmed = packageName.trim();
        String id = "custom-" + trimmed.toLowerCase(Locale.ROOT);
        custom.removeIf(rule -> rule.id.equals(id));
        Rule rule = new Rule();
        rule.id = id;
        rule.label = trimmed + " (custom)";
        rule.packages = trimmed;
        rule.felix = felix.trim();
        rule.ravi = ravi.trim();
        custom.add(rule);
        save();
    }

    void remove(Rule rule) throws Exception {
        // Rules whose id lacks the custom- prefix are left alone without an error, so built-ins
        // cannot be removed.
        if (!rule.id.startsWith("custom-")) return;
        refresh();
        custom.removeIf(candidate -> candidate.id.equals(rule.id));
        save();
    }

    private void save() throws Exception {
        JSONArray array = new JSONArray();
        for (Rule rule : custom) {
            JSONObject object = new JSONObject();
            object.put("id", rule.id);
            object.put("label", rule.label);
            object.put("package", rule.packages);
            object.put("felix", rule.felix);
            object.put("ravi", rule.ravi);
            array.put(object);
        }
        // apply writes asynchronously. Setting lastJson to the written string stops the next
        // refresh from reparsing what is already in memory.
        preferences.edit().putString("custom_reactions", array.toString()).apply();
        lastJson = array.toString();
    }
}
