/*
 * Builds the app's whole interface in code and runs it as one activity: a stage that holds the
 * current tab page, a four-tab bottom bar, and a detail sheet laid over everything. onCreate
 * starts a background load of JSON assets, the binary series catalog and the saved list. When that
 * finishes, it shows Home through page(), which every tab change goes through. The revision
 * counter ties async work to the screen it was started for: page changes and search renders bump
 * it, and delayed or background callbacks drop their results when their stamp no longer matches.
 * Playback always leaves through launch(), which starts another activity with intent extras.
 */
package dev.jalledor.cinema;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the catalogue lists, the saved list and the view references for whichever page and sheet
 * are showing; all view work happens on the UI thread.
 */
public class Main extends Base {
    /**
     * Callback from picker(), given the index of the tapped row in the array that was shown.
     */
    interface Choose { void pick(int row); }

    /**
     * Three worker threads run the library load, search matching, remote lookups and metadata
     * fetches; onDestroy interrupts them with shutdownNow.
     */
    ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Assigned only on the io thread during the initial load; page(0) runs only after they are all
     * set, because it is posted from the end of that load.
     */
    List<Catalog.Item> picks, movies, shows, anime, free;
    /**
     * Every shelf followed by every series.bin entry, so one title can appear more than once;
     * searches over it remove duplicates by token.
     */
    List<Catalog.Item> all = new ArrayList<>();
    /**
     * Keyed by tmdb number from series.bin; a later entry with the same number replaces an earlier
     * one. detail() reads episode lists from here.
     */
    Map<Integer, Catalog.Item> index = new HashMap<>();
    /**
     * Keyed by token in insertion order; toggling a title off and on moves it to the end, and My
     * list reverses the order so the newest save shows first.
     */
    LinkedHashMap<String, Catalog.Item> saved = new LinkedHashMap<>();
    /**
     * guide maps each channel key to an array whose entry 0 is the display name and entry 1 the
     * category; thumbs maps a dub video id to the image address used on the Hindi rail.
     */
    JSONObject guide, thumbs;
    /**
     * Image loader whose pending queue is cleared on every page change and search render, so loads
     * for views that are gone are dropped.
     */
    Art art;
    /**
     * home is the Home scroll view only while Home is shown; sheet is the open detail overlay or
     * null; schedule is the hidden events WebView or null.
     */
    FrameLayout stage, gallery; ScrollView home, sheet; WebView schedule;
    /**
     * homeItem and homeSave point at the Home hero's title and its save button so a save made
     * elsewhere can update it; origin is the card that opened the sheet, used as the zoom centre.
     */
    LinearLayout nav, dots; View indicator, origin; Catalog.Item homeItem; TextView homeSave;
    EditText queryField;
    String[] tabs = { "Home", "Search", "Live TV", "My list" };
    /**
     * w and h are the layout sizes match-parent and wrap-content. offsets[0] keeps Home's
     * scroll position, categories holds the chosen filter for tabs 1 to 3, and listBefore is the
     * saved count when the sheet opened.
     */
    int w = MATCH_PARENT, h = WRAP_CONTENT, tab, offsets[] = new int[4], categories[] = new int[4], revision, featuredIndex, listBefore;
    final TextView[] captions = new TextView[4]; final ImageView[] icons = new ImageView[4];
    /**
     * Last typed query per tab index; only slots 1 (Search) and 2 (Live TV) are written.
     */
    String[] queries = { "", "", "", "" };
    // Shared ease-out curve for tab and sheet motion.
    final Interpolator ease = new PathInterpolator(.22f, .85f, .28f, 1);

    /**
     * Empty override, so this screen does nothing there; the bars are coloured and handled through
     * insets in onCreate instead.
     */
    @Override void immersive() {}

