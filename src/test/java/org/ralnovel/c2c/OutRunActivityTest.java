package org.ralnovel.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OutRunActivityTest {
    private ActivityController<OutRunActivity> controller;
    private OutRunActivity activity;

    /** Starts the activity that the launcher intent resolves to, as the launcher would. */
    private OutRunActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("org.ralnovel.c2c");
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(OutRunActivity.class.getName(), info.activityInfo.name);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        controller = Robolectric.buildActivity(OutRunActivity.class, main).setup();
        return activity = controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void launch_keepsScreenOnPreparesFilesAndGoesImmersive() {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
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
        activity.onWindowFocusChanged(false);
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, controls.getSystemBarsBehavior());
        activity.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                controls.getSystemBarsBehavior());
    }
}
