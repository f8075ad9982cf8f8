/*
 * Shows a centered splash with art, a title, a status line and a horizontal progress bar, colored
 * for the dark or light appearance. stage() moves the bar and swaps the message while work
 * proceeds, and the constructor starts it at 5. afterDraw() runs a task once, just after the first
 * frame of this view has been drawn.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LoadingView extends LinearLayout {
    private final TextView status;
    private final ProgressBar progress;

    LoadingView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(SoftUi.dp(activity, 30), SoftUi.dp(activity, 40),
                SoftUi.dp(activity, 30), SoftUi.dp(activity, 40));
        // The text color and background are chosen together so the status stays readable in both
        // appearances.
        boolean dark = Appearance.dark(activity);
        int text = dark ? Color.rgb(225, 232, 241) : Color.rgb(74, 55, 95);
        setBackgroundColor(dark ? Color.rgb(32, 37, 46) : Color.rgb(233, 221, 245));

        ImageView art = new ImageView(activity);
        art.setImageResource(R.drawable.splash_art);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setContentDescription("Felix and Ravi, together");
        addView(art, new LayoutParams(SoftUi.dp(activity, 210), SoftUi.dp(activity, 210)));

        TextView label = new TextView(activity);
        label.setText("Felix + Ravi");
        label.setGravity(Gravity.CENTER);
        label.setTextSize(25);
        label.setTextColor(text);
        addView(label);

        status = new TextView(activity);
        status.setTextColor(text);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(14);
        status.setPadding(0, SoftUi.dp(activity, 18), 0, SoftUi.dp(activity, 18));
        addView(status);

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets stage() take its value directly as a percent.
        progress.setMax(100);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 15)));
        stage(5, "Opening your little desktop");
    }

    void stage(int percent, String message) {
        progress.setProgress(percent);
        status.setText(message);
        // The content description mirrors the status so accessibility services announce each
        // stage.
        setContentDescription(message);
    }

    /**
     * The draw listener fires on every frame, so the posted flag limits the task to one run. The
     * task is posted rather than run inside onDraw, because a draw listener may not be removed
     * from within onDraw. The isAlive check skips removal if this view has moved to a new
     * observer, since a dead one must not be used.
     */
    void afterDraw(Runnable action) {
        getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            private boolean posted;
            @Override public void onDraw() {
                if (posted) return;
                posted = true;
                post(() -> {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnDrawListener(this);
                    }
                    action.run();
                });
            }
        });
    }
}
