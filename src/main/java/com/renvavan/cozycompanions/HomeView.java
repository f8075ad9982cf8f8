/*
 * Draws the home corner as up to four stacked 480x300 furniture layers scaled to the view, with an
 * alternate night set chosen by the halloween flag. mask selects which layers appear, drawn in the
 * order 0, 2, 1, 3. A touch sequence becomes a drag that moves the home through the owning
 * service, a 550 ms hold that opens its controls, or a tap that shows a hint. release removes the
 * pending hold and recycles both bitmap sets.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.InputStream;

final class HomeView extends View {
    private final CompanionService owner;
    private final Runnable hold;
    private final int slop;
    private final Bitmap[] layers;
    private final Bitmap[] nightLayers;
    private final Paint paint = new Paint(0);
    /**
     * Selects the night layer set in onDraw; both sets stay loaded.
     */
    boolean halloween;
    /**
     * True while a touch sequence is in progress on this view.
     */
    boolean moving;
    /**
     * Bit i shows layer i, matching the homePlaced bits used by the room rules.
     */
    int mask;
    private boolean held;
    private boolean moved;
    private float startX;
    private float startY;
    private float downX;
    private float downY;

    HomeView(CompanionService service) throws Exception {
        super(service);
        owner = service;
        layers = load(service);
        nightLayers = load(service, true);
        slop = ViewConfiguration.get(service).getScaledTouchSlop();
        setContentDescription("Felix and Ravi's home corner. Drag to move. Hold to decorate.");
        // Runs after the hold delay; it does nothing once the gesture became a drag, and sets held
        // so later moves and the release are ignored.
        hold = () -> { if (!moved) { held = true; owner.openHomeControls(); } };
        setOnClickListener(v -> Toast.makeText(service, "Drag to move. Hold to decorate.",
            Toast.LENGTH_SHORT).show());
    }

    static Bitmap[] load(Context context) throws Exception { return load(context, false); }

    static Bitmap[] load(Context context, boolean dressed) throws Exception {
        Bitmap[] loaded = new Bitmap[4];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling so each asset keeps its pixel size and the 480x300 check below
        // is meaningful.
        options.inScaled = false;
        try {
            for (int i = 0; i < loaded.length; i++) {
                String asset = (dressed ? "halloween/furniture/" : "home/") + LifeCore.HOME_KEYS[i] + ".png";
                try (InputStream input = context.getAssets().open(asset)) {
                    loaded[i] = BitmapFactory.decodeStream(input, null, options);
                }
                if (loaded[i] == null || loaded[i].getWidth() != 480 || loaded[i].getHeight() != 300)
                    throw new IllegalStateException("Damaged home artwork");
            }
            return loaded;
        } catch (Exception error) {
            // Recycles whatever layers loaded before the failure, then rethrows the original
            // error.
            for (Bitmap layer : loaded) if (layer != null) layer.recycle();
            throw error;
        }
    }

    /**
     * Composes the placed layers into a new bitmap owned by the caller; the source layers are
     * recycled once drawn.
     */
    static Bitmap preview(Context context, int placed) throws Exception {
        Bitmap[] source = load(context, SoftUi.HALLOWEEN);
        Bitmap rendered = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rendered);
        for (int item : new int[]{0, 2, 1, 3}) if ((placed & (1 << item)) != 0) canvas.drawBitmap(source[item], 0, 0, null);
        for (Bitmap layer : source) layer.recycle();
        return rendered;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scales the 480x300 artwork to fill the view, stretching if its aspect ratio differs.
        canvas.scale(getWidth() / 480f, getHeight() / 300f);
        for (int item : new int[]{0, 2, 1, 3}) if ((mask & (1 << item)) != 0)
            canvas.drawBitmap(halloween ? nightLayers[item] : layers[item], 0, 0, paint);
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moving = true;
                owner.interrupt();
                // Raw screen coordinates are used so the drag offset does not depend on where the
                // view itself sits while it is being moved.
                downX = event.getRawX(); downY = event.getRawY();
                startX = owner.homeX(); startY = owner.homeY();
                held = false; moved = false;
                owner.handler.postDelayed(hold, 550);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (held) return true;
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                // The gesture counts as a drag only after the summed x and y distance exceeds the
                // touch slop; that also cancels the pending hold.
                if (!moved && Math.abs(dx) + Math.abs(dy) > slop) {
                    moved = true; owner.handler.removeCallbacks(hold);
                }
                if (moved) owner.moveHome(startX + dx, startY + dy);
                return true;
            case MotionEvent.ACTION_CANCEL:
                moving = false; owner.handler.removeCallbacks(hold);
                if (moved) owner.saveHomePosition();
                return true;
            case MotionEvent.ACTION_UP:
                moving = false; owner.handler.removeCallbacks(hold);
                if (moved) owner.saveHomePosition();
                else if (!held) performClick();
                return true;
            default: return true;
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    void release() {
        owner.handler.removeCallbacks(hold);
        for (Bitmap layer : layers) if (layer != null && !layer.isRecycled()) layer.recycle();
        for (Bitmap layer : nightLayers) if (layer != null && !layer.isRecycled()) layer.recycle();
    }
}
