package com.beldetor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The tests' shared ways to reach the app's prefs and screens. */
final class Screens {
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE);
    }

    /** Runs the main looper in step with real time until the app's threads have done their part. */
    static void waitFor(BooleanSupplier done) {
        waitFor(20, done);
    }

    /** The same, moving the looper's clock by this much a step (0: only what is due runs). */
    static void waitFor(long stepMs, BooleanSupplier done) {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Starts the next screen that the app opened, which must be of this type. */
    static <T extends Activity> T open(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The views of this type under the root, in screen order. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The first shown text view whose text or hint starts with this text. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown()) {
            TextView shown = (TextView) view;
            if (String.valueOf(shown.getText()).startsWith(text) || String.valueOf(shown.getHint()).startsWith(text)) return shown;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
