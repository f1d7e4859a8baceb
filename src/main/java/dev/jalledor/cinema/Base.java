/*
 * Base activity for every screen: it runs in immersive full screen, lays views out on a 960 by 540
 * design grid scaled to the display, and supplies a playback curtain with a self-hiding back
 * button. onCreate must run first, since it sets root, unit and prefs, which every helper uses.
 * playbackStart builds the curtain and back control once. playbackReady then fades the curtain
 * out, and playbackError brings it back with a retry control. Touches and these calls go through
 * revealBack, which schedules fadeBack on the main-thread handler once the curtain is hidden.
 */
package dev.jalledor.cinema;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

class Base extends Activity {
    static final int bg = 0xFF090910;
    static final int panel = 0xFF202029;
    static final int purple = 0xFFC6B5FF;
    static final int muted = 0xFFB2B1C2;
    static final int white = 0xFFFAF8FF;

    /**
     * Runs the delayed fadeBack; onDestroy clears it so nothing fires after the screen is gone.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    FrameLayout root;
    /**
     * Pixels per design unit, set in onCreate; u multiplies by it.
     */
    float unit;
    FrameLayout curtain;
    TextView loadingTitle, statusText, backControl;
    ProgressBar progress;
    /**
     * Replaced on each playbackStart and run when the retry text is tapped, so a retry always
     * repeats the latest start.
     */
    Runnable retryAction;
    Runnable fadeBack = () -> {
        if (backControl != null) {
            backControl.animate().alpha(0f).setDuration(200).withEndAction(() ->
                    backControl.setVisibility(View.GONE)).start();
        }
    };

