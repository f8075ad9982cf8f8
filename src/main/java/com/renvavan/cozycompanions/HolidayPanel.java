/*
 * Builds the "Home for the Holidays" dialog, where the user previews holiday 1 or 2, saves or
 * clears the app-wide holiday theme and scarf setting, starts a holiday moment, and plays a
 * mini-game. The Thanksgiving game asks for three dishes in a shuffled order, and the Christmas
 * game is a pair match over six gifts. Every click first changes fields such as season, served,
 * orders, gifts, matched, first and second, then calls drawControls, which rebuilds the whole view
 * from those fields. The static helpers turn stored preferences into the active holiday, scarf
 * choice, asset folder and holiday idle lines.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.function.IntPredicate;

final class HolidayPanel {
    private final Random random=new Random();
    private final Activity activity;
    private final EconomyStore store;
    private final IntPredicate startMoment;
    private final Runnable changed;
    private final AlertDialog dialog;
    private final ScrollView scroll;
    private final LinearLayout body;
    /**
     * Inside the panel, season is always 1 or 2. first and second are the board positions of the
     * turned but unmatched gifts, and each is -1 when no gift is turned.
     */
    private int season,served,found,first=-1,second=-1;
    /**
     * orders is a permutation of dish indices 0 to 2, and orders[served] is the current request.
     * gifts holds the six board values 0,0,1,1,2,2 in shuffled order.
     */
    private int[] orders,gifts;
    private boolean[] matched;
    private boolean incorrect;

    HolidayPanel(Activity context,EconomyStore store,IntPredicate startMoment,Runnable changed){
        activity=context;
        this.store=store;
        this.startMoment=startMoment;
        this.changed=changed;
        // active returns 0 when no holiday is set, so the preview falls back to Thanksgiving.
        season=Math.max(1,active(context,store.snapshot().life.halloweenEnabled));
        scroll=new ScrollView(context);
        body=new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16),dp(8),dp(16),dp(16));
        scroll.addView(body);
        dialog=new AlertDialog.Builder(context).setTitle("Home for the Holidays").setView(scroll).setPositiveButton("Done",null).create();
        resetTable();
        resetGifts();
    }

    static SharedPreferences prefs(Context context){return context.getSharedPreferences("cozy",Context.MODE_PRIVATE);}
    /**
     * A stored value outside 1..2, or Halloween being enabled, counts as no holiday. For example,
     * a stored 2 with Halloween on yields 0.
     */
    static int active(Context context,boolean halloween){int value=prefs(context).getInt("holiday",0);return halloween||value<1||value>2?0:value;}
    /**
     * Returns 0 when scarves are switched off, otherwise the holiday passed in, which can itself
     * be 0.
     */
    static int scarf(Context context,int holiday){return prefs(context).getBoolean("holiday_scarves",true)?holiday:0;}
    /**
     * holiday must be 1 or 2, because 0 would index Keys at -1 and throw.
     */
    static String folder(int holiday){return "holidays/"+HolidayCatalog.Keys[holiday-1]+"/";}
    /**
     * Inverse of folder's lookup: "christmas" gives 2, and any unmatched value gives 0.
     */
    static int fromKey(String value){for(int index=0;index<HolidayCatalog.Keys.length;index++)if(HolidayCatalog.Keys[index].equals(value))return index+1;return 0;}

    // Holiday idle lines get ids from 4000 upward, two per character and season; the last shown id is avoided.
    static ChatterLine idle(int season,int actor,Random random,int recent){
        // No line is returned when there is no holiday, and in two of three calls even when there
        // is one.
        if(season==0||random.nextInt(3)!=0)return null;
        // For example, season 2 and actor 1 give base 4000+8+2=4010, so the candidates are 4010 and
        // 4011. If the pick equals recent, it flips to the other line.
        int base=4000+season*4+actor*2,picked=random.nextInt(2);if(base+picked==recent)picked=1-picked;
        ChatterLine line=new ChatterLine();line.id=base+picked;line.actor=actor;line.topic="holiday";line.text=HolidayCatalog.Idle[season-1][actor][picked];line.reply="";return line;
    }

    /**
     * In-place Fisher-Yates shuffle that returns the same array it was given.
     */
    private int[] shuffle(int... values){for(int position=values.length-1;position>0;position--){int swap=random.nextInt(position+1),old=values[position];values[position]=values[swap];values[swap]=old;}return values;}
    private void resetTable(){orders=shuffle(0,1,2);served=0;incorrect=false;}
    private void resetGifts(){gifts=shuffle(0,0,1,1,2,2);matched=new boolean[6];found=0;second=-1;first=-1;}
    void show(){drawControls();dialog.show();SoftUi.dialog(dialog);}
    void dismiss(){dialog.dismiss();}
    private int dp(int value){return SoftUi.dp(activity,value);}
    private void add(View value){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(6);body.addView(value,params);}
    private void label(String value,int size,boolean heading){TextView text=new TextView(activity);text.setText(value);text.setTextSize(size);text.setTextColor(SoftUi.INK);text.setPadding(0,dp(3),0,dp(3));if(heading)text.setTypeface(Typeface.DEFAULT,Typeface.BOLD);add(text);}

    private Button button(String value,boolean primary,Runnable action){
        Button button=new Button(activity);button.setText(value);button.setAllCaps(false);button.setMinHeight(dp(45));button.setTextColor(primary?SoftUi.ON_ACCENT:SoftUi.INK);
        button.setBackground(SoftUi.background(activity,primary?SoftUi.ACCENT:SoftUi.SURFACE,0));
        button.setOnClickListener(view->action.run());return button;
    }

    private void drawControls(){
        // The scroll offset is saved because removing every child resets it. It is restored by a
        // post so that it runs after the new layout.
        int restore=scroll.getScrollY();body.removeAllViews();body.setBackgroundColor(SoftUi.PAPER);
        LinearLayout choices=new LinearLayout(activity);
        for(int index=1;index<=2;index++){
            // A season button only changes the preview, not the saved theme. value is copied
            // because the lambda needs an effectively final variable.
            int value=index;choices.addView(button(HolidayCatalog.Names[index-1],season==index,()->{season=value;drawControls();}),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        }
        add(choices);
        body.addView(new Portrait(activity,season),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(167)));
        label(HolidayCatalog.Titles[season-1],18,true);label(HolidayCatalog.Descriptions[season-1],14,false);
        // current is true only when the previewed season is the saved active theme, and only then
        // can the scarf box be changed.
        boolean current=active(activity,store.snapshot().life.halloweenEnabled)==season;
        // Passing 0 clears the theme, while the current scarf setting is kept.
        add(button(current?"Return to Everyday theme":"Use "+HolidayCatalog.Names[season-1]+" theme",true,()->changeTheme(current?0:season,prefs(activity).getBoolean("holiday_scarves",true))));
        CheckBox scarfBox=new CheckBox(activity);scarfBox.setText("Wear "+HolidayCatalog.Scarves[season-1]);scarfBox.setTextColor(SoftUi.INK);scarfBox.setChecked(prefs(activity).getBoolean("holiday_scarves",true));scarfBox.setEnabled(current);
        scarfBox.setOnCheckedChangeListener((box,checked)->changeTheme(season,checked));add(scarfBox);
        // The panel closes and the task moves to the background only when startMoment reports that
        // the moment opened.
        add(button(HolidayCatalog.Moments[season-1],false,()->{if(startMoment.test(season)){dismiss();activity.moveTaskToBack(true);}}));
        label(HolidayCatalog.Activities[season-1],18,true);label(HolidayCatalog.Instructions[season-1],14,false);
        if(season==1)drawTable();else drawGifts();
        scroll.post(()->scroll.scrollTo(0,restore));
    }

    private void changeTheme(int season,boolean scarves){
        // The previous values are captured so a failed save or refresh can be rolled back.
        SharedPreferences prefs=prefs(activity);int oldTheme=prefs.getInt("holiday",0);boolean oldScarves=prefs.getBoolean("holiday_scarves",true);
        try{
            // commit returns false when the write fails, and throwing here sends that case into
            // the rollback.
            if(!prefs.edit().putInt("holiday",season).putBoolean("holiday_scarves",scarves).commit())throw new IllegalStateException("Couldn't save the holiday theme.");
            // A holiday theme and the Halloween event exclude each other, since active reports 0
            // while Halloween is on. Halloween is therefore switched off here, keeping its mood.
            LifeCore.State life=store.snapshot().life;if(life.halloweenEnabled)store.setEvent(false,life.eventMood);
            Appearance.palette(activity,false);changed.run();drawControls();SoftUi.dialog(dialog);
        }catch(Exception error){prefs.edit().putInt("holiday",oldTheme).putBoolean("holiday_scarves",oldScarves).commit();Toast.makeText(activity,error.getMessage(),Toast.LENGTH_LONG).show();}
    }

    private void drawTable(){
        // The ternary checks served==3 first, so orders[3] is never read once the table is done.
        label(served==3?HolidayCatalog.TableDone:(incorrect?"Try another dish. ":"")+HolidayCatalog.Clues[orders[served]],14,true);label(served+" / 3 served",13,false);
        for(int dish=0;dish<3;dish++){
            // A dish counts as served when it appears among the first served entries of orders.
            boolean dishServed=false;for(int position=0;position<served;position++)if(orders[position]==dish)dishServed=true;
            int choice=dish;Button button=button(HolidayCatalog.Dishes[dish]+(dishServed?" ✓":""),false,()->{
                // A wrong pick sets incorrect and leaves served unchanged. A right pick clears
                // incorrect and moves to the next request.
                incorrect=orders[served]!=choice;
                if(!incorrect)served++;drawControls();
            });
            // Served dishes are disabled, so after the third request every dish button is off and
            // orders[served] cannot go out of range.
            button.setEnabled(!dishServed);add(button);
        }
        if(served==3)add(button("Set the table again",false,()->{resetTable();drawControls();}));
    }

    private void drawGifts(){
        label(found==3?HolidayCatalog.GiftDone:second>=0?"Different ribbons. Turn both gifts over and try another pair.":(3-found)+" pairs left",14,true);
        for(int row=0;row<2;row++){
            LinearLayout holders=new LinearLayout(activity);
            for(int column=0;column<3;column++){
                // position runs from 0 to 5. A gift shows its face when it is matched or is one of
                // the two turned gifts.
                int position=row*3+column;boolean open=matched[position]||position==first||position==second;
                Button button=button(open?HolidayCatalog.Gifts[gifts[position]]+(matched[position]?" ✓":""):"Gift "+(position+1),false,()->{
                    // The first tap opens a gift. The next tap either marks a pair, increments
                    // found and clears first, or stores a mismatch in second.
                    if(first<0)first=position;
                    else if(gifts[first]==gifts[position]){matched[position]=matched[first]=true;found++;first=-1;}
                    else second=position;
                    drawControls();
                });
                // Open gifts cannot be picked as their own pair. While a mismatch is shown, every
                // gift is disabled until "Turn those two over" resets first and second.
                button.setEnabled(!open&&second<0);holders.addView(button,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            }
            add(holders);
        }
        if(second>=0)add(button("Turn those two over",true,()->{first=second=-1;drawControls();}));
        if(found==3)add(button("Match gifts again",false,()->{resetGifts();drawControls();}));
    }

    /**
     * Draws the holiday room, then Felix and Ravi side by side in square frames that touch the
     * bottom edge and are centred as a pair.
     */
    private static final class Portrait extends View{
        private final Paint paint=new Paint();private final String folder;
        Portrait(Context context,int season){super(context);folder=HolidayPanel.folder(season);setContentDescription(HolidayCatalog.Titles[season-1]+" with Felix and Ravi");}
        @Override protected void onDraw(Canvas canvas){
            PixelArt.prop(getContext(),canvas,paint,folder+"room.png",new RectF(0,0,getWidth(),getHeight()));
            // Each frame's side is 86% of the view height, capped at 34% of the width. For a
            // 300x167 view that is min(143.6, 102)=102, giving frames from 48 to 150 and from 150
            // to 252.
            float height=getHeight()*.86f,width=Math.min(height,getWidth()*.34f),left=getWidth()/2f-width;
            for(String name:new String[]{"felix","ravi"}){
                RectF frame=new RectF(left,getHeight()-width,left+width,getHeight());
                // The base idle sprite is drawn first and the holiday overlay from the season
                // folder goes over it, both at frame 0.
                PixelArt.strip(getContext(),canvas,paint,name+"-idle.png",0,frame);PixelArt.strip(getContext(),canvas,paint,folder+name+"-idle.png",0,frame);left+=width;
            }
        }
    }
}
