/*
 * Renders one companion's 256×256 try-on image for the shop: the outfit's idle frame, then the
 * accessory over it unless it is "none". Missing art throws, like FestivalArt's preview.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

final class ClosetArt {
    static Bitmap preview(Activity activity, String who, String outfit, String accessory) throws Exception {
        Bitmap out = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        FestivalArt.draw(activity, canvas, paint, Wardrobe.asset(who, outfit, "idle"), 0);
        if (!"none".equals(Wardrobe.accessory(accessory)))
            FestivalArt.draw(activity, canvas, paint, Wardrobe.accessoryAsset(who, accessory, "idle"), 0);
        return out;
    }
}
