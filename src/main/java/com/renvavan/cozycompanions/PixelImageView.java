/*
 * Shows bitmap drawables without filtering, anti-aliasing or dithering, so pixel art scales with
 * hard edges.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class PixelImageView extends ImageView {
    PixelImageView(Context c){super(c);}
    // Turns off smoothing so pixel art scales with hard edges.
    private static void crisp(Drawable d){if(d instanceof BitmapDrawable){Paint p=((BitmapDrawable)d).getPaint();p.setFilterBitmap(false);p.setAntiAlias(false);p.setDither(false);}}
    @Override public void setImageDrawable(Drawable d){crisp(d);super.setImageDrawable(d);}
    /**
     * The resource and bitmap setters build the drawable inside super, so crisp runs afterwards;
     * setImageDrawable can crisp first.
     */
    @Override public void setImageResource(int r){super.setImageResource(r);crisp(getDrawable());}
    @Override public void setImageBitmap(Bitmap b){super.setImageBitmap(b);crisp(getDrawable());}
    /**
     * Reapplied on every draw, so a drawable set any other way is also drawn unsmoothed.
     */
    @Override protected void onDraw(Canvas c){crisp(getDrawable());super.onDraw(c);}
}
