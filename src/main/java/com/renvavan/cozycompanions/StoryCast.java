/*
 * Draws Felix and Ravi side by side from the shared game state, layering base outfit, expression,
 * costume and accessory art loaded from app assets. Bitmaps are decoded once per asset path and
 * kept in images until close recycles them and clears state, after which onDraw draws nothing
 * until state is set again. The actor and face fields choose which slot shows face instead of
 * expression 0.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;

final class StoryCast extends View {
    private final Activity activity;
    private final HashMap<String,Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint();
    EconomyCore.State state;
    int actor = -1, face;

    StoryCast(Activity activity) { super(activity); this.activity = activity; setContentDescription("Felix and Ravi in the story"); }

    /**
     * Decoding with inScaled off keeps the file's own pixel size, so the fixed 160 by 160 source
     * rectangle maps to real pixels; a failed decode throws rather than caching null.
     */
    private Bitmap image(String path) throws Exception {
        Bitmap bitmap = images.get(path);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            try (InputStream input = activity.getAssets().open(path)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) throw new IllegalStateException("Missing story art.");
            images.put(path, bitmap);
        }
        return bitmap;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (state == null) return;
        // Filtering is off so upscaled art keeps hard pixel edges.
        paint.setFilterBitmap(false);
        canvas.drawColor(SoftUi.SURFACE);
        // Each figure is a square no taller than the view less 8 and narrow enough for two plus
        // the gap; a 470 by 300 view gives size min(292, 200) = 200 and start (470 - 400 - 20) / 2
        // = 25.
        float size = Math.min(getHeight() - 8, getWidth() / 2.35f);
        float gap = 20, start = (getWidth() - size * 2 - gap) / 2;
        for (int slot = 0; slot < 2; slot++) {
            String character = slot == 0 ? "felix" : "ravi";
            String base = slot == 0 ? state.felixOutfit : state.raviOutfit;
            String accessory = slot == 0 ? state.felixAccessory : state.raviAccessory;
            int costumeIndex = slot == 0 ? state.life.felixCostume : state.life.raviCostume;
            canvas.save();
            canvas.translate(start + slot * (size + gap), 2);
            // Ravi is mirrored so the two face each other.
            if (slot == 1) { canvas.translate(size, 0); canvas.scale(-1, 1); }
            Rect source = new Rect(0, 0, 160, 160); RectF destination = new RectF(0, 0, size, size);
            // Missing art silently stops the remaining layers for this figure only, and restore
            // below still runs so the next slot starts from an untouched transform.
            try {
                canvas.drawBitmap(image(Wardrobe.asset(character, base, CompanionService.STATES[CompanionService.HAPPY])), source, destination, paint);
                // Only the slot equal to actor gets face, so actor -1 leaves both figures on
                // expression 0.
                ExpressionArt.draw(activity, canvas, character, actor == slot ? face : 0, CompanionService.HAPPY, 0, destination, paint);
                if (costumeIndex > 0) canvas.drawBitmap(image(Wardrobe.costumeAsset(character, costumeIndex,
                        CompanionService.STATES[CompanionService.HAPPY])), source, destination, paint);
                if (!accessory.equals("none")) canvas.drawBitmap(image(Wardrobe.accessoryAsset(character, accessory,
                        CompanionService.STATES[CompanionService.HAPPY])), source, destination, paint);
            } catch (Exception ignored) {}
            canvas.restore();
        }
    }

    /**
     * Recycled bitmaps are removed from the cache so no later lookup can return one; state is
     * cleared so onDraw returns early.
     */
    void close() {
        for (Bitmap bitmap : images.values()) bitmap.recycle();
        images.clear(); state = null;
    }
}
