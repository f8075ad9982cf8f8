/*
 * Loads pixel artwork from the app's assets, keeps the twelve most recently used bitmaps, and
 * draws either one 160-pixel cell of a 12-frame strip or a whole image into a target box. Every
 * public helper only builds an asset path and then goes through draw, so missing or unreadable art
 * is silently skipped.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.LinkedHashMap;

final class PixelArt {
    // Access-ordered so the least recently used bitmap is evicted first.
    private static final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(16, .75f, true);

    /**
     * Runs under the class lock. inScaled false keeps the decoded size independent of screen
     * density. After each insertion, the first key in access order, which is the least recently
     * used, is dropped until twelve remain.
     */
    private static synchronized Bitmap load(Context c, String path) throws Exception {
        Bitmap existing = cache.get(path); if (existing != null) return existing;
        try (InputStream input = c.getAssets().open(path)) { BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inScaled = false; existing = BitmapFactory.decodeStream(input, null, opts); }
        if (existing == null) throw new IllegalStateException("Missing pixel artwork."); cache.put(path, existing);
        while (cache.size() > 12) cache.remove(cache.keySet().iterator().next()); return existing;
    }
    /**
     * Turns filtering off on the caller's Paint, and it stays off afterwards; the frame is wrapped
     * into 0 to 11, so -1 becomes 11.
     */
    private static void draw(Context c, Canvas g, Paint p, String path, int frame, boolean strip, RectF target) {
        p.setFilterBitmap(false);
        try { Bitmap art = load(c, path); if(strip){int f=((frame%12)+12)%12;g.drawBitmap(art,new Rect(f*160,0,f*160+160,160),target,p);} else g.drawBitmap(art,null,target,p); } catch (Exception ignored) {}
    }
    static void strip(Context c, Canvas g, Paint p, String path, int frame, RectF target) { draw(c,g,p,path,frame,true,target); }
    static void prop(Context c, Canvas g, Paint p, String path, RectF target) { draw(c,g,p,path,0,false,target); }
    static void world(Context c, Canvas g, Paint p, String item, RectF target) { prop(c,g,p,"pixel/world/"+item+".png",target); }
    static void sky(Context c, Canvas g, int weather, double elapsed, boolean still, Paint p) {
        if (weather < 0 || weather > 7) return;
        int save = g.save();
        Path window = new Path();
        window.addRoundRect(new RectF(83,102,272,310),92,92,Path.Direction.CW);
        g.clipPath(window);
        // The frame advances four times per second, so elapsed 3.6 gives 14 modulo 12, which is
        // frame 2; still always uses frame 0.
        prop(c,g,p,"pixel/weather/"+weather+"-"+(still?0:(int)(elapsed*4)%12)+".png",new RectF(83,102,272,310));
        g.restoreToCount(save);
    }
    static void snack(Context c, Canvas g, Paint p, String pet, int flavour, int frame, RectF target) {
        // Only flavours 1 and 2 have art; any other value draws nothing.
        if(flavour<1||flavour>2)return;
        draw(c,g,p,"pixel/snacks/"+(flavour==1?"honey":"berry")+"/"+pet+".png",frame,true,target);
    }
    static void reach(Context c, Canvas g, Paint p, String pet, String outfit, RectF target) {
        draw(c,g,p,"pixel/reach/"+Wardrobe.normalize(outfit)+"/"+pet+".png",0,false,target);
    }
    static void blush(Context c, Canvas g, Paint p, String pet, RectF target) {
        draw(c,g,p,"pixel/blush/"+pet+".png",0,false,target);
    }
}
