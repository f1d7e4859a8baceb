/*
 * Runs a full-screen WebView in one of two modes: browsing the stream list with a D-pad driven
 * pointer, or (with the "hindi" extra) playing one embedded video with autoplay and a saved resume
 * position. Arrow keys move x/y and OK turns the pointer into a synthetic touch. In embed mode,
 * page callbacks call showEmbed, which schedules playProbe to press the centre play button, and
 * setupProgress, which injects resume.js and starts checkpoint saving the position every second.
 * The foreground flag and the generation token make delayed runnables and JavaScript callbacks
 * give up after a pause or a newer page load.
 */
package dev.jalledor.cinema;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

public class Sports extends Base {
    View pointer, custom;
    TextView hint;
    WebView web;
    WebChromeClient.CustomViewCallback callback;
    String list = "https://tim-streams.com/streams", progressKey;
    /**
     * exposed is set when the embed page first shows and is cleared by beginHindi. launchPending
     * starts true only in embed mode and ends on seen playback, a synthetic play tap, OK, or a
     * real touch.
     */
    boolean exposed, launchPending, foreground;
    /**
     * x and y are the pointer position in units passed to u(), clamped to 6..954 and 6..534.
     * probes caps playProbe at 60 runs. generation rises on each setupProgress so stale sample
     * results are dropped.
     */
    int x = 480, y = 270, probes, generation;

    /**
     * Polls every 200 ms while the page answers 0. The JavaScript numbers arrive as the strings
     * "0", "1" and "2".
     */
    final Runnable playProbe = new Runnable() {
        @Override public void run() {
            if(!launchPending || !foreground || web == null || !list.equals(web.getUrl()) || probes++ >= 60) return;
            // Result: 2 = already playing, 1 = big play button in the centre, 0 = not ready yet
            web.evaluateJavascript("(()=>{if(document.hidden||location.origin!=='https://rumble.com'||!document.querySelector('video'))return 0;if([...document.querySelectorAll('video')].some(v=>!v.paused||v.currentTime>.1))return 2;const el=document.elementFromPoint(innerWidth/2,innerHeight/2);return el?.closest('.bigPlayUIInner.ctp')?.querySelector('svg.RumbleSVG-bplay')?1:0})()", result -> {
                // Checked again because the callback runs later, when the page may have changed or
                // the activity may have paused.
                if(!launchPending || !foreground || web == null || !list.equals(web.getUrl())) return;
                if("2".equals(result)) launchPending = false;
                else if("1".equals(result) && web.hasWindowFocus() && custom == null && web.getWidth() > 0) {
                    launchPending = false;
                    long now = SystemClock.uptimeMillis();
                    for(int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        // Coordinates are view pixels, so a 1920x1080 WebView is tapped at (960,
                        // 540). Dispatching to the WebView bypasses the activity's
                        // dispatchTouchEvent, so launchPending is not touched there.
                        MotionEvent touch = MotionEvent.obtain(now, now, action, web.getWidth() / 2f, web.getHeight() / 2f, 0);
                        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                        web.dispatchTouchEvent(touch);
                        touch.recycle();
                    }
                } else handler.postDelayed(this, 200);
            });
        }
    };

    /**
     * Ignores callbacks for other URLs or a replaced WebView. The first call after beginHindi
     * reports ready unless statusText is showing.
     */
    void showEmbed(WebView view, String url) {
        if(!list.equals(url) || !foreground || web != view) return;
        if(!exposed) {
            exposed = true;
            if(statusText == null || statusText.getVisibility() != View.VISIBLE) playbackReady();
        }
        // Removing first keeps onPageCommitVisible and onPageFinished from queueing two probes.
        handler.removeCallbacks(playProbe);
        if(launchPending) handler.postDelayed(playProbe, 100);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A real touch after the embed shows cancels the automatic tap so it cannot override the
        // user's own press.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN && exposed) launchPending = false;
        return super.dispatchTouchEvent(event);
    }

    final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            if(!foreground || web == null || progressKey == null) return;
            sample();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * styloProgress returns seconds, or -1 when it is absent. A result of -2 toasts the saved
     * position, e.g. 754 gives "Resumed at 12:34". Zero removes the key, unchanged values are not
     * written, and non-integer results are ignored.
     */
    void sample() {
        if(web == null || progressKey == null) return;
        // Captured so a result that arrives after a newer setupProgress is discarded.
        int token = generation;
        web.evaluateJavascript("typeof window.styloProgress==='function'?window.styloProgress():-1", result -> {
            if(token != generation) return;
            try {
                int seconds = Integer.parseInt(result), previous = prefs.getInt(progressKey, 0);
                if(seconds == -2 && previous > 0 && foreground) toast(String.format(Locale.US, "Resumed at %d:%02d", previous / 60, previous % 60));
                if(seconds >= 0 && seconds != previous) {
                    if(seconds == 0) prefs.edit().remove(progressKey).apply();
                    else prefs.edit().putInt(progressKey, seconds).apply();
                }
            } catch(NumberFormatException ignored) {}
        });
    }

