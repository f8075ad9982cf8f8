/*
 * Runs the dialog for moving progress between devices. Export encodes the store snapshot first and
 * keeps the text in exportText, which survives activity recreation through saveState and the
 * constructor Bundle. A system document picker then supplies the target, and result writes the
 * text there on a worker thread. Import reads and decodes the picked file on a worker thread, then
 * confirm shows a summary before the store replaces the progress. The restore option feeds the
 * stored backup through the same confirm step. The host activity is expected to forward picker
 * results to result, instance state to saveState and teardown to destroy.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

final class SaveTransfer {
    /**
     * Request codes tell the two picker results apart; result returns false for any other code, so
     * the host can handle it.
     */
    private static final int EXPORT = 411;
    private static final int IMPORT = 412;
    private final Activity activity;
    private final EconomyPanels auth;
    private final Runnable changed;
    private final EconomyStore store;
    private AlertDialog dialog;
    private boolean destroyed;
    /**
     * Holds the encoded export between opening the picker and writing the file.
     */
    private String exportText;

    SaveTransfer(Activity activity, EconomyPanels authorizer, Runnable afterImport, Bundle saved) throws Exception {
        this.activity = activity; auth = authorizer; changed = afterImport; store = EconomyStore.get(activity);
        if (saved != null) exportText = saved.getString("save_export");
    }

    void show() {
        String[] options = {"Export a save file", "Import from Android or PC", "Restore before the last import"};
        dialog = new AlertDialog.Builder(activity).setTitle("Move / back up progress").setItems(options,
                (d, which) -> { try {
                    // Encoding runs before the picker opens, so a save over the size limit fails
                    // here and its message appears as a toast.
                    if (which == 0) { exportText = PortableSave.encode(store.snapshot(), "Android");
                        // The pattern puts a year-month-day-hour-minute-second timestamp in the
                        // file name.
                        String name = "Felix-Ravi-save-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".frsave";
                        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name), EXPORT);
                    } else if (which == 1) activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT);
                    else if (store.hasBackup()) confirm(store.readBackup());
                    else notice("A backup appears after your first import.");
                } catch (Exception e) { notice(e.getMessage()); } })
                .setNegativeButton("Close", null).create();
        dialog.show(); SoftUi.dialog(dialog);
    }

    boolean result(int request, int result, Intent data) {
        if (request != EXPORT && request != IMPORT) return false;
        // A cancelled picker still counts as handled and discards the pending export text.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) { exportText = null; return true; }
        // The text is copied to a local and cleared before the thread starts, so this result
        // writes it at most once.
        Uri uri = data.getData(); String save = exportText; exportText = null;
        new Thread(() -> { try {
            final Runnable action;
            if (request == EXPORT) { if (save == null) throw new IOException("Please export the save again.");
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
                    if (out == null) throw new IOException("Couldn't create that file.");
                    out.write(save.getBytes(StandardCharsets.UTF_8)); out.flush();
                } action = () -> notice("Save exported. Send the actual .frsave file to your other device.");
            } else { final EconomyCore.State loaded;
                // read caps the input at 64 KB and rejects malformed UTF-8, and decode checks the
                // structure and the checksum, so confirm only ever receives a decoded state.
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) { loaded = PortableSave.decode(PortableSave.read(in)); }
                action = () -> confirm(loaded);
            }
            // Success and failure are both posted through ui, because dialogs and toasts must run
            // on the UI thread.
            ui(action); } catch (Exception e) { ui(() -> notice("Couldn't transfer the save: " + e.getMessage())); }
        }, "save-transfer").start(); return true;
    }

    private void confirm(EconomyCore.State loaded) {
        dialog = new AlertDialog.Builder(activity).setTitle("Import this save?")
                .setMessage("Replace this device's progress with:\n\n" + PortableSave.summary(loaded) + "\n\nA local backup is made first. Wallets are replaced, not merged. This is a manual transfer, not automatic sync. Permissions, app reactions, and owner PINs stay on each device.")
                .setNegativeButton("Keep current progress", null).setPositiveButton("Import + make backup", (d, which) -> {
                    // When an owner PIN is set and an authorizer exists, the import waits for the
                    // PIN; otherwise it goes ahead with a null PIN.
                    if (store.owner.configured() && auth != null) auth.authorizeImport(pin -> apply(loaded, pin));
                    else apply(loaded, null); }).create();
        dialog.show(); SoftUi.dialog(dialog);
    }

    private void apply(EconomyCore.State loaded, String pin) {
        // The finally block locks the owner again whether the import succeeds or throws.
        try { store.importSave(loaded, pin); changed.run(); notice("Progress imported. Their little life is here with you."); }
        catch (Exception e) { notice(e.getMessage()); } finally { store.owner.lock(); }
    }

    /**
     * The worker may finish after the activity is gone, so the action is skipped once destroy has
     * run or the activity is finishing or destroyed.
     */
    private void ui(Runnable action) { activity.runOnUiThread(() -> { if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); }); }
    private void notice(String m) { Toast.makeText(activity, m, Toast.LENGTH_LONG).show(); }
    void saveState(Bundle out) { out.putString("save_export", exportText); }
    /**
     * The flag is set before dismissing, so any later ui post does nothing.
     */
    void destroy() { destroyed = true; if (dialog != null) dialog.dismiss(); }
}
