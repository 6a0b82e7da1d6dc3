/*
 * Builds the app's shared look: a mutable static palette read from preferences, screen-size
 * scaling for pixel sizes, and factories for styled text, inputs, buttons, list selectors and a
 * PIN dialog. applyTheme has to run before the factories, because each factory reads the static
 * colour fields when it builds a view, so views made earlier keep the old colours. dp multiplies
 * display density by layoutScaleFor, which picks a step from the screen's shorter and longer
 * sides, and the paddings, radii and minimum heights here go through it. TabTextView reads ACCENT
 * at draw time, so its underline follows a later theme change on its next redraw.
 */
package com.beldetor.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Predicate;

final class Ui {
    /**
     * The blue preset is kept in constants so presetFor's fallback never depends on what the
     * mutable fields below hold at the time.
     */
    private static final int DEFAULT_BACKGROUND = Color.rgb(16, 24, 32);
    private static final int DEFAULT_PANEL = Color.rgb(30, 43, 52);
    private static final int DEFAULT_PANEL_SOFT = Color.rgb(39, 55, 65);
    private static final int DEFAULT_ACCENT = Color.rgb(0, 168, 255);

    /**
     * Not final: applyPalette overwrites BACKGROUND, PANEL, PANEL_SOFT, TEXT, TEXT_MUTED and
     * ACCENT on every call, while DANGER is never reassigned in this class.
     */
    static int BACKGROUND = DEFAULT_BACKGROUND;
    static int PANEL = DEFAULT_PANEL;
    static int PANEL_SOFT = DEFAULT_PANEL_SOFT;
    static int TEXT = Color.WHITE;
    static int TEXT_MUTED = Color.rgb(190, 204, 214);
    static int ACCENT = DEFAULT_ACCENT;
    static int DANGER = Color.rgb(233, 92, 92);
    static final Typeface FONT_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface FONT_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface FONT_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private Ui() {
    }

    static void applyTheme(Context context) {
        // With no context every slot gets the blue preset, because empty override strings make
        // parseColor return the preset value.
        if (context == null) {
            applyPalette("blue", "", "", "", "");
            return;
        }
        // Each stored override replaces only its own slot: theme "red" with theme_accent_color
        // "00ff00" gives a green accent over the red backgrounds and panels.
        SharedPreferences prefs = context.getSharedPreferences("lmz_iptv_config", Context.MODE_PRIVATE);
        applyPalette(
                prefs.getString("app_theme", "blue"),
                prefs.getString("theme_accent_color", ""),
                prefs.getString("theme_background_color", ""),
                prefs.getString("theme_panel_color", ""),
                prefs.getString("theme_panel_soft_color", "")
        );
    }

    private static void applyPalette(String theme, String accent, String background, String panel, String panelSoft) {
        // The preset order is accent, background, panel, panelSoft. TEXT and TEXT_MUTED are reset
        // to fixed values, so they have neither a per-theme value nor a stored override.
        int[] preset = presetFor(theme);
        ACCENT = parseColor(accent, preset[0]);
        BACKGROUND = parseColor(background, preset[1]);
        PANEL = parseColor(panel, preset[2]);
        PANEL_SOFT = parseColor(panelSoft, preset[3]);
        TEXT = Color.WHITE;
        TEXT_MUTED = Color.rgb(190, 204, 214);
    }

    // Returns {accent, background, panel, panelSoft} for the named theme.
    private static int[] presetFor(String theme) {
        // Matching ignores case and surrounding spaces, so " Gold " picks the gold preset; null,
        // "blue" and any unknown name fall through to the default set.
        String value = theme == null ? "" : theme.trim().toLowerCase();
        if ("red".equals(value)) {
            return new int[]{Color.rgb(255, 59, 59), Color.rgb(22, 11, 12), Color.rgb(39, 19, 21), Color.rgb(58, 28, 32)};
        }
        if ("green".equals(value)) {
            return new int[]{Color.rgb(33, 208, 122), Color.rgb(7, 20, 16), Color.rgb(16, 37, 29), Color.rgb(25, 56, 45)};
        }
        if ("gold".equals(value)) {
            return new int[]{Color.rgb(245, 182, 66), Color.rgb(21, 17, 9), Color.rgb(42, 33, 19), Color.rgb(59, 47, 26)};
        }
        if ("purple".equals(value)) {
            return new int[]{Color.rgb(139, 92, 246), Color.rgb(17, 16, 37), Color.rgb(32, 29, 63), Color.rgb(48, 43, 88)};
        }
        return new int[]{DEFAULT_ACCENT, DEFAULT_BACKGROUND, DEFAULT_PANEL, DEFAULT_PANEL_SOFT};
    }

