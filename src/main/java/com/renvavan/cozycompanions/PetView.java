/*
 * Draws one companion as stacked pixel-art layers and turns touches into taps, long presses and
 * drags. Each draw scales a 256-unit design space to the view width and draws the sprite layers
 * under one shared idle, lean and mirror transform. Props, the name and floating effects are drawn
 * outside that transform. Touch handling writes pet.x and pet.y directly and leaves clamping,
 * redrawing, the menu and saving to the owning CompanionService.
 */
package com.renvavan.cozycompanions;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class PetView extends View {
    /**
     * artPaint draws all artwork and paint only the name label. hold is posted to owner.handler on
     * each press and fires only if the finger has not moved and the pet is still dragging. It then
     * clears dragging and sets longPressed, so later moves are ignored and the release is not a
     * tap.
     */
    private final CompanionService owner; private final CompanionService.Pet pet; private final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG), paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final int slop; private final Runnable hold;
    /**
     * x and y hold the raw screen point of the press, and startX and startY hold the pet position
     * at that moment; all four and both flags are reset on every ACTION_DOWN.
     */
    private float x, y, startX, startY; private boolean moved, longPressed;
    // Holding without dragging opens the pet's control menu.
    PetView(CompanionService o, CompanionService.Pet p) { super(o); owner = o; pet = p; slop = ViewConfiguration.get(o).getScaledTouchSlop(); setContentDescription(p.name + " companion. Tap for head pats. Hold for controls. Drag to move."); setClickable(true); setOnClickListener(v -> owner.pet(pet)); hold = () -> { if (!moved && pet.dragging) { longPressed = true; pet.dragging = false; owner.showMenu(pet); } }; }
    // Draws in a 256-unit-wide space; frames come from 12-frame strips of 160px cells.
    @Override protected void onDraw(Canvas c) { super.onDraw(c); if (pet.width <= 0) return; float scale = getWidth() / 256f; c.save(); c.scale(scale, scale); c.translate(0f, -pet.crop); long now = CompanionService.now(); int f = owner.quiet()?0:Math.max(0,(int)((now-pet.since)/125)%12); c.save(); double idle=pet.state==CompanionService.IDLE?LifeCore.stretch(now/1000.0,pet==owner.felix?0:1,owner.quiet()):0; if(idle>0)c.scale((float)(1-.035*idle),(float)(1+idle*.025),128,363); float lean=owner.hug(); if(lean>0){int a=owner.affection(),side=pet==owner.felix?0:1;c.translate((float)(LifeCore.affectionShift(a,side)*lean),0f);c.rotate((float)(lean*LifeCore.affectionLean(a,side)),128,363);} if (pet.direction < 0) { c.translate(256, 0); c.scale(-1, 1); }
// f advances one frame per 125 ms and wraps at 12, so 1300 ms after pet.since gives frame 10, cut
// from source x 1600 to 1760 and drawn 1.6 times larger. The inner restore drops the idle, lean
// and mirror transform before the props are drawn. The ball is drawn in Felix's view while the
// sine is non-negative (its left edge reaches x 194 at the peak) and in the other pet's view
// otherwise.
c.drawBitmap(pet.strips[pet.state], new Rect(f*160,0,f*160+160,160), new RectF(0,124,256,380), artPaint); ExpressionArt.draw(owner,c,pet.assetName,pet.face(),pet.state,f,new RectF(0,124,256,380),artPaint); if(pet.costumeStrips[pet.state]!=null)c.drawBitmap(pet.costumeStrips[pet.state], new Rect(f*160,0,f*160+160,160), new RectF(0,124,256,380), artPaint); int scarf=HolidayPanel.scarf(owner,owner.holiday()); if(pet.accessoryStrips[pet.state]!=null&&(scarf==0||!"scarf".equals(pet.accessory)))c.drawBitmap(pet.accessoryStrips[pet.state], new Rect(f*160,0,f*160+160,160), new RectF(0,124,256,380), artPaint); if(scarf>0)PixelArt.strip(owner,c,artPaint,HolidayPanel.folder(scarf)+pet.assetName+"-"+CompanionService.STATES[pet.state]+".png",f,new RectF(0,124,256,380)); if(pet==owner.ravi&&WeatherRules.umbrella(owner.sceneWeather()))ExpressionArt.umbrella(owner,c,new RectF(0,124,256,380),artPaint); if(pet.state==CompanionService.SNACK&&owner.cookieFlavor()>0)PixelArt.snack(owner,c,artPaint,pet.assetName,owner.cookieFlavor(),f,new RectF(0,124,256,380)); if(owner.affection()==8||now<pet.reachUntil)PixelArt.reach(owner,c,artPaint,pet.assetName,pet.outfit,new RectF(0,124,256,380)); if(owner.moodFor(pet)==3||owner.affection()==9)PixelArt.blush(owner,c,artPaint,pet.assetName,new RectF(0,124,256,380)); c.restore(); if(owner.routineKind()==2||owner.routineKind()==5)PixelArt.world(owner,c,artPaint,"blanket",new RectF(70,312,189,357)); if(owner.routineKind()==3&&!owner.quiet())PixelArt.world(owner,c,artPaint,"sparkle",new RectF(172,286,210,320)); if(owner.routineKind()==6){double t=owner.quiet()?0:Math.sin(owner.momentElapsed()*1.8);if((pet==owner.felix)==(t>=0))PixelArt.world(owner,c,artPaint,"ball",new RectF(pet==owner.felix?141+(float)Math.abs(t)*53:79-(float)Math.abs(t)*53,342,pet==owner.felix?176+(float)Math.abs(t)*53:114-(float)Math.abs(t)*53,377));} if(owner.routineKind()==7)PixelArt.world(owner,c,artPaint,"plushie",new RectF(pet==owner.felix?149f:46f,312,pet==owner.felix?210f:107f,373));
if (owner.showNames) { paint.setColor(Color.rgb(164, 127, 183)); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(22f); c.drawText(pet.name, 128, 393, paint); }
drawEffects(c); c.restore(); }
/**
 * Each of the three icons has its own phase, offset by .31, and rises 55 units from y 214 before
 * wrapping; at momentElapsed 0 the middle one sits near y 197, centred on x 116 and swaying up to
 * 6.
 */