    /**
     * Runs only in embed mode and only for the embed URL.
     */
    void setupProgress(WebView view, String url) {
        if(progressKey == null || !url.equals(list)) return;
        generation++;
        int length = 0;
        // The expected length comes from the episode whose item[3] matches the key. The text after
        // the last space in item[2] is read as base 60, so "1:02:03" gives 3723.
        for(String[] item : Dubs.episodes)
            if(progressKey.equals("hindi.position." + item[3])) {
                String time = item[2].substring(item[2].lastIndexOf(' ') + 1);
                for(String part : time.split(":")) length = length * 60 + Integer.parseInt(part);
            }
        try {
            // START_TIME becomes the saved seconds, or 0 when nothing is stored, and
            // EXPECTED_LENGTH becomes the parsed length.
            String script = new String(Catalog.bytes(getAssets().open("resume.js"), 12000), "UTF-8").replace("START_TIME", "" + prefs.getInt(progressKey, 0)).replace("EXPECTED_LENGTH", "" + length);
            view.evaluateJavascript(script, null);
            // Restarted only while in the foreground; onResume starts it otherwise.
            handler.removeCallbacks(checkpoint);
            if(foreground) handler.post(checkpoint);
        } catch(IOException ignored) {}
    }

    final Runnable hide = () -> {
        pointer.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
    };

    /**
     * The 16-unit pointer is offset by 8 so it is centred on (x, y). Sticky mode also shows the
     * hint and keeps both visible for 4.5 s instead of 2.5 s.
     */
    void reveal(boolean sticky) {
        handler.removeCallbacks(hide);
        pointer.bringToFront();
        pointer.setVisibility(View.VISIBLE);
        pointer.setX(u(x - 8));
        pointer.setY(u(y - 8));
        hint.setVisibility(sticky ? View.VISIBLE : View.GONE);
        hint.bringToFront();
        handler.postDelayed(hide, sticky ? 4500 : 2500);
    }

