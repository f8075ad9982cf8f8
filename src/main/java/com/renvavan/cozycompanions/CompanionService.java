/*
 * Runs a foreground service that draws two animated companions, their speech bubbles and an
 * optional home picture as overlay windows above other apps. Start intents either change settings
 * or ask for a scripted moment; a 50 ms main-thread ticker then advances a private clock, polls
 * saved state, drives wandering, following, chatter and the wait, walk and play phases of a
 * moment, and repaints a pet only when its draw key changes. Views and other screens share state
 * through the static running instance, the active and controlsOpen flags, SharedPreferences and
 * the economy store. initialize must finish before the ticker runs, because the tick and most
 * handlers read felix, ravi and living.
 */
package com.renvavan.cozycompanions;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

/**
 * Every method runs on the main looper: the lifecycle callbacks, the screen receiver, the ticker
 * posted to handler, and the dialog callbacks. Fields are therefore shared without locking, apart
 * from the two volatile static flags.
 */
public final class CompanionService extends Service {
    /**
     * These state numbers are positions in STATES and in each pet's seven bitmap strips.
     * playReaction turns a pose name back into one of them by its index.
     */
    static final int IDLE=0, WALK=1, HAPPY=2, SNACK=3, SLEEP=4, DRAG=5, WAVE=6;
    static final String TOY_BALL="com.renvavan.cozycompanions.TOY_BALL";
    static final String TOY_PLUSH="com.renvavan.cozycompanions.TOY_PLUSH";
    static final String[] STATES={"idle","walk","happy","snack","sleep","drag","wave"};
    /**
     * active becomes true only at the end of initialize and false in onDestroy. While controlsOpen
     * is true, pets, bubbles and home stay hidden and tick returns before it advances the clock.
     */
    static volatile boolean active=false;
    static volatile boolean controlsOpen=false;
    /**
     * A start intent with no action counts as START, and a null intent counts as STOP (see
     * onStartCommand).
     */
    public static final String START="cozy.START", STOP="cozy.STOP", UPDATE="cozy.UPDATE";
    public static final String COOKIE="cozy.COOKIE", SIT="cozy.SIT", NAP="cozy.NAP";
    public static final String HUG="cozy.HUG", CHAT="cozy.CHAT", LISTEN="cozy.LISTEN";
    public static final String PAWS="cozy.PAWS", NUZZLE="cozy.NUZZLE", LEAN="cozy.LEAN";
    public static final String EXPRESSION="cozy.EXPRESSION";
    public static final String WEATHER="cozy.WEATHER";
    public static final String MEET="cozy.MEET";
    public static final String WAKE="cozy.WAKE", RESET="cozy.RESET";
    public static final String REACT="cozy.REACT";
    public static final String HOLIDAY="cozy.HOLIDAY_MOMENT";
    /**
     * running is the live instance that the static anchor reads. clock is the time base behind
     * now(). It starts at uptime and tick advances it by at most 200 ms per tick, so it stands
     * still while the screen is off or the controls are open, and every deadline below is measured
     * on it.
     */
    private static CompanionService running; private static long clock; private boolean creationFailed;
    final Handler handler=new Handler(Looper.getMainLooper()); final Random random=new Random();
    WindowManager manager; Pet felix, ravi; private HomeView home; private WindowManager.LayoutParams homeParams; private boolean homeAttached;
    /**
     * area is the usable window rectangle in pixels. Pets, bubbles and the home are all clamped
     * inside it.
     */
    Rect area=new Rect(); float density; boolean showNames=true, showSpeech=true, showEffects=true; private boolean appReactions;
    private EconomyStore economy; private EconomyCore.State living; private MomentBook book; private AppReactions reactions; private ChatterBook chatter; private ShopBook shop; private ConversationTurns sceneTurns, idleTurns; private SharedPreferences preferences; private AlertDialog menu; private boolean ready, receiverRegistered;
    /**
     * phase is -1 while waiting before the walk, 0 while walking to the targets and 1 while the
     * moment plays. meeting is the moment id, with 0 meaning none. momentStarter picks who speaks
     * first, 0 for felix and 1 for ravi. lastWeatherAt is in seconds of service life, the same
     * unit as elapsedLife in tryWeather.
     */
    private int phase, meeting, momentStarter, lastChatter=-1, lastMoment, momentSnack, followMode, paceIndex=1, sizeDp=104, routineKind, spokenLine=-1, holidayScene; private String interactionToken="", observedApp=""; private long momentStarted, momentDuration; private int weatherScene=-1; private double lastWeatherAt=-300; private boolean weatherPreview;
    private float targetFX,targetFY,targetRX,targetRY;
    private boolean wander=true, automatic=true;
    /**
     * All of these deadlines are values of now(), not wall-clock times.
     */
    private long phaseUntil, lastTick, nextLifePoll, nextMoment, nextChatter, nextRoutine, reactionCooldown, nextPermissionCheck, nextStylePoll, nextAppPoll, pendingReactionUntil, lastWeatherStamp, lifeBegan; private ArrayList<MomentBook.Line> conversation; private MomentBook.Moment moment; private AppReactions.Rule pendingReaction; private int localHour;
    /**
     * Screen-off stops the ticker and hides everything at once. Screen-on and user-present both go
     * through refreshScreenState, which checks the keyguard, so the pets stay hidden on the lock
     * screen until it is unlocked.
     */
    private boolean screenAwake=true; private final BroadcastReceiver screenReceiver=new BroadcastReceiver(){public void onReceive(Context context,Intent intent){String action=intent.getAction();if(Intent.ACTION_SCREEN_OFF.equals(action)){screenAwake=false;handler.removeCallbacks(ticker);setVisible(false);}else if(Intent.ACTION_USER_PRESENT.equals(action)||Intent.ACTION_SCREEN_ON.equals(action))refreshScreenState();}};
    /**
     * The ticker reposts itself every 50 ms only while ready and screenAwake hold; once either is
     * false the chain ends until refreshScreenState posts it again. A RuntimeException from tick
     * is recorded and stops the service instead of being retried every frame.
     */
    private final Runnable ticker=new Runnable(){public void run(){if(ready&&screenAwake){try{tick();}catch(RuntimeException e){report(e);stopSelf();return;}handler.postDelayed(this,50);}}};

    /**
     * Returns whatever HolidayPanel reports for today, taking into account whether the Halloween
     * option is on.
     */
    int holiday(){return HolidayPanel.active(this,living.life.halloweenEnabled);}

    /**
     * This and the next accessors return neutral values unless phase is 1. Views therefore show
     * scene details only while the moment plays, not during the wait or the walk.
     */
    int sceneMoment(){return phase==1?meeting:0;}
    int sceneWeather(){return phase==1?weatherScene:-1;}
    boolean quiet(){return living!=null&&living.life.quietAnimations;}
    int routineKind(){return phase==1?routineKind:0;}
    /**
     * felix maps to pet index 0 and any other pet to 1, using the cached localHour from
     * refreshLife.
     */
    int moodFor(Pet pet){
        return LifeCore.mood(living.life,pet==felix?0:1,localHour,living.interactions);
    }
    /**
     * Returns the meeting id only for ids 8 and above during play, and 0 otherwise.
     */
    int affection(){
        return phase==1&&meeting>=8?meeting:0;
    }

    /**
     * During a playing cookie moment (id 2), returns the snack captured in beginMoment so the
     * flavour cannot change mid-scene. Otherwise returns the currently saved snack.
     */
    int cookieFlavor(){
        return phase==1&&meeting==2?momentSnack:living.life.snackKind;
    }

    /**
     * Reloads the economy snapshot that most logic reads from living. The palette is not
     * re-applied while the controls screen is open, and the hour is cached for moodFor.
     */
    private void refreshLife(){
        living=economy.snapshot();
        if(!controlsOpen){
            Appearance.palette(this,living.life.halloweenEnabled);
        }
        localHour=LocalTime.now().getHour();
    }

    /**
     * lastMoment is passed so the pick can see which moment played last.
     */
    private int nextLivingMoment(){
        return LifeCore.pick(living.life,living.interactions,moodFor(felix),moodFor(ravi),random.nextInt(),lastMoment);
    }

