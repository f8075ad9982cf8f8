/*
 * Draws its text as a speech panel through RetroSpeech in place of normal TextView drawing, since
 * super.onDraw is never called.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

final class SpeechText extends TextView {
    SpeechText(Context context) {
        super(context);
        setMinHeight(SoftUi.dp(context, 78));
        setTextSize(14f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        int colon = text.indexOf(':');
        // A colon at index 1 to 11 marks a speaker prefix, so "Ravi: hi" gives speaker "Ravi" and
        // text "hi"; otherwise the whole text goes under the default pair.
        String speaker = colon > 0 && colon < 12 ? text.substring(0, colon) : "Felix + Ravi";
        if (colon > 0 && colon < 12) text = text.substring(colon + 1).trim();
        RetroSpeech.draw(canvas, new RectF(0, 0, getWidth(), getHeight()),
                speaker, text, getTextSize());
    }
}
