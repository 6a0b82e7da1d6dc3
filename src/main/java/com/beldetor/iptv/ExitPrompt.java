/*
 * Builds a full-screen confirmation dialog with a title, an optional subtitle and two buttons, and
 * uses it to ask before closing the app. show reads the app name from the "lmz_iptv_config"
 * preferences and passes a closing action to showChoice, which builds the views, wires the
 * callbacks and shows the dialog. Confirming the exit clears PreloadCache, removes the stored
 * YouTube return state and finishes the task.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ExitPrompt {
    private ExitPrompt() {
    }

    /**
     * Only the confirm button gets an action here. Cancel, back and outside touches just dismiss
     * the dialog, because onCancel and onDismiss are null, and focus starts on the cancel button
     * because confirmPrimary is false.
     */
    static void show(final Activity activity) {
        SharedPreferences store = activity.getSharedPreferences("lmz_iptv_config", Activity.MODE_PRIVATE);
        String appName = Branding.appName(store);
        showChoice(activity, "Queres salir de " + appName + "?", null, "Cancelar", "OK",
                null, () -> closeApp(activity), null, false);
    }

    /**
     * Shows the dialog at once and returns it so the caller can dismiss it later. onConfirm and
     * onCancel run after their button has dismissed the dialog. onDismiss runs only when the
     * dialog is canceled, for example by the back key, and not after either button. confirmPrimary
     * picks which button has focus first.
     */
    static Dialog showChoice(
            Activity activity,
            String title,
            String subtitle,
            String cancelLabel,
            String confirmLabel,
            Runnable onCancel,
            Runnable onConfirm,
            Runnable onDismiss,
            boolean confirmPrimary
    ) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout overlay = new FrameLayout(activity);
        // Semi-transparent black layer behind the card; the window itself is made transparent and
        // full-size in the show listener, so this layer is what tints the screen.
        overlay.setBackgroundColor(0x66000000);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(activity, 26), Ui.dp(activity, 24), Ui.dp(activity, 26), Ui.dp(activity, 22));
        card.setBackground(Ui.rounded(0xF0101820, Ui.dp(activity, 10), Ui.ACCENT));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dialogWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlay.addView(card, cardParams);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Ui.TEXT);
        titleView.setTextSize(21);
        titleView.setGravity(Gravity.CENTER);
        // A null subtitle gets the larger gap before the buttons; otherwise the title keeps a
        // small gap and the subtitle carries the larger one.
        titleView.setPadding(0, 0, 0, subtitle == null ? Ui.dp(activity, 20) : Ui.dp(activity, 8));
        card.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (subtitle != null && subtitle.length() > 0) {
            TextView subtitleView = new TextView(activity);
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(Ui.TEXT_MUTED);
            subtitleView.setTextSize(16);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setPadding(0, 0, 0, Ui.dp(activity, 20));
            card.addView(subtitleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        card.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = Ui.button(activity, cancelLabel, false);
        cancel.setTextColor(Ui.TEXT);
        cancel.setBackground(Ui.rounded(Ui.PANEL_SOFT, Ui.dp(activity, 6), 0));
        buttons.addView(cancel, new LinearLayout.LayoutParams(Ui.dp(activity, 150), Ui.dp(activity, 54)));

        Button confirm = Ui.button(activity, confirmLabel, false);
        confirm.setTextColor(Ui.TEXT);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(Ui.dp(activity, 150), Ui.dp(activity, 54));
        confirmParams.setMargins(Ui.dp(activity, 12), 0, 0, 0);
        buttons.addView(confirm, confirmParams);

        dialog.setContentView(overlay);

        // Default cancel behaviour only dismisses. The block below replaces this listener when
        // onCancel is given, so this line must come before it.
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            // A null onConfirm makes the button a plain close.
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        if (onCancel != null) {
            cancel.setOnClickListener(v -> {
                dialog.dismiss();
                onCancel.run();
            });
        }
        if (onDismiss != null) {
            dialog.setOnCancelListener(canceled -> onDismiss.run());
        }
        // Runs once the dialog is shown: the transparent, full-screen window lets the overlay's
        // tint and the centred card define the look, and the focus request decides which button a
        // key press activates first.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setDimAmount(0.28f);
            }
            if (confirmPrimary) {
                confirm.requestFocus();
            } else {
                cancel.requestFocus();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The card uses the 470 value unless the screen width minus the 48 value is smaller, so on
     * narrow screens it shrinks and keeps a side margin instead of overflowing.
     */
    private static int dialogWidth(Activity activity) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        return Math.min(Ui.dp(activity, 470), screenWidth - Ui.dp(activity, 48));
    }

    /**
     * Cached data and saved return state are cleared before the activity goes away. Each finish
     * call is caught on its own, so a failure in finishAffinity still lets finishAndRemoveTask
     * run.
     */
    private static void closeApp(Activity activity) {
        PreloadCache.clear();
        clearReturnState(activity);
        try {
            activity.finishAffinity();
        } catch (Throwable ignored) {
        }
        try {
            activity.finishAndRemoveTask();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the two YouTube return keys from the same preferences file that show reads; apply
     * writes in the background. A null activity is ignored.
     */
    private static void clearReturnState(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences store = activity.getSharedPreferences("lmz_iptv_config", Activity.MODE_PRIVATE);
        store.edit()
                .remove("youtube_return_group_id")
                .remove("youtube_return_position")
                .apply();
    }
}