    /**
     * Both clock and lifeBegan start at uptime here. The foreground notification must be posted
     * during creation; if any step fails, creationFailed makes every later onStartCommand return
     * without work.
     */
    @Override public void onCreate(){
        super.onCreate(); running=this; lifeBegan=clock=SystemClock.uptimeMillis();
        preferences=getSharedPreferences("cozy",MODE_PRIVATE);
        manager=(WindowManager)getSystemService(WINDOW_SERVICE);
        density=getResources().getDisplayMetrics().density;
        try{
            NotificationManager notices=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel=new NotificationChannel("companions","Companion overlay",NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Controls for your running Felix + Ravi overlay"); notices.createNotificationChannel(channel);
            // The notification body opens MainActivity. The Stop action sends STOP back to this
            // service, which onStartCommand turns into stopSelf.
            PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,CompanionService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification=new Notification.Builder(this,"companions").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Felix + Ravi are here").setContentText("Tap for controls \u00b7 Hold a companion for its menu")
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(R.drawable.ic_notification,"Stop",stop).build()).build();
            // API 34 and later need an explicit foreground service type, so the special-use type
            // is passed there.
            if(Build.VERSION.SDK_INT>=34){
                startForeground(101,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }else{
                startForeground(101,notification);
            }
            IntentFilter filter=new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // On API 33 and later a runtime receiver must declare whether it is exported. The
            // screen broadcasts come from the system, so NOT_EXPORTED still receives them.
            if(Build.VERSION.SDK_INT>=33){
                registerReceiver(screenReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
            }else{
                registerReceiver(screenReceiver,filter);
            }
            // This flag lets onDestroy unregister only a receiver that was actually registered.
            receiverRegistered=true;
        }catch(RuntimeException e){
            creationFailed=true; report(e); stopSelf();
        }
    }
    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after it
     * is killed.
     */
    @Override public int onStartCommand(Intent command,int flags,int startId){
        if(creationFailed) return START_NOT_STICKY;
        // Example: a null intent becomes STOP and ends the service, while an intent without an
        // action becomes START and only initializes and refreshes the screen state.
        String action=command==null?STOP:command.getAction(); if(action==null)action=START;
        if(STOP.equals(action)){stopSelf();return START_NOT_STICKY;}
        // Without the overlay permission, addView would fail, so the service stops with a hint
        // instead.
        if(!Settings.canDrawOverlays(this)){Toast.makeText(this,"Allow Appear on top first.",Toast.LENGTH_LONG).show();stopSelf();return START_NOT_STICKY;}
        try{
            // The first command that passes the permission check builds everything. Later commands
            // reuse it.
            if(!ready)initialize();
            // meet can refuse the request because a pet is being dragged or the moment is locked.
            // Each scene field is therefore set only after checking that meeting really became the
            // requested id.
            if(HOLIDAY.equals(action)){
                int scene=HolidayPanel.fromKey(command.getStringExtra("rule"));
                if(scene>0&&!felix.dragging&&!ravi.dragging){
                    meet(3);
                    if(meeting==3){holidayScene=scene;}
                }
            }else if(TOY_BALL.equals(action)){meet(1);if(meeting==1)routineKind=6;}
            else if(TOY_PLUSH.equals(action)){meet(3);if(meeting==3)routineKind=7;}
            else if(EXPRESSION.equals(action))previewExpression(command.getIntExtra("who",-1),command.getIntExtra("face",0));
            else if(WEATHER.equals(action))startWeather(command.getIntExtra("weather",-1),true);
            else if(MEET.equals(action))meet(1);
            else if(COOKIE.equals(action))meet(2);
            else if(SIT.equals(action))meet(3);
            else if(NAP.equals(action))meet(4);
            else if(HUG.equals(action))meet(5);
            else if(CHAT.equals(action))meet(6);
            else if(LISTEN.equals(action))meet(7);
            else if(PAWS.equals(action))meet(8);
            else if(NUZZLE.equals(action))meet(9);
            else if(LEAN.equals(action))meet(10);
            else if(WAKE.equals(action))endMoment();
            else if(RESET.equals(action))resetPositions();
            else if(UPDATE.equals(action))applySettings();
            else if(REACT.equals(action))playReaction(reactions.find(command.getStringExtra("rule")),true);
            // Re-checks the keyguard and restarts the ticker, so the pets show up and act on the
            // new command right away.
            refreshScreenState();
        }catch(Exception e){report(e);stopSelf();}
        return START_NOT_STICKY;
    }

    /**
     * Order matters. The bounds and the economy must exist before the Pet constructors, which read
     * economy.snapshot. applySettings sizes the pets before attach creates their windows, and
     * attach must come before resetPositions because update skips unattached pets.
     */
    private void initialize() throws Exception {
        CozyAudio.prepare(this);
        refreshBounds(); book=new MomentBook(getAssets()); chatter=new ChatterBook(getAssets()); sceneTurns=new ConversationTurns(random.nextInt(2)); idleTurns=new ConversationTurns(random.nextInt(2)); reactions=new AppReactions(this); economy=EconomyStore.get(this); economy.initializeStyles(preferences.getString("felix_outfit","classic"),preferences.getString("ravi_outfit","classic")); shop=new ShopBook(getAssets());
        felix=new Pet("Felix","felix",.90f); ravi=new Pet("Ravi","ravi",1.00f); home=new HomeView(this);
        applySettings(); attach(felix); attach(ravi); resetPositions();
        // Saved pixel positions override the defaults, but are clamped to the current area first,
        // so a smaller screen cannot leave a pet off-screen.
        if(preferences.getBoolean("positioned",false)){felix.x=preferences.getFloat("fx",felix.x);felix.y=preferences.getFloat("fy",felix.y);ravi.x=preferences.getFloat("rx",ravi.x);ravi.y=preferences.getFloat("ry",ravi.y);clamp(felix);clamp(ravi);update(felix);update(ravi);}
        // A greeting is chosen at random. The reply starts 4.8 s after the first line, which
        // itself lasts 4.6 s. The first automatic moment is held back 14 s, a routine 50 s, and
        // chatter 10 s.
        ready=true; active=true; lastTick=SystemClock.uptimeMillis(); nextMoment=now()+14000; nextRoutine=now()+50000; reactionCooldown=now()+8000; if(random.nextInt(2)==0){felix.say("All here? Good. I brought my recorder!",4600);ravi.sayAfter("And I brought very good company.",4800,4600);}else{ravi.say("There you are, Felix. Ready to keep some company?",4600);felix.sayAfter("With you? Every time. :3",4800,4600);}nextChatter=now()+10000;
        // The error recorded by report is cleared only after a full successful start.
        preferences.edit().remove("last_error").apply();
    }
    /**
     * The window is not focusable, so keys go to the app underneath, and not touch-modal, so
     * touches outside the pet pass through. The view starts hidden if the controls screen is open.
     */
    private void attach(Pet pet){pet.view=new PetView(this,pet);pet.params=new WindowManager.LayoutParams(pet.width,pet.height,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);pet.params.gravity=Gravity.TOP|Gravity.LEFT;if(controlsOpen)pet.view.setVisibility(View.GONE);manager.addView(pet.view,pet.params);pet.attached=true;update(pet);}

    /**
     * Re-reads every preference. Follow and pace are clamped to 0..2 so pace() can index its array
     * safely. Before the pets exist, it stops after the flags.
     */
    private void applySettings(){
        LifeCore.State old = living==null ? null : living.life;
        boolean oldWander=wander, oldAutomatic=automatic; int oldFollow=followMode, oldPace=paceIndex;
        wander=preferences.getBoolean("wander",true); automatic=preferences.getBoolean("automatic",true);
        followMode=Math.max(0,Math.min(2,preferences.getInt("follow",0))); paceIndex=Math.max(0,Math.min(2,preferences.getInt("pace",1)));
        showNames=preferences.getBoolean("names",true); showSpeech=preferences.getBoolean("speech",true); showEffects=preferences.getBoolean("effects",true); appReactions=preferences.getBoolean("app_reactions",false); pendingReaction=null; if(felix==null||ravi==null)return;
        refreshLife();
        // The requested size is clamped to 64..120 dp. For example, a stored 200 becomes 120 and a
        // stored 30 becomes 64.
        boolean scaleChanged=old==null||old.felixSize!=living.life.felixSize||old.raviSize!=living.life.raviSize; int requested=Math.max(64,Math.min(120,preferences.getInt("size",104)));
        // Any change to behaviour, size or scale ends the current moment, since its targets were
        // computed for the old geometry. Resizing happens only on the first call or when size or
        // scale changed.
        if(ready&&(oldWander!=wander||oldAutomatic!=automatic||oldFollow!=followMode||oldPace!=paceIndex||sizeDp!=requested||scaleChanged))endMoment(); if(!ready||sizeDp!=requested||scaleChanged){resize(felix,requested);resize(ravi,requested);}sizeDp=requested; refreshLife(); syncHome();
        // An outfit or accessory change pulls the reaction cooldown to within 0.5 s, so a queued
        // style reaction can play soon, and holds off the next moment for at least 12 s. Clearing
        // drawKey forces a repaint with the new strips.
        EconomyCore.State state=living; for(Pet pet:new Pet[]{felix,ravi}){String outfit=pet==felix?state.felixOutfit:state.raviOutfit; String accessory=pet==felix?state.felixAccessory:state.raviAccessory; if(!pet.outfit.equals(outfit)||!pet.accessory.equals(accessory)){reactionCooldown=Math.min(reactionCooldown,now()+500);nextMoment=Math.max(nextMoment,now()+12000);} if(!pet.loadOutfit(outfit)||!pet.loadCostume(pet==felix?state.life.felixCostume:state.life.raviCostume)||!pet.loadAccessory(accessory))Toast.makeText(this,"That look couldn't be loaded.",Toast.LENGTH_SHORT).show(); pet.drawKey="";}
    }

    /**
     * Hides the home when it is turned off or homePlaced is 0. Otherwise it sizes and places the
     * home window from the saved 0..10000 position.
     */
    private void syncHome(){
        if(home==null||living==null)return;
        LifeCore.State value=living.life;
        if(!value.homeVisible||value.homePlaced==0){
            if(homeAttached)home.setVisibility(View.GONE);return;
        }
        // The width is 180 dp scaled by homeSize percent, and the height is 300/480 of that. For
        // example, density 2 and homeSize 100 give 360 by 225 pixels.
        double scale=density*180*value.homeSize/100.0;
        double[] frame=LifeCore.homeBounds(area.left,area.top,area.right,area.bottom,scale,scale*300/480.0,value.homeX,value.homeY);
        if(homeParams==null){homeParams=new WindowManager.LayoutParams((int)frame[2],(int)frame[3],WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);homeParams.gravity=Gravity.TOP|Gravity.LEFT;}
        boolean changed=homeParams.width!=(int)frame[2]||homeParams.height!=(int)frame[3]; homeParams.width=(int)frame[2];homeParams.height=(int)frame[3];
        // While home.moving is set, the window keeps the position the drag gave it, so the
        // periodic sync does not snap it back mid-drag.
        if(!home.moving){changed|=homeParams.x!=(int)frame[0]||homeParams.y!=(int)frame[1];homeParams.x=(int)frame[0];homeParams.y=(int)frame[1];}
        home.mask=value.homePlaced;home.halloween=value.halloweenEnabled;home.setVisibility(screenAwake&&!controlsOpen?View.VISIBLE:View.GONE);
        // On the first attach, both pet windows are removed and added again after the home. Being
        // added later places them above it.
        if(!homeAttached){manager.addView(home,homeParams);homeAttached=true;for(Pet pet:new Pet[]{felix,ravi})if(pet!=null&&pet.attached){manager.removeViewImmediate(pet.view);manager.addView(pet.view,pet.params);}}
        else if(changed)manager.updateViewLayout(home,homeParams);
        home.invalidate();
    }

    float homeX(){return homeParams==null?0:homeParams.x;} float homeY(){return homeParams==null?0:homeParams.y;}
    /**
     * Clamps so the whole home window stays inside area.
     */
    void moveHome(float x,float y){if(!homeAttached)return;homeParams.x=Math.round(Math.max(area.left,Math.min(area.right-homeParams.width,x)));homeParams.y=Math.round(Math.max(area.top,Math.min(area.bottom-homeParams.height,y)));manager.updateViewLayout(home,homeParams);}

    void saveHomePosition(){
        // Converts the pixel position to a 0..10000 fraction of the free travel. For example, with
        // area.left 0, area width 1080 and home width 360, x 360 becomes 360*10000/720 = 5000.
        // Max(1, ...) avoids division by zero when the home fills the width. Visibility, mask and
        // size are kept from a fresh snapshot.
        try{LifeCore.State old=economy.snapshot().life;int x=Math.round((homeParams.x-area.left)*10000f/Math.max(1,area.width()-homeParams.width)),y=Math.round((homeParams.y-area.top)*10000f/Math.max(1,area.height()-homeParams.height));economy.setHome(old.homeVisible,old.homePlaced,Math.max(0,Math.min(10000,x)),Math.max(0,Math.min(10000,y)),old.homeSize);refreshLife();}catch(Exception e){Toast.makeText(this,"Couldn't save the home position.",Toast.LENGTH_LONG).show();}
    }

    void openHomeControls(){
        // NEW_TASK is required to start an activity from a service context.
        try{startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("open_home",true));}catch(Exception error){Toast.makeText(this,"Open Felix + Ravi and choose Their home corner.",Toast.LENGTH_LONG).show();}
    }
    /**
     * Keeps the pet's bottom edge and horizontal centre fixed while resizing. For example, 104 dp
     * at density 2 with felix relative .90 and size 100 gives width round(187.2) = 187 and height
     * round(187*400/256) = 292.
     */
    private void resize(Pet pet,int dp){float bottom=pet.y+pet.height,center=pet.x+pet.width/2f;pet.width=Math.round(dp*density*pet.relative*(pet==felix?living.life.felixSize:living.life.raviSize)/100f);pet.height=Math.round(pet.width*400f/256f);pet.x=center-pet.width/2f;pet.y=bottom-pet.height;clamp(pet);if(pet.attached){update(pet);pet.view.invalidate();}}
    /**
     * Puts ravi at the bottom right with an 8 dp margin and felix just to its left, overlapping by
     * 6 dp.
     */
    private void resetPositions(){if(felix==null||ravi==null)return;refreshBounds();endMoment();ravi.x=area.right-ravi.width-8*density;ravi.y=area.bottom-ravi.height;felix.x=ravi.x-felix.width+6*density;felix.y=area.bottom-felix.height;clamp(felix);clamp(ravi);update(felix);update(ravi);}

    /**
     * On API 30 and later, system bar and cutout insets are subtracted even while hidden, so the
     * area does not change as bars show and hide.
     */
    private void refreshBounds(){
        if(Build.VERSION.SDK_INT>=30){WindowMetrics metrics=manager.getCurrentWindowMetrics();Rect windowBounds=metrics.getBounds();Insets inset=metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());area.set(inset.left,inset.top,windowBounds.width()-inset.right,windowBounds.height()-inset.bottom);}
        else{DisplayMetrics display=new DisplayMetrics();manager.getDefaultDisplay().getRealMetrics(display);int top=dimension("status_bar_height"),bottom=dimension("navigation_bar_height");area.set(0,top,display.widthPixels,display.heightPixels-bottom);}
        // If insets leave an empty rectangle, the whole display is used so later divisions and
        // clamps still work.
        if(area.width()<=0||area.height()<=0){DisplayMetrics display=getResources().getDisplayMetrics();area.set(0,0,display.widthPixels,display.heightPixels);}
    }
    /**
     * Returns 0 when the platform does not define the named dimension.
     */
    private int dimension(String name){int id=getResources().getIdentifier(name,"dimen","android");return id==0?0:getResources().getDimensionPixelSize(id);}
    /**
     * NaN or infinite positions are reset to the top-left first. When a pet is larger than the
     * area, the inner max pins it to the left or top edge instead of producing an inverted range.
     */
    void clamp(Pet pet){if(!Float.isFinite(pet.x))pet.x=area.left;if(!Float.isFinite(pet.y))pet.y=area.top;pet.x=Math.max(area.left,Math.min(Math.max(area.left,area.right-pet.width),pet.x));pet.y=Math.max(area.top,Math.min(Math.max(area.top,area.bottom-pet.height),pet.y));}

