/*
 * Drives the main activity end to end under Robolectric: library loading and Home, search, Live TV
 * channels and the event schedule, My list, the detail sheet, the addresses built for the player,
 * the results the player hands back, and the poster disk cache. Tests share state through the
 * "cinema" shared preferences, seeding keys before launch and reading them back after acting. The
 * static helpers here also serve the other test classes, for reaching the current page, switching
 * tabs, typing queries and picking dialog rows.
 */
package dev.jalledor.cinema;

import static dev.jalledor.cinema.Host.described;
import static dev.jalledor.cinema.Host.tap;
import static dev.jalledor.cinema.Host.text;
import static dev.jalledor.cinema.Host.texts;
import static dev.jalledor.cinema.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MainTest {
    /**
     * The preferences file these tests seed before launching Main and read back afterwards, under
     * keys such as list, last and time.*.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cinema", Activity.MODE_PRIVATE);
    }

    static View page(Main main) {
        // Takes the stage's last child as the page showing. With no children, getChildAt(-1)
        // returns null.
        return main.stage.getChildAt(main.stage.getChildCount() - 1);
    }

    static void tab(Main main, int index) {
        // The index follows nav's child order: these tests use 0 for Home, 1 for Search, 2 for
        // Live TV and 3 for My list. The 400 ms of looper time lets the switch finish before the
        // page is read.
        tap(main.nav.getChildAt(index));
        Host.later(400);
    }

    /** Types a query into the Search or Live TV field and lets the debounced search post back. */
    static void type(Main main, String query) {
        main.queryField.setText(query);
        // Advances the main looper's clock 300 ms so the delayed search can run before the caller
        // reads the page.
        Host.later(300);
    }

    /** Taps a row of the picker sheet that is showing. */
    static void pick(int row) {
        // Takes the first ListView in the latest dialog's window. row is a zero-based position, so
        // pick(1) chooses the second row.
        ListView list = (ListView) Host.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView).get(0);
        list.performItemClick(null, row, row);
        Host.later(100);
    }

    static Catalog.Item shelfItem(Main main, String title) {
        // Matches main.all by exact title. A missing title fails the test with the title as its
        // message.
        for (Catalog.Item item : main.all) if (item.title.equals(title)) return item;
        throw new AssertionError(title);
    }

    static String url(Activity from) {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so a
        // later call sees the next launch. With nothing started it returns null, and this throws.
        return shadowOf(from).getNextStartedActivity().getStringExtra("url");
    }

    @Test
    public void startLoadsTheLibraryAndShowsHome() throws Exception {
        Main main = Host.main();
        List<String> shown = texts(page(main));
        for (String part : Arrays.asList("STYLO", "SPOTLIGHT", "The Dark Knight", "Play in Hindi", "Movies", "Series",
                "Anime", "STYLO picks", "Free to watch", "Night of the Living Dead"))
            assertTrue(part, shown.contains(part));
        // Counts the Home views whose content description carries the 7:38 running time or marks a
        // play in Hindi; twelve are expected.
        assertEquals(12, Host.all(page(main), v -> String.valueOf(v.getContentDescription()).endsWith(", 7:38")
                || String.valueOf(v.getContentDescription()).contains(" in Hindi, ")).size());
        // The hand-built Doraemon film leads the anime shelf, and family.json's series take their
        // tmdb number from series.bin through their id.
        assertEquals("tt38201958", main.anime.get(0).id);
        assertEquals(57911, shelfItem(main, "Doraemon").tmdb);
        assertEquals("Crayon Shin-chan", main.anime.get(main.anime.size() - 1).title);
        // The series index entry for this tmdb number must count 26 × 2 = 52 episodes.
        assertEquals(26 * 2, main.index.get(57911).count);
    }

    @Test
    public void aBrokenLibraryShowsTheMessage() throws Exception {
        // Stores text that is not valid JSON under list before launch, so loading fails at
        // startup.
        prefs().edit().putString("list", "{not a list").commit();
        // Built directly rather than through Host.main, which waits for home to be set and would
        // fail here.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        until(() -> "Unable to load library".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.home);
    }

    @Test
    public void homeLeadsWithTheLastPlayedTitleSwipesAndGoesBack() throws Exception {
        Catalog.Item chernobyl = new Catalog.Item(new JSONObject("{\"name\":\"Chernobyl\",\"id\":\"tt7366338\",\"tmdb\":87108,\"type\":\"series\"}"));
        // Seeds last with a saved series so Home leads with it. That lead card plus the spotlight
        // items make five features.
        prefs().edit().putString("last", chernobyl.save().toString()).commit();
        Main main = Host.main();
        assertEquals(5, main.features.size());
        assertTrue(texts(main.gallery).containsAll(Arrays.asList("WATCH AGAIN", "Chernobyl")));
        // Five dots with a space after each, the first one the wide pill.
        assertEquals(10, main.dots.getChildCount());
        assertTrue(main.dots.getChildAt(0).getLayoutParams().width > main.dots.getChildAt(2).getLayoutParams().width);

        // A synthetic left swipe: down at x 700, moves to 600 and 300, up at 300, each 20 ms after
        // the last and all at y 300. The 400 px travel moves the gallery from feature 0 to feature
        // 1.
        long now = SystemClock.uptimeMillis();
        float[] xs = { 700, 600, 300, 300 };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 4; i++) main.gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, actions[i], xs[i], 300, 0));
        Host.later(500);
        assertEquals(1, main.featuredIndex);
        assertEquals("The Dark Knight", main.homeItem.title);
        assertTrue(texts(main.gallery).contains("SPOTLIGHT"));

        // Back unwinds in order: it closes the sheet first, then returns from another tab to tab
        // 0, and only on Home finishes the activity.
        tap(described(main.gallery, "Title details"));
        assertNotNull(main.sheet);
        main.onBackPressed();
        assertNull(main.sheet);
        tab(main, 3);
        main.onBackPressed();
        Host.later(400);
        assertEquals(0, main.tab);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchRanksEachCategoryAndDropsDuplicates() throws Exception {
        Main main = Host.main();
        tab(main, 1);
        // With no query, All shows the picks.
        assertTrue(texts(page(main)).contains("Stranger Things"));
        type(main, "breaking");
        until(() -> texts(page(main)).contains("Breaking Bad"));
        // Breaking Bad stands in picks, the series shelf and series.bin: it shows once.
        assertEquals(1, texts(page(main)).stream().filter("Breaking Bad"::equals).count());
        // Under "the" with the Movies filter, ranking must put one match ahead of the other, and a
        // title shown earlier must drop out because it is not a movie.
        type(main, "the");
        tap(text(page(main), "Movies"));
        Host.later(300);
        until(() -> texts(page(main)).contains("The Matrix"));
        List<String> shown = texts(page(main));
        assertTrue(shown.indexOf("The Matrix") < shown.indexOf("The Shawshank Redemption"));
        assertFalse(shown.contains("The Dark Knight"));
        tap(text(page(main), "Free"));
        Host.later(300);
        until(() -> texts(page(main)).contains("The General"));
        type(main, "zzzz");
        // A query with no match in any category shows the empty message instead of an empty list.
        until(() -> texts(page(main)).contains("No matches"));
    }

    @Test
    public void liveTvFiltersChannelsAndOpensTheTunerOnTheTappedOne() throws Exception {
        Main main = Host.main();
        tab(main, 2);
        // The header counts all thirteen channels before any filter is applied.
        assertTrue(texts(page(main)).containsAll(Arrays.asList("13 CHANNELS", "Sky Sports Main Event", "Sk")));
        // Category and query combine: with News chosen and "bb" typed, a channel matching only one
        // of the two is left out.
        tap(text(page(main), "News"));
        type(main, "bb");
        List<String> shown = texts(page(main));
        assertTrue(shown.contains("BBC News"));
        assertFalse(shown.toString(), shown.contains("Sky News") || shown.contains("BBC One"));
        AdapterView<?> list = (AdapterView<?>) Host.all(page(main), v -> v instanceof ListView).get(0);
        // Position 0 is in the filtered list, so Tuner receives only the filtered paths, with
        // index 0 among them.
        list.performItemClick(null, 0, 0);
        Intent tuner = shadowOf(main).getNextStartedActivity();
        assertEquals(Tuner.class.getName(), tuner.getComponent().getClassName());
        assertEquals(Arrays.asList("/channel/bbc-news"), tuner.getStringArrayListExtra("paths"));
        assertEquals(0, tuner.getIntExtra("index", -1));
        type(main, "nothing");
        assertTrue(texts(page(main)).contains("No channels"));
    }

    /** Opens Live TV's Events and answers the hidden schedule page's reads with the given rows. */
    static ShadowWebView events(Main main, String query) {
        // Each call retypes the query and reopens Events, so a fresh schedule web view loads. The
        // 300 ms lets the load start, and the further 850 ms lets the first read script be
        // evaluated so the caller can answer its callback.
        tab(main, 2);
        type(main, query);
        tap(text(page(main), "Events"));
        assertTrue(texts(page(main)).contains("Loading events…"));
        Host.later(300);
        ShadowWebView schedule = shadowOf(main.schedule);
        assertEquals("https://tim-streams.com/streams", schedule.getLastLoadedUrl());
        Host.later(850);
        return schedule;
    }

    @Test
    public void eventsListTheScheduleMatchesAndOpenTheTuner() throws Exception {
        Main main = Host.main();
        // Four rows: two well-formed watch rows, one whose path lies outside /watch/, and one with
        // only two fields. The query then keeps just the row whose title matches it.
        String rows = new JSONArray("[[\"/watch/arsenal-vs-chelsea\",\"Premier League\",\"Arsenal vs Chelsea\",\"LIVE\"],"
                + "[\"/watch/lakers-vs-celtics\",\"NBA\",\"Lakers vs Celtics\",\"20:30\"],[\"/elsewhere\",\"x\",\"Other\",\"LIVE\"],"
                + "[\"/watch/short\",\"Short row\"]]").toString();
        // evaluateJavascript hands a string result back as a JSON string literal, so the rows are
        // quoted once more to match that form.
        events(main, "arsenal").getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(rows));
        Host.later(100);
        // Once valid rows are read, the hidden schedule web view is released.
        assertNull(main.schedule);
        List<String> shown = texts(page(main));
        assertTrue(shown.containsAll(Arrays.asList("Arsenal vs Chelsea", "Premier League   •   LIVE")));
        assertFalse(shown.contains("Lakers vs Celtics") || shown.contains("Other"));
        // The tap goes to the row, the title's parent, because the text alone is not what opens
        // the tuner.
        tap((View) text(page(main), "Arsenal vs Chelsea").getParent());
        Intent tuner = shadowOf(main).getNextStartedActivity();
        assertTrue(tuner.getBooleanExtra("sports", false));
        assertEquals(Arrays.asList("/watch/arsenal-vs-chelsea"), tuner.getStringArrayListExtra("paths"));

        // Rows that are valid but match no event show the no-match message, not the unavailable
        // one.
        events(main, "snooker").getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(rows));
        Host.later(100);
        assertTrue(texts(page(main)).contains("No matching events"));

        // A page that never lists a valid row is read 16 times, then given up.
        ShadowWebView schedule = events(main, "");
        // Each empty answer is followed by 850 ms so the next read is evaluated before it is
        // answered.
        for (int read = 0; read < 16; read++) {
            schedule.getLastEvaluatedJavascriptCallback().onReceiveValue("\"[]\"");
            Host.later(850);
        }
        assertNull(main.schedule);
        assertTrue(texts(page(main)).contains("Schedule unavailable"));
    }

    @Test
    public void myListSavesFromHeroAndSheetNewestFirst() throws Exception {
        Main main = Host.main();
        tab(main, 3);
        assertTrue(texts(page(main)).containsAll(Arrays.asList("0 SAVED", "Your list is empty")));
        tab(main, 0);
        // The hero's save button flips its description once the title is saved.
        tap(main.homeSave);
        assertEquals("Remove from My list", main.homeSave.getContentDescription());
        main.detail(shelfItem(main, "Breaking Bad"));
        tap(described(main.sheet, "Save to My list"));
        main.onBackPressed();
        // Stored in save order, oldest first, while the My list page shows them newest first.
        JSONArray stored = new JSONArray(prefs().getString("list", ""));
        assertEquals("The Dark Knight", stored.getJSONObject(0).getString("name"));
        assertEquals("Breaking Bad", stored.getJSONObject(1).getString("name"));

        tab(main, 3);
        List<String> shown = texts(page(main));
        assertTrue(shown.contains("2 SAVED"));
        assertTrue(shown.indexOf("Breaking Bad") < shown.indexOf("The Dark Knight"));
        // The type filters on My list hide saved titles of the other kind.
        tap(text(page(main), "Movies"));
        assertFalse(texts(page(main)).contains("Breaking Bad"));
        tap(text(page(main), "Series"));
        assertFalse(texts(page(main)).contains("The Dark Knight"));

        // Unsaving in the sheet rebuilds My list when the sheet closes.
        main.detail(shelfItem(main, "Breaking Bad"));
        tap(described(main.sheet, "Remove from My list"));
        main.onBackPressed();
        Host.later(400);
        // Removing the last saved series leaves the Series filter empty, and only one entry stays
        // stored.
        assertTrue(texts(page(main)).contains("Nothing saved here"));
        assertEquals(1, new JSONArray(prefs().getString("list", "")).length());
    }

    @Test
    public void detailSheetPicksEpisodesAndOffersHindi() throws Exception {
        Main main = Host.main();
        main.detail(shelfItem(main, "Breaking Bad"));
        assertTrue(texts(main.sheet).containsAll(Arrays.asList("SERIES", "Season 1  ▾", "Episode 1  ▾", "▶   Play S1  E1", "Player 2")));
        tap(text(main.sheet, "Season 1  ▾"));
        // Rows are zero-based, so season row 1 and episode row 4 give season 2, episode 5.
        pick(1);
        tap(text(main.sheet, "Episode 1  ▾"));
        pick(4);
        assertTrue(texts(main.sheet).contains("▶   Play S2  E5"));
        main.onBackPressed();

        main.detail(shelfItem(main, "Inception"));
        assertTrue(texts(main.sheet).containsAll(Arrays.asList("MOVIE", "▶   Play", "▷   Trailer")));
        main.onBackPressed();

        main.detail(main.anime.get(0));
        // Playing in Hindi records the title under last, as the regular play path does.
        tap(text(main.sheet, "▶   Play in Hindi"));
        Intent dub = shadowOf(main).getNextStartedActivity();
        assertEquals("v7e5c6e", dub.getStringExtra("video"));
        assertEquals("Doraemon: New Nobita and the Castle of the Undersea Devil", new JSONObject(prefs().getString("last", "")).getString("name"));
        main.onBackPressed();

        main.detail(shelfItem(main, "Crayon Shin-chan"));
        assertTrue(texts(main.sheet).contains("Season 1  ▾"));
        // The Hindi episodes picker starts Sports rather than Player, with hindi set and the
        // picked row's video.
        tap(text(main.sheet, "Shinchan  ·  Hindi episodes"));
        pick(1);
        dub = shadowOf(main).getNextStartedActivity();
        assertEquals(Sports.class.getName(), dub.getComponent().getClassName());
        assertTrue(dub.getBooleanExtra("hindi", false));
        assertEquals("v398yjs", dub.getStringExtra("video"));
        assertEquals("Shinchan   ·   Hindi", dub.getStringExtra("title"));
    }

    @Test
    public void playBuildsThePlayerAddressAndRemembersIt() throws Exception {
        // A saved position under time.movie.<tmdb> is sent to the player as the progress
        // parameter.
        prefs().edit().putInt("time.movie.155", 120).commit();
        Main main = Host.main();
        // Play on the hero plays the featured title.
        tap(text(main.gallery, "Play"));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.vidy.st/movie/155?color=C2AFFF&autoplay=true&episodeSelector=true&nextEpisode=true"
                + "&autoplayNextEpisode=false&progress=120", player.getStringExtra("url"));
        assertEquals("movie.155", player.getStringExtra("key"));
        assertFalse(player.getBooleanExtra("series", true));
        assertEquals("The Dark Knight", new JSONObject(prefs().getString("last", "")).getString("name"));

        Catalog.Item breaking = shelfItem(main, "Breaking Bad");
        // play takes the item, {season, episode}, whether to use the alternative player, and
        // whether to play the trailer. The alternative player puts season and episode into the
        // path.
        main.play(breaking, new int[] { 2, 3 }, true, false);
        player = shadowOf(main).getNextStartedActivity();
        assertEquals("https://vsembed.ru/embed/tv/1396/2/3", player.getStringExtra("url"));
        assertEquals("series.1396/2/3", player.getStringExtra("key"));
        assertTrue(player.getBooleanExtra("series", false) && player.getBooleanExtra("alt", false));
        // The chosen episode, 3, is stored under "e" plus the item's token.
        assertEquals(3, prefs().getInt("e" + breaking.token(), 0));

        // A trailer launch leaves last unchanged, so it still names the series played before.
        main.play(shelfItem(main, "Inception"), new int[] { 1, 1 }, false, true);
        assertEquals("https://www.youtube-nocookie.com/embed/YoHD9XEInc0?autoplay=1&playsinline=1", url(main));
        assertEquals("Breaking Bad", new JSONObject(prefs().getString("last", "")).getString("name"));

        // An empty item has no id to build an address from, so nothing is started and a toast
        // explains.
        main.play(new Catalog.Item(), new int[] { 1, 1 }, false, false);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No player ID available for this title.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens Player as Main started it, lets the action run in it, and hands its result back to Main. */
    static void inPlayer(Main main, java.util.function.Consumer<Player> action) {
        Player player = Host.next(main, Player.class);
        action.accept(player);
        assertTrue(player.isFinishing());
        // Hands the player's result code and intent to Main as the answer to the original request,
        // so Main reacts as it would on device.
        shadowOf(main).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    }

    @Test
    public void playerResultsMoveEpisodeOrSwitchPlayer() throws Exception {
        Main main = Host.main();
        main.play(shelfItem(main, "Breaking Bad"), new int[] { 1, 7 }, false, false);
        inPlayer(main, player -> PlayersTest.press(player, KeyEvent.KEYCODE_MEDIA_NEXT));
        // Past the end of season 1 comes season 2's first episode, with the same player.
        inPlayer(main, player -> {
            assertTrue(player.url.startsWith("https://www.vidy.st/tv/1396/2/1?"));
            PlayersTest.press(player, KeyEvent.KEYCODE_MENU);
            ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            // The sixth menu item switches to the other player for the same episode.
            assertEquals("Switch player", menu.getItems()[5].toString());
            menu.clickOnItem(5);
        });
        inPlayer(main, player -> {
            assertEquals("https://vsembed.ru/embed/tv/1396/2/1", player.url);
            // Previous from season 2, episode 1 steps back to the last episode of season 1,
            // episode 7, keeping the switched player.
            PlayersTest.press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        });
        assertEquals("https://vsembed.ru/embed/tv/1396/1/7", url(main));
    }

    @Test
    public void theLastEpisodeHasNoNext() throws Exception {
        Main main = Host.main();
        // Season 5, episode 16 is the series' final episode, so next starts nothing.
        main.play(shelfItem(main, "Breaking Bad"), new int[] { 5, 16 }, false, false);
        inPlayer(main, player -> PlayersTest.press(player, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static File cached(File dir, String url, Bitmap picture) throws Exception {
        dir.mkdirs();
        // Names the file by the SHA-256 of the URL's UTF-8 bytes, written as a positive hex
        // BigInteger. toString(16) drops leading zero digits, so a name can be shorter than 64
        // characters.
        File file = new File(dir, new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))).toString(16));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void postersComeFromTheDiskCacheThenMemory() throws Exception {
        String wide = "https://images.metahub.space/background/medium/tt0468569/img";
        cached(new File(RuntimeEnvironment.getApplication().getCacheDir(), "art"), wide, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        Main main = Host.main();
        ImageView poster = (ImageView) ((android.view.ViewGroup) main.gallery.getChildAt(0)).getChildAt(0);
        until(() -> poster.getDrawable() != null);
        // The memory cache key is the URL, "#", then the requested width, which is 1120 for the
        // hero poster.
        assertNotNull(main.art.memory.get(wide + "#1120"));
        ImageView again = new ImageView(main);
        // Answered from memory inside load, so the drawable is set before the call returns.
        main.art.load(again, wide, 1120);
        assertNotNull(again.getDrawable());
        // An address that Catalog.fetch refuses leaves the view empty.
        main.art.load(again, "http://images.metahub.space/x", 320);
        // The refused fetch runs in the background, so the test sleeps and then drains the looper
        // before checking that nothing was set.
        Thread.sleep(200);
        Host.later(100);
        assertNull(again.getDrawable());
    }

    @Test
    public void theDiskCacheKeepsTheNewestFilesUnder48MiB() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trim");
        // Sizes are in MiB, shifted left by 20 into bytes. Modification times step back 1000 ms
        // per file, so file 0 is the newest.
        long[] sizes = { 30, 20, 5 };
        File[] files = new File[3];
        new File(dir, "art").mkdirs();
        for (int i = 0; i < 3; i++) {
            files[i] = new File(dir, "art/" + i);
            try (RandomAccessFile file = new RandomAccessFile(files[i], "rw")) { file.setLength(sizes[i] << 20); }
            files[i].setLastModified(1_000_000_000_000L - i * 1000);
        }
        // Art trims its cache on its pool when built. Shutting the pool down and awaiting
        // termination waits for that task.
        Art art = new Art(dir);
        art.pool.shutdown();
        art.pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        // 30 + 20 + 5 = 55 MiB is over the limit. Keeping newest first, 30 fits and 30 + 20 = 50
        // does not, so file 1 goes, and file 2 goes too even though 30 + 5 would fit.
        assertTrue(files[0].exists());
        assertFalse(files[1].exists() || files[2].exists());
    }
}
