/*
 * Draws one speaker's line of speech in a view hidden from accessibility services, passing the
 * drawing to RetroSpeech at a text size of 13 scaled pixels. Callers set the text with line(),
 * which redraws only when it changes. They can also ask heightFor() for the height at a given
 * width, which word-wraps the current words with a sans-serif paint.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class SpeechPopup extends View {
    private final float size;
    private String speaker = "";
    private String words = "";

    SpeechPopup(Context context) {
        super(context);
        // Scaled density makes the text size follow the user's font-scale setting.
        this.size = context.getResources().getDisplayMetrics().scaledDensity * 13;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void line(String who, String text) {
        if (!speaker.equals(who) || !words.equals(text)) {
            speaker = who;
            words = text;
            invalidate();
        }
    }

    int heightFor(int popupWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        // The scale never drops below 1; a size of 26 gives a scale of 2, so 28 pixels of the
        // width are kept free.
        float scale = Math.max(1f, size / 12f);
        float width = popupWidth - 14 * scale;
        int lines = 1;
        String current = "";
        for (String word : words.split(" ")) {
            String next = current.isEmpty() ? word : current + " " + word;
            // A word is never moved off an empty line, so a word wider than the line stays on its
            // own line.
            if (!current.isEmpty() && paint.measureText(next) > width) {
                lines++;
                current = word;
            } else {
                current = next;
            }
        }
        // The height is a fixed 1.1 sizes plus 12 scaled pixels, plus 1.12 sizes for each wrapped
        // line.
        return (int) Math.ceil(1.1f * size + scale * 12 + lines * size * 1.12f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RetroSpeech.draw(canvas, new RectF(0, 0, getWidth(), getHeight()),
                speaker, words, size);
    }
}
