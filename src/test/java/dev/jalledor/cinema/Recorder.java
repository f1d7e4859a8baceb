/*
 * Test helper: a WebView shadow that keeps every script a page was given, with its callback, and
 * the keys handed to the page, so a test can read what the app injected and answer for the page.
 */
package dev.jalledor.cinema;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Recorder extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();
    final List<Integer> keys = new ArrayList<>();

    static Recorder of(WebView web) {
        return Shadow.extract(web);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(event.getKeyCode());
        return true;
    }

    /** The last script given that contains the text. */
    String script(String part) {
        for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains(part)) return scripts.get(i);
        fail("no script with " + part + " among " + scripts.size());
        return null;
    }

    /** Answers, as the page would, the last script given that contains the text. */
    void answer(String part, String value) {
        callbacks.get(scripts.lastIndexOf(script(part))).onReceiveValue(value);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
