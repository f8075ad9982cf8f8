/*
 * Builds and shows a modal account dialog that signs the player into a cloud account and moves
 * save progress between this device's store and the cloud. Each network step goes through run: it
 * marks the panel busy and executes the request on one background thread. It then posts the
 * outcome back to the main thread, where an error message or a success callback updates the status
 * and cloud-save labels. The constructor loads the cloud configuration and builds the account
 * object; if a session was stored earlier, it restores that session and fetches the latest save.
 * Upload, download and delete each fetch or authenticate first, then ask for confirmation in a
 * second dialog before doing more work.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class AccountPanel {
    /**
     * Background unit of work for run. Whatever it returns is handed to the success callback; if
     * it throws, the exception's message becomes the status text.
     */
    interface Task { Object run() throws Exception; }

    private final Activity activity;
    private final EconomyStore store;
    private final EconomyPanels auth;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so requests queue up and execute one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable changed;
    private final TextView status;
    private final TextView local;
    private final TextView remote;
    private final EditText email;
    private final EditText password;
    private final EditText code;
    private final LinearLayout actions;
    private AlertDialog dialog;
    /**
     * Only the most recently created confirmation dialog is tracked, so close can dismiss it.
     */
    private AlertDialog confirmation;
    /**
     * Both stay null until the constructor finds a ready configuration; button clicks and setBusy
     * treat a null account as unavailable.
     */
    private CloudConfig config;
    private CloudAccount account;
    /**
     * busy blocks button clicks while a request is in flight. closed makes run, and any
     * main-thread callbacks still pending, do nothing after close.
     */
    private boolean busy;
    private boolean closed;

    /**
     * The dialog is shown before any network work so status messages are visible. Failures from
     * CloudConfig.load or from building the account are caught and shown as status rather than
     * thrown; failures from EconomyStore.get or view setup still propagate.
     */
    AccountPanel(Activity activity, EconomyPanels auth, Runnable changed) throws Exception {
        this.activity = activity;
        this.auth = auth;
        this.changed = changed;
        store = EconomyStore.get(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = SoftUi.dp(activity, 18);
        layout.setPadding(pad, pad, pad, pad);

        layout.addView(text("Your little life, on either device.", 19));
        layout.addView(text(
                "Use the same account on Android and PC. Upload and download when you choose. " +
                "Local play and .frsave backups stay available.", 13));
        status = text("Opening account settings...", 13);
        layout.addView(status);

        layout.addView(text("Email", 13));
        email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine();
        layout.addView(email);

        layout.addView(text("Password · at least 8 characters for a new password", 13));
        password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine();
        // Asks the keyboard not to learn what is typed into the password field.
        password.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        layout.addView(password);

        layout.addView(text("Email confirmation / password recovery code", 13));
        code = new EditText(activity);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setSingleLine();
        layout.addView(code);

        actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(actions);
        // The mode numbers select auth's branches: 0 sign in, 1 create, 2 confirm code, 3 send
        // recovery, 4 reset password.
        button("Sign in", () -> auth(0));
        button("Create account", () -> auth(1));
        button("Confirm email code", () -> auth(2));
        button("Send recovery code", () -> auth(3));
        button("Set new password", () -> auth(4));
        button("Sign out of this device", this::signOut);

        local = text("On this device:\n" + PortableSave.summary(store.snapshot()), 13);
        layout.addView(local);
        remote = text("Cloud save: sign in to check.", 13);
        layout.addView(remote);
        // account is read only when the lambda runs; button's click guard rejects clicks while it
        // is still null.
        button("Check cloud save", () -> run(() -> account.latest(), result -> {
            showCloud((CloudSave) result);
            status.setText("Cloud save checked.");
        }));
        button("Upload this device's progress", this::upload);
        button("Download cloud progress", this::download);
        button("Delete account + cloud save...", this::delete);

        layout.addView(text(
                "Cloud saves contain progress, equipped styles and reward settings. Passwords, owner PINs, " +
                "permissions, city, room colors and audio/chatter preferences stay on each device. The " +
                "hosting service's administrator can manage stored data.", 12));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Account + cloud saves")
                .setView(scroll)
                .setPositiveButton("Done", null)
                .create();
        // Any dismissal, including the Done button, runs close, which stops the worker and clears
        // the typed secrets.
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        SoftUi.dialog(dialog);

        try {
            config = CloudConfig.load(activity);
            // Without a ready configuration account stays null, so setBusy leaves every control
            // disabled and only the explanatory text is usable.
            if (!config.ready()) {
                status.setText("Account saves are not available yet: the account service has not been " +
                        "connected. Your local progress and manual transfers are ready to use.");
                setBusy(false);
                return;
            }
            // The second argument persists each new session value under the service URL using the
            // application context.
            account = new CloudAccount(new SupabaseTransport(config),
                    value -> CloudSecrets.write(this.activity.getApplicationContext(), config.url, value));
            status.setText("Ready. Create an account or sign in.");
            // Enables the controls just before the restore task, which disables them again while
            // it runs.
            setBusy(false);
            // Restores a saved session if one exists and fetches the latest cloud save. With
            // nothing stored the result is null, and the success branch decides by signedIn.
            run(() -> {
                String stored = CloudSecrets.read(this.activity, config.url);
                if (!stored.isEmpty()) {
                    account.restore(stored);
                    return account.latest();
                }
                return null;
            }, result -> {
                if (account.signedIn()) {
                    email.setText(account.email);
                    status.setText("Signed in as " + account.email);
                    showCloud((CloudSave) result);
                } else {
                    status.setText("Ready. Create an account or sign in.");
                }
            });
        } catch (Exception exception) {
            status.setText(exception.getMessage());
            setBusy(false);
        }
    }

    /**
     * Creates a label in the shared ink color with vertical padding and a size in sp; callers add
     * it to a layout themselves.
     */
    private TextView text(String body, int size) {
        TextView view = new TextView(activity);
        view.setText(body);
        view.setTextSize(size);
        view.setTextColor(SoftUi.INK);
        view.setPadding(0, SoftUi.dp(activity, 6), 0, SoftUi.dp(activity, 6));
        return view;
    }

    /**
     * Every button goes into the actions column, which setBusy walks to enable or disable all
     * actions at once. Clicks are also ignored in code while busy or before an account exists.
     */
    private void button(String body, Runnable action) {
        Button button = new Button(activity);
        button.setText(body);
        button.setAllCaps(false);
        button.setMinimumHeight(SoftUi.dp(activity, 48));
        actions.addView(button);
        button.setOnClickListener(view -> {
            if (!busy && account != null) action.run();
        });
    }

    /**
     * Controls are enabled only when not busy and a ready configuration produced an account.
     * Example: a loaded but not ready config with value false gives ready false, so everything
     * stays disabled.
     */
    private void setBusy(boolean value) {
        busy = value;
        boolean ready = config != null && config.ready() && account != null;
        for (int index = 0; index < actions.getChildCount(); index++) {
            actions.getChildAt(index).setEnabled(!value && ready);
        }
        email.setEnabled(!value && ready);
        password.setEnabled(!value && ready);
        code.setEnabled(!value && ready);
    }

    /**
     * Does nothing once closed. The status shows Working until the posted callback replaces it
     * with the error or with the success callback's own text.
     */
    private void run(Task task, Consumer<Object> success) {
        if (closed) return;
        setBusy(true);
        status.setText("Working...");
        worker.execute(() -> {
            Object result = null;
            String error = "";
            try {
                result = task.run();
            } catch (Exception exception) {
                // A null exception message is replaced so the status line never ends up blank.
                error = exception.getMessage() == null
                        ? "The account request could not finish."
                        : exception.getMessage();
            }
            final String finalError = error;
            final Object finalResult = result;
            // Results are delivered on the main thread because the callbacks touch views. close
            // removes pending posts, and the check below covers anything posted after that.
            handler.post(() -> {
                if (closed || activity.isDestroyed()) return;
                setBusy(false);
                if (!finalError.isEmpty()) {
                    status.setText(finalError);
                } else {
                    success.accept(finalResult);
                }
            });
        });
    }

    /**
     * On success the cloud label is cleared; the local progress in the store is untouched.
     */
    private void signOut() {
        run(() -> { account.signOut(); return null; }, ignored -> {
            status.setText("Signed out on this device. Local progress is still here.");
            remote.setText("");
        });
    }

    private void auth(int mode) {
        String mail = email.getText().toString().trim();
        String secret = password.getText().toString();
        String token = code.getText().toString().trim();
        if (mail.indexOf('@') < 1) {
            status.setText("Enter your email address.");
            return;
        }
        // Sign in needs any non-empty password, while create and reset need at least 8 characters.
        // Example: mode 4 with a 7-character password is rejected, and mode 0 with "a" passes.
        if ((mode == 0 && secret.isEmpty()) || ((mode == 1 || mode == 4) && secret.length() < 8)) {
            status.setText("Enter a password; new passwords need at least 8 characters.");
            return;
        }
        // The password is cleared before the request starts, so after a failure it must be typed
        // again.
        password.setText("");
        remote.setText("Cloud save: check after signing in.");
        run(() -> {
            if (mode == 0) {
                account.signIn(mail, secret);
            } else if (mode == 1) {
                // Only sign-up returns a value; all other modes fall through to return null.
                return account.signUp(mail, secret);
            } else if (mode == 2) {
                account.verify(mail, token);
            } else if (mode == 3) {
                account.recover(mail);
            } else {
                account.reset(mail, token, secret);
            }
            return null;
        }, result -> {
            code.setText("");
            // For sign-up, anything but Boolean.TRUE means confirmation is still pending. Recovery
            // gets the same neutral message whether or not the address exists. Every other
            // successful mode, including sign-up returning true, reports the signed-in email.
            status.setText(mode == 1 && !Boolean.TRUE.equals(result)
                    ? "Check your email, then confirm it or enter its confirmation code."
                    : mode == 3
                    ? "If the address has an account, recovery instructions will arrive by email."
                    : "Signed in as " + account.email);
        });
    }

    /**
     * A null save means no cloud save exists; otherwise the label shows the revision, platform,
     * save time and a summary of the saved state.
     */
    private void showCloud(CloudSave save) {
        remote.setText(save == null
                ? "Cloud save: none yet. Upload to make your first backup."
                : "Cloud save · revision " + save.revision + " · " + save.platform + " · " +
                save.savedAt + "\n" + PortableSave.summary(save.state));
    }

    /**
     * Encodes the local snapshot on the main thread first, so an encoding failure stops before any
     * request is made. It then fetches the latest cloud save and asks for confirmation. The upload
     * sends the already encoded text with the fetched revision, or 0 when no cloud save exists.
     */
    private void upload() {
        // Taken at click time, so the confirmation summary and the uploaded text both describe
        // this state even if play continues meanwhile.
        EconomyCore.State current = store.snapshot();
        String plaintext;
        try {
            plaintext = PortableSave.encode(current, "Android");
        } catch (Exception exception) {
            status.setText(exception.getMessage());
            return;
        }
        run(account::latest, result -> {
            CloudSave remoteSave = (CloudSave) result;
            showCloud(remoteSave);
            confirmation = new AlertDialog.Builder(activity)
                    .setTitle("Upload progress")
                    .setMessage("Upload this device's progress to " + account.email + "?\n\n" +
                            PortableSave.summary(current) + (remoteSave == null
                            ? "\n\nThis creates your first cloud save."
                            : "\n\nIt will replace cloud revision " + remoteSave.revision +
                            ". Download it first if that is the progress you want to keep."))
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Upload", (item, click) -> run(() ->
                            account.upload(plaintext, "Android", remoteSave == null ? 0L : remoteSave.revision),
                            uploaded -> {
                                // The upload's returned save becomes the displayed cloud save.
                                showCloud((CloudSave) uploaded);
                                status.setText("Progress uploaded. Sign in on your other device to download it.");
                            }))
                    .create();
            confirmation.show();
            SoftUi.dialog(confirmation);
        });
    }

    /**
     * Fetches the latest cloud save before confirming, so the dialog summarizes exactly what would
     * be imported.
     */
    private void download() {
        run(account::latest, result -> {
            CloudSave save = (CloudSave) result;
            showCloud(save);
            if (save == null) {
                status.setText("There is no cloud save to download yet.");
                return;
            }
            confirmation = new AlertDialog.Builder(activity)
                    .setTitle("Download progress")
                    .setMessage("Replace this device's progress with:\n\n" + PortableSave.summary(save.state) +
                            "\n\nA local backup is made first. The owner PIN stays on this device.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Download + make backup", (item, click) -> {
                        // With no owner PIN configured, the import runs directly with a null pin.
                        // Otherwise the PIN prompt must succeed first, and a missing auth object
                        // leaves progress unchanged.
                        if (!store.owner.configured()) {
                            apply(save, null);
                        } else if (auth == null) {
                            status.setText("Owner PIN controls could not load. Reopen the app and try again.");
                        } else {
                            auth.authorizeImport(pin -> apply(save, pin));
                        }
                    })
                    .create();
            confirmation.show();
            SoftUi.dialog(confirmation);
        });
    }

    /**
     * Runs on the main thread. The finally block locks the owner controls whether the import
     * succeeds or throws. On success the caller's changed callback runs before the local summary
     * is refreshed.
     */
    private void apply(CloudSave save, String pin) {
        try {
            store.importSave(save.state, pin);
            changed.run();
            local.setText("On this device:\n" + PortableSave.summary(store.snapshot()));
            status.setText("Cloud progress downloaded. The previous local progress was backed up.");
        } catch (Exception exception) {
            status.setText(exception.getMessage());
        } finally {
            store.owner.lock();
        }
    }

    /**
     * Deletion requires signing in again with the typed email and password. The confirmation
     * appears only after that succeeds, and only its positive button deletes the account. The
     * password field is cleared before the request.
     */
    private void delete() {
        String mail = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (secret.isEmpty()) {
            status.setText("Re-enter your account password before deleting the account.");
            return;
        }
        password.setText("");
        run(() -> {
            account.signIn(mail, secret);
            return null;
        }, ignored -> {
            confirmation = new AlertDialog.Builder(activity)
                    .setTitle("Delete account")
                    .setMessage("Permanently delete " + account.email + " and its cloud save? " +
                            "Local progress remains on your devices.")
                    .setNegativeButton("Keep account", null)
                    .setPositiveButton("Delete account", (item, click) -> run(() -> {
                        account.deleteAccount();
                        return null;
                    }, deleted -> {
                        status.setText("Account and cloud save deleted. Local progress remains.");
                        remote.setText("");
                    }))
                    .create();
            confirmation.show();
            SoftUi.dialog(confirmation);
        });
    }

    /**
     * Returns early on repeated calls. This matters because dismissing the dialog below fires its
     * dismiss listener, which calls close again.
     */
    void close() {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        // Interrupts any running request; results already posted were removed just above, and
        // later posts are dropped by the closed check in run.
        worker.shutdownNow();
        if (confirmation != null && confirmation.isShowing()) confirmation.dismiss();
        // Locks the owner controls and wipes the typed password and code, so nothing sensitive
        // stays in the views after the panel goes away.
        store.owner.lock();
        password.setText("");
        code.setText("");
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
