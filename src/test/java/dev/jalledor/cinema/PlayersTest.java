/*
 * Drives the playback activities Player, Sports and Tuner under Robolectric, with the Recorder
 * shadow on their web views. The shadow is used here to read loaded addresses, headers, evaluated
 * scripts and injected keys, and to answer a pending script picked by a fragment of its text. Each
 * test reaches an activity the way the app does, from Main's play or its Live TV list through
 * Host.next. It then feeds page events, key presses and script answers, and checks the views,
 * preferences and results the activity leaves.
 */
package dev.jalledor.cinema;

import static dev.jalledor.cinema.MainTest.prefs;
import static dev.jalledor.cinema.MainTest.shelfItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = Recorder.class)
public class PlayersTest {
    static KeyEvent down(int code) { return new KeyEvent(KeyEvent.ACTION_DOWN, code); }
    static KeyEvent up(int code) { return new KeyEvent(KeyEvent.ACTION_UP, code); }

    /**
     * Sends a down then an up, so handlers acting on either edge both see the key.
     */
    static void press(Base screen, int code) {
        screen.dispatchKeyEvent(down(code));
        screen.dispatchKeyEvent(up(code));
    }

    /**
     * Without an item it plays season 1, episode 2 of the shelf series. trailer selects the
     * trailer address instead.
     */
    static Player player(Catalog.Item item, boolean trailer) throws Exception {
        Main main = Host.main();
        main.play(item == null ? shelfItem(main, "Breaking Bad") : item, new int[] { 1, 2 }, false, trailer);
        return Host.next(main, Player.class);
    }

    /** The page at the address last loaded finishes loading. */
    static void finished(android.webkit.WebView web) {
        // Calls the web view client's onPageFinished with the last loaded address, as WebView
        // would when that page finishes. The 10 ms lets work it posts run.
        Recorder.of(web).getWebViewClient().onPageFinished(web, Recorder.of(web).getLastLoadedUrl());
        Host.later(10);
    }

