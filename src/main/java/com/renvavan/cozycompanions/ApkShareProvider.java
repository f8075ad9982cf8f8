/*
 * Shares the app's own installed base package file through one fixed content URI and opens a share
 * chooser for it. share refuses split installs, then sends that URI with a temporary read grant,
 * both as a stream extra and as clip data. getType, query and openFile each first check that the
 * request is exactly that URI. query reports a display name and file size, and openFile opens the
 * file read-only. All write operations throw.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider that shares this app's own installer APK. */
public final class ApkShareProvider extends ContentProvider {
    /**
     * Standard Android package archive type, used both for the share intent and for getType.
     */
    private static final String MIME = "application/vnd.android.package-archive";
    private static Uri uri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".apkshare")
                .path("/installer.apk").build();
    }
    /**
     * Any other URI, including another path on the same authority, is rejected with
     * IllegalArgumentException.
     */
    private void requireThis(Uri request) {
        if (!uri(getContext()).equals(request)) throw new IllegalArgumentException("Unknown installer URI");
    }
    @Override public boolean onCreate() { return true; }

    /**
     * Falls back to "unknown" if the package lookup fails; the result goes into the shared file's
     * display name.
     */
    static String version(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ignored) { return "unknown"; }
    }

    static void share(Activity activity) {
        // A split installation is more than the single base file, so only single-file installs can
        // be shared.
        String[] splits = activity.getApplicationInfo().splitSourceDirs;
        if (splits != null && splits.length > 0)
            throw new IllegalStateException("This installation has split packages. Share the original standalone APK instead.");
        Uri fileUri = uri(activity);
        Intent share = new Intent(Intent.ACTION_SEND).setType(MIME)
                .putExtra(Intent.EXTRA_STREAM, fileUri)
                .putExtra(Intent.EXTRA_SUBJECT, "Felix + Ravi for Android")
                .putExtra(Intent.EXTRA_TEXT,
                        "Felix + Ravi — floating companions for Android 8.0+. Install this APK, open the app, " +
                        "allow Appear on top, then tap Start Felix + Ravi.")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in clip data lets the read grant reach the receiving app through the
        // chooser.
        share.setClipData(ClipData.newRawUri("Felix + Ravi installer", fileUri));
        activity.startActivity(Intent.createChooser(share, "Share Felix + Ravi")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override public String getType(Uri request) { requireThis(request); return MIME; }
    @Override public Cursor query(Uri request, String[] requested, String selection, String[] args, String order) {
        requireThis(request);
        // With no projection the cursor offers the two standard openable columns. A requested
        // column that is not recognized stays null in the single row.
        String[] columns = requested == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : requested;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            // The size is the byte length of the installed source file, the same file openFile
            // returns.
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index]))
                row[index] = "Felix-Ravi-Android-" + version(getContext()) + ".apk";
            else if (OpenableColumns.SIZE.equals(columns[index]))
                row[index] = new File(getContext().getApplicationInfo().sourceDir).length();
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri request, String mode) throws FileNotFoundException {
        requireThis(request);
        // Only mode "r" is accepted; write or read-write modes fail as if the file were missing.
        if (!"r".equals(mode)) throw new FileNotFoundException("The installer is read-only");
        return ParcelFileDescriptor.open(new File(getContext().getApplicationInfo().sourceDir),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri request, ContentValues values) { throw new UnsupportedOperationException("Read-only installer"); }
    @Override public int update(Uri request, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("Read-only installer"); }
    @Override public int delete(Uri request, String selection, String[] args) { throw new UnsupportedOperationException("Read-only installer"); }
}
