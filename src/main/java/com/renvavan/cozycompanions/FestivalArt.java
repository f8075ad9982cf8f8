/*
 * Renders the 512×256 two-up costume preview, with each companion drawn in its own 256-pixel half
 * as outfit, mood face, costume and accessory in that order. The companion chosen by previewWho is
 * shown in previewCostume, while the other keeps its saved costume. A missing outfit, costume or
 * accessory asset aborts the whole preview with an exception, whereas missing face art is skipped.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

final class FestivalArt {
    static Bitmap preview(Activity activity, EconomyCore.State s, int previewWho, int previewCostume)
            throws Exception {
        Bitmap out = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int who = 0; who < 2; who++) {
            String name = who == 0 ? "felix" : "ravi";
            String outfit = who == 0 ? s.felixOutfit : s.raviOutfit;
            String accessory = who == 0 ? s.felixAccessory : s.raviAccessory;
            // A costume of 0 or below skips the costume layer, so passing 0 previews that
            // companion without one. A previewWho other than 0 or 1 leaves both companions in
            // their saved costumes.
            int costume = who == previewWho ? previewCostume
                    : (who == 0 ? s.life.felixCostume : s.life.raviCostume);
            draw(activity, canvas, p, Wardrobe.asset(name, outfit, "idle"), who);
            ExpressionArt.draw(activity, canvas, name,
                    ExpressionArt.portrait(activity, s, who), 0, 0,
                    new RectF(who * 256, 0, who * 256 + 256, 256), p);
            if (costume > 0) draw(activity, canvas, p,
                    Wardrobe.costumeAsset(name, costume, "idle"), who);
            if (!accessory.equals("none"))
                draw(activity, canvas, p, Wardrobe.accessoryAsset(name, accessory, "idle"), who);
        }
        return out;
    }

    static void draw(Activity activity, Canvas canvas, Paint paint, String asset, int who)
            throws Exception {
        try (InputStream in = activity.getAssets().open(asset)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            Bitmap source = BitmapFactory.decodeStream(in, null, o);
            if (source == null) throw new IllegalStateException("Missing costume preview.");
            // Only the top-left 160×160 of each asset is scaled into the half, and the decoded
            // bitmap is recycled straight away because it is not reused.
            canvas.drawBitmap(source, new Rect(0, 0, 160, 160),
                    new RectF(who * 256, 0, who * 256 + 256, 256), paint);
            source.recycle();
        }
    }
}