    /**
     * The window leaves out the top crop rows of the sprite. crop is 124/256 of the width, or 88
     * for ravi in umbrella weather so more of the top shows. For example, with width 187, top =
     * round(90.6) = 91, so the window starts 91 px below pet.y and is 292-91 = 201 px tall. The
     * layout is updated only when a value changed.
     */
    void update(Pet pet){if(pet==null||!pet.attached)return;pet.crop=pet==ravi&&WeatherRules.umbrella(sceneWeather())?88:124;int top=Math.round(pet.width*pet.crop/256f),x=Math.round(pet.x),y=Math.round(pet.y)+top,h=pet.height-top;if(pet.params.x!=x||pet.params.y!=y||pet.params.width!=pet.width||pet.params.height!=h){pet.params.x=x;pet.params.y=y;pet.params.width=pet.width;pet.params.height=h;manager.updateViewLayout(pet.view,pet.params);}updateSpeech(pet);}

    private void updateSpeech(Pet pet){
        boolean speaking=showSpeech&&screenAwake&&!controlsOpen&&now()<pet.sayUntil&&!pet.words.isEmpty();
        Pet other=pet==felix?ravi:felix;
        // When both pets have live words, only the one who spoke more recently keeps a bubble. A
        // tie hides felix's bubble.
        if(speaking&&other!=null&&now()<other.sayUntil&&!other.words.isEmpty()
                &&(other.spokeAt>pet.spokeAt||(other.spokeAt==pet.spokeAt&&pet==felix)))speaking=false;
        if(!speaking){if(pet.speechAttached)pet.speechView.setVisibility(View.GONE);return;}
        if(pet.speechView==null)pet.speechView=new SpeechPopup(this);
        pet.speechView.line(pet.name,pet.words);
        // The bubble width is 220 dp times the font scale, limited to 220..320 dp and then to the
        // area width. For example, font scale 1.3 gives 286 dp. The height is capped at half the
        // area.
        float fontScale=getResources().getConfiguration().fontScale;int bubbleTarget=Math.round(Math.max(220,Math.min(320,220*fontScale))*density);int bubbleW=Math.min(area.width(),bubbleTarget);int measuredH=pet.speechView.heightFor(bubbleW);int bubbleH=Math.min(Math.round(area.height()*.50f),measuredH);
        // The bubble is centred over the pet and sits 4 dp above its visible top. If that would
        // cross the top of the area, it moves 4 dp below the pet; then it is clamped.
        int bubbleX=Math.round(pet.x+pet.width/2f-bubbleW/2f);bubbleX=Math.max(area.left,Math.min(area.right-bubbleW,bubbleX));int bubbleY=Math.round(pet.y+pet.width*pet.crop/256f)-bubbleH-Math.round(4*density);if(bubbleY<area.top)bubbleY=Math.round(pet.y+pet.height+4*density);bubbleY=Math.max(area.top,Math.min(area.bottom-bubbleH,bubbleY));
        // The bubble is not touchable. On API 31 and later its alpha stays just below the system's
        // maximum obscuring opacity, so touches beneath it still reach the app underneath; .79 is
        // the ceiling and the fallback.
        if(!pet.speechAttached){pet.speechParams=new WindowManager.LayoutParams(bubbleW,bubbleH,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);if(Build.VERSION.SDK_INT>=31){InputManager input=getSystemService(InputManager.class);pet.speechParams.alpha=input==null?.79f:Math.max(0f,Math.min(.79f,input.getMaximumObscuringOpacityForTouch()-.01f));}else pet.speechParams.alpha=.79f;pet.speechParams.gravity=Gravity.TOP|Gravity.LEFT;pet.speechParams.x=bubbleX;pet.speechParams.y=bubbleY;manager.addView(pet.speechView,pet.speechParams);pet.speechAttached=true;}
        else if(pet.speechParams.x!=bubbleX||pet.speechParams.y!=bubbleY||pet.speechParams.width!=bubbleW||pet.speechParams.height!=bubbleH){pet.speechParams.x=bubbleX;pet.speechParams.y=bubbleY;pet.speechParams.width=bubbleW;pet.speechParams.height=bubbleH;manager.updateViewLayout(pet.speechView,pet.speechParams);}
        pet.speechView.setVisibility(View.VISIBLE);
    }
    /**
     * pace() scales movement by .65, 1 or 1.4 for pace index 0, 1 or 2.
     */
    static long now(){return clock;} private float pace(){return new float[]{.65f,1f,1.40f}[paceIndex];}
    String effect(){return showEffects&&!quiet()&&phase==1&&moment!=null?moment.effect:"none";}
    double momentElapsed(){return (now()-momentStarted)/1000.0;}
    /**
     * The hug amount is non-zero only while a close moment is playing, driven by elapsed and total
     * seconds.
     */
    float hug(){return phase==1&&moment!=null&&moment.close?(float)PairLogic.hugAmount(momentElapsed(),momentDuration/1000.0):0;}
    /**
     * When no moment is running, only the speech is cleared. Either way, chatter waits 15 s and
     * the next moment 30 s.
     */
    void interrupt(){if(meeting!=0)endMoment();else{felix.clearSpeech();ravi.clearSpeech();}nextChatter=now()+15000;nextMoment=now()+30000;}
    void pet(Pet pet){CozyAudio.play(this,"pat");interrupt();pet.mood(HAPPY,3300);pet.say(pet==felix?"That was a happy sound!":"Very good head pats. :3",3300);pet.nextWalk=now()+7000;}
    /**
     * Automatic reactions are skipped during a moment or a drag; manual ones always play. The pose
     * is matched to STATES ignoring case and defaults to WAVE. The 35 s cooldown blocks further
     * reactions and style polls.
     */
    private void playReaction(AppReactions.Rule rule,boolean manual){if(rule==null||(!manual&&(meeting!=0||felix.dragging||ravi.dragging)))return;pendingReaction=null;interrupt();int state=WAVE;for(int i=0;i<STATES.length;i++)if(STATES[i].equalsIgnoreCase(rule.pose))state=i;felix.mood(state,8000);ravi.mood(state,8000);felix.say(rule.felix,3550);ravi.sayAfter(rule.ravi,3800,3550);felix.nextWalk=ravi.nextWalk=now()+12000;reactionCooldown=now()+35000;}
    /**
     * firstWho equal to "felix" makes felix speak first; any other value makes ravi speak first.
     */
    private void playStyleReaction(ShopBook.Reaction reaction){interrupt();pendingReaction=null;felix.clearSpeech();ravi.clearSpeech();felix.mood(HAPPY,8000);ravi.mood(HAPPY,8000);Pet first="felix".equals(reaction.firstWho)?felix:ravi;Pet second=first==felix?ravi:felix;first.say(reaction.first,3550);second.sayAfter(reaction.second,3800,3550);felix.nextWalk=ravi.nextWalk=now()+12000;reactionCooldown=now()+12000;}
    /**
     * Resets every scene field so the accessors go neutral. The next automatic moment is scheduled
     * 23 to about 41 s later (23000 plus 0..17999 ms).
     */
    private void endMoment(){meeting=0;phase=0;routineKind=0;holidayScene=0;weatherScene=-1;weatherPreview=false;interactionToken="";moment=null;conversation=null;spokenLine=-1;if(felix!=null&&ravi!=null){ravi.following=false;felix.following=false;felix.clearSpeech();ravi.clearSpeech();felix.mood(IDLE,0);ravi.mood(IDLE,0);felix.nextWalk=ravi.nextWalk=now()+4000;}nextMoment=now()+23000+random.nextInt(18000);} 