    void closeVideo() {
        if(custom == null) return;
        root.removeView(custom);
        // Cleared before notifying, so a later call returns at the null check.
        custom = null;
        callback.onCustomViewHidden();
        immersive();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("video");
        if(!Hindi.valid(videoId)) { finish(); return; }
        boolean rumble = getIntent().getBooleanExtra("hindi", false);
        launchPending = rumble;
        if(rumble) progressKey = "hindi.position." + videoId;
        String channelList = getIntent().getStringExtra("channel");
        // Only a /channel/<id> path such as "/channel/abc-1/" replaces the default list.
        if(channelList != null && channelList.matches("/channel/[A-Za-z0-9_-]+/?")) list = "https://tim-streams.com" + channelList;
        // Creating a WebView can throw when the system WebView is missing, so the activity ends
        // instead.
        try { web = new WebView(this); } catch(Throwable error) { toast("Android System WebView is required"); finish(); return; }
        root.addView(web, MATCH_PARENT, MATCH_PARENT);
        web.setBackgroundColor(bg);
        pointer = put(new View(this), 0, 0, 16, 16);
        pointer.setBackground(shape(0xdd8b50f6, 9, white));
        pointer.setElevation(u(5));
        hint = label(rumble ? "Hindi    /    Rumble     •     Arrows move     OK selects     Menu reloads     Back exits" : "TimStreams    •    Arrows move    OK selects    Hold ↑ ↓ at edge to scroll    Menu reloads    Back exits", 42, 457, 876, 50, 15, white, true);
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(shape(0xee181724, 12, 0));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {});
        web.setWebViewClient(new WebViewClient() {
            // Returning true blocks a load. Non-https loads are always blocked and subframes are
            // allowed. Main-frame loads must match the embed path for this videoId in embed mode,
            // or the list, channel and watch patterns otherwise, so /watch/x passes and /watch/x/y
            // does not.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if(!"https".equals(uri.getScheme())) return true;
                if(!request.isForMainFrame()) return false;
                if(rumble) return !"rumble.com".equals(uri.getHost()) || !("/embed/" + videoId + "/").equals(uri.getPath());
                return !"tim-streams.com".equals(uri.getHost()) || !uri.getPath().matches("/(streams/?|live-tv/?|channel/[A-Za-z0-9_-]+/?|watch/[^/]+/?)");
            }
            // Also runs on history changes that load no new page, so watch pages reached that way
            // still get tuner.js.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { expand(view, url); }
            @Override public void onPageCommitVisible(WebView view, String url) { if(rumble) showEmbed(view, url); }
            @Override public void onPageFinished(WebView view, String url) {
                if(rumble) {
                    showEmbed(view, url);
                    monitor(view, false);
                    setupProgress(view, url);
                }
                expand(view, url);
                if(list.equals(url)) hide.run();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if(request.isForMainFrame()) playbackError();
            }
            // Returning true reports the crash as handled. The dead WebView is removed and
            // destroyed, and the activity ends.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                root.removeView(view);
                view.destroy();
                web = null;
                finish();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback owner) {
                // Only one fullscreen view at a time; a second request is dismissed at once.
                if(custom != null) { owner.onCustomViewHidden(); return; }
                custom = view; callback = owner;
                root.addView(custom, MATCH_PARENT, MATCH_PARENT);
                hide.run();
                immersive();
            }
            @Override public void onHideCustomView() { closeVideo(); }
        });
        if(rumble) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // list becomes the embed URL, so the list.equals checks in showEmbed, playProbe and
            // setupProgress compare against it.
            list = "https://rumble.com/embed/" + videoId + "/?pub=PUBLISHER_ID&autoplay=1";
            beginHindi();
            web.loadUrl(list);
        }
        else web.loadUrl(list);
        hide.run();
    }

    void beginHindi() {
        exposed = false;
        // The retry action calls beginHindi again before reloading, so exposed is reset and
        // readiness can be reported again.
        playbackStart(getIntent().getStringExtra("title"), () -> { beginHindi(); web.reload(); });
    }

    /**
     * Acts only on watch pages: keeps the screen on, injects tuner.js and hides the overlay.
     */
    void expand(WebView view, String url) {
        if(url == null || !url.startsWith("https://tim-streams.com/watch/")) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try { view.evaluateJavascript(new String(Catalog.bytes(getAssets().open("tuner.js"), 50000), "UTF-8"), null); } catch(Exception ignored) {}
        hide.run();
    }

    void tap() {
        View target = custom != null ? custom : web;
        long now = SystemClock.uptimeMillis();
        for(int action = MotionEvent.ACTION_DOWN; action <= MotionEvent.ACTION_UP; action++) {
            // The up event comes 1 ms after the down. A fullscreen view receives the touch if
            // present.
            MotionEvent event = MotionEvent.obtain(now, now + action, action, u(x), u(y), 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            target.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if(web == null) return super.dispatchKeyEvent(event);
        if(dir(code)) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                // Moves 14 units per press, or 38 after more than four repeats. Going past the
                // vertical limits scrolls the page 60 units before clamping, except in fullscreen.
                int step = event.getRepeatCount() > 4 ? 38 : 14;
                y += code == KeyEvent.KEYCODE_DPAD_UP ? -step : code == KeyEvent.KEYCODE_DPAD_DOWN ? step : 0;
                if(custom == null && (y < 6 || y > 534)) web.scrollBy(0, u(y < 6 ? -60 : 60));
                y = Math.max(6, Math.min(534, y));
                x += code == KeyEvent.KEYCODE_DPAD_LEFT ? -step : code == KeyEvent.KEYCODE_DPAD_RIGHT ? step : 0;
                x = Math.max(6, Math.min(954, x));
                reveal(false);
            }
            return true;
        }
        if(ok(code) || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Actions run on key-up. Key-down is still consumed so nothing else handles it.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                if(ok(code)) { launchPending = false; reveal(false); tap(); }
                else if(code == KeyEvent.KEYCODE_MENU) { sample(); web.reload(); }
                else if(code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN) web.scrollBy(0, u(code == KeyEvent.KEYCODE_PAGE_UP ? -400 : 400));
                else if(custom != null) closeVideo();
                else if(web.getUrl() != null && web.getUrl().contains("/watch/")) web.loadUrl(list);
                else finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        // Cleared first so pending runnables and callbacks bail. Progress is sampled before the
        // WebView pauses so the last position is kept.
        foreground = false;
        handler.removeCallbacks(playProbe);
        handler.removeCallbacks(checkpoint);
        sample();
        if(web != null) {
            web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        handler.removeCallbacks(checkpoint);
        if(progressKey != null) handler.post(checkpoint);
        if(web != null) {
            web.onResume();
            // A fully loaded page fires no new onPageFinished, so showEmbed is called here to
            // restart the play probe.
            if(progressKey != null && web.getProgress() == 100) showEmbed(web, web.getUrl());
        }
    }

    @Override protected void onDestroy() {
        // Leaves fullscreen before the WebView is destroyed.
        closeVideo();
        if(web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