    static CharSequence[] menu(Player player) {
        // The menu opens on the MENU key, and its items are read from the latest alert dialog.
        press(player, KeyEvent.KEYCODE_MENU);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    @Test
    public void playerPlaysSeeksHandsKeysOnAndSavesItsPosition() throws Exception {
        Player player = player(null, false);
        Recorder web = Recorder.of(player.web);
        assertTrue(web.getLastLoadedUrl().startsWith("https://www.vidy.st/tv/1396/1/2?"));
        assertEquals("https://player-site.example/", web.getLastAdditionalHttpHeaders().get("Referer"));
        finished(player.web);
        Host.later(400);
        assertEquals(View.GONE, player.curtain.getVisibility());
        // The injected window.open guard carries false for Player and true for Tuner.
        assertTrue(web.script("window.open").contains("if (!false) return;"));

        player.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_RIGHT));
        // The seek script answers true when the page handled it, so the HUD shows the step.
        web.answer("v.currentTime+10", "true");
        assertEquals("+10 seconds", player.hud.getText().toString());
        player.dispatchKeyEvent(down(KeyEvent.KEYCODE_MEDIA_REWIND));
        web.answer("v.currentTime-10", "false");
        player.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_CENTER));
        web.answer("v.paused?v.play():v.pause()", "false");
        // Rewind and center were answered false, so each falls back to a key sent to the page:
        // rewind as DPAD_LEFT, center as itself.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER), web.keys);

        // After six seconds the periodic position read answers 600, which is stored under the key
        // play built for this episode.
        Host.later(6000);
        web.answer("v.duration-v.currentTime<15", "600");
        assertEquals(600, prefs().getInt("time.series.1396/1/2", 0));
        // Back acts on its up event and finishes Player.
        player.dispatchKeyEvent(up(KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerMenuKeysAndErrors() throws Exception {
        Player player = player(null, false);
        Recorder web = Recorder.of(player.web);
        // A series in Player gets six menu items. The trailer further down gets three.
        assertEquals(6, menu(player).length);
        // Player controls: arrows go to the page, and Back only leaves that mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(player.manual);
        player.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_UP));
        player.dispatchKeyEvent(up(KeyEvent.KEYCODE_BACK));
        assertFalse(player.manual || player.isFinishing());
        // A held seek key acts on every sixth repeat only.
        int before = web.scripts.size();
        for (int repeat = 1; repeat <= 6; repeat++)
            player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, repeat));
        assertEquals(before + 1, web.scripts.size());

        // A main-frame error for the player's own address shows the failure screen. Center then
        // retries, clearing failed and hiding the status text.
        player.web.getWebViewClient().onReceivedError(player.web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(player.url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        }, null);
        assertEquals("Couldn\u2019t start playback", player.loadingTitle.getText().toString());
        assertEquals(View.VISIBLE, player.statusText.getVisibility());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.failed);
        assertEquals(View.GONE, player.statusText.getVisibility());

        Player trailer = player(new Catalog.Item(new org.json.JSONObject("{\"name\":\"Inception\",\"type\":\"movie\",\"tmdb\":27205,\"trailer\":\"YoHD9XEInc0\"}")), true);
        assertEquals(Arrays.asList("Play / pause", "Player controls", "Reload video"), Arrays.asList(menu(trailer)).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
        // Without series, the media next key does not move episode.
        trailer.dispatchKeyEvent(up(KeyEvent.KEYCODE_MEDIA_NEXT));
        // A trailer launch is not a series, so the next key leaves the activity open.
        assertFalse(trailer.isFinishing());
    }

    @Test
    public void hindiPlayerResumesAndSavesEverySecond() throws Exception {
        // Seeds a saved position of 754 s for the video that the Home button plays.
        prefs().edit().putInt("hindi.position.v2jbula", 754).commit();
        Main main = Host.main();
        Host.tap(Host.described(main.home, "Play Shinchan Uploader01 in Hindi, 7:38"));
        Sports sports = Host.next(main, Sports.class);
        Recorder web = Recorder.of(sports.web);
        assertEquals("https://rumble.com/embed/v2jbula/?pub=PUBLISHER_ID&autoplay=1", web.getLastLoadedUrl());
        assertEquals("Shinchan   ·   Hindi", sports.loadingTitle.getText().toString());
        finished(sports.web);
        assertTrue(web.script("window.open").contains("if (!false) return;"));
        // The progress script is built with the saved start and an expected length.
        assertTrue(web.script("styloProgress = function").contains("var start = 754, expected = 458,"));
        web.answer("typeof window.styloProgress", "-2");
        // Answering -2 counts as a resume, and the toast shows 754 s as 12:34, since 12 × 60 + 34
        // = 754.
        assertEquals("Resumed at 12:34", ShadowToast.getTextOfLatestToast());
        Host.later(1000);
        web.answer("typeof window.styloProgress", "800");
        // Each second a position read follows: 800 is stored, and 0 then removes the key.
        assertEquals(800, prefs().getInt("hindi.position.v2jbula", 0));
        Host.later(1000);
        web.answer("typeof window.styloProgress", "0");
        assertFalse(prefs().contains("hindi.position.v2jbula"));
        // The play probe asks again while the page is not ready, and stops once it plays.
        Host.later(100);
        web.answer("bigPlayUIInner", "0");
        Host.later(200);
        web.answer("bigPlayUIInner", "2");
        // Answering 0 leaves the probe pending and it asks again; answering 2 ends it, clearing
        // launchPending.
        assertFalse(sports.launchPending);
    }

    @Test
    public void sportsListMovesThePointerAndComesBackFromWatchPages() throws Exception {
        // Built directly with a channel extra, so the channel list page loads first.
        Sports sports = Robolectric.buildActivity(Sports.class, new Intent(RuntimeEnvironment.getApplication(), Sports.class)
                .putExtra("video", "v2jbula").putExtra("channel", "/channel/sky-news")).setup().get();
        Recorder web = Recorder.of(sports.web);
        String list = "https://tim-streams.com/channel/sky-news";
        assertEquals(list, web.getLastLoadedUrl());
        // Forty left presses pin the pointer at its left limit, x = 6, and one down press moves y
        // to 284.
        for (int i = 0; i < 40; i++) sports.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_LEFT));
        sports.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(6, sports.x);
        assertEquals(284, sports.y);
        assertEquals(View.VISIBLE, sports.pointer.getVisibility());
        press(sports, KeyEvent.KEYCODE_DPAD_CENTER);

        String watch = "https://tim-streams.com/watch/arsenal-vs-chelsea";
        sports.web.loadUrl(watch);
        // Recording the watch page as visited makes the first back return to the channel list
        // instead of finishing.
        web.getWebViewClient().doUpdateVisitedHistory(sports.web, watch, false);
        web.script("styloPlaying");
        press(sports, KeyEvent.KEYCODE_BACK);
        assertEquals(list, web.getLastLoadedUrl());
        assertFalse(sports.isFinishing());
        press(sports, KeyEvent.KEYCODE_BACK);
        assertTrue(sports.isFinishing());

        // A video extra that does not pass validation finishes Sports as soon as it is set up.
        Sports invalid = Robolectric.buildActivity(Sports.class, new Intent(RuntimeEnvironment.getApplication(), Sports.class)
                .putExtra("video", "not-an-id")).setup().get();
        assertTrue(invalid.isFinishing());
    }

    static Tuner tuner(String category, int row) throws Exception {
        Main main = Host.main();
        MainTest.tab(main, 2);
        Host.tap(Host.text(MainTest.page(main), category));
        ((AdapterView<?>) Host.all(MainTest.page(main), v -> v instanceof ListView).get(0)).performItemClick(null, row, row);
        return Host.next(main, Tuner.class);
    }

    @Test
    public void tunerLoadsTheChannelAndShowsItsBannerOncePlaying() throws Exception {
        Tuner tuner = tuner("News", 1);
        Recorder web = Recorder.of(tuner.web);
        // The channel address loads only after 260 ms, so the clock advances first.
        Host.later(260);
        assertEquals("https://tim-streams.com/channel/bbc-news", web.getLastLoadedUrl());
        finished(tuner.web);
        assertTrue(web.script("window.open").contains("if (!true) return;"));
        web.answer("window.styloTuner", "null");
        // Tuner keeps polling styloPlaying. False keeps the curtain up, and true, about 650 ms
        // later, hides it and shows the banner.
        web.answer("!!window.styloPlaying", "false");
        Host.later(650);
        web.answer("!!window.styloPlaying", "true");
        Host.later(300);
        assertEquals(View.GONE, tuner.curtain.getVisibility());
        assertEquals("●   BBC News", tuner.banner.getText().toString());
        assertEquals(View.VISIBLE, tuner.banner.getVisibility());
        press(tuner, KeyEvent.KEYCODE_BACK);
        assertTrue(tuner.isFinishing());
    }

    @Test
    public void tunerTimesOutAndWrapsAround() throws Exception {
        Tuner tuner = tuner("News", 2);
        // No page answer arrives within 260 ms plus 32 s, so the tuner gives up and shows the
        // failure title.
        Host.later(260 + 32000);
        assertEquals("Couldn\u2019t start playback", tuner.loadingTitle.getText().toString());
        // Tapping the status text starts tuning again and hides the text.
        Host.tap(tuner.statusText);
        assertTrue(tuner.tuning);
        assertEquals(View.GONE, tuner.statusText.getVisibility());
        // Up moves forward, wrapping from the last index, 2, to 0, and down moves back, wrapping
        // from 0 to 2, across the three News channels.
        press(tuner, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, tuner.index);
        press(tuner, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, tuner.index);
        assertEquals(new ArrayList<>(Arrays.asList("Sky News", "BBC News", "CNN")), tuner.names);
        // The result intent carries the current index back to Main.
        assertEquals(2, shadowOf(tuner).getResultIntent().getIntExtra("index", -1));
    }
}
