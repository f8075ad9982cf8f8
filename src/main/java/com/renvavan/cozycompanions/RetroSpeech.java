/*
 * Draws a speech box onto a Canvas: a filled panel with light top and left edges, dark bottom and
 * right edges, an inner shadow and a title strip holding the speaker name. The message is then
 * word-wrapped to the box width and cut to the lines that fit. Every border width and inset scales
 * with the text size.
 */
package com.renvavan.cozycompanions;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

final class RetroSpeech {
    private static void rect(Canvas c, Paint p, float left, float top, float right, float bottom, int color) {
        p.setColor(color); c.drawRect(left, top, right, bottom, p);
    }

    static void draw(Canvas canvas, RectF box, String name, String text, float textSize) {
        Paint paint = new Paint();
        // Border thickness b is a twelfth of the text size, but never under one pixel, so text
        // size 36 gives b = 3.
        float b = Math.max(1f, textSize / 12f);
        rect(canvas, paint, box.left, box.top, box.right, box.bottom, SoftUi.SURFACE);
        rect(canvas, paint, box.left, box.top, box.right, box.top + b, SoftUi.HIGHLIGHT);
        rect(canvas, paint, box.left, box.top, box.left + b, box.bottom, SoftUi.HIGHLIGHT);
        rect(canvas, paint, box.left, box.bottom - b, box.right, box.bottom, SoftUi.DEEP);
        rect(canvas, paint, box.right - b, box.top, box.right, box.bottom, SoftUi.DEEP);
        rect(canvas, paint, box.left + b, box.bottom - b * 2f, box.right - b, box.bottom - b, SoftUi.SHADOW);
        rect(canvas, paint, box.right - b * 2f, box.top + b, box.right - b, box.bottom - b, SoftUi.SHADOW);
        rect(canvas, paint, box.left + b * 3f, box.top + b * 3f, box.right - b * 3f, box.top + b * 3f + textSize * 1.1f, SoftUi.TITLE);

        paint.setAntiAlias(true); paint.setColor(0xffffffff);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(textSize * 0.85f);
        canvas.drawText(name, box.left + b * 7f, box.top + b * 3f + textSize * 1.1f * 0.77f, paint);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); paint.setTextSize(textSize); paint.setColor(SoftUi.INK);
        // x is an inset relative to the box and is added to box.left when drawing; y is the first
        // baseline, placed below the title strip.
        float x = b * 7f, y = box.top + textSize * 1.1f + b * 5f + textSize, lineH = textSize * 1.12f;
        ArrayList<String> wrapped = new ArrayList<>(); String line = "";
        float maxW = box.width() - b * 14f;
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The width test only runs on a non-empty line, so a word wider than maxW still gets a
            // line of its own, unbroken.
            if (!line.isEmpty() && paint.measureText(next) > maxW) { wrapped.add(line); line = word; } else line = next;
        }
        if (!line.isEmpty()) wrapped.add(line);
        // This counts the baselines that fit between y and the bottom border, plus one, and is
        // never below one: 100 px of room with lineH 40 gives 2 + 1 = 3 lines. Wrapped lines past
        // that are dropped with no ellipsis.
        int maxLines = Math.max(1, (int) ((box.bottom - b * 3f - y) / lineH) + 1);
        for (int i = 0; i < Math.min(maxLines, wrapped.size()); i++) canvas.drawText(wrapped.get(i), box.left + x, y + i * lineH, paint);
    }
}
