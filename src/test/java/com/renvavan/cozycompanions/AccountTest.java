package com.renvavan.cozycompanions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static Stand service;
    private MainActivity activity;
    private View panel;

    @BeforeClass public static void start() throws Exception { service = new Stand("AccountService.java", 8787); }

    @AfterClass public static void stop() { service.close(); }


    private EditText field(int index) {
        int seen = 0;
        for (View view : panel.getTouchables()) if (view instanceof EditText && seen++ == index) return (EditText) view;
        throw new AssertionError("No field " + index);
    }


    /** Presses a panel button and waits for the request to come back. */
    private void act(String button) throws Exception {
        Screens.press(panel, button);
        Screens.until(() -> Screens.label(panel, "Working...") == null);
    }

    private void openPanel() throws Exception {
        TestKeyStore.install();
        activity = Screens.open().get();
        Screens.press(activity, "Account + cloud saves");
        panel = Screens.shown();
        Screens.until(() -> Screens.label(panel, "Working...") == null && Screens.label(panel, "Opening") == null);
    }

    /** Presses a panel button whose request ends in a confirmation, then confirms it. */
    private void confirm(String action, String button) throws Exception {
        AlertDialog panelDialog = Screens.dialog();
        Screens.press(panel, action);
        Screens.until(() -> Screens.dialog() != panelDialog);
        AlertDialog dialog = Screens.dialog();
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.until(() -> Screens.label(panel, "Working...") == null);
    }

    private void signUp(String mail) throws Exception {
        field(0).setText(mail);
        field(1).setText("cozy-secret");
        act("Create account");
        assertNotNull(Screens.label(panel, "Check your email"));
        field(2).setText(service.next("Confirmation code for " + mail + ":"));
        act("Confirm email code");
        assertNotNull(Screens.label(panel, "Signed in as " + mail));
    }

    @Test public void uploadThenDownloadReplacesChangedLocalProgress() throws Exception {
        openPanel();
        signUp("felix@example.org");
        EconomyStore store = EconomyStore.get(activity);
        String uploaded = store.snapshot().felixOutfit;
        confirm("Upload this device's progress", "Upload");
        assertNotNull(Screens.label(panel, "Progress uploaded"));
        act("Check cloud save");
        assertNotNull(Screens.label(panel, "Cloud save · revision 1 · Android"));

        store.equip(0, uploaded.equals("cozy") ? "cloud" : "cozy", "none");
        assertTrue(!store.snapshot().felixOutfit.equals(uploaded));
        confirm("Download cloud progress", "Download + make backup");
        assertNotNull(Screens.label(panel, "Cloud progress downloaded"));
        assertEquals(uploaded, store.snapshot().felixOutfit);
    }

    @Test public void wrongPasswordStaleUploadSignOutAndRestore() throws Exception {
        openPanel();
        signUp("ravi@example.org");
        field(0).setText("ravi@example.org");
        field(1).setText("not-the-password");
        act("Sign in");
        assertNotNull(Screens.label(panel, "The email or password was not accepted."));

        // A second device uploads first, so an upload that expects no save is refused.
        CloudConfig config = CloudConfig.load(activity);
        CloudAccount other = new CloudAccount(new SupabaseTransport(config), value -> { });
        other.signIn("ravi@example.org", "cozy-secret");
        String text = PortableSave.encode(EconomyStore.get(activity).snapshot(), "PC");
        other.upload(text, "PC", 0);
        try {
            other.upload(text, "PC", 0);
            fail("A stale revision was accepted");
        } catch (IOException refused) {
            assertTrue(refused.getMessage().startsWith("The cloud save changed on another device"));
        }

        // The panel's session is sealed on the device and comes back when the panel reopens.
        assertFalse(CloudSecrets.read(activity, config.url).isEmpty());
        Screens.dialog().dismiss();
        Screens.press(activity, "Account + cloud saves");
        panel = Screens.shown();
        Screens.until(() -> Screens.label(panel, "Signed in as ravi@example.org") != null);
        assertNotNull(Screens.label(panel, "Cloud save · revision 1 · PC"));
        act("Sign out of this device");
        assertNotNull(Screens.label(panel, "Signed out on this device"));
        assertEquals("", CloudSecrets.read(activity, config.url));
    }

    @Test public void aRecoveryCodeSetsANewPassword() throws Exception {
        openPanel();
        signUp("pat@example.org");
        act("Send recovery code");
        assertNotNull(Screens.label(panel, "If the address has an account"));
        field(1).setText("a-new-secret");
        field(2).setText(service.next("Recovery code for pat@example.org:"));
        act("Set new password");
        assertNotNull(Screens.label(panel, "Signed in as pat@example.org"));
        new CloudAccount(new SupabaseTransport(CloudConfig.load(activity)), value -> { }).signIn("pat@example.org", "a-new-secret");
    }
}