    private static int parseColor(String raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim();
        if (value.length() == 0) {
            return fallback;
        }
        // A missing '#' is added, so "ff8800" parses as "#ff8800". A colour name such as "red"
        // becomes "#red" and fails, so only hex forms take effect here.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        try {
            return Color.parseColor(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    static int dp(Context context, int value) {
        // The result is in pixels with the extra layout scale: 10 at density 2.0 and scale 0.86
        // gives round(17.2) = 17 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density * layoutScaleFor(context));
    }

    static float layoutScaleFor(Context context) {
        if (DeviceMode.isMobile(context)) {
            return mobileLayoutScaleFor(context);
        }
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        int heightDp = context.getResources().getConfiguration().screenHeightDp;
        // A zero screen size in dp means undefined, so it is derived from pixels: 1920 px at
        // density 1.5 gives 1280 dp.
        if (widthDp <= 0) {
            widthDp = Math.round(context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density);
        }
        if (heightDp <= 0) {
            heightDp = Math.round(context.getResources().getDisplayMetrics().heightPixels / context.getResources().getDisplayMetrics().density);
        }
        int shortSide = Math.min(widthDp, heightDp);
        int longSide = Math.max(widthDp, heightDp);
        // The shorter side is checked first, then the longer. A 1280x720 dp screen passes the 380,
        // 460 and 560 checks and has longSide 1280, which is not below 1280, so it gets 0.96;
        // 960x540 stops at shortSide < 560 and gets 0.86.
        if (shortSide < 380) {
            return 0.74f;
        }
        if (shortSide < 460) {
            return 0.80f;
        }
        if (shortSide < 560 || longSide < 1000) {
            return 0.86f;
        }
        if (longSide < 1280) {
            return 0.91f;
        }
        return 0.96f;
    }

    private static float mobileLayoutScaleFor(Context context) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        int heightDp = context.getResources().getConfiguration().screenHeightDp;
        if (widthDp <= 0) {
            widthDp = Math.round(context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density);
        }
        if (heightDp <= 0) {
            heightDp = Math.round(context.getResources().getDisplayMetrics().heightPixels / context.getResources().getDisplayMetrics().density);
        }
        // Phones scale only by the shorter side: a 411x891 dp screen has 411 < 420 and gets 0.78.
        int shortSide = Math.min(widthDp, heightDp);
        if (shortSide < 360) {
            return 0.70f;
        }
        if (shortSide < 420) {
            return 0.78f;
        }
        if (shortSide < 520) {
            return 0.84f;
        }
        return 0.90f;
    }

    static float fontScaleFor(Context context) {
        // Collapses the layout scale into three font steps: 0.70, 0.74, 0.78 and 0.80 give 0.88;
        // 0.84 and 0.86 give 0.92; 0.90, 0.91 and 0.96 give 0.96. The factories here use fixed
        // text sizes and don't apply it.
        float layout = layoutScaleFor(context);
        if (layout < 0.82f) {
            return 0.88f;
        }
        if (layout < 0.90f) {
            return 0.92f;
        }
        return 0.96f;
    }

    static TextView title(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(TEXT);
        view.setTextSize(30);
        view.setTypeface(FONT_MEDIUM);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(context, 8), 0, dp(context, 18));
        return view;
    }

