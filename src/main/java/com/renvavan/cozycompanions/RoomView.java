/*
 * Draws an interactive room with two companions, Felix and Ravi, on a fixed 960×620 virtual canvas
 * scaled into the view, and builds the scrolling column of text and buttons shown below it.
 * Buttons, spinner picks and taps all go through action(int), which opens a side panel, toggles
 * arrange mode, writes to the store, or starts a timed moment held in kind, token and started. A
 * 50 ms tick on the main looper advances a private clock and plays the current moment's script
 * until it is completed through the store. With no moment running, the tick shows idle chatter,
 * weather moments or automatic routines instead. resume, pause and close drive that loop, and
 * close releases every bitmap, so nothing may draw after it.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

final class RoomView extends View {
    private final Activity activity;
    /**
     * Run after each successful store write so the host can refresh whatever else shows the same
     * data.
     */
    private final Runnable changed;
    private final EconomyStore store;
    private final Bitmap backdrop;
    private final Bitmap spookyBackdrop;
    private final Bitmap[] furniture;
    private final Bitmap[] nightFurniture;
    private final ChatterBook chatter;
    private final ConversationTurns turns;
    private final ConversationTurns idleTurns;
    /**
     * Decoded artwork keyed by asset path, filled lazily by image() and recycled in close().
     */
    private final HashMap<String, Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest store snapshot. It is refreshed every tick and after each store write, and both
     * drawing and hit testing read it.
     */
    private EconomyCore.State state;
    private TextView line;
    private TextView status;
    private HomeLifePanel homeLife;
    private LifePanels roomFurniture;
    private AlertDialog extrasDialog;
    private ChatterLine idleLine;
    /**
     * Id of the last chatter line shown, passed to every chatter picker so it can avoid repeating
     * that line.
     */
    private int lastChatter = -1;
    /**
     * Clock time at which a new idle line may be chosen; the first one waits until 9 seconds.
     */
    private double nextChatter = 9;
    private long lastWeatherStamp;
    /**
     * Starts at -300, so the first WeatherRules.offer check sees the last weather moment as 300
     * clock seconds before the clock began.
     */
    private double lastWeatherAt = -300;

    private boolean editing;
    private Spinner furnitureChoice;
    private final ArrayList<View> arrangeControls = new ArrayList<>();
    /**
     * Furniture index 0..3 shared by the spinner, touch dragging and the move buttons.
     */
    private int selected;
    private boolean dragging;
    /**
     * dragX and dragY hold the live top-left of the dragged item in room coordinates; they are
     * used only while dragging is true.
     */
    private float dragX;
    private float dragY;
    /**
     * Offset of the finger inside the grabbed item, so the item keeps its grip point instead of
     * jumping its corner to the finger.
     */
    private float grabX;
    private float grabY;
    /**
     * Clock time at which the current moment began; every scene timing is measured from it.
     */
    private double started;
    /**
     * The view's own clock in seconds. It advances only while the tick runs, so pauses do not
     * count.
     */
    private double time;
    private long last;
    private boolean active;
    private boolean closed;
    /**
     * 0 means no moment is running. Positive values are routine codes from the buttons and taps,
     * used as indexes into LifeCore.ROUTINE_NAMES; 4 also carries weather moments.
     */
    private int kind;
    /**
     * -1 means the routine script is used; otherwise it is the weather index whose script plays.
     */
    private int weatherScene = -1;
    private int snack;
    /**
     * New random UUID per moment, handed to completeRoom on completion; empty when no moment runs.
     */
    private String token = "";
    /**
     * Taken from turns.next() when a moment starts; it selects the script variant and decides who
     * speaks first.
     */
    private int sceneParity;
    private NightPanel night;
    private final Random holidayRandom = new Random();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active || closed) return;
            long current = SystemClock.uptimeMillis();
            // Elapsed time per tick is clamped to 0..0.15 s, so a long stall adds little. For
            // example, a 2 s gap between ticks adds only 0.15 to time.
            time += Math.min(.15, Math.max(0, (current - last) / 1000.0));
            last = current;
            state = store.snapshot();
            // Priority order for each tick: a running moment, then arrange mode (nothing happens),
            // then idle chatter, then the manual quiet window, then a weather moment, then an
            // automatic routine.
            if (!editing && kind > 0) {
                double moment = time - started;
                String[] script = weatherScene >= 0
                        ? DialogueLines.weather(weatherScene, sceneParity)
                        : DialogueLines.routine(state.life, kind, sceneParity);
                // The script shows one line per 3.8 s after a 2 s walk-in, capped at index 3. For
                // example, moment 9.6 gives (7.6 / 3.8) = 2, the third line; anything under 2 s
                // gives 0.
                int visible = Math.max(0, Math.min(3, (int) ((moment - 2.0) / 3.8)));
                boolean felix = (sceneParity + visible) % 2 == 0;
                line.setText((felix ? "Felix: " : "Ravi: ") + script[visible]);
                // The last line appears at 2 + 3 × 3.8 = 13.4 s and stays up for about 3.9 s
                // before the moment completes.
                if (moment >= 17.3) {
                    try {
                        // The token ties this completion to the moment that began it; a return of
                        // 0 shows the message without a reward amount.
                        long earned = store.completeRoom(token, kind, snack);
                        status.setText(earned > 0
                                ? "A little moment kept. +" + earned + " " + store.snapshot().currency
                                : "A little moment kept.");
                        changed.run();
                    } catch (Exception ex) {
                        status.setText("Couldn't save that moment: " + ex.getMessage());
                    }
                    // The moment is cleared whether or not the save succeeded, and the next
                    // automatic routine waits 38 s.
                    weatherScene = -1;
                    kind = 0;
                    token = "";
                    nextRoutine = time + 38;
                    line.setText("Home feels better with you here.");
                    state = store.snapshot();
                }
            } else if (editing) {

            } else if (roomChatter()) {

            } else if (time < manualQuietUntil) {

            } else if (state.life.routines
                    && activity.getSharedPreferences("cozy", Activity.MODE_PRIVATE).getBoolean("automatic", true)
                    && Appearance.weatherMoments(activity)
                    && WeatherRules.offer(Appearance.weather(activity), Appearance.weatherStamp(activity),
                    lastWeatherStamp, time, lastWeatherAt)) {
                // The weather is read before action(4), and the scene is marked only if kind
                // actually became 4. action reports refusals and errors in status and leaves kind
                // unchanged.
                int weather = Appearance.weather(activity);
                action(4);
                if (kind == 4) {
                    weatherScene = weather;
                    // Stamp and time are recorded so later WeatherRules.offer calls can compare
                    // against this moment.
                    lastWeatherStamp = Appearance.weatherStamp(activity);
                    lastWeatherAt = time;
                    status.setText(WeatherRules.NAMES[weather] + " \u00b7 A little weather moment.");
                }
            } else if (state.life.routines
                    && activity.getSharedPreferences("cozy", Activity.MODE_PRIVATE).getBoolean("automatic", true)
                    && time >= nextRoutine) {
                // The next slot is set before calling action, so a refused or failing pick still
                // waits 40 s before another try.
                nextRoutine = time + 40;
                // The current hour and a time-derived number (time × 37) are passed to
                // routinePick.
                action(LifeCore.routinePick(state.life, LocalTime.now().getHour(), (int) (time * 37)));
            }
            // The tick repaints and reposts itself every 50 ms. The early return on !active or
            // closed is what ends the chain.
            invalidate();
            handler.postDelayed(this, 50);
        }
    };
    /**
     * Set 10 s ahead after exploring a clue. Until then automatic weather and routines are held
     * back, but chatter is not, because the tick checks chatter first.
     */
    private double manualQuietUntil;
    /**
     * The first automatic routine cannot start before 25 clock seconds.
     */
    private double nextRoutine = 25;

    /**
     * Throws if either backdrop asset cannot be opened. It loads day and night furniture sheets
     * and creates two turn sequences, one for moments and one for idle chatter, each seeded from
     * nanoTime, the second shifted by 4 bits.
     */
    RoomView(Activity activity, Runnable changed) throws Exception {
        super(activity);
        this.activity = activity;
        chatter = new ChatterBook(activity.getAssets());
        turns = new ConversationTurns((int) System.nanoTime());
        idleTurns = new ConversationTurns((int) (System.nanoTime() >> 4));
        this.changed = changed;
        store = EconomyStore.get(activity);
        try (InputStream stream = activity.getAssets().open("room/room.png")) {
            backdrop = BitmapFactory.decodeStream(stream);
        }
        try (InputStream stream = activity.getAssets().open("halloween/room.png")) {
            spookyBackdrop = BitmapFactory.decodeStream(stream);
        }
        furniture = HomeView.load(activity);
        nightFurniture = HomeView.load(activity, true);
        // Records room action 0 in the store before the first snapshot, so the initial state
        // already includes its effect.
        store.roomAction(0);
        state = store.snapshot();
        setContentDescription("Their interactive room. Use the action buttons below to offer cookies, tuck them in, or switch the lamp.");
        setClickable(true);
    }

    /**
     * Must be called before the tick or any action runs, because line and status are created here
     * and both are dereferenced without null checks. Returns a fixed-height page whose scroll
     * content holds this view, the speech and status texts, the action buttons, and the hidden
     * arrange controls.
     */
    LinearLayout controls() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);

        ScrollView roomScroll = new ScrollView(activity);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        content.setPadding(
                SoftUi.dp(activity, 12),
                0,
                SoftUi.dp(activity, 12),
                SoftUi.dp(activity, 14)
        );

        roomScroll.addView(content);

        // Panel height is 72% of the screen height in dp, capped at 620. For example, an 800 dp
        // tall screen gives 576 dp, and a 900 dp screen gives 648, which is capped to 620.
        int maxRoomPanelDp = 620;
        int preferredRoomPanelDp = Math.round(
                activity.getResources().getDisplayMetrics().heightPixels
                        / activity.getResources().getDisplayMetrics().density
                        * 0.72f
        );

        int roomPanelHeightDp = Math.min(maxRoomPanelDp, preferredRoomPanelDp);

        page.addView(
                roomScroll,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        SoftUi.dp(activity, roomPanelHeightDp)
                )
        );

        // The room view is full width and 245 dp tall; onDraw letterboxes the 960×620 scene into
        // that box.
        content.addView(this, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                SoftUi.dp(activity, 245)
        ));

        line = new SpeechText(activity);
        line.setText("A little place to come back to.");
        line.setTextSize(15);
        line.setPadding(0, SoftUi.dp(activity, 8), 0, SoftUi.dp(activity, 8));
        content.addView(line);

        status = new TextView(activity);
        status.setText("Tap the table, bed, beanbag, or lamp. Buttons do the same things.");
        status.setTextSize(12);
        content.addView(status);

        // names and codes are parallel arrays, so each button sends the code at its own index to
        // action. Negative codes open panels or act at once, positive codes start moments, and 0
        // ends the current one.
        String[] names = new String[]{ "Candlelit Secrets + quests",
                "Inspect the window seal",
                "Read the shelf note",
                "Check the loose tile",
                "Arrange furniture · on / off",
                "Buy + place furniture",
                "Their little memories",
                "Episode 1 · play / resume",
                "Leave cookies on the table",
                "Share the cookies now",
                "Tuck them in",
                "Switch the moon lamp",
                "Fix a crooked collar",
                "Save a seat",
                "Roll a ball",
                "Share a plushie",
                "Room colors + sounds",
                "End this moment" };
        int[] codes = new int[]{ -15, -16, -17, -18, -5, -3, -6, -7, -2, 1, 5, -1, 3, 4, 6, 7, -4, 0 };

        for (int index = 0; index < names.length; index++) {
            int action = codes[index];

            Button button = new Button(activity);
            button.setText(names[index]);

            content.addView(button);

            button.setOnClickListener(clicked -> action(action));
        }
        // Lists the furniture names by index; the chosen position becomes selected, the item the
        // move buttons act on. Hidden until arrange mode is on.
        furnitureChoice = new Spinner(activity);
        furnitureChoice.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, LifeCore.HOME_NAMES));
        content.addView(furnitureChoice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 48)));
        furnitureChoice.setVisibility(GONE);
        arrangeControls.add(furnitureChoice);
        furnitureChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                invalidate();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Move buttons shift the selected item 20 room units per press; -8 restores the default
        // layout instead.
        String[] arrangeNames = new String[]{"Move selected left", "Move selected right",
                "Move selected up", "Move selected down", "Reset room layout"};
        int[] arrangeCodes = new int[]{-9, -10, -11, -12, -8};
        for (int index = 0; index < 5; index++) {
            int action = arrangeCodes[index];
            Button button = new Button(activity);
            button.setText(arrangeNames[index]);
            content.addView(button);
            button.setVisibility(GONE);
            arrangeControls.add(button);
            button.setOnClickListener(clicked -> action(action));
        }
        return page;
    }

    /**
     * Checks run in a fixed order that sets what is allowed when. Clue and memory panels need both
     * no moment and no arrange mode. The arrange toggle needs only no moment. Move codes need
     * arrange mode. Positive codes are refused in arrange mode. -4, -1 and 0 work during a moment,
     * and everything after them needs kind 0. Any exception ends up as the status text.
     */
    private void action(int actionKind) {
        try {
            // -15 opens the night panel; -16, -17 and -18 examine one of three clues directly.
            if (actionKind <= -15 && actionKind >= -18) {
                if (kind != 0 || editing) {
                    status.setText("Finish this moment or finish arranging before exploring.");
                    return;
                }
                if (actionKind == -15) {
                    // Any open night panel is closed before a new one replaces it, so only one is
                    // open at a time.
                    if (night != null) night.close();
                    night = new NightPanel(activity, false, () -> {
                        state = store.snapshot();
                        // When the companion service is running it is sent an update action; a
                        // RuntimeException from starting it is ignored so the refresh still goes
                        // through.
                        if (CompanionService.active) {
                            try {
                                activity.startService(new Intent(activity, CompanionService.class)
                                        .setAction("cozy.UPDATE"));
                            } catch (RuntimeException ignored) {
                            }
                        }
                        changed.run();
                        invalidate();
                    });
                } else {
                    // Maps the codes to clue indexes: -16 gives 0, -17 gives 1 and -18 gives 2.
                    int clue = -actionKind - 16;
                    long earned = store.findNightClue(clue);
                    String text = NightRules.ClueText(clue);
                    line.setText(text);
                    idleLine = new ChatterLine();
                    idleLine.id = -actionKind + 2984;
                    // Actor 0 is voiced as Felix in roomChatter, so clue 1 is spoken by Felix and
                    // the others by Ravi.
                    idleLine.actor = clue == 1 ? 0 : 1;
                    // Keeps only the text after the first colon. If there is none, indexOf returns
                    // -1, and adding 1 makes the substring start at 0, keeping the whole text.
                    idleLine.text = text.substring(text.indexOf(':') + 1).trim();
                    idleLine.reply = "";
                    idleLine.topic = "clue";
                    // Starting the chatter timer makes roomChatter keep this clue line on screen
                    // for its 4.6 s single-line window.
                    chatterStarted = time;
                    status.setText(earned > 0 ? "Clue kept. +" + earned + " Candy." : "A clue you already kept.");
                }
                // Automatic activity is pushed back: weather and routines stay quiet for 10 s,
                // routines for 25 s and new chatter for 15 s.
                manualQuietUntil = time + 10;
                nextRoutine = time + 25;
                nextChatter = time + 15;
                invalidate();
                return;
            }
            if (actionKind == -6 || actionKind == -7) {
                if (kind != 0 || editing) {
                    status.setText("Finish this moment or finish arranging first.");
                    return;
                }
                idleLine = null;
                nextChatter = time + 20;
                if (homeLife != null) homeLife.close();
                // The second argument is true only for -7, the episode button; -6 opens the
                // memories panel.
                homeLife = new HomeLifePanel(activity, actionKind == -7, () -> {
                    state = store.snapshot();
                    changed.run();
                    invalidate();
                });
                nextRoutine = time + 25;
                return;
            }
            if (actionKind == -5) {
                if (kind != 0) {
                    status.setText("End this moment before arranging.");
                    return;
                }
                // The same code turns arrange mode on and off, showing or hiding the spinner and
                // move buttons together.
                editing = !editing;
                for (View control : arrangeControls) {
                    control.setVisibility(editing ? VISIBLE : GONE);
                }
                idleLine = null;
                nextChatter = time + 20;
                nextRoutine = time + 25;
                status.setText(editing
                        ? "Arrange mode: drag placed furniture, or select an item and use the move buttons. Switch this mode off to play."
                        : "Layout saved. Tap furniture to use it.");
                invalidate();
                return;
            }
            if (actionKind == -3) {
                if (roomFurniture != null) roomFurniture.destroy();
                // The second callback maps panel choice 4 to routine 5 and any other choice to
                // routine 4.
                roomFurniture = new LifePanels(activity, () -> {
                    state = store.snapshot();
                    changed.run();
                    invalidate();
                }, modeChoice -> action(modeChoice == 4 ? 5 : 4));
                roomFurniture.home();
                return;
            }
            if (actionKind <= -8 && actionKind >= -12) {
                if (!editing) {
                    status.setText("Switch Arrange furniture on first.");
                    return;
                }
                if (actionKind == -8) {
                    store.resetFurniture();
                    state = store.snapshot();
                    status.setText("Default room layout restored.");
                    invalidate();
                    return;
                }
                LifeCore.State life = store.snapshot().life;
                // The stored position is converted to room coordinates, moved by 20 units, then
                // converted back with NormalX and NormalY for saving. For example, -9 moves left
                // by subtracting 20 from x.
                double nextX = HomeLifeRules.X(selected, life.roomX[selected])
                        + (actionKind == -9 ? -20 : actionKind == -10 ? 20 : 0);
                double nextY = HomeLifeRules.Y(selected, life.roomY[selected])
                        + (actionKind == -11 ? -20 : actionKind == -12 ? 20 : 0);
                moveItem(selected, HomeLifeRules.NormalX(selected, nextX),
                        HomeLifeRules.NormalY(selected, nextY));
                return;
            }
            // Starting any moment is blocked while arranging; lamp, extras and end-moment still
            // pass below.
            if (editing && actionKind > 0) {
                status.setText("Switch Arrange furniture off to start a moment.");
                return;
            }
            if (actionKind == -4) {
                extrasDialog = CozyExtras.show(activity, this::invalidate);
                return;
            }
            if (actionKind == -1) {
                store.roomAction(2);
                state = store.snapshot();
                status.setText(state.life.lampOn ? "A warm little glow." : "A softer evening.");
                invalidate();
                return;
            }
            // Ending a moment clears it without calling completeRoom, so it earns no reward.
            if (actionKind == 0) {
                idleLine = null;
                nextChatter = time + 20;
                weatherScene = -1;
                kind = 0;
                token = "";
                line.setText("We can stay here a little longer.");
                status.setText("Moment ended. No completion reward.");
                nextRoutine = time + 30;
                return;
            }
            if (kind != 0) {
                status.setText("Let this moment finish, or choose End this moment.");
                return;
            }

            LifeCore.State current = store.snapshot().life;
            // Leaving cookies is instant; routines are allowed 5 s later so one can come and
            // notice them soon.
            if (actionKind == -2) {
                store.roomAction(1);
                state = store.snapshot();
                status.setText("Cookies left on the table. They will notice with routines enabled, or choose Share now.");
                nextRoutine = time + 5;
                invalidate();
                return;
            }
            // Routines 2 and 5 place both companions on item 2, so that item (bit 4) must be
            // placed.
            if ((actionKind == 2 || actionKind == 5) && (current.homePlaced & 4) == 0) {
                status.setText("Place the little shared bed in Their home corner first.");
                return;
            }
            // Sharing with no cookies waiting lays them out first, so offeredSnack holds a value
            // before it is read.
            if (actionKind == 1 && !current.cookieWaiting) {
                store.roomAction(1);
                current = store.snapshot().life;
            }
            weatherScene = -1;
            idleLine = null;
            sceneParity = turns.next();
            kind = actionKind;
            // The cookie routine uses the offered snack; every other routine uses the general
            // snack kind.
            snack = actionKind == 1 ? current.offeredSnack : current.snackKind;
            // started and token are set last, so tick and onDraw see the whole moment from its
            // first frame.
            token = UUID.randomUUID().toString();
            started = time;
            status.setText(LifeCore.ROUTINE_NAMES[kind] + " · A reward arrives after the whole scene.");
        } catch (Exception bad) {
            status.setText(bad.getMessage());
        }
    }

    /**
     * The save happens in the store. The view is redrawn even after a failure, so a drag preview
     * falls back to the stored position.
     */
    private void moveItem(int item, int x, int y) {
        try {
            store.moveFurniture(item, x, y);
            state = store.snapshot();
            status.setText(LifeCore.HOME_NAMES[item] + " moved · layout saved.");
            changed.run();
        } catch (Exception bad) {
            status.setText(bad.getMessage());
        }
        invalidate();
    }

    private double chatterStarted;

    /**
     * Returns true while a line is showing or a new one was just picked, which keeps the tick's
     * weather and routine branches from running. Turning off either the chatter setting or the
     * speech setting disables it.
     */
    private boolean roomChatter() {
        SharedPreferences settings = CozyExtras.prefs(activity);
        if (!settings.getBoolean("chatter", true)
                || !activity.getSharedPreferences("cozy", Activity.MODE_PRIVATE).getBoolean("speech", true)) {
            return false;
        }
        if (idleLine != null) {
            double elapsed = time - chatterStarted;
            // A single line shows for 4.6 s. A line with a reply shows its text for 4.8 s and then
            // the reply until 9.4 s.
            boolean reply = !idleLine.reply.isEmpty() && elapsed >= 4.8;
            if (elapsed < (idleLine.reply.isEmpty() ? 4.6 : 9.4)) {
                // The reply is spoken by the other companion, 1 - actor.
                int speaker = reply ? 1 - idleLine.actor : idleLine.actor;
                line.setText((speaker == 0 ? "Felix: " : "Ravi: ")
                        + (reply ? idleLine.reply : idleLine.text));
                return true;
            }
            idleLine = null;
        }
        // Between lines the method returns false, so lower-priority tick branches may run.
        if (time < nextChatter) return false;
        int parity = idleTurns.next();
        // Sources are tried in order: holiday idle lines, candlelit lines (holiday only), memory
        // lines, then the general book. Each later source is tried only if the earlier ones
        // returned null.
        boolean holiday = state.life.halloweenEnabled;
        idleLine = HolidayPanel.idle(
                HolidayPanel.active(activity, holiday),
                parity,
                holidayRandom,
                lastChatter);

        // Multiplying the clock by a constant gives a cheap varying gate; roughly one tick in
        // three tries candlelit lines.
        if (idleLine == null && holiday && (int) (time * 311) % 3 == 0) {
            idleLine = ChatterRules.candlelit(
                    state.life,
                    parity,
                    (int) (time * 173),
                    lastChatter);
        }

        // The same trick with modulo 4 tries memory lines on roughly one tick in four.
        if (idleLine == null && (int) (time * 317) % 4 == 0) {
            idleLine = ChatterRules.remember(
                    state.life,
                    parity,
                    (int) (time * 137),
                    lastChatter);
        }

        if (idleLine == null) {
            idleLine = ChatterRules.pick(
                    chatter.lines,
                    parity,
                    LocalTime.now().getHour(),
                    Appearance.weather(activity),
                    true,
                    (int) (time * 913),
                    lastChatter);
        }
        // If every source came up empty, nothing is shown and nextChatter is left alone, so the
        // next tick tries again.
        if (idleLine == null) return false;
        lastChatter = idleLine.id;
        chatterStarted = time;
        // The wait before the next line comes from the chatter_pace setting (default 1) plus a
        // time-derived number.
        nextChatter = time + ChatterRules.delay(settings.getInt("chatter_pace", 1), (int) (time * 137));
        line.setText((parity == 0 ? "Felix: " : "Ravi: ") + idleLine.text);
        return true;
    }

    /**
     * Does nothing without window focus. Removing the callback before posting keeps a single tick
     * chain. Resetting last keeps the paused interval out of the first delta.
     */
    void resume() {
        if (closed || !hasWindowFocus()) return;
        active = true;
        last = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Focus gain and loss drive resume and pause, so the loop stops whenever the window is
     * covered.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) resume(); else pause();
    }

    void pause() {
        active = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Repeated calls do nothing. It closes every panel and dialog, then recycles all bitmaps; once
     * closed is set, onDraw and onTouchEvent return at once and do not touch them.
     */
    void close() {
        if (closed) return;
        closed = true;
        pause();
        if (homeLife != null) homeLife.close();
        if (night != null) night.close();
        if (roomFurniture != null) roomFurniture.destroy();
        if (extrasDialog != null) extrasDialog.dismiss();
        for (Bitmap image : images.values()) image.recycle();
        for (Bitmap item : furniture) item.recycle();
        for (Bitmap item : nightFurniture) item.recycle();
        backdrop.recycle();
        spookyBackdrop.recycle();
        images.clear();
    }

    /**
     * Returns the cached bitmap if present. Decoding with inScaled false keeps native pixel size,
     * so the 160 px frame grid used by the source rects lines up.
     */
    private Bitmap image(String path) throws Exception {
        Bitmap existing = images.get(path);
        if (existing != null) return existing;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try (InputStream stream = activity.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) throw new IllegalStateException("Missing room artwork.");
            images.put(path, bitmap);
            return bitmap;
        }
    }

    /**
     * The 960×620 scene is scaled uniformly to fit and centred. For example, a 1080×400 view gives
     * min(1.125, 0.645) = 0.645, a scene 619 px wide, and a left offset of about 230 px.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setFilterBitmap(false);
        if (closed || state == null) return;
        float scale = Math.min(getWidth() / 960f, getHeight() / 620f);
        canvas.save();
        canvas.translate((getWidth() - scale * 960) / 2f, (getHeight() - scale * 620) / 2f);
        canvas.scale(scale, scale);
        int currentHoliday = HolidayPanel.active(activity, state.life.halloweenEnabled);
        // An active holiday replaces the backdrop with its own room; otherwise the chosen room
        // preset is used, with a -halloween variant when that mode is on.
        PixelArt.prop(activity, canvas, paint,
                currentHoliday > 0
                        ? HolidayPanel.folder(currentHoliday) + "room.png"
                        : "room/presets/" + CozyExtras.roomKey(activity)
                        + (state.life.halloweenEnabled ? "-halloween" : "") + ".png",
                new RectF(0, 0, 960, 620));
        LifeCore.State life = state.life;
        if (life.halloweenEnabled) {
            // nightDecorPlaced is a bit set: 1 is the portrait, 2 the runner and 4 the cabinet.
            if ((life.nightDecorPlaced & 1) != 0) {
                PixelArt.prop(activity, canvas, paint, "halloween/decor/portrait.png",
                        new RectF(620, 150, 725, 280));
            }
            if ((life.nightDecorPlaced & 2) != 0) {
                PixelArt.prop(activity, canvas, paint, "halloween/decor/runner.png",
                        new RectF(450, 535, 740, 610));
            }
            if ((life.nightDecorPlaced & 4) != 0) {
                PixelArt.prop(activity, canvas, paint, "halloween/decor/cabinet.png",
                        new RectF(734, 350, 879, 505));
            }
            if (life.nightRuns > 0) {
                PixelArt.prop(activity, canvas, paint, "halloween/decor/letter.png",
                        new RectF(545, 143, 605, 191));
            }
        }
        // The animated sky is drawn only when no holiday backdrop is active.
        if (currentHoliday == 0) {
            PixelArt.sky(activity, canvas, Appearance.weather(activity), time,
                    life.quietAnimations, paint);
        }
        PixelArt.world(activity, canvas, paint, "toybox", new RectF(95, 420, 205, 530));
        // Drawn back to front as 0, 2, 1, 3; hit() tests the reverse order, so a tap lands on the
        // item drawn on top.
        int[] drawOrder = new int[]{0, 2, 1, 3};
        for (int i : drawOrder) {
            // Bit i of homePlaced marks furniture item i as placed; unplaced items are neither
            // drawn nor hittable.
            if ((life.homePlaced & (1 << i)) == 0) continue;
            RectF target = box(i);
            // source(i) crops item i out of the day or night furniture sheet, chosen by
            // halloweenEnabled.
            canvas.drawBitmap((life.halloweenEnabled ? nightFurniture : furniture)[i],
                    source(i), target, paint);
            if (editing) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(i == selected ? SoftUi.TITLE : SoftUi.MUTED);
                canvas.drawRect(target, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(SoftUi.INK);
                paint.setTextSize(16);
                canvas.drawText(LifeCore.HOME_NAMES[i], target.left,
                        target.top - 6, paint);
            }
        }
        // The cushion sits on item 1 when it is placed, otherwise at a fixed spot on the floor.
        if (life.storyRuns > 0) {
            cushion(canvas, (life.homePlaced & 2) != 0
                    ? box(1) : new RectF(497, 430, 643, 546));
        }
        // The glow extends 45 units left of and 10 above the lamp box (item 3), 180 × 180 in all.
        if (life.lampOn && (life.homePlaced & 8) != 0) {
            PixelArt.world(activity, canvas, paint, "glow",
                    new RectF(box(3).left - 45, box(3).top - 10,
                            box(3).left + 135, box(3).top + 170));
        }
        if (life.cookieWaiting) {
            PixelArt.world(activity, canvas, paint, "plate", new RectF(326, 442, 449, 490));
            // Three cookies at x 350, 382 and 414 on the plate.
            for (int cookie = 0; cookie < 3; cookie++) {
                cookie(canvas, 350 + cookie * 32, 456, life.offeredSnack);
            }
        }
        paint.setFilterBitmap(false);
        paint.setAlpha(255);

        // approach rises from 0 to 1 over a moment's first 2 s, moving each companion in a
        // straight line from its base x to its paired spot. For example, Felix at 1 s with paired
        // x 315 stands at 230 + 85 × 0.5 = 272.5.
        double moment = time - started;
        double approach = kind == 0 ? 0 : Math.min(1, moment / 2.0);
        boolean together = kind == 2 || kind == 5;
        for (int child = 0; child < 2; child++) {
            double baseX = child == 0 ? 230 : 440;
            // Paired spots in priority order: on item 2 for routines 2 and 5, beside item 1 for
            // routine 4 when it is placed, the umbrella spots for umbrella weather, then the
            // default pair.
            double pairedX = together ? box(2).left + (child == 0 ? -12 : 117)
                    : kind == 4 && (life.homePlaced & 2) != 0
                    ? box(1).left + (child == 0 ? -50 : 75)
                    : WeatherRules.umbrella(weatherScene) ? (child == 0 ? 350 : 429)
                    : (child == 0 ? 315 : 465);
            float x = (float) (baseX + (pairedX - baseX) * approach);
            float pairedY = together ? box(2).top - 81 : kind == 4 && (life.homePlaced & 2) != 0
                    ? box(1).bottom - 190 : 310;
            float y = (float) (310 + (pairedY - 310) * approach);
            // Felix is drawn 182 units square and Ravi 199.
            float drawSize = 199 - (child == 0 ? 17 : 0);
            // Each companion is clamped inside the scene: x stays in 8..952 - size and y in
            // 130..590 - size.
            x = Math.max(8, Math.min(960 - drawSize - 8, x));
            y = Math.max(130, Math.min(620 - drawSize - 30, y));
            // Pose index into CompanionService.STATES: 0 idle, 1 while walking in, 3 for cookie
            // sharing, 4 for the together routines, 2 for any other routine.
            int pose = kind == 0 ? 0 : moment < 2 ? 1 : kind == 1 ? 3
                    : together ? 4 : 2;
            // A 12-frame strip at 8 frames per second, or frame 0 when quiet animations are on;
            // frame n starts at n × 160 px.
            int frame = life.quietAnimations ? 0 : (int) (time * 8) % 12;
            String companion = child == 0 ? "felix" : "ravi";
            String outfit = Wardrobe.normalize(child == 0 ? state.felixOutfit : state.raviOutfit);
            String accessory = child == 0 ? state.felixAccessory : state.raviAccessory;
            canvas.save();
            canvas.translate(x, y);
            // Ravi is mirrored by shifting right by his size and flipping x, so he faces Felix.
            if (child == 1) {
                canvas.translate(drawSize, 0);
                canvas.scale(-1, 1);
            }
            // Layers go body, expression, costume, accessory, holiday scarf, then umbrella. Art
            // errors are shown in status and the canvas is still restored below.
            try {
                int source = frame * 160;
                canvas.drawBitmap(image(Wardrobe.asset(companion, outfit,
                        CompanionService.STATES[pose])),
                        new Rect(source, 0, source + 160, 160),
                        new RectF(0, 0, drawSize, drawSize), paint);
                int expression = 0;
                if (Appearance.expressive(activity)) {
                    int faceMood = LifeCore.mood(life, child, LocalTime.now().getHour(),
                            state.interactions);
                    expression = ExpressionRules.choose(pose, faceMood,
                            kind == 0 ? 0 : LifeCore.routineMoment(kind), kind, weatherScene,
                            child, moment);
                }
                ExpressionArt.draw(activity, canvas, companion, expression,
                        pose, frame, new RectF(0, 0, drawSize, drawSize), paint);
                if (child == 0 ? life.felixCostume > 0 : life.raviCostume > 0) {
                    canvas.drawBitmap(image(Wardrobe.costumeAsset(companion,
                            child == 0 ? life.felixCostume : life.raviCostume,
                            CompanionService.STATES[pose])),
                            new Rect(frame * 160, 0,
                                    frame * 160 + 160, 160),
                            new RectF(0, 0, drawSize, drawSize), paint);
                }
                if (!accessory.equals("none")) {
                    canvas.drawBitmap(image(Wardrobe.accessoryAsset(companion, accessory,
                            CompanionService.STATES[pose])),
                            new Rect(frame * 160, 0,
                                    frame * 160 + 160, 160),
                            new RectF(0, 0, drawSize, drawSize), paint);
                }
                int activeScarf = HolidayPanel.scarf(activity, currentHoliday);
                if (activeScarf > 0) {
                    PixelArt.strip(activity, canvas, paint,
                            HolidayPanel.folder(activeScarf) + companion
                                    + "-" + CompanionService.STATES[pose] + ".png",
                            frame, new RectF(0, 0, drawSize, drawSize));
                }
                if (child == 1 && WeatherRules.umbrella(weatherScene)) {
                    ExpressionArt.umbrella(activity, canvas,
                            new RectF(0, 0, drawSize, drawSize), paint);
                }
            } catch (Exception bad) {
                status.setText(bad.getMessage());
            }
            canvas.restore();
            // The blanket is drawn after restore in unmirrored scene coordinates, relative to the
            // clamped x and y.
            if (together && moment > 2) {
                PixelArt.prop(activity, canvas, paint,
                        life.halloweenEnabled ? "halloween/decor/blanket.png"
                                : "pixel/world/blanket.png",
                        new RectF(x + 38, y + 136, x + drawSize - 32, y + 176));
            }
            if (kind == 3 && moment > 2) {
                PixelArt.world(activity, canvas, paint, "sparkle",
                        new RectF(x + 115, y + 122, x + 150, y + 162));
            }
        }
        if (kind == 6 && moment > 2) {
            // The ball swings ±65 units around x 490, with a period of 2π / 1.8 ≈ 3.5 s; quiet
            // animations hold it still.
            float x = life.quietAnimations ? 490
                    : 490 + (float) Math.sin((moment - 2) * 1.8) * 65;
            PixelArt.world(activity, canvas, paint, "ball", new RectF(x, 463, x + 36, 499));
        }
        if (kind == 7 && moment > 2) {
            PixelArt.world(activity, canvas, paint, "plushie", new RectF(462, 439, 528, 505));
        }
        // The header text reuses the shared paint, so colour and size are set again here.
        paint.setColor(Color.rgb(90, 74, 99));
        paint.setTextSize(17);
        canvas.drawText("FELIX + RAVI", 32, 44, paint);
        canvas.drawText(life.lampOn ? "a little warmth" : "a softer evening", 685, 44, paint);
        canvas.restore();
    }

    private void cookie(Canvas canvas, float x, float y, int snack) {
        PixelArt.world(activity, canvas, paint, "cookie" + snack,
                new RectF(x, y, x + 26, y + 19));
    }

    /**
     * Item i's crop rectangle in the furniture sheet, sized by HomeLifeRules.Widths and Heights.
     */
    private static Rect source(int item) {
        int[] x = new int[]{20, 38, 168, 380};
        int[] y = new int[]{190, 132, 138, 30};
        return new Rect(x[item], y[item], x[item] + HomeLifeRules.Widths[item],
                y[item] + HomeLifeRules.Heights[item]);
    }

    /**
     * While the selected item is being dragged its box follows dragX and dragY, so the preview
     * moves before anything is saved.
     */
    private RectF box(int item) {
        float x = dragging && selected == item ? dragX
                : HomeLifeRules.X(item, state.life.roomX[item]);
        float y = dragging && selected == item ? dragY
                : HomeLifeRules.Y(item, state.life.roomY[item]);
        return new RectF(x, y, x + HomeLifeRules.Widths[item],
                y + HomeLifeRules.Heights[item]);
    }

    /**
     * Returns the topmost placed item under the point, or -1 if none.
     */
    private int hit(float x, float y) {
        int[] order = new int[]{3, 1, 2, 0};
        for (int item : order) {
            if ((state.life.homePlaced & (1 << item)) != 0 && box(item).contains(x, y)) {
                return item;
            }
        }
        return -1;
    }

    /**
     * Draws a framed cushion with a plus-shaped mark at a fixed offset inside area.
     */
    private void cushion(Canvas canvas, RectF area) {
        float x = area.left + 39;
        float y = area.top + 26;
        paint.setColor(Color.rgb(120, 88, 147));
        canvas.drawRect(x, y, x + 64, y + 36, paint);
        paint.setColor(Color.rgb(226, 200, 237));
        canvas.drawRect(x + 4, y + 4, x + 60, y + 32, paint);
        paint.setColor(Color.rgb(255, 230, 157));
        canvas.drawRect(x + 28, y + 9, x + 36, y + 27, paint);
        canvas.drawRect(x + 23, y + 14, x + 41, y + 22, paint);
    }

    /**
     * Converts the touch into room coordinates by undoing onDraw's centring and scale. In arrange
     * mode it drags furniture; otherwise it acts only on ACTION_UP.
     */
    @Override public boolean onTouchEvent(MotionEvent touch) {
        if (closed || state == null) return false;
        float scale = Math.min(getWidth() / 960f, getHeight() / 620f);
        float sceneX = (touch.getX() - (getWidth() - 960 * scale) / 2f) / scale;
        float sceneY = (touch.getY() - (getHeight() - 620 * scale) / 2f) / scale;
        int gesture = touch.getActionMasked();
        if (editing) {
            if (gesture == MotionEvent.ACTION_DOWN) {
                int item = hit(sceneX, sceneY);
                // Returning false on a miss lets the parent, such as the scroll view, handle the
                // gesture.
                if (item < 0) return false;
                selected = item;
                furnitureChoice.setSelection(item);
                RectF target = box(item);
                grabX = sceneX - target.left;
                grabY = sceneY - target.top;
                dragX = target.left;
                dragY = target.top;
                dragging = true;
                // Stops the scroll view from taking over the gesture while an item is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            if (!dragging) return false;
            if (gesture == MotionEvent.ACTION_MOVE) {
                // The preview goes through NormalX and back through X, so it shows the same
                // position that will be saved on release.
                dragX = HomeLifeRules.X(selected,
                        HomeLifeRules.NormalX(selected, sceneX - grabX));
                dragY = HomeLifeRules.Y(selected,
                        HomeLifeRules.NormalY(selected, sceneY - grabY));
            } else if (gesture == MotionEvent.ACTION_UP) {
                int item = selected;
                // The final stored position comes from the last preview, not the release point, so
                // the item lands where it was last drawn.
                int finalX = HomeLifeRules.NormalX(item, dragX);
                int finalY = HomeLifeRules.NormalY(item, dragY);
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                moveItem(item, finalX, finalY);
                performClick();
                return true;
            } else if (gesture == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            } else {
                // Other gestures during a drag are consumed without a redraw.
                return true;
            }
            invalidate();
            return true;
        }
        if (gesture == MotionEvent.ACTION_UP) {
            // Clue hotspots exist only in Halloween mode and are checked before furniture, so they
            // take priority over any overlapping item.
            if (state.life.halloweenEnabled) {
                if (sceneX >= 250 && sceneX <= 290 && sceneY >= 145 && sceneY <= 190) {
                    action(-16);
                    performClick();
                    return true;
                }
                if (sceneX >= 575 && sceneX <= 630 && sceneY >= 94 && sceneY <= 139) {
                    action(-17);
                    performClick();
                    return true;
                }
                if (sceneX >= 65 && sceneX <= 145 && sceneY >= 556 && sceneY <= 605) {
                    action(-18);
                    performClick();
                    return true;
                }
            }
            // Lamp toggles the light, item 2 tucks them in (5), item 1 starts routine 4, the
            // toybox area rolls the ball, and the table area shares cookies when they are waiting
            // or leaves them otherwise.
            int item = hit(sceneX, sceneY);
            if (item == 3) action(-1);
            else if (item == 2) action(5);
            else if (item == 1) action(4);
            else if (sceneX > 90 && sceneX < 210 && sceneY > 420) action(6);
            else if (sceneX > 275 && sceneX < 510 && sceneY > 420) {
                action(state.life.cookieWaiting ? 1 : -2);
            }
            performClick();
        }
        // Outside arrange mode every touch is consumed, so ACTION_UP always reaches this view.
        return true;
    }

    /**
     * Overridden so performClick reports handled after the framework's click handling, such as
     * accessibility events.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
