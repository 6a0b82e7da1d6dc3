/*
 * Base activity that forces landscape, overrides the font scale of its context, and on mobile
 * devices puts the window into full-screen immersive mode on create, resume and regained focus. On
 * TV devices it counts started activities in a static counter shared by all subclass instances;
 * when onStop leaves that count at zero, it posts a delayed check that closes the whole task.
 * onStart cancels any pending check, so switching between subclass activities, where the next one
 * starts before the previous stops, does not close the app. Subclasses opt out by returning false
 * from closeCompletelyOnTvUserLeave.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class ScaledActivity extends Activity {

    /**
     * Changed only in lifecycle callbacks on the main thread; onStop clamps it so it never drops
     * below zero.
     */
    private static int startedActivities = 0;

    private final Handler lifecycleHandler = new Handler(Looper.getMainLooper());
    private final Runnable closeIfTvBackground = new Runnable() {
        @Override
        public void run() {
            // All conditions are checked again when the post fires, because another activity may
            // have started during the 650 ms wait.
            if (!DeviceMode.isTv(ScaledActivity.this) || !closeCompletelyOnTvUserLeave()) return;
            if (isFinishing() || isChangingConfigurations()) return;
            if (startedActivities > 0) return;
            closeTaskCompletely();
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // A copy is changed so the base context's own configuration stays as it was; every
        // resource lookup through the new context then uses the overridden font scale.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = Ui.fontScaleFor(base);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Ui.applyTheme(this);
        // Landscape is requested before super.onCreate, again in onResume, and once more for
        // mobile inside applyMobileImmersiveMode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        applyMobileImmersiveMode();
    }

    @Override
    protected void onResume() {
        Ui.applyTheme(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onResume();
        applyMobileImmersiveMode();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedActivities++;
        // Any activity reaching the started state cancels a shutdown scheduled by another one.
        lifecycleHandler.removeCallbacks(closeIfTvBackground);
    }

    @Override
    protected void onStop() {
        if (startedActivities > 0) startedActivities--;
        super.onStop();
        // Scheduled after the decrement, so the check sees the count without this activity.
        scheduleTvBackgroundClose();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending close from running after this activity is destroyed.
        lifecycleHandler.removeCallbacks(closeIfTvBackground);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyMobileImmersiveMode();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // This activity is still started here, so the count is at least one and the call only
        // cancels a pending close; the actual post comes from onStop.
        scheduleTvBackgroundClose();
    }

    protected boolean closeCompletelyOnTvUserLeave() {
        // Default is true; an override returning false keeps the task alive on TV.
        return true;
    }

    private void scheduleTvBackgroundClose() {
        // The earlier post is removed first, so at most one close is pending per activity.
        lifecycleHandler.removeCallbacks(closeIfTvBackground);
        if (!DeviceMode.isTv(this) || !closeCompletelyOnTvUserLeave()) return;
        if (isFinishing() || isChangingConfigurations()) return;
        // Fecha a tarefa apos um pequeno atraso se nenhuma activity estiver visivel.
        if (startedActivities <= 0) {
            lifecycleHandler.postDelayed(closeIfTvBackground, 650);
        }
    }

    private boolean isAppProcessForeground() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return true;
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) return true;
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process == null || process.pid != pid) continue;
                return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        } catch (Throwable ignored) {
            return true;
        }
        return true;
    }

    private void closeTaskCompletely() {
        PreloadCache.clear();
        try {
            // If this throws, finishAffinity finishes this activity and those below it in the task
            // with the same affinity.
            finishAndRemoveTask();
        } catch (Throwable ignored) {
            finishAffinity();
        }
    }

    protected void applyMobileImmersiveMode() {
        // TV and other modes keep the window unchanged.
        if (!DeviceMode.isMobile(this)) return;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cutout mode exists only from API 28; short edges lets content draw into the notch area
        // in landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        // Sticky immersive flags hide status and navigation bars; a swipe shows them briefly, and
        // onWindowFocusChanged applies the flags again when focus returns.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
