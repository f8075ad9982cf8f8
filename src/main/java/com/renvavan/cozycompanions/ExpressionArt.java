/*
 * Draws the companions' face overlays, the umbrella and the window sky onto a caller's Canvas, and
 * builds the two-up preview image. Face art comes from per-expression PNG strips of twelve frames.
 * Each strip is decoded once and kept in a small least-recently-used cache that every caller
 * shares. draw cuts one frame out of a strip and scales it into a fixed face box inside the
 * character's destination rectangle. preview layers outfit, face, costume and accessory for each
 * character in that order, so later layers can cover the face.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.InputStream;
import java.time.LocalTime;
import java.util.LinkedHashMap;

final class ExpressionArt {
    /**
     * A strip is FRAME_W×12 by FRAME_H pixels, so 1140×70. The FACE_* values place the face box in
     * a 256-unit square mapped onto the destination: a 256×256 dst gives the box
     * (56,72)-(208,184).
     */
    private static final int FRAME_W = 95, FRAME_H = 70, FACE_X = 56, FACE_Y = 72, FACE_W = 152, FACE_H = 112;
    private static final String[] STATES = {"idle", "walk", "happy", "snack", "sleep", "drag", "wave"};
    /**
     * Access-ordered, so each get moves its entry to the end and the first key in iteration is
     * always the least recently used.
     */
    private static final LinkedHashMap<String, Bitmap> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Decoded on first use and kept for the life of the process; if decoding yields no bitmap it
     * stays null and the next call tries again.
     */
    private static Bitmap umbrella;

    /**
     * Synchronized because even a lookup reorders the shared cache. Throws when the asset is
     * missing or is not exactly twelve frames in size, and nothing is cached in that case.
     */
    private static synchronized Bitmap strip(Context c, String who, int face, int state)
            throws Exception {
        String key = who + "/" + face + "/" + state;
        Bitmap b = CACHE.get(key);
        if (b != null) return b;
        try (InputStream in = c.getAssets().open(
                "expressions/" + ExpressionRules.KEYS[face] + "/" + who + "-" + STATES[state] + ".png")) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            b = BitmapFactory.decodeStream(in, null, o);
        }
        if (b == null || b.getWidth() != FRAME_W * 12 || b.getHeight() != FRAME_H)
            throw new IllegalStateException("Expression artwork is incomplete.");
        // After inserting, the least recently used strips are dropped until twelve remain.
        CACHE.put(key, b);
        while (CACHE.size() > 12) CACHE.remove(CACHE.keySet().iterator().next());
        return b;
    }

    static void draw(Context c, Canvas d, String who, int face, int state, int frame,
                     RectF dst, Paint p) {
        // Face 0 is the automatic slot and has no artwork, so nothing is drawn; indexes past KEYS
        // are ignored as well.
        if (face <= 0 || face >= ExpressionRules.KEYS.length) return;
        // Out-of-range states are clamped to the first or last entry of STATES rather than
        // rejected.
        state = Math.max(0, Math.min(STATES.length - 1, state));
        // Wraps negative frame counters too: frame -1 gives (-1 % 12 + 12) % 12 = 11.
        frame = (frame % 12 + 12) % 12;
        try {
            Bitmap bmp = strip(c, who, face, state);
            RectF target = new RectF(
                    dst.left + dst.width() * FACE_X / 256f,
                    dst.top + dst.height() * FACE_Y / 256f,
                    dst.left + dst.width() * (FACE_X + FACE_W) / 256f,
                    dst.top + dst.height() * (FACE_Y + FACE_H) / 256f);
            // The source rectangle selects frame n as columns n*95 to n*95+95 of the strip.
            d.drawBitmap(bmp, new Rect(frame * FRAME_W, 0, frame * FRAME_W + FRAME_W, FRAME_H),
                    target, p);
        } catch (Exception ignored) {
            // Without usable face art the body and accessories are drawn as they are.
        }
    }

    /**
     * Returns the resting face from mood alone. With no activity, moment, routine or weather scene,
     * choose yields 2 when the mood is 3, 1 when it is 1, and 0 otherwise; 0 draws no face.
     * Turning expressive faces off also gives 0.
     */
    static int portrait(Context c, EconomyCore.State s, int who) {
        if (!Appearance.expressive(c)) return 0;
        int hour = LocalTime.now().getHour();
        return ExpressionRules.choose(0, LifeCore.mood(s.life, who, hour, s.interactions),
                0, 0, -1, who, 0);
    }

    static Bitmap preview(Activity a, EconomyCore.State s, int face) throws Exception {
        // Two 256×256 halves side by side: who 0 (felix) on the left and who 1 (ravi) on the
        // right.
        Bitmap image = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        Canvas d = new Canvas(image);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int who = 0; who < 2; who++) {
            String name = who == 0 ? "felix" : "ravi";
            String outfit = who == 0 ? s.felixOutfit : s.raviOutfit;
            String accessory = who == 0 ? s.felixAccessory : s.raviAccessory;
            RectF dst = new RectF(who * 256, 0, who * 256 + 256, 256);
            // Missing body art throws out of preview, whereas draw silently skips missing face
            // art.
            body(a, d, p, Wardrobe.asset(name, outfit, "idle"), dst);
            // Face 0 here means the mood-based face; any other index is shown as given.
            int previewFace = face == 0 ? portrait(a, s, who) : face;
            draw(a, d, name, previewFace, 0, 0, dst, p);
            int costume = who == 0 ? s.life.felixCostume : s.life.raviCostume;
            if (costume > 0) body(a, d, p, Wardrobe.costumeAsset(name, costume, "idle"), dst);
            if (!accessory.equals("none"))
                body(a, d, p, Wardrobe.accessoryAsset(name, accessory, "idle"), dst);
        }
        return image;
    }

    private static void body(Context a, Canvas d, Paint p, String path, RectF dst)
            throws Exception {
        try (InputStream in = a.getAssets().open(path)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            if (b == null) throw new IllegalStateException("Missing preview.");
            // Only the top-left 160×160 region of the asset is used, scaled up to fill dst.
            d.drawBitmap(b, new Rect(0, 0, 160, 160), dst, p);
            // Recycled right after drawing because these bitmaps are not cached.
            b.recycle();
        }
    }

    static void umbrella(Context c, Canvas d, RectF dst, Paint p) {
        try {
            if (umbrella == null) {
                try (InputStream in = c.getAssets().open("weather/umbrella.png")) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inScaled = false;
                    umbrella = BitmapFactory.decodeStream(in, null, o);
                }
            }
            if (umbrella != null) {
                // u scales the 32-unit lift from the 256-unit art space, so a 512-tall dst shifts
                // the umbrella up 64 pixels. The umbrella always spans the full width of dst.
                float u = dst.height() / 256f;
                d.drawBitmap(umbrella, null, new RectF(
                        dst.left, dst.top - 32 * u, dst.right, dst.bottom - 32 * u), p);
            }
        } catch (Exception ignored) {
            // The umbrella is optional; the scene is drawn without it.
        }
    }

    /**
     * A weather value below zero draws nothing. The coordinates are absolute, so the pane always
     * sits at (83,102)-(272,310) of whatever canvas is passed in.
     */
    static void sky(Canvas d, int weather, double time, boolean reduceMotion) {
        if (weather < 0) return;
        // Saved so that restoreToCount at the end undoes the clip to the rounded pane.
        int save = d.save();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path pane = new Path();
        pane.addRoundRect(new RectF(83, 102, 272, 310), 92, 92, Path.Direction.CW);
        d.clipPath(pane);
        int top, bottom;
        // Picks the gradient ends per weather code; codes not listed, including 0 and 2, share the
        // default pair.
        switch (weather) {
            case 1: case 3: top = Color.rgb(113, 128, 153); bottom = Color.rgb(177, 189, 207);
                break;
            case 4: case 6: top = Color.rgb(160, 174, 190); bottom = Color.rgb(229, 245, 252);
                break;
            case 5: top = Color.rgb(30, 49, 90); bottom = Color.rgb(99, 123, 165);
                break;
            default: top = Color.rgb(164, 214, 237); bottom = Color.rgb(229, 245, 252);
        }
        p.setShader(new LinearGradient(0, 102, 0, 310, top, bottom, Shader.TileMode.CLAMP));
        d.drawRect(83, 102, 272, 310, p);
        p.setShader(null);
        // Weather 5 gets a paler disc, which is then partly covered by an oval in the top gradient
        // colour, leaving a crescent. It also gets four 3-pixel squares instead of the cloud
        // ovals.
        p.setColor(Color.rgb(255, weather == 5 ? 241 : 225, weather == 5 ? 198 : 134));
        d.drawOval(new RectF(210, 123, 242, 155), p);
        if (weather == 5) {
            p.setColor(top);
            d.drawOval(new RectF(221, 118, 252, 149), p);
            p.setColor(Color.rgb(237, 240, 255));
            d.drawRect(111, 139, 114, 142, p);
            d.drawRect(157, 172, 160, 175, p);
            d.drawRect(197, 252, 200, 255, p);
            d.drawRect(128, 269, 131, 272, p);
        } else {
            p.setColor(Color.argb(210, 238, 242, 247));
            d.drawOval(new RectF(94, 164, 177, 195), p);
            d.drawOval(new RectF(113, 149, 157, 188), p);
            d.drawOval(new RectF(200, 192, 285, 222), p);
        }
        if (weather == 1 || weather == 3 || weather == 2) {
            // The offset loops from 0 to 40 as time advances at 22 units per second, and
            // reduceMotion freezes it at 0. With drift 0, particle i=7 sits at x = 89 + 203 % 180
            // = 112 and y = 150 + 301 % 155 = 296.
            float drift = reduceMotion ? 0 : (float) ((time * 22) % 40);
            p.setStrokeWidth(2);
            p.setColor(Color.argb(200, 222, 237, 250));
            for (int i = 0; i < 19; i++) {
                float x = 89 + (i * 29) % 180, y = 150 + ((i * 43 + drift) % 155);
                // Weather 2 draws 4-pixel dots; weathers 1 and 3 draw slanted 2-pixel strokes.
                if (weather == 2) d.drawOval(new RectF(x, y, x + 4, y + 4), p);
                else d.drawLine(x, y, x - 4, y + 11, p);
            }
        }
        // Three wide translucent horizontal strokes across the pane for weather 6.
        if (weather == 6) {
            p.setColor(Color.argb(150, 235, 239, 242));
            p.setStrokeWidth(12);
            d.drawLine(86, 205, 270, 205, p);
            d.drawLine(83, 243, 274, 243, p);
            d.drawLine(87, 278, 269, 278, p);
        }
        // The window frame bars are drawn last so they sit over every weather layer.
        p.setColor(Color.rgb(249, 244, 239));
        p.setStrokeWidth(7);
        d.drawLine(177, 102, 177, 310, p);
        d.drawLine(84, 218, 271, 218, p);
        d.restoreToCount(save);
    }
}
