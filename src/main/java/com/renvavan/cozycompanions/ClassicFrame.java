/*
 * The bevelled frame SoftUi gives windows, inputs and buttons: a flat fill with two 1 dp edges on
 * each side in SoftUi's bevel colours. Raised frames are light at the top left and dark at the
 * bottom right; sunken frames, and buttons while pressed, the other way round.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

final class ClassicFrame extends GradientDrawable {
    private final boolean sunken, button;
    private final int edge;
    private final Paint paint = new Paint();
    private boolean pressed;

    ClassicFrame(Context context, int color, boolean sunken, boolean button) {
        this.sunken = sunken;
        this.button = button;
        edge = Math.max(1, SoftUi.dp(context, 1));
        setShape(RECTANGLE);
        setColor(color);
    }

    @Override public boolean isStateful() { return button || super.isStateful(); }

    @Override protected boolean onStateChange(int[] state) {
        boolean now = false;
        for (int value : state) if (value == android.R.attr.state_pressed) now = true;
        boolean changed = button && now != pressed;
        pressed = button && now;
        if (changed) invalidateSelf();
        return super.onStateChange(state) || changed;
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect b = getBounds();
        boolean in = sunken || pressed;
        // The outer ring first, then the inner one just inside it.
        ring(canvas, b, 0, in ? SoftUi.SHADOW : SoftUi.HIGHLIGHT, in ? SoftUi.HIGHLIGHT : SoftUi.DEEP);
        ring(canvas, b, edge, in ? SoftUi.DEEP : SoftUi.LIGHT_EDGE, in ? SoftUi.LIGHT_EDGE : SoftUi.SHADOW);
    }

    private void ring(Canvas canvas, Rect b, int inset, int lightSide, int darkSide) {
        int l = b.left + inset, t = b.top + inset, r = b.right - inset, bottom = b.bottom - inset;
        paint.setColor(darkSide);
        canvas.drawRect(l, bottom - edge, r, bottom, paint);
        canvas.drawRect(r - edge, t, r, bottom, paint);
        paint.setColor(lightSide);
        canvas.drawRect(l, t, r - edge, t + edge, paint);
        canvas.drawRect(l, t, l + edge, bottom - edge, paint);
    }
}
