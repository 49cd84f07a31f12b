/*
 * Hosts an SDL game in a fullscreen, screen-on activity and provides a blocking startup prompt for
 * code running off the UI thread. showStartupPrompt clears mPromptResult, posts a dialog to the UI
 * thread, then waits on mPromptLock until finishPrompt stores the first "RETRY" or "EXIT". The
 * dialog buttons either answer directly, open a folder picker, or open the all-files-access
 * settings screen. A picked tree is turned into a file path and written to game_path.txt in the
 * external files dir. Returning from either screen answers "RETRY", and onDestroy answers "EXIT"
 * so a waiting caller is always released.
 */
package org.ralnovel.c2c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

/**
 * Subclasses SDLActivity, overriding its library list and lifecycle hooks; mPromptLock guards
 * mPromptResult, which is null while a prompt is pending and holds that prompt's first answer
 * afterwards.
 */
public class OutRunActivity extends SDLActivity {

    /** Native libraries loaded by SDL. */
    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in the listed order, so SDL2 is loaded before main.
        return new String[]{ "SDL2", "main" };
    }

    /** Current activity instance, used by the static prompt entry point. */
    private static volatile OutRunActivity sInstance;

    /**
     * Keeps the screen on, makes sure the app's external files dir exists, keeps the whole
     * decor view out of autofill and enters immersive mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so a static prompt call can find this instance; a newer instance simply
        // replaces an older one here.
        sInstance = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ensure the app's external files folder exists.
        File appExt = getExternalFilesDir(null);
        // getExternalFilesDir can return null when shared storage is unavailable, hence the check;
        // a failed mkdirs is not reported.
        if (appExt != null && !appExt.exists()) {
            appExt.mkdirs();
        }
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        applyImmersiveMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers coming back from the all-files settings screen through resume; whichever of this
        // and onActivityResult runs first clears the flag and answers, and finishPrompt ignores
        // the later one.
        if (mAwaitingSettingsReturn) {
            mAwaitingSettingsReturn = false;
            finishPrompt("RETRY");
        }
    }

    @Override
    protected void onDestroy() {
        // Do not leave showStartupPrompt() waiting forever if the activity is torn down.
        finishPrompt("EXIT");
        // Closing the dialog keeps its window from outliving the activity; errors from dismiss are
        // swallowed.
        if (mActiveDialog != null && mActiveDialog.isShowing()) {
            try { mActiveDialog.dismiss(); } catch (Exception ignored) {}
            mActiveDialog = null;
        }
        // A newer instance may already have replaced sInstance in its own onCreate, so the field
        // is cleared only while it still points here.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Stores only the first answer per prompt, so a later call, such as the RETRY from onResume
     * after an Exit click, changes nothing; notifyAll wakes the thread blocked in
     * showStartupPrompt.
     */
    private void finishPrompt(String result) {
        synchronized (mPromptLock) {
            if (mPromptResult == null) {
                mPromptResult = result;
                mPromptLock.notifyAll();
            }
        }
    }

    /** Handle the folder picker and All Files Access settings results. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored: the caller always gets RETRY and can check hasAllFilesAccess
        // again.
        if (requestCode == REQ_ALL_FILES_ACCESS) {
            mAwaitingSettingsReturn = false;
            finishPrompt("RETRY");
            return;
        }

        if (requestCode == REQ_PICK_GAME_DIR) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri treeUri = data.getData();
                try {
                    // Persisting read access keeps the tree URI usable after a restart; a failure
                    // here is ignored because only the derived path is saved.
                    getContentResolver().takePersistableUriPermission(
                            treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) { }
                // An unresolvable tree leaves game_path.txt unchanged but the prompt still answers
                // RETRY.
                String resolved = resolveTreeUriPath(treeUri);
                if (resolved != null && !resolved.isEmpty()) {
                    writeGamePathFile(resolved);
                }
                finishPrompt("RETRY");
            } else if (mLastTitle != null && mLastMessage != null && !isFinishing()) {
                showDialogOnUiThread(mLastTitle, mLastMessage, mLastAllowGrant);
            } else {
                finishPrompt("RETRY");
            }
        }
    }

    /**
     * Resolve a tree URI to a normal filesystem path when possible.
     * Returns "/storage/xxxx/sub/path" or null if not resolvable.
     */
    private String resolveTreeUriPath(Uri treeUri) {
        try {
            // The tree document ID is split at its first colon into a volume and a relative path;
            // an ID with no colon is taken as a bare volume with an empty path.
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            if (docId == null || docId.isEmpty()) return null;
            int colon = docId.indexOf(':');
            String volume = colon >= 0 ? docId.substring(0, colon) : docId;
            String path = colon >= 0 ? docId.substring(colon + 1) : "";
            String root;
            // Example: primary:Games/OutRun gives the external storage root plus /Games/OutRun,
            // ABCD-1234:Games gives /storage/ABCD-1234/Games, and primary: gives just the root.
            if ("primary".equalsIgnoreCase(volume)) {
                root = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if (!volume.isEmpty()) {
                root = "/storage/" + volume;
            } else {
                return null;
            }
            while (path.startsWith("/")) path = path.substring(1);
            return path.isEmpty() ? root : (root + "/" + path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Persist the user-provided game folder path inside the app's own external files dir.
     */
    private void writeGamePathFile(String path) {
        File dir = getExternalFilesDir(null);
        if (dir == null) return;
        if (!dir.exists()) dir.mkdirs();
        File pathFile = new File(dir, "game_path.txt");
        // Overwrites any earlier file with the path as UTF-8 plus one trailing newline; write
        // errors are dropped silently.
        try (FileOutputStream fos = new FileOutputStream(pathFile)) {
            fos.write((path + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    /**
     * Request codes that let onActivityResult tell the folder picker apart from the settings
     * screen.
     */
    private static final int REQ_PICK_GAME_DIR = 4101;
    private static final int REQ_ALL_FILES_ACCESS = 4102;

    private final Object mPromptLock = new Object();
    /**
     * Null means the current prompt has no answer yet; it is reset at the start of each prompt.
     */
    private volatile String mPromptResult = null;
    private volatile boolean mAwaitingSettingsReturn = false;
    /** Last startup prompt args; restored after the folder picker returns. */
    private volatile String mLastTitle = null;
    private volatile String mLastMessage = null;
    private volatile boolean mLastAllowGrant = false;
    /**
     * Used only on the UI thread; kept so a redisplayed prompt can close the previous dialog and
     * onDestroy can close the last one.
     */
    private AlertDialog mActiveDialog = null;

    private void openAllFilesSettings() {
        // Set before launching so onResume can answer if no activity result arrives.
        mAwaitingSettingsReturn = true;
        // Below API 30 this setting does not exist, so control falls through and RETRY is answered
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Tries the app-specific settings page first, then the general all-files list; if
                // both fail to launch, the flag is cleared and RETRY is answered immediately.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQ_ALL_FILES_ACCESS);
                return;
            } catch (Exception ignored) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, REQ_ALL_FILES_ACCESS);
                    return;
                } catch (Exception ignored2) { }
            }
        }
        mAwaitingSettingsReturn = false;
        finishPrompt("RETRY");
    }

    private void showDialogOnUiThread(final String title, final String message,
                                      final boolean showGrantStorage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A prompt that arrives while the activity finishes is answered EXIT instead of
                // showing a dialog nobody can use.
                if (isFinishing()) {
                    finishPrompt("EXIT");
                    return;
                }
                // Only one prompt dialog stays on screen; an earlier one is closed before the new
                // one is built.
                if (mActiveDialog != null && mActiveDialog.isShowing()) {
                    try { mActiveDialog.dismiss(); } catch (Exception ignored) {}
                }
                AlertDialog.Builder ab = new AlertDialog.Builder(OutRunActivity.this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert);
                ab.setTitle(title);
                ab.setMessage(message);
                // Back presses and outside touches cannot close the dialog, so it only ends
                // through one of its buttons.
                ab.setCancelable(false);
                ab.setPositiveButton("Choose Folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            startActivityForResult(intent, REQ_PICK_GAME_DIR);
                        } catch (Exception e) {
                            finishPrompt("RETRY");
                        }
                    }
                });
                if (showGrantStorage) {
                    ab.setNeutralButton("All Files Access", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            openAllFilesSettings();
                        }
                    });
                } else {
                    ab.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            finishPrompt("RETRY");
                        }
                    });
                }
                ab.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        finishPrompt("EXIT");
                    }
                });
                mActiveDialog = ab.create();
                mActiveDialog.show();
            }
        });
    }

    /** True if all-files access is granted; always true below API 30. */
    public static boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }

    /**
     * Modal startup prompt. Blocks until the user picks an option or the activity finishes.
     *
     * @param allowGrantStorage If true, show "All Files Access" (Settings intent). If false, show
     *                          "Retry" instead.
     * @return "RETRY" or "EXIT"
     */
    public static String showStartupPrompt(final String title, final String message,
                                           final boolean allowGrantStorage) {
        // With no live activity there is no way to ask, so the answer is EXIT.
        OutRunActivity act = sInstance;
        if (act == null || act.isFinishing()) {
            return "EXIT";
        }

        // Holding the lock while posting the dialog makes any button answer wait until wait()
        // releases it, so no answer can be lost between the reset and the wait.
        synchronized (act.mPromptLock) {
            // Clearing the result lets finishPrompt accept this prompt's answer even after an
            // earlier prompt was answered.
            act.mPromptResult = null;
            act.mLastTitle = title;
            act.mLastMessage = message;
            act.mLastAllowGrant = allowGrantStorage;
            act.showDialogOnUiThread(title, message, allowGrantStorage);
            // The 500 ms timed wait rechecks isFinishing periodically, since finishing the
            // activity does not itself notify the lock.
            while (act.mPromptResult == null && !act.isFinishing()) {
                try {
                    act.mPromptLock.wait(500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and gives up with EXIT.
                    Thread.currentThread().interrupt();
                    return "EXIT";
                }
            }
            // The loop can also end without a result when the activity finishes first; that case
            // counts as EXIT.
            if (act.mPromptResult != null) {
                return act.mPromptResult;
            }
            return "EXIT";
        }
    }

    /**
     * Hide the status and navigation bars for fullscreen play.
     * 
     * On API 30+ (R) the window is laid out edge-to-edge and the system bars are hidden
     * through the WindowInsetsController; older versions use the immersive-sticky
     * system UI flags.
     */
    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // With this behavior, an edge swipe shows the bars briefly and they hide again on
                // their own.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after a dialog, the picker or the settings screen closes, when the bars
        // may be showing again, so immersive mode is reapplied.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
}