    /**
     * Builds the frame and navigation at once, shows a spinner, and fills the stage only after the
     * background load posts back.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The result is thrown away; the call is made only to set up the WebView provider before
        // the first schedule WebView is created. It is skipped if the activity is closing or has
        // lost focus, and any runtime failure is ignored.
        handler.postDelayed(() -> { if (!isFinishing() && hasWindowFocus())
            try { WebSettings.getDefaultUserAgent(this); } catch (RuntimeException ignored) {} }, 1400);
        // Density is stored before any view is built, because every size below goes through u().
        unit = getResources().getDisplayMetrics().density;
        // Pin the system bars to the app's dark background.
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        // The listener returns the insets without consuming them, so child views still receive
        // them.
        root.setOnApplyWindowInsetsListener((view, in) -> {
            // Padding is applied only from API 35, where edge-to-edge is enforced. It covers
            // system bars, display cutout and the keyboard, so the nav bar stays above the
            // keyboard. Older versions get no padding here.
            if (Build.VERSION.SDK_INT >= 35) {
                Insets m = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() |
                    WindowInsets.Type.ime());
                view.setPadding(m.left, m.top, m.right, m.bottom);
            }
            // Returned unchanged so child views can still apply the same insets.
            return in;
        });
        // Images are cached under the app's cache directory; the loader is closed in onDestroy.
        art = new Art(getCacheDir());
        LinearLayout app = col();
        root.addView(app, w, w);
        // Weight 1 with zero height lets the stage take all space above the fixed 70dp navigation
        // bar added next.
        app.addView(stage = new FrameLayout(this), new LinearLayout.LayoutParams(w, 0, 1));
        createNavigation(app);
        // The spinner is the stage's only child until the first page() call, which treats it as
        // the old page, fades it out and removes it.
        ProgressBar progress = new ProgressBar(this);
        stage.addView(progress, new FrameLayout.LayoutParams(u(40), u(40), Gravity.CENTER));

        // Any failure in this block, including a missing asset or a getJSONArray call on an absent
        // key, skips the rest and only shows a toast, so the spinner stays and no page is built.
        io.execute(() -> { try {
            JSONObject home = json("home.json");
            guide = json("guide.json"); thumbs = json("thumb.json");
            // optJSONArray gives null for a missing key; what Catalog.parse returns for null is
            // decided there.
            picks = Catalog.parse(home.optJSONArray("picks"));
            movies = Catalog.parse(home.optJSONArray("movie"));
            shows = Catalog.parse(home.optJSONArray("series"));
            anime = Catalog.parse(home.optJSONArray("anime"));
            free = Catalog.parse(home.optJSONArray("free"));
            // Put the dual-audio Doraemon movie at the front of the anime shelf.
            Catalog.Item doraemon = new Catalog.Item();
            // A hand-built entry inserted at index 0 of the anime shelf before the family.json
            // titles are appended after it; detail() and play paths check its tmdb number and id.
            doraemon.title = "Doraemon: New Nobita and the Castle of the Undersea Devil";
            doraemon.id = "tt38201958"; doraemon.tmdb = 1542261; doraemon.year = "2026";
            doraemon.type = "movie"; doraemon.genres = "Animation  •  Hindi option";
            anime.add(0, doraemon);
            // Unlike the home.json keys, this uses getJSONArray, so a missing titles key throws
            // and aborts the whole load.
            anime.addAll(Catalog.parse(json("family.json").getJSONArray("titles")));
            // The shelves are added in this order, so Search's All category finds shelf titles
            // before series.bin entries.
            for (List<Catalog.Item> group : Arrays.asList(picks, movies, shows, anime, free)) all.addAll(group);
            // Maps IMDb-style ids to series.bin entries, skipping entries with an empty id, so
            // anime series can borrow their catalogue tmdb number.
            Map<String, Catalog.Item> imdb = new HashMap<>();
            // Each series.bin entry goes both into the tmdb index and onto the end of all.
            for (Catalog.Item item : Catalog.load(getAssets().open("series.bin"))) {
                index.put(item.tmdb, item); all.add(item);
                if (!item.id.isEmpty()) imdb.put(item.id, item);
            }
            // Anime series whose id matches a series.bin entry take its tmdb number, so
            // index.get(item.tmdb) in detail() finds their episodes.
            for (Catalog.Item item : anime) if (item.series() && imdb.containsKey(item.id))
                item.tmdb = imdb.get(item.id).tmdb;
            // The saved list is stored in prefs as a JSON array of item objects; with nothing
            // stored it starts empty.
            for (Catalog.Item item : Catalog.parse(new JSONArray(prefs.getString("list", "[]"))))
                saved.put(item.token(), item);
            // Posted to the UI thread, and skipped if the activity was destroyed during the load.
            runOnUiThread(() -> { if (!isDestroyed()) page(0); });
        } catch (Exception failure) { runOnUiThread(() -> toast("Unable to load library")); } });
    }

    /**
     * Reads a whole asset through Catalog.bytes with a 3,000,000 limit and decodes it as UTF-8
     * JSON; parse errors propagate to the caller.
     */
    JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Catalog.bytes(getAssets().open(name), 3000000), "UTF-8"));
    }

    /**
     * row() leaves the default horizontal orientation and centres children vertically.
     */
    LinearLayout col() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL); return item; }
    /**
     * Sizes are in sp; text of 19sp and above gets slightly tighter letter spacing for headings.
     */
    TextView txt(String text, int sp, int color, boolean bold) {
        TextView item = new TextView(this); item.setText(text); item.setTextSize(sp);
        // The if governs only the letter spacing; the text colour is always set.
        if (sp >= 19) item.setLetterSpacing(-.035f); item.setTextColor(color);
        item.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        item.setGravity(Gravity.CENTER_VERTICAL); return item;
    }
    void pad(View item, int x, int y) { item.setPadding(u(x), u(y), u(x), u(y)); }

    /**
     * Sets a click action plus a touch listener that scales the view through grow(): .965 on press
     * and back to 1 on release or cancel.
     */
    void press(View item, Runnable action) {
        item.setOnClickListener(ignored -> action.run());
        // Setting this touch listener replaces any earlier one on the same view.
        item.setOnTouchListener((view, event) -> {
            int phase = event.getActionMasked();
            if (phase == MotionEvent.ACTION_DOWN || phase == MotionEvent.ACTION_UP ||
                    phase == MotionEvent.ACTION_CANCEL) grow(view, phase == MotionEvent.ACTION_DOWN ? .965f : 1);
            // Returning false lets the view's normal handling go on, so clicks and ripples still
            // fire.
            return false;
        });
    }

    /**
     * Primary pills are lavender with dark text, the others dark grey with light text; min height
     * 46dp with no vertical padding.
     */
    TextView pill(String label, boolean primary, Runnable action) {
        TextView item = txt(label, 14, primary ? bg : white, true);
        item.setGravity(Gravity.CENTER); item.setBackground(shape(primary ? purple : panel, 15, 0));
        pad(item, 16, 0); item.setMinHeight(u(46)); press(item, action); return item;
    }

    void space(LinearLayout parent, int dp) { parent.addView(new Space(this), u(dp), u(dp)); }

    /**
     * Fades a view in from offset dp below its place over 340ms; callers pass offsets such as 7,
     * 12, 22 or 42.
     */
    void enter(View item, int offset) {
        item.setAlpha(0); item.setTranslationY(u(offset));
        item.animate().alpha(1).translationY(0).setInterpolator(new PathInterpolator(.2f, .8f, .2f, 1)).setDuration(340).start();
    }

    /**
     * Showing waits 220ms after requesting focus and does nothing if the view has left the window
     * by then, as happens after a fast page change. Hiding uses the root's window token, so it
     * works whichever view has focus.
     */
    void keyboard(boolean show, View focus) {
        InputMethodManager input = getSystemService(InputMethodManager.class);
        // Focus is requested at once so the field shows the caret before the keyboard appears.
        if (show) { focus.requestFocus(); focus.postDelayed(() -> {
            if (focus.isAttachedToWindow()) input.showSoftInput(focus, 0); }, 220); }
        else input.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * The child fills the width and wraps its height so long content scrolls vertically.
     */
    ScrollView scroll(LinearLayout item) {
        ScrollView view = new ScrollView(this); view.setVerticalScrollBarEnabled(false);
        view.addView(item, w, h); return view;
    }

    /**
     * Returns the inner row, not the scroll view, so callers add cards straight into it; there are
     * 18dp before the first card and 8dp after the last.
     */
    LinearLayout rail(LinearLayout parent) {
        HorizontalScrollView view = new HorizontalScrollView(this); view.setHorizontalScrollBarEnabled(false);
        LinearLayout item = row(); item.setPadding(u(18), 0, u(8), 0);
        view.addView(item); parent.addView(view, w, h); return item;
    }

    void heading(LinearLayout parent, String label) {
        TextView item = txt(label, 20, white, true); item.setPadding(u(18), u(20), u(16), u(12));
        parent.addView(item, w, h);
    }

    /**
     * The bar is a FrameLayout so the indicator pill, the hairline and the tab row can overlap;
     * the pill is moved only by translation and never by layout.
     */
    void createNavigation(LinearLayout app) {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(0xFF101016);
        // Fixed 70dp height; the stage above takes all the rest.
        app.addView(bar, w, u(70));
        View hairline = new View(this); hairline.setBackgroundColor(0x18FFFFFF);
        // A top divider at least one pixel tall even on low-density screens where half a dp rounds
        // to zero.
        bar.addView(hairline, w, Math.max(1, u(.5f)));
        // The selection pill is 54 by 30 dp; positionIndicator centres it on the active icon.
        indicator = new View(this); indicator.setBackground(shape(0xFF392D55, 16, 0));
        bar.addView(indicator, new FrameLayout.LayoutParams(u(54), u(30)));
        // Added after the indicator so the tab row draws above the pill.
        nav = row(); nav.setPadding(u(6), 0, u(6), 0); bar.addView(nav, w, w);
        for (int i = 0; i < 4; i++) {
            LinearLayout item = col(); item.setGravity(Gravity.CENTER); item.setFocusable(true);
            item.setContentDescription(tabs[i]);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x08C6B5FF), null, shape(white, 18, 0)));
            icons[i] = new ImageView(this);
            // Icons are found by name, nav0 to nav3, in the same order as tabs.
            icons[i].setImageResource(getResources().getIdentifier("nav" + i, "drawable", getPackageName()));
            item.addView(icons[i], u(23), u(23)); space(item, 6);
            captions[i] = txt(tabs[i], 12, muted, false); captions[i].setGravity(Gravity.CENTER);
            captions[i].setSingleLine(); captions[i].setIncludeFontPadding(false);
            captions[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Captions are hidden from accessibility because each tab already has its name as
            // content description.
            captions[i].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(captions[i], w, h);
            // Zero width with weight 1 gives the four tabs equal widths.
            nav.addView(item, new LinearLayout.LayoutParams(0, w, 1)); final int index = i;
            // Tapping the active tab scrolls Home to the top or refocuses the search field.
            press(item, () -> { if (tab != index) page(index);
                else if (index == 0 && home != null) home.smoothScrollTo(0, 0);
                else if (index == 1 && queryField != null) keyboard(true, queryField); });
        }
        // Re-centres the pill without animation whenever the tab row is laid out again, for
        // example after rotation.
        nav.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            positionIndicator(false));
        // Reposition once the icon geometry is known.
        icons[0].addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            positionIndicator(false));
    }

    /**
     * Returns early when the tab has not been measured yet; the layout listeners call it again
     * once it has been. Example: a tab at left 96 and width 90 gives x = 96 + (90 − 54) / 2 = 114,
     * and y centres the 30dp pill on the icon the same way.
     */
    void positionIndicator(boolean animate) {
        // Width 0 means the tab has not been laid out yet; the layout listeners call back once it
        // has.
        View item = nav.getChildAt(tab); if (item.getWidth() == 0) return;
        float x = item.getLeft() + (item.getWidth() - u(54)) / 2f;
        // Center the pill on the icon rather than on the whole tab.
        float y = icons[tab].getTop() + (icons[tab].getHeight() - u(30)) / 2f;
        // Any slide still running is cancelled first so it cannot overwrite the new position.
        indicator.animate().cancel();
        if (animate) indicator.animate().translationX(x).translationY(y).setDuration(280).setInterpolator(ease).start();
        else { indicator.setTranslationX(x); indicator.setTranslationY(y); }
    }

    /**
     * Applies selected state and colours to all four tabs; the icon bounce and the pill slide run
     * only when the tab actually changes.
     */
    void selectTab(int index) {
        // tab is updated before the loop and before positionIndicator, which both read it.
        boolean moved = tab != index; tab = index;
        for (int i = 0; i < 4; i++) {
            boolean active = i == tab;
            nav.getChildAt(i).setSelected(active);
            captions[i].setTextColor(active ? 0xFFD8CEFF : 0xFF9494A8);
            icons[i].setColorFilter(active ? 0xFFEEE8FF : 0xFF9494A8);
            if (active && moved) {
                icons[i].setScaleX(.84f); icons[i].setScaleY(.84f);
                icons[i].animate().scaleX(1).scaleY(1).setDuration(260).setInterpolator(ease).start();
            }
        }
        // Animated only on a real tab change; selecting the same tab snaps the pill into place.
        positionIndicator(moved);
    }

    /**
     * Looks up a drawable resource id by name in this package.
     */
    int res(String name) { return getResources().getIdentifier(name, "drawable", getPackageName()); }

    /**
     * Returns a tinted drawable with explicit bounds, which setCompoundDrawables needs because,
     * unlike the intrinsic-bounds variant, it does not size the drawable itself.
     */
    Drawable symbol(String name, int color, int size) {
        // mutate() gives this drawable its own state, so tinting it does not recolour other uses
        // of the same resource.
        Drawable icon = getDrawable(res(name)).mutate(); icon.setTint(color);
        icon.setBounds(0, 0, u(size), u(size)); return icon;
    }

    /**
     * Icon-only round button: the text is empty and the label goes only into the content
     * description.
     */
    TextView action(String icon, String label, Runnable work) {
        TextView item = txt("", 12, white, false); item.setGravity(Gravity.CENTER);
        item.setContentDescription(label);
        item.setBackground(shape(0xA611101A, 26, 0));
        item.setCompoundDrawables(symbol(icon, white, 22), null, null, null);
        pad(item, 13, 0); press(item, work); return item;
    }

    TextView small(String label) { TextView item = txt(label, 11, purple, true);
        item.setLetterSpacing(.13f); return item; }

    /**
     * The title takes all spare width and the small detail label sits at the right end; the detail
     * is left out when empty.
     */
    void header(LinearLayout parent, String title, String detail) {
        LinearLayout head = row(); head.setPadding(u(19), u(18), u(19), u(15));
        TextView text = txt(title, 30, white, true); text.setLetterSpacing(-.045f);
        head.addView(text, new LinearLayout.LayoutParams(0, h, 1));
        if (!detail.isEmpty()) head.addView(small(detail));
        parent.addView(head, w, h);
    }

    /**
     * Centred icon, title and message filling the parent; on My list it also adds a button that
     * goes to Search.
     */
    void empty(LinearLayout parent, String title, String message, String icon) {
        LinearLayout state = col(); state.setGravity(Gravity.CENTER); pad(state, 20, 16);
        ImageView symbol = new ImageView(this); symbol.setImageResource(res(icon));
        symbol.setColorFilter(purple); symbol.setBackground(shape(0xFF272237, 32, 0));
        pad(symbol, 16, 16); state.addView(symbol, u(62), u(62)); space(state, 16);
        state.addView(txt(title, 21, white, true)); space(state, 7);
        TextView text = txt(message, 14, muted, false); text.setGravity(Gravity.CENTER);
        state.addView(text);
        // Reads the current tab, which page() has already switched by the time this runs.
        if (tab == 3) { space(state, 20);
            state.addView(pill("Explore titles", true, () -> page(1))); }
        parent.addView(state, w, w);
    }

    /**
     * Switches the stage to tab change (0 Home, 1 Search, 2 Live TV, 3 My list). The order
     * matters: references to the old page are cleared, the events WebView is stopped, the keyboard
     * hidden and revision bumped before the new page is built, so stale callbacks see a changed
     * stamp. The old page slides and fades out while the new holder slides in from the side of the
     * higher tab index.
     */
    void page(int change) {
        // Leaving Home drops its hero references; the schedule WebView and keyboard are closed on every change.
        if (change != 0) { homeSave = null; homeItem = null; gallery = null; dots = null; }
        // Cleared on every change; search() sets it again for tabs 1 and 2.
        queryField = null;
        // Bumping revision here makes pending debounced searches, result posts and schedule reads
        // from the old page drop their output.
        int previous = tab; stopSchedule(); keyboard(false, root); revision++;
        // Home's scroll position is saved only when leaving Home and restored when Home is next
        // built.
        if (home != null && previous == 0) offsets[0] = home.getScrollY();
        // Pending image loads for the old page are discarded before the new page queues its own.
        home = null; selectTab(change); art.pool.getQueue().clear();
        // The topmost stage child is the page being replaced, or the startup spinner on the first
        // call.
        View old = stage.getChildCount() == 0 ? null : stage.getChildAt(stage.getChildCount() - 1);
        LinearLayout holder = col(); holder.setBackgroundColor(bg); stage.addView(holder, w, w);
        // With no old page the holder only fades up; otherwise both move sideways. Example: from
        // Home (0) to Live TV (2) the direction is +1, so the old page drifts 26dp left and the
        // new one comes in from 34dp to the right.
        if (old != null) {
            // signum is 0 when returning to the same tab, so both pages then only cross-fade in
            // place.
            int direction = Integer.signum(change - previous);
            // The fading page is hidden from accessibility services until it is removed at the end
            // of its animation.
            old.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            old.animate().alpha(0).translationX(-direction * u(26)).setInterpolator(ease)
                .setDuration(200).withEndAction(() -> stage.removeView(old)).start();
            holder.setTranslationX(direction * u(34)); holder.setAlpha(0);
            holder.animate().alpha(1).translationX(0).setDuration(330).setInterpolator(ease).start();
        } else enter(holder, 12);

        // Home: a feature gallery with a brand bar over it, the Hindi rail, then five shelves,
        // restored to the last scroll position.
        if (change == 0) {
            LinearLayout content = col(); ScrollView shelves = scroll(content); home = shelves; holder.addView(shelves, w, w);
            // The last played title stored in prefs leads the gallery; if the entry is missing or
            // does not parse, the first pick is used.
            Catalog.Item start = picks.get(0);
            try { if (prefs.contains("last")) start = new Catalog.Item(new JSONObject(prefs.getString("last", "")));
            } catch (Exception ignored) {}
            // 56% of the screen height in dp, clamped to 380–486: an 800dp screen gives 448, a
            // 600dp screen gives 380, and a 1000dp screen gives 486.
            int featureHeight = Math.min(486, Math.max(380,
                (int) (getResources().getConfiguration().screenHeightDp * .56f)));
            FrameLayout feature = new FrameLayout(this); content.addView(feature, w, u(featureHeight));
            gallery = new Gallery(); feature.addView(gallery, w, w);
            // Screens narrower than 334dp lift the dots to 62dp above the bottom; wider screens
            // keep them 9dp up.
            dots = row(); FrameLayout.LayoutParams dotLayout = new FrameLayout.LayoutParams(h, u(48),
                Gravity.END | Gravity.BOTTOM); dotLayout.rightMargin = u(12); dotLayout.bottomMargin = u(
                getResources().getConfiguration().screenWidthDp < 334 ? 62f : 9f);
            feature.addView(dots, dotLayout);
            // At most five features: the starting title, then picks whose token differs from it,
            // in shelf order.
            features.clear(); features.add(start);
            for (Catalog.Item item : picks) if (!item.token().equals(start.token()) && features.size() < 5)
                features.add(item);
            // Keeps the slide index from the last visit to Home; feature() wraps it into range,
            // and direction 0 means no sideways entry.
            feature(featuredIndex, 0);
            LinearLayout top = row(); pad(top, 18, 12);
            ImageView mark = new ImageView(this); mark.setImageResource(getApplicationInfo().icon);
            mark.setBackground(shape(panel, 18, 0)); mark.setClipToOutline(true);
            top.addView(mark, u(34), u(34)); space(top, 9);
            TextView brand = txt("STYLO", 21, white, true);
            brand.setTypeface(Typeface.create("sans-serif-black", Typeface.ITALIC));
            brand.setLetterSpacing(.045f); top.addView(brand, new LinearLayout.LayoutParams(0, h, 1));
            top.addView(action("nav1", "Search", () -> page(1)), u(48), u(48));
            feature.addView(top, w, h);
            // As the shelves scroll, the current slide's poster moves at 19% of the scroll
            // distance.
            shelves.setOnScrollChangeListener((view, x, y, oldX, oldY) -> parallax(feature, y));
            hindiRail(content);
            shelf(content, "Movies", movies); shelf(content, "Series", shows);
            shelf(content, "Anime", anime); shelf(content, "STYLO picks", picks);
            shelf(content, "Free to watch", free); space(content, 26);
            // Posted so the scroll runs after layout, when the content is tall enough to reach the
            // saved offset.
            shelves.post(() -> shelves.scrollTo(0, offsets[0]));
            return;
        }
        // My list: a header with the saved count, filter chips, and the matching saves newest
        // first, or an empty state.
        if (change == 3) {
            header(holder, "My list", saved.size() + " SAVED");
            if (saved.isEmpty()) { empty(holder, "Your list is empty",
                "Tap the bookmark on a title to keep it here.", "nav3"); return; }
            // The copy is reversed because saved keeps insertion order, so the most recent save
            // shows first.
            ArrayList<Catalog.Item> saves = new ArrayList<>(saved.values());
            Collections.reverse(saves);
            LinearLayout chips = rail(holder); LinearLayout body = col();
            holder.addView(body, w, w);
            // A one-element array lets the lambda call itself again when a chip is tapped.
            final Runnable[] render = new Runnable[1];
            render[0] = () -> { chips.removeAllViews(); body.removeAllViews();
                String[] filters = { "All", "Movies", "Series" };
                for (int i = 0; i < 3; i++) {
                    final int filter = i;
                    chips.addView(chip(filters[i], categories[3] == filter,
                        () -> { categories[3] = filter; render[0].run(); }));
                    space(chips, 8);
                }
                ArrayList<Catalog.Item> matches = new ArrayList<>();
                // Filter 0 keeps everything, 1 keeps non-series titles and 2 keeps series;
                // series() is compared with whether filter 2 is active.
                for (Catalog.Item item : saves) if (categories[3] == 0 ||
                        item.series() == (categories[3] == 2)) matches.add(item);
                if (matches.isEmpty()) empty(body, "Nothing saved here",
                    "Try another category.", "nav3");
                else library(body, matches);
            };
            render[0].run(); return;
        }
        // Search and Live TV share one builder, told apart by the television flag.
        search(holder, change == 2);
    }

    /**
     * The feature frame's first child is the gallery; its last child is the current slide, whose
     * first child is the poster. A scroll of 200px moves the poster down 38px.
     */
    void parallax(FrameLayout feature, int offset) {
        // Only the top slide moves; a slide that is fading out keeps its offset.
        FrameLayout slides = (FrameLayout) feature.getChildAt(0);
        if (slides.getChildCount() > 0) ((FrameLayout) slides.getChildAt(slides.getChildCount() - 1))
            .getChildAt(0).setTranslationY(offset * .19f);
    }

    final ArrayList<Catalog.Item> features = new ArrayList<>();
    /**
     * The season and episode list that each title's sheet shows, kept so that metadata fetched
     * into it stays; playing and playingEpisode are what Player was last opened with.
     */
    final Map<Catalog.Item, java.util.TreeMap<Integer, java.util.TreeMap<Integer, String>>> episodeLists = new HashMap<>();
    Catalog.Item playing; int[] playingEpisode;

    /**
     * Shows feature position, wrapped around the list, and slides it in from the side given by
     * direction (1 from the right, −1 from the left, 0 no slide).
     */
    void feature(int position, int direction) {
        // Adding the size before the modulo lets −1 wrap to the last slide: with 5 features, −1
        // gives 4 and 5 gives 0. It wraps only values down to −size, which swipes never go past.
        featuredIndex = (position + features.size()) % features.size();
        Catalog.Item item = features.get(featuredIndex); homeItem = item;
        View old = gallery.getChildCount() == 0 ? null :
            gallery.getChildAt(gallery.getChildCount() - 1);
        // Only slide 0 gets the WATCH AGAIN label, and only when a last-played title exists,
        // because that title is always placed first.
        FrameLayout slide = hero(item, featuredIndex == 0 && prefs.contains("last") ?
            "WATCH AGAIN" : "SPOTLIGHT", true);
        gallery.addView(slide, w, w); press(slide, () -> detail(item));
        // The old slide leaves on the side opposite the new one's entry and is removed once its
        // fade ends, so the gallery never holds more than the slides in motion.
        if (old != null) {
            FrameLayout slides = gallery;
            old.animate().alpha(0).translationX(-direction * u(60)).setDuration(240).setInterpolator(ease)
                .withEndAction(() -> slides.removeView(old)).start();
            slide.setTranslationX(direction * u(58)); slide.setAlpha(0);
            slide.animate().translationX(0).alpha(1).setDuration(360).setInterpolator(ease).start();
        }
        // Dots are rebuilt each time: the active one is an 18dp pill and the others 5dp circles.
        dots.removeAllViews();
        for (int i = 0; i < features.size(); i++) {
            View dot = new View(this); dot.setBackground(shape(
                i == featuredIndex ? purple : 0x66FFFFFF, 4, 0));
            dots.addView(dot, u(i == featuredIndex ? 18 : 5), u(5)); space(dots, 4);
        }
    }

    /**
     * Adds a full-size overlay whose vertical gradient runs through the given colours spaced
     * evenly from top to bottom.
     */
    void shade(FrameLayout parent, int... colors) {
        View item = new View(this); item.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, colors)); parent.addView(item, w, w);
    }

    /**
     * Builds a poster with gradient and text. detailed=true is the Home hero with Play, save and
     * info buttons; false is the detail-sheet cover with a small poster beside a larger title
     * block and no buttons.
     */
    FrameLayout hero(Catalog.Item item, String kind, boolean detailed) {
        FrameLayout view = new FrameLayout(this); ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP); view.addView(poster, w, w);
        // The wide image is preferred, with the poster as fallback, requested at width 1120.
        String wide = item.wide(); art.load(poster, wide.isEmpty() ? item.image() : wide, 1120);
        shade(view, 0xA4090910, 0x09090910, 0x28090910, 0xD0090910, bg);
        LinearLayout copy = col(); pad(copy, 20, 9); copy.addView(small(kind)); space(copy, 5);
        // Titles of 28 characters or fewer use 36sp, longer ones 28sp; the sheet layout overrides
        // this below.
        TextView title = txt(item.title, item.title.length() <= 28 ? 36 : 28,
            white, true);
        title.setLetterSpacing(-.045f); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title);
        space(copy, 6);
        StringJoiner meta = new StringJoiner("    ·    ");
        if (!item.rating.isEmpty()) meta.add("★ " + item.rating);
        if (!item.year.isEmpty()) meta.add(item.year);
        // Only the genre text before the first bullet is shown.
        if (!item.genres.isEmpty()) meta.add(item.genres.split("•")[0].trim());
        if (item.count > 0) meta.add(item.count + " episodes");
        TextView facts = txt(meta.toString(), 13, 0xFFDEDCE9, false); facts.setSingleLine();
        facts.setEllipsize(TextUtils.TruncateAt.END); copy.addView(facts);
        // homeSave is set here, so only the Home hero's save button is kept in sync from other
        // save buttons.
        if (detailed) { space(copy, 19); LinearLayout buttons = row();
            // Season and episode are read once when the hero is built; a later play elsewhere is
            // reflected only when Home is rebuilt.
            int[] resume = { prefs.getInt("s" + item.token(), 1), prefs.getInt("e" + item.token(), 1) };
            TextView play = pill("Play", true, () -> {
                // Titles without a player ID open their detail page instead.
                if (item.tmdb > 0 || !item.full.isEmpty()) play(item, resume, false, false); else detail(item); });
            play.setCompoundDrawables(symbol("play", bg, 18), null, null, null);
            play.setCompoundDrawablePadding(u(6)); play.setGravity(Gravity.CENTER);
            play.setPadding(u(26), 0, u(32), 0); buttons.addView(play, h, u(48));
            // The save button is stored as homeSave so toggles made in the detail sheet update it
            // too.
            space(buttons, 9); buttons.addView(homeSave = saveButton(item), u(48), u(48));
            space(buttons, 9); buttons.addView(action("info", "Title details",
                () -> detail(item)), u(48), u(48));
            copy.addView(buttons, w, h); }
        // The Home hero anchors its text block to the bottom; the sheet variant puts a 88×129 dp
        // cover beside the text in a row.
        if (detailed) view.addView(copy, new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM));
        else { LinearLayout detailMeta = row(); detailMeta.setGravity(Gravity.BOTTOM);
            detailMeta.setPadding(u(18), 0, u(14), u(4));
            ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackground(shape(panel, 12, 0)); cover.setClipToOutline(true);
            detailMeta.addView(cover, u(88), u(129)); art.load(cover, item.image(), 300);
            // In the sheet, titles longer than 22 characters drop to 22sp, shorter ones use 27sp,
            // with up to four lines.
            copy.setPadding(u(15), 0, 0, u(6)); title.setTextSize(item.title.length() > 22 ? 22 : 27); title.setMaxLines(4);
            facts.setSingleLine(false); facts.setMaxLines(2); facts.setTextSize(12);
            detailMeta.addView(copy, new LinearLayout.LayoutParams(0, h, 1));
            view.addView(detailMeta, new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM)); }
        // Only the text block animates in; the poster shows at once.
        enter(copy, 12); return view;
    }

    /**
     * Sets icon, colour and accessibility label from whether the title's token is in saved.
     */
    void syncSave(TextView item, Catalog.Item title) {
        boolean active = saved.containsKey(title.token());
        item.setContentDescription(active ? "Remove from My list" : "Save to My list");
        item.setCompoundDrawables(symbol(active ? "check" : "nav3", active ? purple : white, 22), null, null, null);
        item.setBackground(shape(active ? 0xFF322A4D : panel, 16, 0));
    }

    /**
     * A save toggle for one title: each tap flips membership, rewrites the whole saved list to
     * prefs, refreshes this button and the Home hero's, then bounces.
     */
    TextView saveButton(Catalog.Item title) {
        // The no-op action is replaced by the press() call below; action() is used here only for
        // its look.
        TextView item = action("nav3", "Save", () -> {}); syncSave(item, title);
        press(item, () -> {
            // remove returns null when the token was absent, so one lookup both removes and
            // decides whether to add.
            if (saved.remove(title.token()) == null) saved.put(title.token(), title);
            // The entire list is written back on every toggle under the "list" key read at
            // startup.
            JSONArray storage = new JSONArray();
            for (Catalog.Item one : saved.values()) storage.put(one.save());
            prefs.edit().putString("list", storage.toString()).apply(); syncSave(item, title);
            // Keep the Home hero's save button in sync.
            if (homeItem != null && homeSave != null) syncSave(homeSave, homeItem);
            // Starts at 80% size and overshoots back to full size as tap feedback.
            item.setScaleX(.8f); item.setScaleY(.8f);
            item.animate().scaleX(1).scaleY(1).setDuration(320).setInterpolator(new OvershootInterpolator(1.4f)).start();
            item.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); });
        return item;
    }

    /**
     * A pill with 13sp text, 40dp min height and a rounder outline; the active chip uses the
     * primary colours.
     */
    TextView chip(String label, boolean active, Runnable work) {
        TextView item = pill(label, active, work); item.setTextSize(13);
        item.setMinHeight(u(40)); pad(item, 15, 0); item.setSelected(active);
        item.setBackground(shape(active ? purple : panel, 21, 0)); return item;
    }

    /**
     * Poster height is width × 1.49 dp, so a 116dp shelf card gets a poster about 173dp tall, with
     * a 32dp title line below.
     */
    View card(Catalog.Item item, int width) {
        LinearLayout card = col(); ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(shape(panel, 14, 0));
        // Rounded corners come from the background shape through clipToOutline.
        poster.setClipToOutline(true); card.addView(poster, w, u(width * 1.49f));
        art.load(poster, item.image(), 320);
        TextView name = txt(item.title, 13, white, true); name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name, w, u(32));
        // The card is stored as origin before detail() so the sheet can zoom out from it.
        press(card, () -> { origin = card; detail(item); }); return card;
    }

    /**
     * A heading and a horizontal rail of at most the first 16 titles.
     */
    void shelf(LinearLayout parent, String label, List<Catalog.Item> items) {
        heading(parent, label); LinearLayout rail = rail(parent);
        // Each 116dp card is followed by a 12dp gap.
        for (int i = 0; i < Math.min(items.size(), 16); i++) {
            rail.addView(card(items.get(i), 116), u(116), h); space(rail, 12); }
    }

    /**
     * A divider-free list of saved titles: poster, type label, title, facts and a chevron; rows
     * and item clicks both open the detail sheet.
     */
    void library(LinearLayout parent, List<Catalog.Item> items) {
        // Saved titles are shown as a vertical list.
        ListView list = new ListView(this); list.setDivider(null); list.setSelector(new ColorDrawable(0));
        list.setVerticalScrollBarEnabled(false); pad(list, 18, 8);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return items.size(); } public Catalog.Item getItem(int position) { return items.get(position); }
            public long getItemId(int position) { return position; }
            // A new row is built for every call; the recycled view is not reused.
            public View getView(int position, View reused, android.view.ViewGroup parent) {
                Catalog.Item item = getItem(position); LinearLayout row = row();
                pad(row, 0, 9); ImageView poster = new ImageView(Main.this);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(shape(panel, 13, 0));
                poster.setClipToOutline(true); row.addView(poster, u(92), u(132));
                art.load(poster, item.image(), 320); space(row, 15);
                LinearLayout copy = col();
                copy.addView(small(item.series() ? "SERIES" : "MOVIE")); space(copy, 6);
                TextView title = txt(item.title, 18, white, true); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title); space(copy, 5);
                TextView meta = txt(item.facts(), 13, muted, false); meta.setMaxLines(2); meta.setEllipsize(TextUtils.TruncateAt.END); copy.addView(meta);
                row.addView(copy, new LinearLayout.LayoutParams(0, h, 1));
                ImageView open = new ImageView(Main.this); open.setImageResource(res("back")); open.setRotation(180); open.setColorFilter(muted);
                row.addView(open, u(20), u(20));
                press(row, () -> detail(item)); return row; } });
        // Also wired at list level, in addition to each row's own press action.
        list.setOnItemClickListener((adapter, view, position, id) -> detail(items.get(position)));
        parent.addView(list, w, w); enter(list, 12);
    }

    /**
     * Columns are max(3, width / 122): a 411dp screen gives 3, an 800dp screen 6. Card width is
     * the screen width minus 18dp insets and 10dp gaps, split evenly, so 411dp gives (411 − 36 −
     * 20) / 3 = 118dp.
     */
    void grid(LinearLayout parent, List<Catalog.Item> data) {
        GridView grid = new GridView(this);
        // Integer division means any width below 488dp stays at three columns.
        int columns = Math.max(3, getResources().getConfiguration().screenWidthDp / 122), gap = 10, inset = 18;
        // Uses the same dp figures as the padding and spacing so cards fill a row exactly.
        int width = (getResources().getConfiguration().screenWidthDp - inset * 2 - (columns - 1) * gap) / columns;
        grid.setNumColumns(columns); grid.setHorizontalSpacing(u(gap)); grid.setVerticalSpacing(u(12));
        grid.setSelector(new ColorDrawable(0)); grid.setVerticalScrollBarEnabled(false); pad(grid, inset, 10);
        grid.setClipToPadding(false);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return data.size(); } public Catalog.Item getItem(int position) { return data.get(position); }
            public long getItemId(int position) { return position; }
            // Builds a new card for every position without reusing views.
            public View getView(int position, View reused, android.view.ViewGroup parent) { return card(data.get(position), width); } });
        parent.addView(grid, w, w);
    }

    /**
     * Builds the Search or Live TV page: search field with clear button, category chips, and a
     * body refilled by render whenever the text or category changes.
     */
    void search(LinearLayout parent, boolean television) {
        header(parent, television ? "Live TV" : "Search", television ? guide.length() + " CHANNELS" : "");
        EditText field = new EditText(this); queryField = field; field.setSingleLine(); field.setTextSize(16);
        field.setHint(television ? "Find a channel" : "Movies, series and anime");
        field.setTextColor(white); field.setHintTextColor(muted);
        field.setBackground(shape(panel, 16, 0)); pad(field, 15, 0);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setCompoundDrawables(symbol("nav1", muted, 20), null, null, null);
        field.setCompoundDrawablePadding(u(10));
        // Tab index 1 or 2, the slot in queries and categories, so each tab keeps its own query
        // and filter.
        int state = television ? 2 : 1;
        FrameLayout searchBox = new FrameLayout(this); searchBox.addView(field, w, w);
        // 46dp of end padding leaves room for the clear button laid over the field's right edge.
        field.setPaddingRelative(u(14), 0, u(46), 0);
        TextView clear = action("clear", "Clear search", () -> {
            field.setText(""); keyboard(true, field); });
        clear.setBackground(null);
        searchBox.addView(clear, new FrameLayout.LayoutParams(u(48), u(48), Gravity.CENTER_VERTICAL | Gravity.END));
        // The saved query is restored before the text watcher is attached, so this setText does
        // not trigger a render; the explicit call further down does.
        field.setText(queries[state]); field.setSelection(field.length());
        LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(w, u(52));
        fieldLayout.setMargins(u(18), 0, u(18), u(14)); parent.addView(searchBox, fieldLayout);
        LinearLayout chips = rail(parent); LinearLayout body = col(); parent.addView(body, w, w);
        String[] filters = television ? new String[] { "All", "Sports", "Events", "Movies", "Cartoons", "News", "Entertainment" }
            : new String[] { "All", "Movies", "Series", "Anime", "Free" };
        // current holds the chosen category index inside the lambdas; render copies it back to
        // categories.
        final int[] current = { categories[state] }; final Runnable[] render = new Runnable[1];
        // Every run stores the query and category, rebuilds the chips, bumps revision and clears
        // the body. The stamp it takes is how later async steps know they are still wanted.
        render[0] = () -> { clear.setVisibility(field.length() == 0 ? View.GONE : View.VISIBLE);
            queries[state] = field.getText().toString();
            categories[state] = current[0]; chips.removeAllViews();
            for (int i = 0; i < filters.length; i++) { final int choice = i; chips.addView(chip(filters[i], current[0] == i,
                    () -> { keyboard(false, field); current[0] = choice; render[0].run(); })); space(chips, 8); }
            // Trimmed and lowercased so matching ignores case and surrounding spaces.
            final String query = field.getText().toString().trim().toLowerCase(Locale.ROOT);
            // This stamp invalidates every earlier debounced search, pending result and schedule
            // read.
            final int stamp = ++revision; body.removeAllViews(); art.pool.getQueue().clear();
            enter(body, 7);
            // On Live TV, any schedule WebView from a previous render is torn down first; category
            // 2 (Events) loads the live schedule and the other categories filter the channel guide
            // by label.
            if (television) { stopSchedule();
                if (current[0] == 2) events(body, query, stamp);
                else channels(body, query, filters[current[0]]); return; }
            final int category = current[0];
            // Category index picks the list: 0 all, 1 movies, 2 series, 3 anime, 4 free.
            List<Catalog.Item> source = Arrays.asList(all, movies, shows, anime, free).get(category);
            // With no query, All shows the picks shelf and the other categories show their whole
            // list.
            if (query.isEmpty()) { grid(body, category == 0 ? picks : source); return; }
            // Debounce typing. Local matches render first; remote matches are
            // added afterwards while the stamp is still current.
            handler.postDelayed(() -> { if (stamp != revision) return;
                // Local matching runs on a worker; matches are deduplicated by token with the
                // first match kept.
                io.execute(() -> {
                    // The map is changed again after the first post, so each post gets its own
                    // copy of the values.
                    LinkedHashMap<String, Catalog.Item> matches = new LinkedHashMap<>();
                    for (Catalog.Item item : Catalog.search(query, source))
                        matches.putIfAbsent(item.token(), item);
                    results(body, stamp, new ArrayList<>(matches.values()));
                    // Remote lookup runs only for the All category with at least two characters
                    // typed.
                    if (category != 0 || query.length() < 2) return;
                    try {
                        List<Catalog.Item> provider = Catalog.parse(Catalog.get("/api?type=all&q=" +
                            java.net.URLEncoder.encode(query, "UTF-8")).optJSONArray("results"));
                        // Remote titles are appended after the local ones, and the grid is redrawn
                        // only if at least one new token arrived; any failure keeps the local
                        // results.
                        int before = matches.size();
                        for (Catalog.Item item : provider) matches.putIfAbsent(item.token(), item);
                        if (matches.size() > before)
                            results(body, stamp, new ArrayList<>(matches.values()));
                    } catch (Exception ignored) {}
                }); }, 230); };
        // Only afterTextChanged is used; every edit re-renders the page.
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int added) {}
            public void onTextChanged(CharSequence text, int start, int lost, int added) {}
            public void afterTextChanged(Editable text) { render[0].run(); } });
        // The search key only hides the keyboard, because results already follow the text;
        // returning true stops the default action.
        field.setOnEditorActionListener((view, action, event) -> { keyboard(false, view); return true; });
        render[0].run();
        // Live TV opens without the keyboard so the channel list stays visible.
        if (!television) keyboard(true, field);
    }

    /**
     * Posts a results grid, or the no-matches state, unless a newer render or a destroyed activity
     * has made the stamp stale.
     */
    void results(LinearLayout body, int stamp, List<Catalog.Item> matches) {
        // Checked on the UI thread, where revision is changed, so a render that started in between
        // always wins.
        runOnUiThread(() -> { if (stamp != revision || isDestroyed()) return;
            body.removeAllViews();
            if (matches.isEmpty()) empty(body, "No matches", "Try a different title or filter.", "nav1");
            else grid(body, matches); });
    }

    /**
     * Lists guide channels whose category equals the chip label (any for All) and whose lowercased
     * name contains the query; an empty query matches every name.
     */
    void channels(LinearLayout body, String query, String category) {
        ArrayList<String> feeds = new ArrayList<>(), names = new ArrayList<>();
        // Order follows the JSON object's key iteration; feeds and names stay index-aligned for
        // the player intent.
        Iterator<String> keys = guide.keys();
        while (keys.hasNext()) { String feed = keys.next(); JSONArray value = guide.optJSONArray(feed);
            String name = value.optString(0);
            // Category is compared exactly against entry 1 of the channel's array.
            if ((category.equals("All") || category.equals(value.optString(1)))
                    && name.toLowerCase(Locale.ROOT).contains(query)) { feeds.add(feed); names.add(name); } }
        // No matches shows an empty state instead of a list.
        if (feeds.isEmpty()) { empty(body, "No channels", "Try another category.", "nav2"); return; }
        ListView list = new ListView(this); pad(list, 18, 8);
        list.setDivider(new ColorDrawable(0x10FFFFFF)); list.setDividerHeight(1);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return feeds.size(); } public String getItem(int position) { return feeds.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View reused, android.view.ViewGroup parent) {
                LinearLayout row = row(); pad(row, 0, 12);
                ImageView logo = new ImageView(Main.this);
                logo.setBackground(shape(white, 12, 0)); pad(logo, 6, 5);
                row.addView(logo, u(64), u(50));
                // The logo file name is the channel key from its tenth character on; a key shorter
                // than nine characters, a missing file or a failed decode all go to the initials
                // fallback.
                try (java.io.InputStream image = getAssets().open("logos/" + feeds.get(position).substring(9) + ".png")) {
                    logo.setImageBitmap(BitmapFactory.decodeStream(image)); }
                catch (Exception missing) {
                    // The logo view is swapped for a tile showing the first two characters of the
                    // channel name, or fewer if the name is shorter.
                    row.removeView(logo);
                    TextView initials = txt(names.get(position).substring(0, Math.min(2, names.get(position).length())), 16, purple, true);
                    initials.setGravity(Gravity.CENTER); initials.setBackground(shape(panel, 12, 0));
                    row.addView(initials, u(64), u(50)); }
                space(row, 14);
                LinearLayout text = col();
                text.setPadding(0, 0, u(10), 0);
                text.addView(txt(names.get(position), 15, white, true)); space(text, 4);
                text.addView(txt(guide.optJSONArray(feeds.get(position)).optString(1), 13, muted, false));
                row.addView(text, new LinearLayout.LayoutParams(0, h, 1));
                ImageView play = new ImageView(Main.this); play.setImageResource(res("play"));
                play.setColorFilter(purple); play.setBackground(shape(panel, 18, 0));
                pad(play, 10, 10); row.addView(play, u(34), u(34));
                return row; } });
        // Passes the whole filtered channel list and the tapped index, so the player can move
        // between neighbouring channels.
        list.setOnItemClickListener((adapter, view, position, id) -> launch(new Intent(this, Tuner.class)
            .putStringArrayListExtra("paths", feeds).putStringArrayListExtra("names", names).putExtra("index", position)));
        body.addView(list, w, w);
    }

    /**
     * Removes and destroys the schedule WebView if one exists; calling it with none open does
     * nothing.
     */
    void stopSchedule() { if (schedule != null) { root.removeView(schedule); schedule.destroy(); schedule = null; } }

    /**
     * Shows a loading heading, then after 300ms, if the render is still current, creates a hidden
     * WebView, loads the schedule page and starts polling it with readEvents.
     */
    void events(LinearLayout body, String query, int stamp) {
        heading(body, "Loading events…");
        // A hidden 1×1 WebView loads the schedule page.
        handler.postDelayed(() -> { if (stamp != revision) return;
            // Creation can throw when no WebView is available on the device, so Throwable is
            // caught and a message is shown instead.
            try { schedule = new WebView(this); }
            catch (Throwable unavailable) { body.removeAllViews(); heading(body, "WebView unavailable"); return; }
            // Fully transparent and one pixel square, attached to root because it only needs to
            // run the page, not show it.
            schedule.setAlpha(0); root.addView(schedule, 1, 1);
            WebSettings settings = schedule.getSettings();
            // Scripts and DOM storage let the page render its list; images are blocked, and file
            // and content access are turned off.
            settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            settings.setBlockNetworkImage(true); settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false); settings.setSupportMultipleWindows(true);
            schedule.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Block main-frame navigation and any non-https subframe load.
                    return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme()); }
                // Returning true reports that the crash is handled so the app keeps running; only
                // the current schedule is torn down.
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (view == schedule) stopSchedule(); return true; } });
            // Polling starts at once with attempt 0; each read waits 850ms first.
            schedule.loadUrl("https://tim-streams.com/streams"); readEvents(body, query, stamp, 0);
        }, 300);
    }

    /**
     * Polls the schedule page every 850ms until it yields valid event rows or 16 reads have been
     * made, then stops the WebView and shows the events matching query.
     */
    void readEvents(LinearLayout body, String query, int stamp, int attempt) {
        handler.postDelayed(() -> {
            // Stops quietly when the WebView has been torn down or a newer render has taken over.
            if (schedule == null || stamp != revision) return;
            // The script takes at most 400 same-origin links whose path starts with /watch/ and
            // turns each into its path followed by the last three non-empty trimmed lines of its
            // text.
            schedule.evaluateJavascript("JSON.stringify(Array.from(document.links).filter(a=>a.origin===location.origin&&a.pathname.startsWith('/watch/')).slice(0,400).map(a=>[a.pathname,...a.innerText.trim().split('\\n').map(x=>x.trim()).filter(Boolean).slice(-3)]))",
                value -> {
                    // Checked again because the script result arrives later, after a possible page
                    // or filter change.
                    if (schedule == null || stamp != revision) return;
                    ArrayList<String> feeds = new ArrayList<>(), names = new ArrayList<>();
                    LinearLayout list = col(); pad(list, 18, 12); boolean found = false;
                    // The callback value is the JSON encoding of the string the script returned,
                    // so it is decoded once into that string and then parsed as the array. A value
                    // that is not a string fails the cast and is treated as no rows.
                    try { JSONArray rows = new JSONArray((String) new JSONTokener(value).nextValue());
                        for (int i = 0; i < rows.length(); i++) { JSONArray event = rows.getJSONArray(i);
                            // Only rows with a path and exactly three text lines, and a path
                            // matching the allowed pattern, are kept.
                            if (event.length() != 4 || !event.optString(0).matches("/watch/[a-zA-Z0-9_%-]{1,220}/?")) continue;
                            // found becomes true for any valid row, even one the query then
                            // filters out, so polling stops once the page has loaded.
                            found = true; String title = event.optString(2), status = event.optString(1);
                            // Title and status are searched together; an empty query keeps every
                            // event.
                            if (!(title + " " + status).toLowerCase(Locale.ROOT).contains(query)) continue;
                            int position = feeds.size(); feeds.add(event.optString(0)); names.add(title);
                            LinearLayout item = col(); pad(item, 16, 14);
                            item.setBackground(shape(panel, 18, 0));
                            item.addView(txt(status + "   •   " + event.optString(3), 12,
                                "LIVE".equalsIgnoreCase(event.optString(3)) ? 0xFF7CE9BD : purple, true));
                            space(item, 6); item.addView(txt(title, 16, white, true));
                            press(item, () -> launch(new Intent(this, Tuner.class).putExtra("sports", true)
                                .putStringArrayListExtra("paths", feeds).putStringArrayListExtra("names", names)
                                .putExtra("index", position)));
                            list.addView(item, w, h); space(list, 10); }
                    } catch (Exception ignored) {}
                    // Without any valid row the page is read again, up to attempt 15.
                    if (!found && attempt < 15) { readEvents(body, query, stamp, attempt + 1); return; }
                    // The WebView is destroyed once rows are found or attempts run out, so it
                    // never stays loaded behind the list.
                    stopSchedule(); body.removeAllViews();
                    if (feeds.isEmpty()) heading(body, found ? "No matching events" : "Schedule unavailable");
                    else body.addView(scroll(list), w, w);
                });
        }, 850);
    }

    /**
     * Hides the keyboard, starts the activity so that its result returns, and replaces the default
     * transition with the app's player_in animation and a fade-out.
     */
    void launch(Intent intent) { keyboard(false, root); startActivityForResult(intent, 1);
        overridePendingTransition(getResources().getIdentifier("player_in", "anim", getPackageName()),
            android.R.anim.fade_out); }

    java.util.TreeMap<Integer, java.util.TreeMap<Integer, String>> seasons(Catalog.Item item) {
        // Episodes come from the series.bin entry with the same tmdb number when one exists,
        // otherwise from the item itself.
        Catalog.Item episodeCatalog = index.get(item.tmdb);
        return episodeLists.computeIfAbsent(item, key ->
            Catalog.seasons(episodeCatalog == null ? item.episodes : episodeCatalog.episodes));
    }

    /**
     * Player's result asks for the same episode with the other player (switch), or for the
     * neighbouring episode of the sheet's list with the same player (next); Tuner's and Sports'
     * results carry neither.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (result != RESULT_OK || data == null || playing == null) return;
        boolean alt = data.getBooleanExtra("alt", false), next = data.getBooleanExtra("next", true);
        if (data.getBooleanExtra("switch", false)) { play(playing, playingEpisode, !alt, false); return; }
        if (!data.hasExtra("next")) return;
        java.util.TreeMap<Integer, java.util.TreeMap<Integer, String>> seasons = seasons(playing);
        int season = playingEpisode[0]; java.util.TreeMap<Integer, String> episodes = seasons.get(season);
        Integer episode = episodes == null ? null : next ? episodes.higherKey(playingEpisode[1]) : episodes.lowerKey(playingEpisode[1]);
        // Past a season's end comes the next season's first episode, or the previous one's last.
        if (episode == null) { Map.Entry<Integer, java.util.TreeMap<Integer, String>> other = next ? seasons.higherEntry(season) : seasons.lowerEntry(season);
            if (other == null) return; season = other.getKey(); episode = next ? other.getValue().firstKey() : other.getValue().lastKey(); }
        play(playing, new int[] { season, episode }, alt, false);
    }

    /**
     * Opens the title's detail sheet over the whole screen, or does nothing if a sheet is already
     * open. It builds the cover, play and save bar, season and episode pickers, and optional
     * Hindi, second-player and trailer buttons, then may refresh them from a metadata fetch.
     */
    void detail(final Catalog.Item item) {
        // listBefore lets close() tell whether My list must be rebuilt after saves made in the
        // sheet.
        listBefore = saved.size(); if (sheet != null) return;
        keyboard(false, root);
        // sheet is set at once so a second tap during the opening animation is ignored.
        LinearLayout content = col(); ScrollView panel = scroll(content); sheet = panel;
        sheet.setBackgroundColor(bg); sheet.setClickable(true);
        root.addView(sheet, w, w);
        // When opened from a card still on screen, the sheet grows from 82% around that card's
        // centre, found from window positions relative to root; otherwise it rises 42dp.
        if (origin != null && origin.isAttachedToWindow()) {
            int[] sheetAt = new int[2], rootAt = new int[2];
            origin.getLocationInWindow(sheetAt); root.getLocationInWindow(rootAt);
            // The pivot is the card centre measured in the sheet's own coordinates, which match
            // root's because the sheet fills root.
            sheet.setPivotX(sheetAt[0] - rootAt[0] + origin.getWidth() / 2f);
            sheet.setPivotY(sheetAt[1] - rootAt[1] + origin.getHeight() / 2f);
            sheet.setScaleX(.82f); sheet.setScaleY(.82f); sheet.setAlpha(0);
            sheet.animate().alpha(1).scaleX(1).scaleY(1).setDuration(370).setInterpolator(ease).start();
        } else enter(sheet, 42);
        // The page behind shrinks slightly and dims to 40% while the sheet is open; close()
        // reverses it.
        stage.animate().scaleX(.955f).scaleY(.955f).alpha(.4f).setDuration(280).setInterpolator(ease).start();
        FrameLayout cover = hero(item, item.series() ? "SERIES" : "MOVIE", false);
        content.addView(cover, w, u(342));
        // The cover poster moves at 18% of the sheet's scroll.
        sheet.setOnScrollChangeListener((view, x, y, oldX, oldY) -> cover.getChildAt(0).setTranslationY(y * .18f));
        TextView close = action("back", "Back", this::close);
        FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(u(48), u(48));
        closeLayout.setMargins(u(16), u(12), 0, 0); cover.addView(close, closeLayout);

        LinearLayout body = col(); pad(body, 18, 10); content.addView(body, w, h);
        LinearLayout bar = row(), variants = row(); body.addView(bar, w, h); body.addView(variants, w, h);
        enter(body, 22);
        TextView overview = txt(item.desc, 15, 0xFFC3C2CE, false);
        overview.setLineSpacing(u(4), 1); pad(overview, 0, 18); body.addView(overview, w, h);

        LinearLayout specialVariants = col(); body.addView(specialVariants, w, h);
        java.util.TreeMap<Integer, java.util.TreeMap<Integer, String>> seasons = seasons(item);
        // Starts from the remembered season and episode, defaulting to 1 and 1.
        int[] chosen = { prefs.getInt("s" + item.token(), 1), prefs.getInt("e" + item.token(), 1) };
        final Runnable[] render = new Runnable[1];
        render[0] = () -> { bar.removeAllViews(); variants.removeAllViews(); specialVariants.removeAllViews();
            // render rebuilds the bar and pickers from chosen; out-of-range choices are first
            // moved to the lowest existing season, then that season's lowest episode.
            if (item.series() && !seasons.isEmpty()) {
                if (!seasons.containsKey(chosen[0])) chosen[0] = seasons.firstKey();
                if (!seasons.get(chosen[0]).containsKey(chosen[1])) chosen[1] = seasons.get(chosen[0]).firstKey();
                // Two pickers, season and episode; the episode list always comes from the
                // currently chosen season.
                for (int choice = 0; choice < 2; choice++) { String label = choice == 0 ? "Season" : "Episode"; final int which = choice;
                    variants.addView(pill(label + " " + chosen[which] + "  ▾", false, () -> {
                        ArrayList<Integer> values = new ArrayList<>(which == 0 ? seasons.keySet() : seasons.get(chosen[0]).keySet());
                        String[] names = new String[values.size()];
                        for (int i = 0; i < names.length; i++) names[i] = label + " " + values.get(i) + (which == 0 ? "" : "  " + seasons.get(chosen[0]).get(values.get(i)));
                        // Picking a season resets the episode to that season's first; either pick
                        // re-renders the buttons.
                        picker(label, names, values.indexOf(chosen[which]), row -> { chosen[which] = values.get(row);
                            if (which == 0) chosen[1] = seasons.get(chosen[0]).firstKey(); render[0].run(); }); }),
                    new LinearLayout.LayoutParams(0, u(46), 1));
                    if (choice == 0) space(variants, 8); }
                variants.setPadding(0, u(12), 0, 0);
            }
            // Series with episode data show the chosen season and episode on the Play button, e.g.
            // Play S2 E5.
            bar.addView(pill(item.series() && !seasons.isEmpty() ? "▶   Play S" + chosen[0] + "  E" + chosen[1] : "▶   Play", true, () -> play(item, chosen, false, false)),
                new LinearLayout.LayoutParams(0, u(50), 1)); space(bar, 10); bar.addView(saveButton(item), u(48), u(48));
            // The Hindi option appears for titles Hindi.matches recognises and for the hand-built
            // anime entry.
            if (Hindi.matches(item.title + " " + item.original) || item.tmdb == 1542261) {
                // Stored Hindi video ids are keyed per title, and per season and episode for
                // series.
                String key = Hindi.key(item.id, item.tmdb, item.series(), chosen[0], chosen[1]);
                // The dual-audio Doraemon movie always has a known Hindi video.
                String dub = !item.series() && (item.tmdb == 1542261 || item.id.equals("tt38201958")) ? "v7e5c6e" :
                    prefs.getString(key, "");
                // A known dub plays directly; a series without one gets a button that opens its
                // family's Hindi episode list.
                if (!dub.isEmpty() || item.series()) {
                    // The family label is chosen by a substring check on the normalized title;
                    // anything else gets the second label.
                    String family = Hindi.normalize(item.title + " " + item.original).contains("shinchan") ?
                        "Shinchan" : "Doraemon";
                    TextView play = dub.isEmpty() ?
                        pill(family + "  ·  Hindi episodes", true, () -> hindiEpisodes(family)) :
                        pill("▶   Play in Hindi", true, () -> playDub(item, dub));
                    specialVariants.addView(play, w, u(48)); space(specialVariants, 10); }
            }
            LinearLayout extras = row(); specialVariants.addView(extras, w, h);
            // The second player is offered only for titles played by tmdb number, not those with a
            // direct video id.
            if (item.full.isEmpty() && item.tmdb > 0) {
                extras.addView(pill("Player 2", false, () -> play(item, chosen, true, false)),
                    new LinearLayout.LayoutParams(0, u(48), 1)); space(extras, 10); }
            // The trailer button needs an id of exactly 11 letters, digits, underscores or
            // hyphens.
            if (item.trailer.matches("[A-Za-z0-9_-]{11}")) extras.addView(pill("▷   Trailer", false,
                () -> play(item, chosen, false, true)), new LinearLayout.LayoutParams(0, u(48), 1)); };
        render[0].run();
        // Fetch fuller metadata for IMDb titles and refresh this sheet in place.
        if (item.id.matches("tt[0-9]+") && (item.series() || item.desc.isEmpty() || item.tmdb == 0)) io.execute(() -> {
            try {
                JSONObject detail = Catalog.get("/title?type=" + (item.series() ? "series" : "movie") + "&id=" + item.id);
                // The fetched title is parsed into a separate item and only some of its fields are
                // copied over on the UI thread.
                Catalog.Item meta = new Catalog.Item(detail);
                JSONArray live = detail.optJSONArray("episodes");
                java.util.TreeMap<Integer, java.util.TreeMap<Integer, String>> liveSeasons = new java.util.TreeMap<>();
                if (live != null) for (int i = 0; i < live.length(); i++) { JSONArray episode = live.getJSONArray(i);
                    // Episodes with a season or episode number of zero or less are skipped.
                    if (episode.getInt(0) <= 0 || episode.getInt(1) <= 0) continue;
                    liveSeasons.computeIfAbsent(episode.getInt(0), k -> new java.util.TreeMap<>()).put(episode.getInt(1),
                        episode.optString(2)); }
                // Dropped if this sheet has been closed or replaced, or the activity destroyed,
                // before the fetch returned.
                runOnUiThread(() -> { if (sheet != panel || isDestroyed()) return;
                    // If both sides have tmdb numbers and they differ, the response is treated as
                    // a different title and ignored.
                    if (item.tmdb > 0 && meta.tmdb > 0 && item.tmdb != meta.tmdb) return;
                    if (item.tmdb == 0) item.tmdb = meta.tmdb;
                    if (!meta.desc.isEmpty()) overview.setText(item.desc = meta.desc);
                    if (!meta.trailer.isEmpty()) item.trailer = meta.trailer;
                    // Episode lists are filled only when none were found before: first from the
                    // response, then from series.bin under the newly learned tmdb number.
                    if (seasons.isEmpty()) seasons.putAll(liveSeasons);
                    if (seasons.isEmpty() && index.containsKey(item.tmdb)) seasons.putAll(Catalog.seasons(index.get(item.tmdb).episodes));
                    render[0].run(); });
            } catch (Exception ignored) {} });
    }

    /**
     * Records the title as last played, so Home leads with it, then opens the Hindi player for the
     * given video.
     */
    void playDub(Catalog.Item item, String video) {
        prefs.edit().putString("last", item.save().toString()).apply();
        launch(new Intent(this, Sports.class).putExtra("hindi", true)
            .putExtra("video", video).putExtra("title", item.title));
    }

    /**
     * A rail of Hindi dub cards, one per Dubs.episodes entry: index 0 is the name, 1 a label, 2 a
     * detail line, and 3 the video id used for the thumbnail and playback.
     */
    void hindiRail(LinearLayout parent) {
        heading(parent, "Play in Hindi"); LinearLayout rail = rail(parent);
        // Each card is 206 by 127 dp with a 12dp gap.
        for (String[] feature : Dubs.episodes) {
            FrameLayout card = new FrameLayout(this); card.setBackground(shape(panel, 16, 0));
            card.setClipToOutline(true); ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(poster, w, w);
            // The thumbnail address is looked up in thumbs by video id; an unknown id gives an
            // empty string.
            art.load(poster, thumbs.optString(feature[3]), 420);
            shade(card, 0x12000000, 0x36000000, 0xF9070710);
            LinearLayout text = col(); pad(text, 12, 10); TextView name = txt(feature[0], 16, white, true);
            // The label is shown only when it starts with Season or equals one of two fixed
            // labels; otherwise Hindi audio is shown. Any Movie prefix is removed from the detail
            // line.
            text.addView(name); text.addView(txt((feature[1].startsWith("Season") || feature[1].equals("Shifting Machine") ||
                    feature[1].equals("Undersea Devil") ? feature[1] : "Hindi audio") + "   ·   " +
                    feature[2].replace("Movie  ·  ", ""), 11, 0xFFE6E4EF, false));
            card.addView(text, new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM));
            ImageView badge = new ImageView(this); badge.setImageResource(res("play"));
            pad(badge, 7, 7); badge.setBackground(shape(0xAD11121C, 20, 0));
            FrameLayout.LayoutParams badgeAt = new FrameLayout.LayoutParams(u(30), u(30), Gravity.TOP | Gravity.RIGHT);
            badgeAt.setMargins(0, u(10), u(10), 0); card.addView(badge, badgeAt);
            card.setContentDescription("Play " + feature[0] + " " + feature[1] + " in Hindi, " + feature[2]);
            press(card, () -> openHindi(feature[3]));
            rail.addView(card, u(206), u(127)); space(rail, 12); }
    }

    /**
     * Shows a bottom-sheet dialog listing rows with active highlighted (−1 highlights none);
     * tapping a row dismisses the dialog and then passes the row index to choose.
     */
    void picker(String label, String[] rows, int active, Choose choose) {
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheetBody = col(); sheetBody.setBackground(shape(0xFF181821, 26, 0));
        pad(sheetBody, 18, 16);
        View grabber = new View(this); grabber.setBackground(shape(0xFF555564, 4, 0));
        LinearLayout.LayoutParams grabberLayout = new LinearLayout.LayoutParams(u(40), u(4));
        grabberLayout.gravity = Gravity.CENTER; sheetBody.addView(grabber, grabberLayout); space(sheetBody, 16);
        sheetBody.addView(txt(label, 23, white, true)); space(sheetBody, 12);
        ListView list = new ListView(this); list.setDivider(null); list.setSelector(new ColorDrawable(0));
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(new BaseAdapter() { public int getCount() { return rows.length; }
            public String getItem(int position) { return rows[position]; } public long getItemId(int position) { return position; }
            public View getView(int position, View reused, android.view.ViewGroup parent) { TextView row = txt(rows[position], 15,
                    position == active ? purple : white, position == active); pad(row, 16, 12);
                    row.setMinHeight(u(54));
                    if (position == active) { row.setBackground(shape(0xFF322C47, 14, 0));
                        row.setCompoundDrawables(null, null, symbol("check", purple, 20), null); }
                    return row; } });
        // Dismissed before the callback, because the callback may rebuild the views that opened
        // this dialog.
        list.setOnItemClickListener((adapter, view, position, id) -> { dialog.dismiss(); choose.pick(position); });
        // Cap the list height so long lists scroll inside the sheet.
        sheetBody.addView(list, w, Math.min(u(54) * rows.length,
            u(getResources().getConfiguration().screenHeightDp * .56f)));
        // The dialog window is transparent so only the rounded sheet shows, anchored to the bottom
        // with the content behind dimmed to 65%.
        dialog.setContentView(sheetBody); Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0)); window.setGravity(Gravity.BOTTOM);
        window.setDimAmount(.65f);
        // Use the app's own sheet animation instead of the default dialog fade.
        window.setWindowAnimations(getResources().getIdentifier("SheetMotion", "style", getPackageName()));
        // The width is set to match-parent after show, once the window exists at full size.
        dialog.show(); window.setLayout(w, h);
        // Scrolls so the highlighted row sits about two rows below the top; 0 when nothing is
        // active.
        list.setSelection(Math.max(0, active - 2));
    }

    /**
     * The player title comes from the matching Dubs entry, the last match if several share the id,
     * or plain Hindi; ids that fail Hindi.valid open nothing.
     */
    void openHindi(String video) { String selected = "Hindi";
        for (String[] feature : Dubs.episodes) if (feature[3].equals(video)) selected = feature[0] + "   ·   Hindi";
        // Checked after the title lookup, so an invalid id returns without launching anything.
        if (!Hindi.valid(video)) return;
        launch(new Intent(this, Sports.class).putExtra("hindi", true).putExtra("video", video).putExtra("title", selected)); }

    /**
     * Lists every dub of one family except the fixed movie id, which has its own play button, in a
     * picker with no row marked.
     */
    void hindiEpisodes(String family) {
        ArrayList<String> names = new ArrayList<>(), ids = new ArrayList<>();
        // names and ids stay index-aligned so the picked row maps straight to its video id.
        for (String[] feature : Dubs.episodes)
            if (feature[0].equals(family) && !feature[3].equals("v7e5c6e")) {
                names.add("▶   " + feature[1] + "   ·   " + feature[2]); ids.add(feature[3]); }
        picker(family + "  ·  Hindi", names.toArray(new String[0]), -1, row -> openHindi(ids.get(row))); }

    /**
     * Builds the player address and a progress key, remembers season, episode and last title for
     * non-trailer plays, and opens Player.
     */
    void play(Catalog.Item item, int[] chosen, boolean player2, boolean trailer) {
        int season = chosen[0], episode = chosen[1];
        // A trailer id, or else a direct video id, takes priority over any tmdb-based address.
        String full = trailer ? item.trailer : item.full;
        if (full.isEmpty() && item.tmdb <= 0) { toast("No player ID available for this title."); return; }
        String detail = item.series() ? "/" + season + "/" + episode : "";
        // Direct ids use an embed address; tmdb titles use the default provider, or the second one
        // when player2 is set. Series add season and episode to the path, e.g. tv/<tmdb>/2/5.
        String type = item.series() ? "tv/" : "movie/", target = !full.isEmpty() ?
            "https://www.youtube-nocookie.com/embed/" + full + "?autoplay=1&playsinline=1" :
            player2 ?
            "https://vsembed.ru/embed/" + type + item.tmdb + detail :
            "https://www.vidy.st/" + type + item.tmdb + detail +
            "?color=C2AFFF&autoplay=true&episodeSelector=true&nextEpisode=true&autoplayNextEpisode=false";
        // The key separates titles, episodes and trailers, e.g. token + "/2/5" for season 2
        // episode 5, or token + ".trailer".
        String key = item.token() + detail + (trailer ? ".trailer" : "");
        // Saved position read from prefs under time. plus the key, 0 when none.
        int progress = prefs.getInt("time." + key, 0);
        // Resume is passed only to the default provider, and only after more than 8 saved: a
        // stored 120 appends &progress=120 after its existing query string.
        if (progress > 8 && !player2 && full.isEmpty()) target += "&progress=" + progress;
        // Trailers do not update the remembered episode or the last-played title.
        if (!trailer) prefs.edit().putInt("s" + item.token(), season)
            .putInt("e" + item.token(), episode).putString("last", item.save().toString()).apply();
        playing = item; playingEpisode = new int[] { season, episode };
        launch(new Intent(this, Player.class).putExtra("url", target).putExtra("key", key).putExtra("name", item.title)
            .putExtra("series", item.series() && !trailer).putExtra("alt", player2));
    }

    /**
     * sheet is cleared first so detail() can open a new sheet during the closing animation. The
     * view is removed from root when its animation ends.
     */
    void close() { if (sheet == null) return; ScrollView view = sheet; sheet = null;
        stage.animate().scaleX(1).scaleY(1).alpha(1).setDuration(260).setInterpolator(ease).start();
        // Closing toward a card shrinks the sheet in place; otherwise it slides 48dp down as it
        // fades.
        boolean collapseToCard = origin != null; origin = null;
        // After the animation is set up, My list is rebuilt if the saved count changed while the
        // sheet was open.
        view.animate().scaleX(collapseToCard ? .85f : 1).scaleY(collapseToCard ? .85f : 1)
            .translationY(collapseToCard ? 0 : u(48)).alpha(0)
            .setInterpolator(ease).setDuration(225).withEndAction(() -> root.removeView(view)); if (tab == 3 && listBefore != saved.size()) page(3); }

    /**
     * Back closes the sheet first, then returns to Home from other tabs, and only on Home leaves
     * the activity.
     */
    @Override public void onBackPressed() { if (sheet != null) close(); else if (tab != 0) page(0); else super.onBackPressed(); }
    /**
     * Bumping revision turns any posted callback that still runs into a no-op, and shutdownNow
     * interrupts running background work.
     */
    @Override protected void onDestroy() { stopSchedule(); revision++; art.close(); io.shutdownNow(); super.onDestroy(); }

    /**
     * Frame for the hero slides that takes over horizontal swipes from the vertical scroll view
     * and turns them into next or previous feature.
     */
    class Gallery extends FrameLayout {
        Gallery() { super(Main.this); }
        /**
         * Children such as the slide's buttons receive taps until a move is clearly horizontal.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                x0 = event.getX(); y0 = event.getY(); swiping = false; }
            // A swipe starts after more than 13dp of horizontal travel that is over 1.5 times the
            // vertical travel; from then on the parent scroll view may not intercept.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - x0) > u(13) &&
                    Math.abs(event.getX() - x0) > Math.abs(event.getY() - y0) * 1.5) {
                getParent().requestDisallowInterceptTouchEvent(true); swiping = true; return true; }
            return false; }
        float x0, y0; boolean swiping;
        /**
         * Returns true while not swiping so a touch on the bare gallery keeps delivering its
         * events here.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (!swiping) return true;
            // The top child is the current slide; while dragging it follows the finger at 28% of
            // the distance.
            float drag = event.getX() - x0; View current = getChildAt(getChildCount() - 1);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) current.setTranslationX(drag * .28f);
            if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) { swiping = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // Releasing past 45dp changes slide: a drag of −60dp shows the next feature
                // entering from the right, a positive drag the previous one. A shorter drag or a
                // cancel springs the slide back over 180ms.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(drag) > u(45))
                    feature(featuredIndex + (drag < 0 ? 1 : -1), drag < 0 ? 1 : -1);
                else current.animate().translationX(0).setDuration(180).start(); }
            return true; } }
}
