/*
 * Robolectric tests that start OutRunActivity through its launcher intent and check its window
 * setup, its immersive mode and the blocking startup prompt. The static showStartupPrompt is run
 * on a separate caller thread while the test thread drives the main looper until the dialog shows,
 * presses a button, then joins the caller to read the String it returned. The fields controller,
 * activity, result and caller are shared by the helpers and reset per test, and @After destroys
 * the activity before joining the caller so that a still-waiting prompt is released.
 */
package org.ralnovel.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutRunActivityTest {
    private ActivityController<OutRunActivity> controller;
    private OutRunActivity activity;
    /**
     * Written by the caller thread with the prompt's answer and read by the test thread only after
     * joining it.
     */
    private final AtomicReference<String> result = new AtomicReference<>();
    /**
     * Thread of the latest prompt call; each call to prompt replaces it, so answer always waits on
     * the most recent one.
     */
    private Thread caller;

    /** Starts the activity that the launcher intent resolves to, as the launcher would. */
    private OutRunActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("org.ralnovel.c2c");
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // Fails unless the manifest makes OutRunActivity the package's launcher entry.
        assertEquals(OutRunActivity.class.getName(), info.activityInfo.name);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup drives the activity through create, start and resume, so the window settings made
        // at launch are in place when the tests inspect it.
        controller = Robolectric.buildActivity(OutRunActivity.class, main).setup();
        return activity = controller.get();
    }

    @After
    public void destroy() throws InterruptedException {
        // Destroying first lets teardown answer a still-blocked prompt with EXIT, so the join
        // below can return.
        if (controller != null) controller.destroy();
        // The 5 second limit keeps a caller that never returns from hanging the test run.
        if (caller != null) caller.join(5000);
    }

    /** Calls the prompt from another thread, as the native game does, and waits for its dialog. */
    private AlertDialog prompt(boolean allowGrantStorage, AlertDialog previous) throws InterruptedException {
        caller = new Thread(() -> result.set(
                OutRunActivity.showStartupPrompt("Game files", "Pick the game folder", allowGrantStorage)));
        caller.start();
        return dialogAfter(previous);
    }

    private AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
        // Polls about 5 seconds (500 passes of 10 ms), idling the main looper each pass so the
        // dialog the caller posted gets shown.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // Skipping previous makes a re-shown prompt count only when it is a new dialog, not
            // the one just pressed.
            if (d != null && d != previous && d.isShowing()) return d;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog shown");
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the work the click posted to the main thread, such as starting the picker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String press(AlertDialog dialog, int which) throws InterruptedException {
        click(dialog, which);
        return answer();
    }

    private String answer() throws InterruptedException {
        // Idling first runs any main-thread step that still has to release the caller.
        shadowOf(Looper.getMainLooper()).idle();
        caller.join(5000);
        // Proves the caller returned rather than the join timing out.
        assertFalse(caller.isAlive());
        return result.get();
    }

    private static String text(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    @Test
    public void launch_keepsScreenOnPreparesFilesAndGoesImmersive() {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The app's external files directory already exists once launch completes.
        assertTrue(activity.getExternalFilesDir(null).isDirectory());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                activity.getWindow().getDecorView().getImportantForAutofill());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void focus_regainedReappliesImmersiveMode() {
        WindowInsetsController controls = launch().getWindow().getInsetsController();
        controls.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        // Losing focus leaves the changed behaviour alone; only regaining focus restores
        // swipe-to-show bars.
        activity.onWindowFocusChanged(false);
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, controls.getSystemBarsBehavior());
        activity.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                controls.getSystemBarsBehavior());
    }

    @Test
    public void prompt_showsUncancelableDialogAndReturnsThePressedChoice() throws Exception {
        launch();
        AlertDialog dialog = prompt(false, null);
        assertEquals("Game files", shadowOf(dialog).getTitle());
        assertEquals("Pick the game folder", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Choose Folder", text(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Retry", text(dialog, DialogInterface.BUTTON_NEUTRAL));
        assertEquals("Exit", text(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("RETRY", press(dialog, DialogInterface.BUTTON_NEUTRAL));
        // Passing the first dialog makes the helper wait for the second prompt's own dialog.
        assertEquals("EXIT", press(prompt(false, dialog), DialogInterface.BUTTON_NEGATIVE));
    }

    /** Picks a folder whose tree document id is docId and returns what game_path.txt then holds. */
    private String pickFolder(String docId) throws Exception {
        AlertDialog dialog = prompt(false, null);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // 4101 is the request code the activity uses for the folder picker.
        assertEquals(4101, pick.requestCode);
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", docId));
        // A successful pick answers the waiting prompt with RETRY rather than returning the path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertEquals("RETRY", answer());
        File pathFile = new File(activity.getExternalFilesDir(null), "game_path.txt");
        // Reads the whole file as UTF-8, so the result shows whether earlier content was kept.
        return new String(Files.readAllBytes(pathFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void chooseFolder_writesTheResolvedPathAndRetries() throws Exception {
        launch();
        // A primary volume id maps onto the external storage directory: "primary:Games/OutRun"
        // gives that directory plus "/Games/OutRun" and a newline.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Games/OutRun\n",
                pickFolder("primary:Games/OutRun"));
        // Any other volume id maps under /storage, so "1234-ABCD:Roms" gives
        // "/storage/1234-ABCD/Roms\n"; the file holds only this second path, so each pick
        // overwrites it.
        assertEquals("/storage/1234-ABCD/Roms\n", pickFolder("1234-ABCD:Roms"));
    }

    @Test
    public void chooseFolder_cancelledPickShowsThePromptAgain() throws Exception {
        launch();
        AlertDialog dialog = prompt(false, null);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A cancelled pick does not answer the caller; the prompt is shown again while the caller
        // keeps waiting.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        AlertDialog again = dialogAfter(dialog);
        assertEquals("Game files", shadowOf(again).getTitle());
        assertTrue(caller.isAlive());
        assertEquals("EXIT", press(again, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void allFilesAccess_opensSettingsAndRetriesOnResultOrReturn() throws Exception {
        launch();
        AlertDialog dialog = prompt(true, null);
        // With allowGrantStorage true the neutral button opens storage settings instead of
        // offering Retry.
        assertEquals("All Files Access", text(dialog, DialogInterface.BUTTON_NEUTRAL));
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:org.ralnovel.c2c", settings.intent.getDataString());
        assertEquals(4102, settings.requestCode);
        // 4102 is the settings request code; even a cancelled result from it answers RETRY.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("RETRY", answer());

        dialog = prompt(true, dialog);
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        // Returning to the activity by pause and resume, with no activity result, also answers
        // RETRY.
        controller.pause().resume();
        assertEquals("RETRY", answer());
    }

    @Test
    public void hasAllFilesAccess_followsTheManageExternalStoragePermission() {
        Application app = launch().getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // With the app op at MODE_DEFAULT the outcome follows only whether the
        // MANAGE_EXTERNAL_STORAGE permission is granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        // hasAllFilesAccess is static and takes no activity, yet reflects the launched app's
        // permission.
        assertFalse(OutRunActivity.hasAllFilesAccess());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        assertTrue(OutRunActivity.hasAllFilesAccess());
    }

    @Test
    public void teardown_releasesTheWaitingPromptWithExit() throws Exception {
        launch();
        AlertDialog dialog = prompt(false, null);
        controller.destroy();
        // Clearing controller stops @After from destroying the activity a second time.
        controller = null;
        assertEquals("EXIT", answer());
        assertFalse(dialog.isShowing());
        // After teardown a new call returns EXIT at once on the test thread, without showing a
        // dialog or blocking.
        assertEquals("EXIT", OutRunActivity.showStartupPrompt("Game files", "Gone", false));
    }
}
