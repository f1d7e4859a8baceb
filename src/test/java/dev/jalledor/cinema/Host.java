/*
 * Test helper: starts the app's activities the way Android does, under Robolectric, and finds and
 * taps the views they build in code.
 */
package dev.jalledor.cinema;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class Host {
    /** Launches the manifest's launcher activity and waits until its library load has shown Home. */
    static Main main() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Main main = (Main) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        until(() -> main.home != null);
        return main;
    }

    /** Starts the activity that the given activity last started, with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) fail("no " + type + " started");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, letting background work post back, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition never held");
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<View> all(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Adapter views build their rows on layout, so they are laid out before their children are read.
            if (group instanceof AdapterView) { group.measure(1080, 1920); group.layout(0, 0, 1080, 1920); }
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), test));
        }
        return found;
    }

    /** Texts of the visible text views under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View found : all(view, v -> v instanceof TextView)) texts.add(((TextView) found).getText().toString());
        return texts;
    }

    static View text(View view, String text) {
        List<View> found = all(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        if (found.isEmpty()) fail("no " + text + " in " + texts(view));
        return found.get(0);
    }

    static View described(View view, String description) {
        List<View> found = all(view, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
        if (found.isEmpty()) fail("nothing described as " + description);
        return found.get(found.size() - 1);
    }

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