    /**
     * The reward goes through completeRoom for routines and complete otherwise. The per-play token
     * from beginMoment is sent in both cases. A failed save is reported but the moment still ends.
     */
    private void finishMoment(){
        long coins=0;
        try{
            if(WeatherRules.reward(weatherPreview,true))coins=routineKind>0?economy.completeRoom(interactionToken,routineKind,momentSnack):economy.complete(interactionToken,meeting,momentSnack);refreshLife();
        }catch(Exception e){Toast.makeText(this,"Couldn't save that reward. Check your wallet.",Toast.LENGTH_LONG).show();}
        // The coin line is spoken after endMoment, since endMoment clears all speech.
        endMoment(); if(coins>0){felix.mood(HAPPY,3000);felix.say("+"+coins+" "+economy.snapshot().currency,3000);ravi.nextWalk=now()+5000;reactionCooldown=Math.max(reactionCooldown,now()+3500);}
    }

    /**
     * Chatter needs the chatter preference, speech shown, its timer due, and both pets idle enough
     * to talk.
     */
    private void tryChatter(){
        if(!CozyExtras.prefs(this).getBoolean("chatter",true)||!showSpeech||now()<nextChatter||!felix.chatterReady()||!ravi.chatterReady())return;
        // The pets count as together when their x positions differ by less than 2.5 times the
        // wider pet. For example, widths 187 and 208 allow 520 px.
        boolean together=Math.abs(felix.x-ravi.x)<Math.max(felix.width,ravi.width)*2.5;
        // Sources are tried in order: the holiday line, a candlelit line with a 1 in 3 chance when
        // Halloween is on, a remembered line with a 1 in 4 chance, then the general pool filtered
        // by hour, weather and closeness.
        int start=idleTurns.next(); ChatterLine line=HolidayPanel.idle(holiday(),start,random,lastChatter); if(line==null&&living.life.halloweenEnabled&&random.nextInt(3)==0)line=ChatterRules.candlelit(living.life,start,random.nextInt(),lastChatter); if(line==null&&random.nextInt(4)==0)line=ChatterRules.remember(living.life,start,random.nextInt(),lastChatter); if(line==null)line=ChatterRules.pick(chatter.lines,start,LocalTime.now().getHour(),Appearance.weather(this),together,random.nextInt(),lastChatter);
        // When no line fits, chatter tries again in 10 s.
        if(line==null){nextChatter=now()+10000;return;}
        // The reply plays only when the pets are together and the reply is non-empty, which
        // extends the exchange to 9.4 s. Moments wait until 2 s after it ends, and reactions until
        // 1 s after.
        lastChatter=line.id; Pet speaker=start==0?felix:ravi; Pet listener=start==0?ravi:felix; speaker.say(line.text,4600); long end=now()+4600; if(together&&!line.reply.isEmpty()){listener.sayAfter(line.reply,4800,4600);end=now()+9400;} nextChatter=now()+1000*ChatterRules.delay(CozyExtras.prefs(this).getInt("chatter_pace",1),random.nextInt()); nextMoment=Math.max(nextMoment,2000+end); reactionCooldown=Math.max(reactionCooldown,end+1000);
    }

