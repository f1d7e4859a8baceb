/*
 * Runs the search and title-detail screens against a catalogue server started from
 * stubs/CatalogServer.java. The tests check that remote search results are merged after the local
 * ones, that the detail sheet fills in from the server, and that an unknown title or an
 * unreachable server leaves the local content untouched. startStub points Catalog.base at the
 * server before each test, and restore puts the saved address back after each one, so other test
 * classes still see the original base.
 */
package dev.jalledor.cinema;

import static dev.jalledor.cinema.MainTest.page;
import static dev.jalledor.cinema.MainTest.shelfItem;
import static dev.jalledor.cinema.Host.texts;
import static dev.jalledor.cinema.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remote search and title details against the catalogue server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CatalogServerTest {
    /**
     * Static so every test in the class shares it. It stays zero until the first startStub
     * launches the server, then holds the reported port, so the server process starts only once
     * per test JVM.
     */
    static int port;
    /**
     * Field initialisers run when each test instance is built, before startStub rewrites
     * Catalog.base, so this captures the address restore must put back.
     */
    final String base = Catalog.base;

    @Before
    public void startStub() throws Exception {
        if (port == 0) {
            // Runs the server source file with the current JVM's own java launcher, passing port
            // 0, a keystore path and its password. Merging stderr into stdout lets the single
            // reader below see whatever the process prints first.
            Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CatalogServer.java", "0",
                    "target/stub.p12", "changeit").redirectErrorStream(true).start();
            // The process outlives each test, so it is destroyed only when the test JVM shuts
            // down.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Blocks until the first output line arrives. For example, "listening on 43817"
            // becomes 43817; any other first line makes parseInt throw and fails the setup.
            port = Integer.parseInt(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().replace("listening on ", ""));
        }
        // Set before every test, not only the first, because restore resets it after each one.
        Catalog.base = "https://catalog-host.example:" + port;
    }

    @After
    public void restore() {
        Catalog.base = base;
    }

    /**
     * Waits on a title that the local catalogue already matches for this query, so it returns once
     * the local results show. Remote additions may still be on their way.
     */
    static Main search(String query) throws Exception {
        Main main = Host.main();
        MainTest.tab(main, 1);
        MainTest.type(main, query);
        until(() -> texts(page(main)).contains("The Dark Knight"));
        return main;
    }

    /** Once a search's local results show, waits for its remote lookup on the same task to post back. */
    static void answered(Main main) throws InterruptedException {
        // Main.io is cast to ThreadPoolExecutor, and an active count of zero means the lookup task
        // has ended. The extra 100 ms of looper time then runs whatever that task posted.
        until(() -> ((ThreadPoolExecutor) main.io).getActiveCount() == 0);
        Host.later(100);
    }

    @Test
    public void searchAddsTheServersNewTitlesAfterTheLocalOnes() throws Exception {
        Main main = search("dark");
        until(() -> texts(page(main)).contains("Dark"));
        List<String> shown = texts(page(main));
        // The remote-only title must come directly after the two local matches, so the sublist
        // runs from the first local title through it.
        assertEquals(Arrays.asList("The Dark Knight", "The Dark Knight Rises", "Dark"),
                shown.subList(shown.indexOf("The Dark Knight"), shown.indexOf("Dark") + 1));

        // The server's Crayon Shin-chan is the local one: once its answer is in, the title shows once.
        MainTest.type(main, "shin");
        until(() -> texts(page(main)).contains("Crayon Shin-chan"));
        // The title already shows from local data, so without answered the count could be taken
        // before the server's duplicate arrives.
        answered(main);
        assertEquals(1, Collections.frequency(texts(page(main)), "Crayon Shin-chan"));
    }

    @Test
    public void theSheetFillsDescriptionAndEpisodesFromTheServer() throws Exception {
        Main main = Host.main();
        main.detail(shelfItem(main, "Sherlock"));
        // Read before any looping, so the season picker can only come from the server's answer.
        assertFalse(texts(main.sheet).contains("Season 1  ▾"));
        until(() -> texts(main.sheet).contains("Season 1  ▾"));
        assertTrue(texts(main.sheet).contains("A modern Sherlock Holmes solves crimes in London with his flatmate, the army doctor John Watson."));
        Host.tap(Host.text(main.sheet, "Season 1  ▾"));
        // pick is zero-based, so row 2 is the third season. The episode rows that follow then come
        // from the server.
        MainTest.pick(2);
        Host.tap(Host.text(main.sheet, "Episode 1  ▾"));
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .containsAll(Arrays.asList("Episode 1  The Empty Hearse", "Episode 3  His Last Vow")));
        MainTest.pick(2);
        assertTrue(texts(main.sheet).contains("▶   Play S3  E3"));
    }

    @Test
    public void anUnknownTitleOrADownServerLeavesSheetAndResults() throws Exception {
        Main main = Host.main();
        Catalog.Item stranger = shelfItem(main, "Stranger Things");
        main.detail(stranger);
        // A lookup that changes nothing leaves no condition to wait on, so the test sleeps a fixed
        // second and then drains the looper.
        Thread.sleep(1000);
        Host.later(100);
        assertTrue(texts(main.sheet).containsAll(Arrays.asList(stranger.desc, "Season 1  ▾", "▶   Play S1  E1")));

        // Port 1 on the same host gives the remote lookup nothing to answer, so only the local
        // results may remain.
        Catalog.base = "https://catalog-host.example:1";
        Main down = search("dark");
        answered(down);
        assertFalse(texts(page(down)).contains("Dark"));
    }
}
