/*
 * Presses the main screen's panel buttons and checks what each one opens, saves or sends to
 * CompanionService. Tests that need the pair call running(), which starts it through
 * Screens.startPair and drains the started-service queue, so that sent() afterwards returns only
 * intents caused by the test's own presses, oldest first. The @After hook destroys any service a
 * test built. Save transfers go through transfer(), which answers the document picker with a file
 * URI; their results show up as toasts or dialogs, so those tests wait with Screens.until.
 */
package com.renvavan.cozycompanions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private MainActivity activity;
    private ServiceController<CompanionService> service;

    @Before public void open() { activity = Screens.open().get(); }

    @After public void stop() { if (service != null) service.destroy(); }

    /** Starts the pair and forgets the intents sent so far. */
    private void running() {
        service = Screens.startPair(activity);
        // Each call pops one intent; the loop ends once the queue returns null.
        while (shadowOf(activity).getNextStartedService() != null) { }
    }

    /**
     * Returns null once every sent intent has been taken.
     */
    private Intent sent() { return shadowOf(activity).getNextStartedService(); }

    @Test public void walletClaimsTheDailyRewardAndTheHeaderFollows() throws Exception {
        Screens.press(activity, "Wallet + daily reward");
        Screens.press(Screens.shown(), "Claim +");
        long balance = EconomyStore.get(activity).snapshot().balance;
        assertTrue(balance > 0);
        // Matches the header by prefix, so the claimed balance must appear right after "Wallet ·
        // ".
        assertNotNull(Screens.label(activity.getWindow().getDecorView(), "Wallet · " + balance + " "));
    }

    @Test public void ownerControlsAndTheShopsOwnerButtonAskForThePin() throws Exception {
        Screens.press(activity, "Owner controls");
        assertNotNull(Screens.find(Screens.shown(), android.widget.EditText.class));
        Screens.dialog().dismiss();
        Screens.press(activity, "Shop + shared closet");
        AlertDialog shop = Screens.dialog();
        Screens.press(shop.getWindow().getDecorView(), "Owner controls · PIN");
        // The PIN button opens a new dialog on top of the shop instead of reusing it, and that new
        // dialog holds a text field.
        assertTrue(Screens.dialog() != shop);
        assertNotNull(Screens.find(Screens.shown(), android.widget.EditText.class));
    }

    @Test public void scrapbookAndSetupHelpOpen() throws Exception {
        Screens.press(activity, "Their shared scrapbook");
        assertNotNull(Screens.label(Screens.shown(), "Their shared scrapbook"));
        Screens.press(activity, "Setup + sharing help");
        assertNotNull(Screens.label(Screens.shown(), "Give them a little home"));
    }

    @Test public void reactionsPreviewAndSwitchReachThePair() throws Exception {
        running();
        Screens.press(activity, "App reactions");
        Screens.press(Screens.shown(), "Try");
        Intent preview = sent();
        assertEquals(CompanionService.REACT, preview.getAction());
        // Try previews the "music" rule; the switch pressed next stores app_reactions as true and
        // sends an UPDATE.
        assertEquals("music", preview.getStringExtra("rule"));
        Screens.press(Screens.shown(), "React to apps automatically");
        assertTrue(activity.getSharedPreferences("cozy", 0).getBoolean("app_reactions", false));
        assertEquals(CompanionService.UPDATE, sent().getAction());
    }

    @Test public void bondScenesAndBringBackGoToThePair() throws Exception {
        running();
        Screens.press(activity, "Bring both back on screen");
        assertEquals(CompanionService.RESET, sent().getAction());
        Screens.press(activity, "Their bond + moods");
        Screens.press(Screens.shown(), "Share this cookie");
        Intent cookie = null;
        // Sharing the cookie can send UPDATE intents as well, so the loop skips those and keeps
        // the last other intent; if none came, cookie stays null and the next line fails.
        for (Intent next = sent(); next != null; next = sent()) if (!CompanionService.UPDATE.equals(next.getAction())) cookie = next;
        assertEquals(CompanionService.COOKIE, cookie.getAction());
        // The pair walks together, plays the scene and the finished moment pays its reward.
        long cookies = EconomyStore.get(activity).snapshot().life.momentCounts[1];
        service.withIntent(cookie).startCommand(0, 3);
        // Twenty seconds of virtual time let the walk, the scene and its reward run on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(cookies + 1, EconomyStore.get(activity).snapshot().life.momentCounts[1]);
    }

    @Test public void holidayMomentNamesItsSeason() throws Exception {
        running();
        Screens.press(activity, "Home for the Holidays");
        Screens.press(Screens.shown(), HolidayCatalog.Moments[0]);
        Intent moment = sent();
        assertEquals(CompanionService.HOLIDAY, moment.getAction());
        // The first holiday moment's button sends its season as the rule extra.
        assertEquals("thanksgiving", moment.getStringExtra("rule"));
    }

    @Test public void expressionTryOnGoesToThePair() throws Exception {
        running();
        Screens.press(activity, "Expressions + weather moments");
        Screens.press(Screens.shown(), "Try on both");
        assertEquals(CompanionService.EXPRESSION, sent().getAction());
    }

    @Test public void halloweenThemeRecoloursAndOpensTheArcade() throws Exception {
        Screens.press(activity, "Halloween collection");
        Screens.press(Screens.shown(), "Halloween theme");
        assertTrue(EconomyStore.get(activity).snapshot().life.halloweenEnabled);
        // The theme sets both the saved life flag and the static SoftUi flag.
        assertTrue(SoftUi.HALLOWEEN);
        Screens.press(Screens.shown(), "Play four minigames");
        assertNotNull(Screens.find(Screens.shown(), ArcadeView.class));
    }

    @Test public void roomComfortAndExtrasOpenAndSave() throws Exception {
        Screens.press(activity, "Visit their room");
        assertNotNull(Screens.find(Screens.shown(), RoomView.class));
        Screens.press(Screens.shown(), "Switch the moon lamp");
        // One press of the lamp switch must leave lampOn false in the saved state.
        assertTrue(!EconomyStore.get(activity).snapshot().life.lampOn);
        Screens.dialog().dismiss();
        Screens.press(activity, "Room, sound + chatter");
        // Pressing the positive button of the room, sound and chatter dialog saves it; idling the
        // looper lets that finish before chatter_pace is looked for.
        Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(CozyExtras.prefs(activity).contains("chatter_pace"));
        Screens.press(activity, "How they keep you company");
        assertNotNull(Screens.label(Screens.shown(), "Size each companion separately"));
    }

    @Test public void displayToggleAndSettingsOpen() throws Exception {
        // Reads the static flag first, so the test holds whichever theme the run starts in.
        boolean dark = SoftUi.DARK;
        Screens.press(activity, "Switch light / dark");
        assertEquals(!dark, SoftUi.DARK);
        Screens.press(activity, "Display properties");
        assertNotNull(Screens.label(Screens.shown(), "Appearance + your day"));
    }

    /** Picks an option of Move / back up progress and answers its document picker with a file. */
    private void transfer(int option, File file) throws Exception {
        Screens.press(activity, "Move / back up progress");
        shadowOf(Screens.dialog().getListView()).performItemClick(option);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Option 0 must open a create-document picker (export) and any other option an
        // open-document picker (import); the file's URI is then fed back as a successful result.
        assertEquals(option == 0 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test public void exportThenImportBringsTheSaveBackAndADamagedFileIsRefused() throws Exception {
        EconomyStore store = EconomyStore.get(activity);
        String exported = store.snapshot().felixOutfit;
        File file = File.createTempFile("export", ".frsave");
        transfer(0, file);
        Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Save exported. Send the actual .frsave file to your other device.", ShadowToast.getTextOfLatestToast());
        // Equips an outfit other than the exported one (cloud when the export held cozy, cozy
        // otherwise), so a matching outfit after import can only come from the file.
        store.equip(0, exported.equals("cozy") ? "cloud" : "cozy", "none");

        transfer(1, file);
        // Import first asks for confirmation; the positive button replaces the progress, and the
        // looper is idled before the outfit is checked.
        Screens.until(() -> Screens.label(Screens.shown(), "Replace this device's progress") != null);
        Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(exported, store.snapshot().felixOutfit);

        File damaged = File.createTempFile("damaged", ".frsave");
        Files.write(damaged.toPath(), "not a save".getBytes("UTF-8"));
        transfer(1, damaged);
        // Waits until the latest toast no longer starts with the earlier import's success text,
        // then requires the refusal text.
        Screens.until(() -> !ShadowToast.getTextOfLatestToast().startsWith("Progress imported"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't transfer the save"));
    }

    @Test public void homeCornerAndClosetOpenFromTheOverlaysExtras() throws Exception {
        // Delivers the open_home and open_closet extras through onNewIntent, each opening its own
        // dialog.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("open_home", true));
        assertNotNull(Screens.label(Screens.shown(), "Show their home corner"));
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("open_closet", true));
        assertNotNull(Screens.label(Screens.shown(), "Shop + shared closet"));
    }

    @Test public void shareAppSharesTheInstallerOrSaysWhyNot() throws Exception {
        Screens.press(activity, "Share app");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Passes when either a chooser activity was started or some toast was shown.
        assertTrue(chooser != null || ShadowToast.getLatestToast() != null);
    }
}
