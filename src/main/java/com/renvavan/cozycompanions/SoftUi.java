/*
 * Keeps one process-wide colour palette in static fields, plus helpers that restyle views and
 * dialogs with it. use() sets the whole palette from the dark and Halloween flags. holiday() then
 * overwrites part of it, so it only takes effect after use(), and a later use() or useHalloween()
 * drops it. tune() walks a view tree and recolours it from the current fields, and dialog()
 * applies that to an AlertDialog window along with a coloured title bar. Views keep the colours
 * they were given until they are tuned again.
 */
package com.renvavan.cozycompanions;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class SoftUi {
    static int PAPER;
    static int SURFACE;
    static int INPUT;
    static int INK;
    static int MUTED;
    static int LILAC;
    static int ACCENT;
    static int TITLE;
    static int TITLE_END;
    static int HIGHLIGHT;
    static int LIGHT_EDGE;
    static int SHADOW;
    static int DEEP;
    static int LINE;
    static int ON_ACCENT;
    static boolean DARK;
    static boolean HALLOWEEN;

    static {
        // Gives every field the light, non-Halloween palette before any code reads them.
        use(false, false);
    }

    /**
     * The Halloween flag takes precedence over dark for every colour. TITLE and TITLE_END depend
     * only on Halloween, so the dark and light palettes share them.
     */
    static void use(boolean dark, boolean halloween) {
        DARK = dark;
        HALLOWEEN = halloween;
        PAPER = Color.parseColor(halloween ? dark ? "#111016" : "#20181E" : dark ? "#20252E" : "#C0C0C0");
        SURFACE = Color.parseColor(halloween ? dark ? "#21191F" : "#2B2026" : dark ? "#2C323D" : "#C0C0C0");
        INPUT = Color.parseColor(halloween ? "#100E13" : dark ? "#151B25" : "#FFFFFF");
        INK = Color.parseColor(halloween ? "#F4E7CB" : dark ? "#F4F4F4" : "#111111");
        MUTED = Color.parseColor(halloween ? "#C9B697" : dark ? "#C0C7D2" : "#3F4248");
        LILAC = Color.parseColor(halloween ? "#45232D" : dark ? "#333E51" : "#D0D7E0");
        ACCENT = Color.parseColor(halloween ? "#E8C278" : dark ? "#AAC9FF" : "#000080");
        TITLE = Color.parseColor(halloween ? "#681F2C" : "#000080");
        TITLE_END = Color.parseColor(halloween ? "#9E3041" : "#2459B0");
        HIGHLIGHT = Color.parseColor(halloween ? "#B58C4F" : dark ? "#7B8494" : "#FFFFFF");
        LIGHT_EDGE = Color.parseColor(halloween ? "#725238" : dark ? "#505B6F" : "#DFDFDF");
        SHADOW = Color.parseColor(halloween ? "#0C0B0F" : dark ? "#11151C" : "#808080");
        DEEP = Color.parseColor(halloween ? "#050408" : dark ? "#05070B" : "#202020");
        // LINE always equals SHADOW after use(); tune() reads it for switch tracks and container
        // strokes.
        LINE = SHADOW;
        ON_ACCENT = Color.parseColor(halloween ? "#171117" : dark ? "#14263D" : "#FFFFFF");
    }

    // 0 keeps the current palette, 1 picks the warm palette, any other value the green one.
    static void holiday(int theme) {
        // Only ten fields change; HIGHLIGHT, LIGHT_EDGE, SHADOW, DEEP and LINE keep their values
        // from use(). Each shade is chosen by DARK as it stands when this is called.
        if (theme == 1) {
            PAPER = Color.parseColor(DARK ? "#2B1C19" : "#F6E6CE");
            SURFACE = Color.parseColor(DARK ? "#3A2821" : "#F9ECD9");
            INPUT = Color.parseColor(DARK ? "#35241F" : "#FFF8EE");
            INK = Color.parseColor(DARK ? "#FFF1D8" : "#432C24");
            MUTED = Color.parseColor(DARK ? "#DFC3A6" : "#715044");
            LILAC = Color.parseColor(DARK ? "#57392A" : "#EDCDA1");
            ACCENT = Color.parseColor(DARK ? "#F3C27D" : "#8E4227");
            ON_ACCENT = Color.parseColor(DARK ? "#271B16" : "#FFFFFF");
            TITLE = Color.parseColor("#7E3730");
            TITLE_END = Color.parseColor("#9C5939");
        } else if (theme != 0) {
            PAPER = Color.parseColor(DARK ? "#182925" : "#E4EEEA");
            SURFACE = Color.parseColor(DARK ? "#223630" : "#E9F0E8");
            INPUT = Color.parseColor(DARK ? "#1B302A" : "#F7F9F1");
            INK = Color.parseColor(DARK ? "#EBF5E8" : "#233F38");
            MUTED = Color.parseColor(DARK ? "#B9D2C7" : "#496058");
            LILAC = Color.parseColor(DARK ? "#324B42" : "#D3E4DB");
            ACCENT = Color.parseColor(DARK ? "#B4DFC6" : "#28594A");
            ON_ACCENT = Color.parseColor(DARK ? "#162925" : "#FFFFFF");
            TITLE = Color.parseColor("#284C43");
            TITLE_END = Color.parseColor("#426F5D");
        }
    }

    /**
     * Keeps the current dark setting but rebuilds the whole palette, which discards any holiday
     * colours.
     */
    static void useHalloween(boolean enabled) {
        use(DARK, enabled);
    }

    /**
     * Density conversion with rounding; for example, 9 dp at density 3.0 gives 27 px.
     */
    static int dp(Context context, int size) {
        return Math.round(size * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a ClassicFrame filled with the given colour, with both of its flags false.
     */
    static GradientDrawable background(Context context, int color, int radius) {
        return new ClassicFrame(context, color, false, false);
    }

    /**
     * The checks are not exclusive, so a view that matches several branches gets each treatment in
     * order. For example, an EditText gets the text colours and then the input frame and padding.
     */
    static void tune(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(INK);
            // Switches the family to sans-serif but keeps the existing bold or italic style; a
            // null typeface counts as normal.
            text.setTypeface(Typeface.create("sans-serif",
                    text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle()));
            if (view instanceof EditText) ((EditText) view).setHintTextColor(MUTED);
        }
        if (view instanceof EditText) {
            view.setBackground(new ClassicFrame(view.getContext(), INPUT, true, false));
            view.setPadding(dp(view.getContext(), 9), dp(view.getContext(), 9), dp(view.getContext(), 9), dp(view.getContext(), 9));
        }
        // Checkboxes, radio buttons and switches are excluded here, so they keep their own
        // backgrounds and only get the tints below.
        if (view instanceof Button && !(view instanceof android.widget.CompoundButton)) {
            Button button = (Button) view;
            button.setAllCaps(false);
            button.setMinimumHeight(dp(view.getContext(), 48));
            button.setBackground(new ClassicFrame(view.getContext(), SURFACE, false, true));
            button.setPadding(dp(view.getContext(), 14), dp(view.getContext(), 9), dp(view.getContext(), 14), dp(view.getContext(), 9));
            button.setStateListAnimator(null);
        }
        if (view instanceof android.widget.CompoundButton) {
            android.widget.CompoundButton choice = (android.widget.CompoundButton) view;
            // The checked state maps to ACCENT. The empty state set matches everything, so it must
            // come last to act as the fallback to MUTED.
            choice.setButtonTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ACCENT, MUTED}));
        }
        if (view instanceof Switch) {
            Switch toggle = (Switch) view;
            toggle.setThumbTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ACCENT, MUTED}));
            toggle.setTrackTintList(android.content.res.ColorStateList.valueOf(LINE));
        }
        // Only backgrounds that are not fully transparent are recoloured, so see-through
        // containers stay see-through. Gradient backgrounds also get a 1 dp LINE border.
        if (view instanceof LinearLayout || view instanceof ScrollView || view instanceof FrameLayout) {
            if (view.getBackground() instanceof ColorDrawable
                    && Color.alpha(((ColorDrawable) view.getBackground()).getColor()) > 0) {
                view.setBackgroundColor(PAPER);
            } else if (view.getBackground() instanceof GradientDrawable) {
                GradientDrawable drawable = (GradientDrawable) view.getBackground();
                if (drawable.getColor() != null &&
                        Color.alpha(drawable.getColor().getDefaultColor()) > 0) {
                    drawable.setColor(SURFACE);
                    drawable.setStroke(dp(view.getContext(), 1), LINE);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child, so tuning a window's decor view restyles the whole dialog
            // content.
            for (int index = 0; index < group.getChildCount(); index++) tune(group.getChildAt(index));
        }
    }

    /**
     * Returns early when there is no window. The title is found by the platform id "alertTitle".
     * When it exists, its parent becomes a TITLE-coloured bar behind white bold monospace text.
     */
    static void dialog(AlertDialog dialog) {
        if (dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawable(background(dialog.getContext(), PAPER, 0));
        tune(dialog.getWindow().getDecorView());
        View titleView = dialog.findViewById(dialog.getContext().getResources()
            .getIdentifier("alertTitle", "id", "android"));
        if (titleView instanceof TextView) {
            TextView title = (TextView) titleView;
            title.setTextColor(Color.WHITE);
            title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            if (title.getParent() instanceof View) {
                View chrome = (View) title.getParent();
                chrome.setBackgroundColor(TITLE);
                chrome.setPadding(dp(dialog.getContext(), 10), dp(dialog.getContext(), 6),
                    dp(dialog.getContext(), 10), dp(dialog.getContext(), 6));
            }
        }
    }

}