    void playbackStart(String title, Runnable retry) {
        retryAction = retry;
        // Built only once. The curtain is added to root before backControl, so the back button
        // draws above it.
        if (curtain == null) {
            curtain = new FrameLayout(this);
            curtain.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF282036, bg, 0xFF111821}));
            root.addView(curtain, MATCH_PARENT, MATCH_PARENT);

            LinearLayout center = new LinearLayout(this);
            center.setOrientation(LinearLayout.VERTICAL);
            center.setGravity(Gravity.CENTER);
            // Curtain content is sized from display density, not the design grid, with at least
            // one pixel per dp.
            int dp = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
            ImageView logo = new ImageView(this);
            logo.setImageResource(getApplicationInfo().icon);
            center.addView(logo, 44 * dp, 44 * dp);
            TextView brand = new TextView(this);
            brand.setText("MARQUEE");
            brand.setGravity(Gravity.CENTER);
            brand.setLetterSpacing(.16f);
            brand.setTextColor(purple);
            brand.setTextSize(12);
            brand.setTypeface(Typeface.DEFAULT_BOLD);
            brand.setPadding(0, 10 * dp, 0, 14 * dp);
            center.addView(brand);
            loadingTitle = new TextView(this);
            loadingTitle.setTextSize(22);
            loadingTitle.setTextColor(white);
            loadingTitle.setTypeface(Typeface.DEFAULT_BOLD);
            loadingTitle.setGravity(Gravity.CENTER);
            loadingTitle.setMaxLines(2);
            loadingTitle.setEllipsize(TextUtils.TruncateAt.END);
            loadingTitle.setPadding(22 * dp, 0, 22 * dp, 14 * dp);
            center.addView(loadingTitle);
            progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(purple));
            center.addView(progress, 142 * dp, 8 * dp);
            statusText = new TextView(this);
            statusText.setTextColor(white);
            statusText.setTextSize(15);
            statusText.setTypeface(Typeface.DEFAULT_BOLD);
            statusText.setBackground(shape(panel, 25, 0));
            statusText.setPadding(24 * dp, 12 * dp, 24 * dp, 12 * dp);
            statusText.setOnClickListener(view -> retryAction.run());
            center.addView(statusText, WRAP_CONTENT, WRAP_CONTENT);
            curtain.addView(center, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

            // Round back button; it fades out after a short idle time once the curtain is gone.
            backControl = new TextView(this);
            backControl.setBackground(shape(0xCC171620, 48, 0));
            backControl.setContentDescription("Back");
            backControl.setGravity(Gravity.CENTER);
            backControl.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getIdentifier("back", "drawable", getPackageName()), 0, 0, 0);
            backControl.setPadding(12 * dp, 0, 0, 0);
            backControl.setOnClickListener(view -> finish());
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(48 * dp, 48 * dp);
            backParams.leftMargin = 16 * dp;
            backParams.topMargin = 12 * dp;
            root.addView(backControl, backParams);
        }
        loadingTitle.setText(title);
        progress.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        // Cancelling a pending fade from playbackReady keeps its end action from running, which
        // would otherwise hide the curtain again.
        curtain.animate().cancel();
        curtain.setVisibility(View.VISIBLE);
        curtain.setAlpha(1f);
        // A clickable curtain takes touches, so the views under it cannot be used while loading.
        curtain.setClickable(true);
        loadingTitle.setAlpha(0f);
        loadingTitle.setTranslationY(u(14));
        loadingTitle.animate().translationY(0f).alpha(1f).setDuration(310).start();
        revealBack();
    }

    /**
     * Needs playbackStart to have run, since it uses backControl and curtain without null checks.
     */
    void revealBack() {
        handler.removeCallbacks(fadeBack);
        backControl.animate().cancel();
        backControl.setVisibility(View.VISIBLE);
        backControl.setAlpha(1f);
        // While the curtain is up, the button stays visible; otherwise it fades 2600 ms after the
        // last reveal.
        if (curtain.getVisibility() != View.VISIBLE) {
            handler.postDelayed(fadeBack, 2600);
        }
    }

    void playbackReady() {
        if (curtain == null) return;
        // Touches pass through as soon as the fade begins, not after it ends.
        curtain.setClickable(false);
        curtain.animate().alpha(0f).setDuration(260).withEndAction(() -> {
            curtain.setVisibility(View.GONE);
            revealBack();
        }).start();
    }

    void playbackError() {
        if (curtain == null) return;
        // Cancels a fade in progress so the error screen is not hidden by that fade's end action.
        curtain.animate().cancel();
        curtain.setVisibility(View.VISIBLE);
        curtain.setClickable(true);
        curtain.setAlpha(1f);
        progress.setVisibility(View.GONE);
        statusText.setText("Try again");
        statusText.setVisibility(View.VISIBLE);
        loadingTitle.setText("Couldn\u2019t start playback");
        revealBack();
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // Only the first event of a gesture counts, so a tap resets the hide timer once; the event
        // is still dispatched normally.
        if (backControl != null && event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            revealBack();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        if (!(this instanceof Main)) {
            // Screens other than the main one leave with the player exit animation.
            overridePendingTransition(android.R.anim.fade_in, getResources().getIdentifier(
                    "player_out", "anim", getPackageName()));
        }
    }

    void monitor(WebView view, boolean live) {
        try {
            // The script is capped at 30000 bytes, and every LIVE_MODE in it becomes a literal
            // true or false before it runs; an unreadable or oversized asset means no script is
            // injected.
            String script = new String(Catalog.bytes(getAssets().open("steady.js"), 30000), "UTF-8");
            view.evaluateJavascript(script.replace("LIVE_MODE", live ? "true" : "false"), null);
        } catch (IOException ignored) {}
    }

    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive flags are set again each time the window regains focus.
        if (focused) immersive();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        immersive();
        android.util.DisplayMetrics screen = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        // The smaller ratio keeps the whole grid on screen; for example, 1920x1080 gives 2.0, and
        // 1280x800 gives min(1.33, 1.48) = 1.33.
        unit = Math.min(screen.widthPixels / 960f, screen.heightPixels / 540f);
        prefs = getSharedPreferences("cinema", MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(bg);
        setContentView(root);
    }

    int u(float dp) {
        // Converts design units to pixels with rounding; at unit 1.33, u(14) is 19.
        return Math.round(dp * unit);
    }

    <T extends View> T put(T view, int x, int y, int w, int h) {
        // Position and size are all in design units, measured from root's top-left corner; root
        // must already exist.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(u(w), u(h));
        params.leftMargin = u(x);
        params.topMargin = u(y);
        root.addView(view, params);
        return view;
    }

    GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(u(radius));
        // stroke is a colour, not a width. The width is always two design units, and colour 0
        // means no border.
        if (stroke != 0) drawable.setStroke(u(2), stroke);
        return drawable;
    }

    TextView label(String text, int x, int y, int w, int h, int size, int color, boolean bold) {
        TextView view = put(new TextView(this), x, y, w, h);
        view.setText(text);
        view.setTextColor(color);
        // Setting the text size in pixels through u makes text scale with the grid rather than
        // with the system font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    TextView button(String text, int x, int y, int w, int h, Runnable action) {
        TextView view = label(text, x, y, w, h, 15, white, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(u(5), 0, u(5), 0);
        view.setBackground(shape(panel, 11, 0));
        view.setFocusable(true);
        view.setOnClickListener(pressed -> action.run());
        // Gaining focus swaps to dark text on a purple fill and enlarges the button by 5 percent;
        // losing focus restores both.
        view.setOnFocusChangeListener((target, focused) -> {
            view.setTextColor(focused ? bg : white);
            target.setBackground(shape(focused ? purple : panel, 11, 0));
            grow(target, focused ? 1.05f : 1f);
        });
        return view;
    }

    void grow(View view, float scale) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(125).start();
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    static boolean ok(int key) {
        return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A;
    }

    static boolean dir(int key) {
        // The four D-pad arrows, whose codes run from up to right.
        return key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, including fadeBack.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
