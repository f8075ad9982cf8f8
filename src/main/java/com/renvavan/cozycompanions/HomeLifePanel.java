/*
 * Shows a dialog holding either the interactive Episode 1 story or a journal of kept memories,
 * reading state from fresh EconomyStore snapshots. In story mode, refresh rebuilds the speaker
 * line, the StoryCast figures and the choice buttons from the current storyNode. Each choice goes
 * through store.advanceStory before the next refresh. Dismissing the dialog sets closed so that
 * later taps are ignored, closes the cast and runs the change callback.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class HomeLifePanel {
    private final Activity activity; private final EconomyStore store; private final Runnable changed;
    private final AlertDialog dialog; private LinearLayout root,choices; private SpeechText speech; private StoryCast cast; private TextView progress;
    private boolean closed;
    /**
     * Exceptions from EconomyStore.get or startStory reach the caller before show, so no dialog
     * appears in that case.
     */
    HomeLifePanel(Activity activity,boolean story,Runnable changed)throws Exception{
        this.activity=activity; store=EconomyStore.get(activity); this.changed=changed;
        root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        int p=SoftUi.dp(activity,16); root.setPadding(p,p,p,p); ScrollView scroll=new ScrollView(activity); scroll.addView(root);
        dialog=new AlertDialog.Builder(activity).setTitle(story?"Episode 1 · The Last Cushion":"Their little memories").setView(scroll).setPositiveButton("Close + keep my place",null).create();
        // The dismiss listener runs for the positive button, the Done button and close() alike.
        dialog.setOnDismissListener(d->{closed=true; if(cast!=null)cast.close(); this.changed.run();});
        if(story){ store.startStory(); buildStory(); } else buildJournal();
        dialog.show(); SoftUi.dialog(dialog);
    }
    private TextView words(String value,int size){
        TextView text=new TextView(activity); text.setText(value); text.setTextSize(size); text.setPadding(0,SoftUi.dp(activity,8),0,SoftUi.dp(activity,8)); root.addView(text); return text;
    }
    private Button button(String value,Runnable work,LinearLayout parent){
        Button b=new Button(activity); b.setAllCaps(false); b.setText(value); b.setMinHeight(SoftUi.dp(activity,48));
        parent.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Taps that arrive after dismissal are dropped.
        b.setOnClickListener(v->{if(!closed)work.run();}); return b;
    }
    private void buildJournal(){
        words("Memories they keep",22); words("First moments stay here. Either character can remember them during idle chatter.",14);
        LifeCore.State life=store.snapshot().life;
        for(int i=0;i<5;i++){
            words(HomeLifeRules.MemoryNames[i],17); words(HomeLifeRules.Journal(life,i),14);
            // keptMemories is a bitmask in which bit i is memory i. For example, a value of 5
            // (binary 101) keeps memories 0 and 2. Only kept memories get the ask buttons.
            if((life.keptMemories&(1<<i))!=0){
                SpeechText memory=new SpeechText(activity); memory.setText("Ask either of them about this memory."); memory.setTextSize(14);
                memory.setMinHeight(SoftUi.dp(activity,110)); memory.setPadding(SoftUi.dp(activity,8),SoftUi.dp(activity,30),SoftUi.dp(activity,8),SoftUi.dp(activity,20));
                root.addView(memory); int memoryIndex=i;
                // Each tap reads a new snapshot, and the last argument selects the speaker: 0 for
                // Felix, 1 for Ravi.
                button("Ask Felix about this",()->memory.setText("Felix: "+HomeLifeRules.RecallText(store.snapshot().life,memoryIndex,0)),root);
                button("Ask Ravi about this",()->memory.setText("Ravi: "+HomeLifeRules.RecallText(store.snapshot().life,memoryIndex,1)),root);
            }
        }
        words("Keep memories by rearranging furniture, finishing cookies, saving a seat, sharing a blanket and finishing Episode 1. No currency is spent here.",13);
    }
    private void buildStory(){
        words("The Last Cushion",22); progress=words("",13);
        cast=new StoryCast(activity); root.addView(cast,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,SoftUi.dp(activity,150)));
        speech=new SpeechText(activity); speech.setTextSize(15); speech.setPadding(SoftUi.dp(activity,8),SoftUi.dp(activity,30),SoftUi.dp(activity,8),SoftUi.dp(activity,22)); speech.setMinHeight(SoftUi.dp(activity,132));
        root.addView(speech,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        choices=new LinearLayout(activity); choices.setOrientation(LinearLayout.VERTICAL); root.addView(choices);
        words("Each page saves automatically. Close to pause; reopen to continue. This story gives a keepsake, not currency.",13); refresh();
    }
    private void refresh(){
        // Old choices are removed because every refresh adds a fresh set of buttons.
        EconomyCore.State economy=store.snapshot(); LifeCore.State life=economy.life; choices.removeAllViews(); cast.state=economy;
        // A negative storyNode means the episode has been finished.
        if(life.storyNode<0){
            progress.setText("Memory kept · "+life.storyRuns+" completed playthrough"+(life.storyRuns==1?"":"s"));
            speech.setText("The little star cushion is theirs now. Your first choices stay in their memories.");
            cast.actor=-1; cast.face=1;
            button("Replay · let the other one begin",()->{try{store.startStory();refresh();}catch(Exception e){error(e);}},choices);
            button("Done",dialog::dismiss,choices);
        } else {
            StoryPage page=HomeLifeRules.Page(life);
            // storyNode counts from 0, so node 14 is shown as page 15 of 15.
            progress.setText("Page "+(life.storyNode+1)+" of 15 · "+(life.storyRuns==0?"first visit":"replay; first memory stays"));
            // Actor 0 is Felix and 1 is Ravi. Any higher value is narration and gets no name
            // prefix.
            speech.setText((page.Actor<2?(page.Actor==0?"Felix: ":"Ravi: "):"")+page.Text);
            cast.actor=page.Actor; cast.face=page.Face;
            // node is captured so each button reports the page it was built for, even if the tap
            // arrives after the state changes.
            int node=life.storyNode;
            // Page 14 is the last page of the episode.
            if(page.Choices.length==0) button(node==14?"Keep this memory":"Continue",()->advance(node,-1),choices);
            else for(int choice=0;choice<page.Choices.length;choice++){int picked=choice;button(page.Choices[choice],()->advance(node,picked),choices);}
        }
        // The cast is redrawn because its state, actor and face were just changed.
        cast.invalidate(); SoftUi.tune(root);
    }
    /**
     * A choice of -1 marks a page that has no choices. On failure the current page stays and a
     * toast explains why.
     */
    private void advance(int node,int choice){try{store.advanceStory(node,choice);refresh();}catch(Exception e){error(e);}}
    private void error(Exception e){Toast.makeText(activity,"Couldn't save this page: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    /**
     * Does nothing once the dialog has already been dismissed.
     */
    void close(){if(!closed)dialog.dismiss();}
}