    /**
     * Does nothing during a drag. A locked moment shows the required bond level instead of
     * starting.
     */
    private void meet(int id){
        if(felix.dragging||ravi.dragging)return;
        refreshLife();
        if(!LifeCore.unlocked(living.interactions,id)){Toast.makeText(this,"This moment unlocks at bond level "+LifeCore.required(id)+".",Toast.LENGTH_LONG).show();return;}
        // Bounds are refreshed and any running moment ended. phase -1 then waits 1.1 s, or 0.2 s
        // with quiet animations, before walking, and the pets turn to face each other.
        refreshBounds();endMoment();meeting=id;lastMoment=id;phase=-1;phaseUntil=now()+(quiet()?200:1100);moment=book.get(id);momentStarter=sceneTurns.next();felix.direction=ravi.x>=felix.x?1:-1;ravi.direction=-felix.direction;
        // For sit, nap and lean (ids 3, 4 and 10) with a placed home, the walk starts from a seat
        // point at 61% across and 69% down the home frame. felix sits mostly left of the point and
        // ravi to its right, with their feet at 94% of their height.
        double startFX=felix.x,startFY=felix.y,startRX=ravi.x,startRY=ravi.y; LifeCore.State home=living.life; if(home.homeVisible&&home.homePlaced!=0&&(id==3||id==4||id==10)){double size=density*180*home.homeSize/100.0; double[] frame=LifeCore.homeBounds(area.left,area.top,area.right,area.bottom,size,size*300/480.0,home.homeX,home.homeY); double seatX=frame[0]+frame[2]*.61,seatY=frame[1]+frame[3]*.69; startFX=seatX-felix.width*.76; startRX=seatX-ravi.width*.16; startFY=seatY-felix.height*.94; startRY=seatY-ravi.height*.94;}
        double[] result=PairLogic.meeting(area.left,area.top,area.right,area.bottom,startFX,startFY,felix.width,felix.height,startRX,startRY,ravi.width,ravi.height,moment.close);
        // Both pets walk while the starter and then the partner announce it. The nap has its own
        // pair of lines.
        targetFX=(float)result[0];targetFY=(float)result[1];targetRX=(float)result[2];targetRY=(float)result[3];felix.mood(WALK,0);ravi.mood(WALK,0);felix.clearSpeech();ravi.clearSpeech();Pet first=momentStarter==0?felix:ravi;Pet second=momentStarter==0?ravi:felix;first.say(id==4?"A little nap together?":momentStarter==0?"Ravi, come keep me company?":"Felix, I saved a little moment for us.",2500);second.sayAfter(id==4?"Make room beside you.":momentStarter==0?"Coming, Felix.":"Coming, Ravi!",2600,2500);
    }
    /**
     * A new random token marks each play so the economy can tell completions apart.
     */
    private void beginMoment(){
        interactionToken=UUID.randomUUID().toString();
        // Routine 1 uses the offered snack; everything else uses the saved snack kind.
        momentSnack=routineKind==1?economy.snapshot().life.offeredSnack:economy.snapshot().life.snackKind;
        // Scenes whose first line belongs to the starter are preferred, with any scene as the
        // fallback. Familiar lines are put in front only when felix starts, inserted in reverse so
        // felix speaks first.
        felix.direction=1;ravi.direction=-1;felix.clearSpeech();ravi.clearSpeech();felix.mood(moment.mood,0);ravi.mood(moment.mood,0);ArrayList<ArrayList<MomentBook.Line>> group=new ArrayList<>();for(ArrayList<MomentBook.Line> scene:moment.scenes)if(scene.get(0).who.equals(momentStarter==0?"felix":"ravi"))group.add(scene);conversation=new ArrayList<>(group.isEmpty()?moment.scenes.get(random.nextInt(moment.scenes.size())):group.get(random.nextInt(group.size())));String[] familiar=LifeCore.familiarLines(living.life,meeting);if(familiar!=null&&momentStarter==0){conversation.add(0,new MomentBook.Line("ravi",familiar[1]));conversation.add(0,new MomentBook.Line("felix",familiar[0]));}
        // Routine, weather and holiday scripts each replace the conversation, so the last one that
        // applies wins. Speakers alternate starting from momentStarter.
        if(routineKind>0){conversation.clear();String[] lines=DialogueLines.routine(living.life,routineKind,momentStarter);for(int i=0;i<lines.length;i++)conversation.add(new MomentBook.Line((momentStarter+i)%2==0?"felix":"ravi",lines[i]));}

        if(weatherScene>=0){conversation.clear(); String[] lines=DialogueLines.weather(weatherScene,momentStarter); for(int i=0;i<lines.length;i++)conversation.add(new MomentBook.Line((momentStarter+i)%2==0?"felix":"ravi",(weatherPreview&&i==0?"Preview: ":"")+lines[i]));}
        if(holidayScene>0){conversation.clear(); String[] lines=HolidayCatalog.Scenes[holidayScene-1][momentStarter]; for(int i=0;i<lines.length;i++)conversation.add(new MomentBook.Line((momentStarter+i)%2==0?"felix":"ravi",lines[i]));}
        // Each line gets 3.8 s, plus 0.4 s at the end, unless the moment's own duration is longer.
        // For example, five lines give 19400 ms.
        spokenLine=-1;momentStarted=now();momentDuration=Math.max(moment.duration,conversation.size()*3800L+400);phaseUntil=now()+momentDuration;speakLine();
    }
    /**
     * The line index comes from elapsed time. For example, 8000 ms gives index 2. Each line shows
     * for 3.55 s, leaving a 250 ms gap before the next, and a repeated index is ignored.
     */
    private void speakLine(){int index=(int)((now()-momentStarted)/3800L);if(index==spokenLine||conversation==null||index>=conversation.size())return;spokenLine=index;felix.clearSpeech();ravi.clearSpeech();MomentBook.Line line=conversation.get(index);(("felix".equals(line.who)?felix:ravi)).say(line.text,3550);}

