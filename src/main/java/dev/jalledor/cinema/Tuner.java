/*
 * Plays channels one at a time in a full-screen WebView, moving through the parallel paths and
 * names lists from the intent. tune bumps epoch, blanks the page and schedules load, which starts
 * a 32 s timeout. When the current path finishes loading, tuner.js is injected and check polls
 * window.styloPlaying until it is true, then reports ready and shows the channel banner. Every
 * delayed action carries the epoch it began with, so a newer tune or onDestroy silently cancels
 * it.
 */
package dev.jalledor.cinema;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;

public class Tuner extends Base {
    WebView web;
    ArrayList<String> paths, names;
    TextView banner;
    String script;
    /**
     * epoch identifies the current tune; tuning stays true until playback is seen or the tune
     * fails.
     */
    int index, epoch;
    boolean tuning;

    Runnable fade = () -> banner.setVisibility(View.GONE);
    Runnable load = () -> {
        if(web == null) return;
        web.loadUrl("https://tim-streams.com" + paths.get(index));
        int token = epoch;
        // Fails only if this same tune is still waiting after 32 s.
        handler.postDelayed(() -> { if(tuning && token == epoch) fail(); }, 32000);
    };

    /**
     * Fades the banner in over 240 ms and hides it after 2800 ms.
     */
    void showInfo() {
        handler.removeCallbacks(fade);
        banner.setText("●   " + names.get(index));
        banner.setVisibility(View.VISIBLE);
        banner.setAlpha(0f);
        banner.setTranslationY(u(16));
        banner.animate().alpha(1f).translationY(0).setDuration(240).start();
        handler.postDelayed(fade, 2800);
    }

    void fail() {
        tuning = false;
        playbackError();
    }

    void tune(int requested) {
        epoch++;
        tuning = true;
        // Wraps both ways: with 5 channels, -1 gives 4 and 5 gives 0.
        index = (requested + paths.size()) % paths.size();
        // Updated on every tune so the caller receives the last channel, however the activity
        // ends.
        setResult(Activity.RESULT_OK, new Intent().putExtra("index", index));
        web.stopLoading();
        web.loadUrl("about:blank");
        // Retrying tunes the same index again.
        playbackStart(names.get(index), () -> tune(index));
        banner.setVisibility(View.GONE);
        // Rapid presses reset the 260 ms delay, so only the last channel is loaded.
        handler.removeCallbacks(load);
        handler.postDelayed(load, 260);
    }

    /**
     * Polls every 650 ms, stopping when a newer tune starts or the activity ends.
     */
    void check(int token) {
        if(token != epoch || web == null || isFinishing()) return;
        web.evaluateJavascript("!!window.styloPlaying", result -> {
            if(token != epoch || web == null || isFinishing()) return;
            if("true".equals(result)) { tuning = false; playbackReady(); showInfo(); }
            else handler.postDelayed(() -> check(token), 650);
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = getIntent().getStringArrayListExtra("paths");
        names = getIntent().getStringArrayListExtra("names");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try { script = new String(Catalog.bytes(getAssets().open("tuner.js"), 50000), "UTF-8"); web = new WebView(this); }
        catch(Exception error) { toast("Player unavailable"); finish(); return; }
        root.addView(web, MATCH_PARENT, MATCH_PARENT);
        web.setBackgroundColor(Color.BLACK);
        banner = label("", 44, 430, 570, 58, 19, white, true);
        banner.setVisibility(View.GONE);
        banner.setBackground(shape(0xe3181824, 20, 0));
        banner.setPadding(u(22), 0, u(22), 0);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {});
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Blocks every main-frame navigation the page starts and every non-https request,
                // leaving the app's own loadUrl calls in charge.
                return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme());
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Ignores about:blank and any URL other than the current channel.
                if(!url.equals("https://tim-streams.com" + paths.get(index))) return;
                monitor(view, true);
                int token = epoch;
                view.evaluateJavascript(script, ignored -> check(token));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if(request.isForMainFrame() && request.getUrl().getPath().equals(paths.get(index))) fail();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                root.removeView(view);
                web = null;
                view.destroy();
                finish();
                return true;
            }
        });
        tune(getIntent().getIntExtra("index", 0));
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean up = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_MEDIA_NEXT;
        boolean down = code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_PAGE_DOWN || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        if(!up && !down && !ok(code) && code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU && code != KeyEvent.KEYCODE_MEDIA_STOP && code != KeyEvent.KEYCODE_INFO) return super.dispatchKeyEvent(event);
        // Acts on the first press only; held up or down keys step channels on every sixth repeat.
        if(event.getAction() == KeyEvent.ACTION_DOWN && web != null && (event.getRepeatCount() == 0 || ((up || down) && event.getRepeatCount() % 6 == 0))) {
            if(code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MEDIA_STOP) finish();
            else if(up || down) tune(index + (up ? 1 : -1));
            else if(code == KeyEvent.KEYCODE_MENU || (!tuning && curtain.getVisibility() == View.VISIBLE)) tune(index);
            else showInfo();
        }
        return true;
    }

    @Override protected void onStop() {
        super.onStop();
        // Leaving the screen ends the activity instead of keeping a stream in the background.
        if(!isFinishing()) finish();
    }

    @Override protected void onDestroy() {
        // Bumped first so pending timeouts and polls see a stale token.
        epoch++;
        if(web != null) { root.removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
}