private void drawEffects(Canvas c) { String e=owner.effect(); if ("none".equals(e)) return; for(int i=0;i<3;i++){double p=(owner.momentElapsed()*.45+i*.31)%1;float hx=(float)(37+i*79+Math.sin(CompanionService.now()/1000.0*1.5+i)*6),hy=(float)(214-p*55);PixelArt.world(owner,c,artPaint,"hearts".equals(e)?"heart":"note",new RectF(hx-10,hy,hx+10,hy+24));} }
@Override public boolean onTouchEvent(MotionEvent e) { switch (e.getActionMasked()) { case MotionEvent.ACTION_DOWN: owner.interrupt(); pet.dragging=true; moved=false; longPressed=false; x=e.getRawX(); y=e.getRawY(); startX=pet.x; startY=pet.y; owner.handler.postDelayed(hold, 500); return true;
// A drag starts once the summed x and y travel passes the touch slop, which also cancels the hold.
// From then on the pet follows the raw finger delta from its start position and is clamped on
// every move.
case MotionEvent.ACTION_MOVE: if(longPressed)return true; float dx=e.getRawX()-x, dy=e.getRawY()-y; if(!moved&&Math.abs(dx)+Math.abs(dy)>slop){moved=true;owner.noticeDrag(pet);owner.handler.removeCallbacks(hold);pet.mood(CompanionService.DRAG,0);pet.say(pet.name.equals("Felix")?"We have liftoff!":"A dramatic entrance, then.",1800);} if(moved){pet.x=startX+dx;pet.y=startY+dy;owner.clamp(pet);owner.update(pet);} return true;
// A release with neither drag nor long press counts as a tap. After a drag the pet is clamped, its
// next walk waits 5 seconds and positions are saved. A cancel waits only 4 seconds and saves
// nothing.
case MotionEvent.ACTION_UP: owner.handler.removeCallbacks(hold);pet.dragging=false;if(!moved&&!longPressed)performClick();else if(moved){owner.clamp(pet);pet.mood(CompanionService.IDLE,0);pet.nextWalk=CompanionService.now()+5000;owner.movedSpot(pet);owner.savePositions();}return true;
case MotionEvent.ACTION_CANCEL: owner.handler.removeCallbacks(hold);pet.dragging=false;owner.clamp(pet);pet.mood(CompanionService.IDLE,0);pet.nextWalk=CompanionService.now()+4000;return true;
default: return true; } }
@Override public boolean performClick() { super.performClick(); return true; }
}