    /**
     * Visibility is applied on every tick. While the controls or a menu are open, tick returns
     * before advancing the clock, so nothing moves or expires. The clock step is capped at 200 ms
     * and the motion step at 0.08 s, so a stall cannot teleport the pets. Life is re-polled every
     * 1.5 s and the overlay permission every 2 s.
     */
    private void tick(){long current=SystemClock.uptimeMillis(),elapsedMillis=Math.max(0,current-lastTick);lastTick=current;setVisible(screenAwake&&!controlsOpen);if(controlsOpen||(menu!=null&&menu.isShowing()))return;clock+=Math.min(200,elapsedMillis);long now=now();if(now>=nextLifePoll){nextLifePoll=now+1500;refreshLife();syncHome();if(weatherScene>=0&&!Appearance.weatherMoments(this))endMoment();}float elapsed=Math.min(.08f,elapsedMillis/1000f);if(now>=nextPermissionCheck){nextPermissionCheck=now+2000;if(!Settings.canDrawOverlays(this)){stopSelf();return;}}
        // Style events 1..3 come from the shop's reaction list, 4 is a fixed ravi-first exchange,
        // and higher ids a fixed felix-first one. A failed poll backs off for 15 s.
        if(now>=nextStylePoll&&now>=reactionCooldown&&meeting==0&&!felix.dragging&&!ravi.dragging){nextStylePoll=now+1500;try{int eventId=economy.takeStyleReaction();if(eventId>0){ShopBook.Reaction reaction;if(eventId<=3)reaction=shop.reactions[eventId-1];else{reaction=new ShopBook.Reaction();reaction.firstWho=eventId==4?"ravi":"felix";reaction.first=eventId==4?"Your favorite look. I remember.":"You chose your favorite outfit.";reaction.second=eventId==4?"You noticed again. :3":"Of course you would remember. :3";}playStyleReaction(reaction);}}catch(Exception ignored){nextStylePoll=now+15000;}}
        // A reaction is queued only when the foreground app name changes, even if no rule matched.
        // It stays valid for 12 s.
        if(appReactions&&now>=nextAppPoll){nextAppPoll=now+1500;AppReactions.Rule found=reactions.changed();if(!observedApp.equals(reactions.lastApp())){observedApp=reactions.lastApp();pendingReaction=found;pendingReactionUntil=now+12000;}}
        // The pending reaction is dropped if reactions are turned off, it has expired or it is
        // muted. Otherwise it waits for the cooldown and for no moment or drag.
        if(pendingReaction!=null){if(!appReactions||now>pendingReactionUntil||preferences.getStringSet("muted_reactions",Collections.emptySet()).contains(pendingReaction.id))pendingReaction=null;else if(now>=reactionCooldown&&meeting==0&&!felix.dragging&&!ravi.dragging)playReaction(pendingReaction,false);}
        if(meeting==0)tryChatter();
        // This is the moment's state machine: wait until phaseUntil, walk until both pets arrive,
        // then play lines until the duration ends.
        if(meeting!=0&&!felix.dragging&&!ravi.dragging){if(phase==-1){if(now>=phaseUntil)phase=0;}else if(phase==0){boolean felixArrived=approach(felix,targetFX,targetFY,elapsed),raviArrived=approach(ravi,targetRX,targetRY,elapsed);if(felixArrived&&raviArrived){phase=1;beginMoment();}}else if(now>=phaseUntil)finishMoment();else speakLine();}
        else if(automatic&&!felix.dragging&&!ravi.dragging&&now>=nextMoment&&!tryWeather()){if(living.life.routines&&(living.life.cookieWaiting||now>=nextRoutine)){int routine=LifeCore.routinePick(living.life,localHour,random.nextInt());meet(LifeCore.routineMoment(routine));routineKind=routine;nextRoutine=now+80000;}else meet(nextLivingMoment());}
        // Following runs only outside moments. Both pets then step and repaint every tick.
        if(meeting==0)followPair(elapsed);step(felix,elapsed,now);step(ravi,elapsed,now);
    }
    /**
     * Returns true only when a weather scene really started. The stamp and time are recorded then,
     * so a refused start can be offered again.
     */
    private boolean tryWeather(){
        int current=Appearance.weather(this); long stamp=Appearance.weatherStamp(this); double elapsedLife=(now()-lifeBegan)/1000.0;
        if(living.life.routines&&Appearance.weatherMoments(this)&&WeatherRules.offer(current,stamp,lastWeatherStamp,elapsedLife,lastWeatherAt)){startWeather(current,false); if(weatherScene==current){lastWeatherStamp=stamp;lastWeatherAt=elapsedLife;return true;}}
        return false;
    }
    /**
     * Weather scenes reuse the sit moment. Umbrella weather copies that moment with close set and
     * no effect, then recomputes the targets as a close pair.
     */
    private void startWeather(int scene,boolean preview){if(scene<0||scene>=WeatherRules.NAMES.length||felix.dragging||ravi.dragging)return;meet(3);if(meeting==3){weatherScene=scene;weatherPreview=preview;if(WeatherRules.umbrella(scene)){MomentBook.Moment old=moment;moment=new MomentBook.Moment();moment.id=old.id;moment.label=WeatherRules.NAMES[scene];moment.effect="none";moment.mood=old.mood;moment.duration=old.duration;moment.close=true;moment.scenes.addAll(old.scenes);double[] close=PairLogic.meeting(area.left,area.top,area.right,area.bottom,targetFX,targetFY,felix.width,felix.height,targetRX,targetRY,ravi.width,ravi.height,true);targetFX=(float)close[0];targetFY=(float)close[1];targetRX=(float)close[2];targetRY=(float)close[3];}}}
    /**
     * A target of -1 previews both pets, 0 only felix and 1 only ravi. Out-of-range values are
     * ignored.
     */
    private void previewExpression(int target,int expression){ if(target<-1||target>1||expression<0||expression>=ExpressionRules.NAMES.length)return; interrupt(); pendingReaction=null; reactionCooldown=now()+12000; if(target!=1)felix.previewFace(expression); if(target!=0)ravi.previewFace(expression); }

    /**
     * Moves at 110 dp/s times pace. For example, density 2, pace 1 and 0.05 s give 11 px per tick.
     * A pet within one step (at least 1 px) snaps to the target. A sleeping pet never moves or
     * arrives, which holds the walk phase.
     */
    private boolean approach(Pet pet,float x,float y,float elapsed){if(pet.state==SLEEP)return false;float dx=x-pet.x,dy=y-pet.y;float distance=(float)Math.hypot(dx,dy),speed=110*density*pace()*elapsed;if(distance<=Math.max(1,speed)){pet.x=x;pet.y=y;return true;}pet.direction=dx>=0?1:-1;pet.x+=dx/distance*speed;pet.y+=dy/distance*speed;return false;}
    /**
     * Hysteresis keeps the follower from jittering: it starts moving when the spot is over 18 dp
     * away and keeps going until within 3 dp. A pinned, dragged, sleeping or timed-mood follower
     * stays put.
     */
    private void followPair(float elapsed){if(followMode==0)return;Pet leader=followMode==1?felix:ravi,fan=followMode==1?ravi:felix;if(pinned(fan)||fan.dragging||fan.state==SLEEP||(fan.until>0&&now()<fan.until))return;double[] spot=PairLogic.follow(area.left,area.top,area.right,area.bottom,leader.x,leader.y,leader.width,leader.height,leader.direction,fan.width,fan.height);double distance=Math.hypot(spot[0]-fan.x,spot[1]-fan.y);if(distance>(fan.following?3:18)*density){fan.following=true;fan.ensureMood(WALK);if(approach(fan,(float)spot[0],(float)spot[1],elapsed)){fan.following=false;fan.ensureMood(IDLE);}}else{fan.following=false;fan.ensureMood(IDLE);fan.direction=leader.x+leader.width/2f>=fan.x+fan.width/2f?1:-1;}}