    static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(TEXT_MUTED);
        view.setTextSize(14);
        view.setTypeface(FONT_REGULAR);
        view.setPadding(0, dp(context, 10), 0, dp(context, 4));
        return view;
    }

    /**
     * The PIN dialog of MovieDetailActivity's adult PIN: it closes only when accept takes the typed
     * PIN; a wrong PIN clears the field and keeps it open.
     */
    static void askPin(Context context, String title, String message, String positive, Predicate<String> accept) {
        // The positive button gets a null listener in the builder and is rewired after showing,
        // because a builder listener lets the dialog dismiss on every click; getButton only
        // returns the button once the dialog is shown.
        EditText input = input(context, "PIN");
        // A numeric password type brings up a number keypad and masks the typed digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setGravity(Gravity.CENTER);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(positive, null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // accept receives the trimmed text and alone decides whether the PIN is right; any
            // side effect of a correct PIN happens inside it.
            if (accept.test(input.getText().toString().trim())) {
                dialog.dismiss();
            } else {
                input.setText("");
                Toast.makeText(context, "PIN incorrecto", Toast.LENGTH_SHORT).show();
            }
        }));
        dialog.show();
    }

    static EditText input(Context context, String hint) {
        EditText view = new EditText(context);
        view.setHint(hint);
        view.setHintTextColor(Color.rgb(132, 151, 162));
        view.setTextColor(TEXT);
        view.setTextSize(18);
        view.setTypeface(FONT_REGULAR);
        view.setSingleLine(true);
        view.setSelectAllOnFocus(false);
        view.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        view.setBackground(rounded(PANEL, dp(context, 6), Color.rgb(60, 78, 88)));
        // Focus swaps the whole background, with a TEXT stroke while focused and the grey stroke
        // otherwise; PANEL and TEXT are read at each focus change.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            view.setBackground(rounded(PANEL, dp(context, 6), hasFocus ? TEXT : Color.rgb(60, 78, 88)));
        });
        view.setMinHeight(dp(context, 54));
        // The params are LinearLayout ones, so the full-width stretch and 5 dp margins apply when
        // the field sits in a LinearLayout.
        view.setLayoutParams(matchWrap(context));
        return view;
    }

    static Button button(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTextColor(primary ? BACKGROUND : TEXT);
        button.setTypeface(FONT_MEDIUM);
        button.setMinHeight(dp(context, 52));
        int padX = dp(context, 16);
        button.setPadding(padX, 0, padX, 0);
        button.setFocusable(true);
        // Stroke 0 means no border, so an unfocused button has none.
        button.setBackground(rounded(primary ? ACCENT : PANEL_SOFT, dp(context, 6), 0));
        button.setOnFocusChangeListener((v, hasFocus) -> {
            // A primary button keeps its ACCENT fill and shows focus only through the stroke; a
            // secondary one also switches to a lighter fill while focused.
            int baseColor = primary ? ACCENT : (hasFocus ? Color.rgb(55, 78, 92) : PANEL_SOFT);
            int strokeColor = hasFocus ? TEXT : 0;
            button.setBackground(rounded(baseColor, dp(context, 6), strokeColor));
            // Scale is set to 1 on both focus gain and loss, so the button ends at normal size
            // after any focus change.
            button.setScaleX(1.0f);
            button.setScaleY(1.0f);
        });
        return button;
    }

    static StateListDrawable listSelector(Context context) {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so pressed wins over
        // focused and focused over selected; overlay alphas 85, 68 and 51 are about 33%, 27% and
        // 20% white.
        states.addState(new int[]{android.R.attr.state_pressed}, rounded(Color.argb(85, 255, 255, 255), dp(context, 6), TEXT));
        states.addState(new int[]{android.R.attr.state_focused}, rounded(Color.argb(68, 255, 255, 255), dp(context, 6), TEXT));
        states.addState(new int[]{android.R.attr.state_selected}, rounded(Color.argb(51, 255, 255, 255), dp(context, 6), TEXT));
        // The empty state list matches everything else and must stay last, or it would hide the
        // entries after it.
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    static LinearLayout.LayoutParams matchWrap(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(context, 5), 0, dp(context, 5));
        return params;
    }

    static GradientDrawable rounded(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // Zero is the no-border marker, so a fully transparent black stroke can't be asked for;
        // the stroke width is a fixed 3 px, not scaled by dp.
        if (strokeColor != 0) {
            drawable.setStroke(3, strokeColor);
        }
        return drawable;
    }

    static void setEnabledAlpha(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are drawn at 62% opacity as well as refusing input.
        view.setAlpha(enabled ? 1.0f : 0.62f);
    }

    static final class TabTextView extends TextView {
        private final Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * When false, onDraw draws only the text.
         */
        private boolean underlineVisible;

        TabTextView(Context context) {
            super(context);
            underlinePaint.setStyle(Paint.Style.STROKE);
            underlinePaint.setStrokeCap(Paint.Cap.SQUARE);
        }

        void setUnderlineVisible(boolean visible) {
            underlineVisible = visible;
            // invalidate forces onDraw to run again so the underline appears or disappears at
            // once.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!underlineVisible) {
                return;
            }
            // Colour and width are read on every draw, so a theme change shows on the next redraw
            // without recreating the view.
            underlinePaint.setColor(ACCENT);
            underlinePaint.setStrokeWidth(dp(getContext(), 4));
            float startX = dp(getContext(), 16);
            // The line is inset 16 dp on each side and centred 4 dp above the bottom; with a 4 dp
            // stroke it covers 2 to 6 dp above the bottom edge, and the square caps extend each
            // end by 2 dp.
            float y = getHeight() - dp(getContext(), 4);
            canvas.drawLine(startX, y, getWidth() - startX, y, underlinePaint);
        }
    }
}
