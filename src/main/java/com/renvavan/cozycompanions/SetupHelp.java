/*
 * Shows a setup and sharing help dialog and builds a plain-text status report about the phone and
 * the app. report() reads the manufacturer, model, Android release and API level, the overlay
 * permission, whether notifications are enabled, CompanionService.active, and the "last_error"
 * string saved in the "cozy" preferences. show() puts the fixed setup steps above that report in a
 * scrolling vertical layout inside an AlertDialog. A neutral button copies a freshly built report
 * to the clipboard.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class SetupHelp {
    /**
     * Converts density-independent units to pixels by multiplying by the display density and
     * rounding, e.g. 22 at density 2.625 gives 57.75, which rounds to 58.
     */
    private static int dp(Context c, int v){ return Math.round(v*c.getResources().getDisplayMetrics().density); }
    static String report(Context context){
        // A null NotificationManager is reported as "off", the same as disabled notifications.
        NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The empty default is what makes the report say "none recorded" when no error was ever
        // saved.
        String last=context.getSharedPreferences("cozy",Context.MODE_PRIVATE).getString("last_error","");
        return "Felix + Ravi "+ApkShareProvider.version(context)+"\n"+
            "Phone: "+Build.MANUFACTURER+" "+Build.MODEL+"\n"+
            "Android: "+Build.VERSION.RELEASE+" (API "+Build.VERSION.SDK_INT+")\n"+
            "Appear on top: "+(Settings.canDrawOverlays(context)?"allowed":"not allowed")+"\n"+
            "Notifications: "+(nm!=null&&nm.areNotificationsEnabled()?"allowed":"off")+"\n"+
            "Companions: "+(CompanionService.active?"running":"stopped")+"\n"+
            "Last startup/runtime error: "+(last.isEmpty()?"none recorded":last);
    }
    static AlertDialog show(Activity activity){
        LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(activity,22),dp(activity,8),dp(activity,22),dp(activity,12));
        TextView steps=new TextView(activity); steps.setTextSize(14); steps.setTextColor(0xFF302942); steps.setLineSpacing(dp(activity,3),1f);
        steps.setText("Give them a little home\n\n"+
            "1. Send your friend the APK with Share app, or send the original downloaded .apk file. They don't need Android Studio.\n\n"+
            "2. Open the downloaded APK. If Android asks, allow installation from the app used to open that trusted file.\n\n"+
            "3. Open Felix + Ravi. Tap Allow appear on top, select Felix + Ravi in the system list, and allow it.\n\n"+
            "4. Tap Start Felix + Ravi. Notifications are optional; the pair can start if you decline. The app returns to the background once the pair is ready.\n\n"+
            "If the pair is missing, use Together \u2192 Bring both back on screen, then return Home. Some protected app screens hide overlays.\n\n"+
            "Android 8.0 or newer is required. Device, account, or administrator restrictions can still prevent installation or overlays. If a system error appears before the app opens, keep its exact wording; this app cannot record that installer error.\n\n"+
            "Your wallet, outfits, scrapbook, preferences, and PIN stay on your own device. Share app sends only the installer.\n\n"+
            "This phone\n"); layout.addView(steps);
        // This report is built once, when the dialog opens, and is selectable so the text can also
        // be copied by hand.
        TextView info=new TextView(activity); info.setText(report(activity)); info.setTextSize(12); info.setTextIsSelectable(true); info.setTextColor(0xFF756C85); layout.addView(info);
        ScrollView scroll=new ScrollView(activity); scroll.addView(layout);
        // A null listener on Close still dismisses the dialog through AlertDialog's default button
        // handling.
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Setup + sharing help").setView(scroll)
            .setPositiveButton("Close",null).setNeutralButton("Copy phone details",(d,w)->{
                // The copy handler rebuilds the report, so the clipboard reflects the state at tap
                // time and can differ from the text shown.
                ClipboardManager cm=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service nothing is copied and no toast appears.
                if(cm!=null){cm.setPrimaryClip(ClipData.newPlainText("Felix + Ravi setup details",report(activity)));Toast.makeText(activity,"Phone and app details copied.",Toast.LENGTH_SHORT).show();}
            }).show(); SoftUi.dialog(dialog); return dialog;
    }
}