    /**
     * Order per tick: deliver delayed speech, expire a timed mood, return a pinned pet to its
     * anchor, play an idle gesture, start or continue wandering, then update the window and
     * redraw.
     */
    private void step(Pet pet,float elapsed,long now){
        if(!pet.pending.isEmpty()&&now>=pet.pendingAt){String spoken=pet.pending;pet.pending="";pet.say(spoken,pet.pendingDuration);}
        if(!pet.dragging&&pet.until>0&&now>=pet.until){pet.mood(IDLE,0);pet.nextWalk=now+3000+random.nextInt(4000);}
        boolean following=(followMode==1&&pet==ravi)||(followMode==2&&pet==felix);
        // Anchors are 0..10000 fractions of the free travel, the inverse of the math in anchor().
        // A pinned pet walks back only when it is more than 45 dp away.
        if(!pet.dragging&&meeting==0&&pet.state!=SLEEP&&pinned(pet)){LifeCore.State s=living.life;float destinationX=area.left+Math.max(0,area.width()-pet.width)*(pet==felix?s.felixAnchorX:s.raviAnchorX)/10000f;float destinationY=area.top+Math.max(0,area.height()-pet.height)*(pet==felix?s.felixAnchorY:s.raviAnchorY)/10000f;if(Math.hypot(pet.x-destinationX,pet.y-destinationY)>45*density){pet.ensureMood(WALK);approach(pet,destinationX,destinationY,elapsed);}else if(pet.state==WALK){pet.mood(IDLE,0);pet.nextWalk=now+12000;}}
        // Idle gestures come every 24 to about 42 s. The festival mood replaces the ordinary mood
        // gestures.
        if(!pet.dragging&&meeting==0&&!following&&pet.state==IDLE&&now>=pet.nextGesture){pet.nextGesture=now+24000+random.nextInt(18000);int mood=moodFor(pet);if(living.life.halloweenEnabled&&living.life.eventMood>0){int event=living.life.eventMood;pet.mood(event==1?HAPPY:IDLE,3200);pet.say(FestivalRules.idleLine(pet==felix?0:1,event),3200);}else if(mood==2)pet.mood(SLEEP,4000);else if(mood==1)pet.mood(HAPPY,2500);}
        if(!pet.dragging&&meeting==0&&!following&&pet.state==IDLE&&wander&&!pinned(pet)&&now>=pet.nextWalk){pet.direction=random.nextBoolean()?1:-1;pet.mood(WALK,2200+random.nextInt(2500));}
        // Wandering moves only horizontally at 23 dp/s, scaled by pace and the mood's speed, and
        // turns around at either edge.
        if(!pet.dragging&&meeting==0&&!following&&pet.state==WALK&&wander&&!pinned(pet)){pet.x+=pet.direction*23*density*pace()*LifeCore.speed(moodFor(pet))*elapsed;if(pet.x<area.left){pet.x=area.left;pet.direction=1;}if(pet.x>area.right-pet.width){pet.x=Math.max(area.left,area.right-pet.width);pet.direction=-1;}}
        // The frame index runs through 12 frames at 125 ms each. The key gathers every input that
        // affects drawing, so the view is invalidated only on change; the hug term adds a new
        // value every 80 ms while hugging.
        update(pet);int frame=(int)((now-pet.since)/125)%12;String key=pet.face()+":"+sceneWeather()+":"+pet.state+":"+frame+":"+pet.direction+":"+(now<pet.sayUntil?pet.words:"")+":"+moodFor(pet)+":"+affection()+":"+showNames+":"+showSpeech+":"+effect()+":"+(hug()>0?now/80:0);if(!key.equals(pet.drawKey)){pet.drawKey=key;pet.view.invalidate();}
    }
    private boolean pinned(Pet pet){return pet==felix?living.life.pinFelix:living.life.pinRavi;}
    /**
     * Without a ready service, it returns the default spots 2500 or 6500 across and 8500 down.
     * Otherwise it converts the pixel position to 0..10000, guarding against a zero range.
     */
    static int[] anchor(Context context,int who){CompanionService service=running;if(service==null||!service.ready)return new int[]{who==0?2500:6500,8500};Pet pet=who==0?service.felix:service.ravi;return new int[]{Math.max(0,Math.min(10000,Math.round((pet.x-service.area.left)*10000f/Math.max(1,service.area.width()-pet.width)))),Math.max(0,Math.min(10000,Math.round((pet.y-service.area.top)*10000f/Math.max(1,service.area.height()-pet.height))))};}
    /**
     * Only a pinned pet's drop point is saved. The other pet's anchor and every comfort setting
     * are written back unchanged from a fresh snapshot.
     */
    void movedSpot(Pet pet){if(!pinned(pet))return;try{LifeCore.State s=economy.snapshot().life;int[] spot=anchor(this,pet==felix?0:1);economy.setComfort(s.felixSize,s.raviSize,s.quietAnimations,s.routines,s.pinFelix,s.pinRavi,pet==felix?spot[0]:s.felixAnchorX,pet==felix?spot[1]:s.felixAnchorY,pet==ravi?spot[0]:s.raviAnchorX,pet==ravi?spot[1]:s.raviAnchorY);refreshLife();}catch(Exception e){Toast.makeText(this,"Couldn't save their new spot.",Toast.LENGTH_LONG).show();}}
    /**
     * The other pet reacts only when the pair is within 2.5 widths, and never with quiet
     * animations or routines turned off.
     */
    void noticeDrag(Pet pet){if(quiet()||!living.life.routines)return;Pet other=pet==felix?ravi:felix;if(Math.abs(pet.x-other.x)>Math.max(pet.width,other.width)*2.5)return;other.direction=pet.x>=other.x?1:-1;other.reachUntil=now()+2800;other.mood(HAPPY,2800);other.say(other==felix?"Wait, one more little moment!":"I will save your spot. :3",2800);other.nextWalk=now()+7000;}

    void showMenu(Pet pet){
        // Rows are ordered: pet, cookie, one per moment with its lock note, then five actions.
        interrupt();if(menu!=null&&menu.isShowing())menu.dismiss();ArrayList<String> items=new ArrayList<>();items.add("Pet "+pet.name);items.add("Give "+pet.name+" a cookie");for(MomentBook.Moment moment:book.items)items.add(moment.label+(LifeCore.unlocked(economy.snapshot().interactions,moment.id)?"":" \u00b7 bond level "+LifeCore.required(moment.id)));items.add("Wake up / end moment");items.add("Follow mode...");items.add("Change outfit...");items.add("Open app controls");items.add("Stop both");
        menu=new AlertDialog.Builder(new ContextThemeWrapper(this,SoftUi.DARK?R.style.Theme_Cozy_Dark_Dialog:R.style.Theme_Cozy_Dialog)).setTitle(pet.name+" + a little company").setItems(items.toArray(new String[0]),(dialog,which)->{
            if(which==0){pet(pet);return;}
            if(which==1){pet.mood(SNACK,3800);pet.say("A cookie? For me? :3",3800);pet.nextWalk=now()+6500;return;}
            // Passes which-1, so the first moment row requests id 1, the second id 2, and so on.
            if(which>=2&&which<book.items.size()+2){meet(which-1);return;}
            int action=which-(book.items.size()+2);
            // The submenus are posted, so they open after this click finishes and replace menu as
            // the current dialog.
            if(action==0)endMoment();else if(action==1)handler.post(this::showFollowMenu);else if(action==2)handler.post(()->showOutfitMenu(pet));else if(action==3)startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));else stopSelf();
        }).setNegativeButton("Close",null).create();
        // A service has no activity window, so the dialog must use the overlay window type to
        // show.
        menu.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        menu.show();SoftUi.dialog(menu);
    }
    private void showFollowMenu(){
        // Saves the choice and re-applies the settings, which ends any moment because followMode
        // changed.
        menu=new AlertDialog.Builder(new ContextThemeWrapper(this,SoftUi.DARK?R.style.Theme_Cozy_Dark_Dialog:R.style.Theme_Cozy_Dialog)).setTitle("Follow mode").setSingleChoiceItems(new String[]{"Independent wandering","Ravi follows Felix","Felix follows Ravi"},followMode,(dialog,which)->{preferences.edit().putInt("follow",which).apply();applySettings();dialog.dismiss();}).setNegativeButton("Close",null).create();
        menu.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        menu.show();SoftUi.dialog(menu);
    }
    private void showOutfitMenu(Pet pet){
        // selected stays -1 when the current outfit is not a starter, so no row is checked.
        int selected=-1;for(int i=0;i<Wardrobe.KEYS.length;i++)if(Wardrobe.KEYS[i].equals(pet.outfit))selected=i;
        // Equipping keeps the pet's current accessory. Any error message is shown as a toast.
        menu=new AlertDialog.Builder(new ContextThemeWrapper(this,SoftUi.DARK?R.style.Theme_Cozy_Dark_Dialog:R.style.Theme_Cozy_Dialog)).setTitle(pet.name+"'s free starter outfits").setSingleChoiceItems(Wardrobe.LABELS,selected,(dialog,which)->{try{EconomyCore.State snapshot=economy.snapshot(); economy.equip(pet==felix?0:1,Wardrobe.KEYS[which],pet==felix?snapshot.felixAccessory:snapshot.raviAccessory); applySettings();dialog.dismiss();}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}}).setNeutralButton("Shop + closet",(dialog,which)->startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("open_closet",true))).setNegativeButton("Close",null).create();
        menu.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        menu.show();SoftUi.dialog(menu);
    }

    /**
     * screenAwake is true only while the keyguard is unlocked. lastTick is reset before the ticker
     * restarts so the first tick does not count the time it was off.
     */
    private void refreshScreenState(){boolean unlocked=!((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();screenAwake=unlocked;setVisible(unlocked&&!controlsOpen);handler.removeCallbacks(ticker);if(ready&&screenAwake){lastTick=SystemClock.uptimeMillis();handler.post(ticker);}}
    /**
     * Hiding also closes any menu so no dialog is left over the lock screen. The home shows only
     * when it is turned on and placed.
     */
    private void setVisible(boolean visible){if(!visible){if(felix!=null&&felix.speechAttached)felix.speechView.setVisibility(View.GONE);if(ravi!=null&&ravi.speechAttached)ravi.speechView.setVisibility(View.GONE);}if(!visible&&menu!=null&&menu.isShowing())menu.dismiss();int value=visible?View.VISIBLE:View.GONE;if(felix!=null&&felix.view!=null&&felix.view.getVisibility()!=value)felix.view.setVisibility(value);if(ravi!=null&&ravi.view!=null&&ravi.view.getVisibility()!=value)ravi.view.setVisibility(value);if(homeAttached&&home!=null)home.setVisibility(visible&&living!=null&&living.life.homeVisible&&living.life.homePlaced!=0?View.VISIBLE:View.GONE);}
    void savePositions(){if(felix!=null&&ravi!=null)preferences.edit().putBoolean("positioned",true).putFloat("fx",felix.x).putFloat("fy",felix.y).putFloat("rx",ravi.x).putFloat("ry",ravi.y).apply();}
    /**
     * Stores the message both in preferences and in a file. A failed file write is ignored so the
     * toast still shows.
     */
    private void report(Exception e){preferences.edit().putString("last_error",e.toString()).apply();try{File file=new File(getFilesDir(),"last-error.txt");try(FileOutputStream output=new FileOutputStream(file)){output.write(e.toString().getBytes(StandardCharsets.UTF_8));}}catch(Exception ignored){}Toast.makeText(this,"The companions stopped: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    /**
     * After a rotation or density change, the pets are resized and put back in their default
     * corner.
     */
    @Override public void onConfigurationChanged(Configuration configuration){super.onConfigurationChanged(configuration);if(ready){density=getResources().getDisplayMetrics().density;refreshBounds();applySettings();resetPositions();}}
    @Override public IBinder onBind(Intent intent){return null;}
    /**
     * Clears running and the flags first, so static callers and the ticker stop using this
     * instance. Positions are saved before the windows are removed.
     */
    @Override public void onDestroy(){running=null;active=false;ready=false;handler.removeCallbacksAndMessages(null);savePositions();if(receiverRegistered){unregisterReceiver(screenReceiver);receiverRegistered=false;}if(menu!=null){menu.dismiss();menu=null;}if(homeAttached){manager.removeViewImmediate(home);homeAttached=false;}if(home!=null)home.release();remove(felix);remove(ravi);stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
    /**
     * IllegalArgumentException is ignored in case the window manager no longer holds the view. The
     * bitmaps are recycled after the windows are gone.
     */
    private void remove(Pet pet){if(pet==null)return;if(pet.speechAttached){try{manager.removeViewImmediate(pet.speechView);}catch(IllegalArgumentException ignored){}pet.speechAttached=false;}if(pet.attached){try{manager.removeViewImmediate(pet.view);}catch(IllegalArgumentException ignored){}pet.attached=false;}for(Bitmap strip:pet.strips)if(strip!=null&&!strip.isRecycled())strip.recycle(); for(Bitmap strip:pet.accessoryStrips)if(strip!=null&&!strip.isRecycled())strip.recycle();for(Bitmap strip:pet.costumeStrips)if(strip!=null&&!strip.isRecycled())strip.recycle();}

    /**
     * Holds one companion's position, size, mood timer, speech, window handles and bitmap strips,
     * one strip per state.
     */
    final class Pet {
        final String name, assetName; final float relative; Bitmap[] strips=new Bitmap[7]; Bitmap[] accessoryStrips=new Bitmap[7]; Bitmap[] costumeStrips=new Bitmap[7]; int costume=-1; String outfit="",accessory=""; PetView view; WindowManager.LayoutParams params; WindowManager.LayoutParams speechParams; SpeechPopup speechView; boolean attached, speechAttached; int width,height,crop; int state,direction=1;
        /**
         * until is 0 for an open-ended mood. pending holds a delayed line that step delivers at
         * pendingAt.
         */
        float x,y; boolean dragging,following; long since=CompanionService.now(),until,reachUntil,nextGesture=CompanionService.now()+9000,nextWalk=CompanionService.now()+6000,spokeAt,pendingAt,pendingDuration,sayUntil; String words="",pending="",drawKey="";
        final FacePreview facePreview=new FacePreview();
        /**
         * A pet can chat only when not dragged, asleep or carried, not speaking, and with nothing
         * queued.
         */
        boolean chatterReady(){return !dragging&&state!=SLEEP&&state!=DRAG&&now()>=sayUntil&&pending.isEmpty();}
        /**
         * Throws if any saved look fails to load, which makes initialize fail and the service
         * report and stop.
         */
        Pet(String name,String assetName,float relative)throws Exception{this.name=name;this.assetName=assetName;this.relative=relative;EconomyCore.State saved=economy.snapshot();if(!loadOutfit("felix".equals(assetName)?saved.felixOutfit:saved.raviOutfit)||!loadCostume("felix".equals(assetName)?saved.life.felixCostume:saved.life.raviCostume)||!loadAccessory("felix".equals(assetName)?saved.felixAccessory:saved.raviAccessory))throw new IllegalStateException("Damaged artwork for "+name);} 
        /**
         * An active face preview wins. Otherwise the face is 0 unless expressions are turned on,
         * in which case it is chosen from state, mood and scene.
         */
        int face(){int preview=facePreview.active(CompanionService.now()/1000.0);if(preview>=0)return preview;if(!Appearance.expressive(CompanionService.this))return 0;return ExpressionRules.choose(state,moodFor(this),sceneMoment(),routineKind(),sceneWeather(),this==felix?0:1,momentElapsed());}
        void previewFace(int value){mood(IDLE,8000);facePreview.start(value,CompanionService.now()/1000.0);say(value==0?"Back to being myself.":"Preview: "+ExpressionRules.NAMES[value],8000);nextWalk=CompanionService.now()+12000;}
        /**
         * All seven strips must decode at exactly 1920 by 160 pixels; otherwise the partial set is
         * recycled and the current strips stay. inScaled false keeps the assets at their pixel
         * size.
         */
        boolean loadOutfit(String requested){String newKey=Wardrobe.normalize(requested);if(newKey.equals(outfit)&&strips[0]!=null)return true;Bitmap[] loaded=new Bitmap[7];BitmapFactory.Options options=new BitmapFactory.Options();options.inScaled=false;for(int i=0;i<7;i++){try(InputStream input=getAssets().open(Wardrobe.asset(assetName,newKey,STATES[i]))){loaded[i]=BitmapFactory.decodeStream(input,null,options);}catch(Exception e){for(Bitmap item:loaded)if(item!=null)item.recycle();return false;}if(loaded[i]==null||loaded[i].getWidth()!=1920||loaded[i].getHeight()!=160){for(Bitmap item:loaded)if(item!=null)item.recycle();return false;}}strips=loaded;outfit=newKey;drawKey="";if(view!=null)view.invalidate();return true;}
        /**
         * An id of 0 or below installs an array of nulls, meaning no costume.
         */
        boolean loadCostume(int id){if(id==costume)return true;Bitmap[] loaded=new Bitmap[7];if(id>0){BitmapFactory.Options options=new BitmapFactory.Options();options.inScaled=false;for(int i=0;i<7;i++){try(InputStream input=getAssets().open(Wardrobe.costumeAsset(assetName,id,STATES[i]))){loaded[i]=BitmapFactory.decodeStream(input,null,options);}catch(Exception e){for(Bitmap item:loaded)if(item!=null)item.recycle();return false;}if(loaded[i]==null||loaded[i].getWidth()!=1920||loaded[i].getHeight()!=160){for(Bitmap item:loaded)if(item!=null)item.recycle();return false;}}}costumeStrips=loaded;costume=id;drawKey="";return true;}
        /**
         * The key "none" installs an array of nulls, meaning no accessory.
         */
        boolean loadAccessory(String requested){String newKey=Wardrobe.accessory(requested);if(newKey.equals(accessory))return true;Bitmap[] loaded=new Bitmap[7];if(!"none".equals(newKey)){BitmapFactory.Options options=new BitmapFactory.Options();options.inScaled=false;for(int i=0;i<7;i++){try(InputStream input=getAssets().open(Wardrobe.accessoryAsset(assetName,newKey,STATES[i]))){loaded[i]=BitmapFactory.decodeStream(input,null,options);}catch(Exception e){for(Bitmap item:loaded)if(item!=null)item.recycle();return false;}if(loaded[i]==null||loaded[i].getWidth()!=1920||loaded[i].getHeight()!=160){for(Bitmap item:loaded)if(item!=null)item.recycle();return false;}}}accessoryStrips=loaded;accessory=newKey;drawKey="";if(view!=null)view.invalidate();return true;}
        /**
         * A duration of 0 makes the mood open-ended. Any face preview is cleared.
         */
        void mood(int value,long duration){facePreview.clear();state=value;since=CompanionService.now();until=duration>0?since+duration:0;drawKey="";}
        void ensureMood(int value){if(state!=value)mood(value,0);} 
        /**
         * Speaking now cancels a queued line, and spokeAt decides which bubble wins in
         * updateSpeech.
         */
        void say(String text,long duration){spokeAt=CompanionService.now();pending="";words=text;sayUntil=CompanionService.now()+duration;drawKey="";}
        /**
         * Clears the current words, so the pet stays silent until step delivers the line at
         * pendingAt.
         */
        void sayAfter(String text,long delay,long duration){words="";sayUntil=0;pending=text;pendingAt=CompanionService.now()+delay;pendingDuration=duration;drawKey="";}
        void clearSpeech(){words="";pending="";sayUntil=0;drawKey="";}
    }
}
