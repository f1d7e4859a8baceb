/*
 * Unit tests for Catalog and Hindi. They cover items read from JSON and saved back, the binary
 * series stream, capped reads, the host check in fetch, ranked search, and Hindi's name, key and
 * id helpers. Each test stands alone and shares only the two helpers below.
 */
package dev.jalledor.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    /**
     * Builds an item straight from JSON text, so a test can set only the keys it cares about; text
     * that isn't a JSON object throws.
     */
    static Catalog.Item item(String json) throws Exception {
        return new Catalog.Item(new JSONObject(json));
    }

    /**
     * Keeps result order, so comparing these lists checks ranking as well as membership.
     */
    static List<String> titles(List<Catalog.Item> items) {
        List<String> titles = new ArrayList<>();
        for (Catalog.Item item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void itemsReadFromJsonAndSaveBack() throws Exception {
        Catalog.Item item = item("{\"name\":\"Dune\",\"original\":null,\"id\":\"tt1160419\",\"tmdb\":438631,\"type\":\"movie\","
                + "\"full\":\"short\",\"genres\":[\"Sci-Fi\",\"Adventure\",\"Drama\",\"Action\"],\"poster\":\"/p.jpg\"}");
        // A JSON null original and a full value of "short" both come back empty, and only the
        // first three of the four genres are joined.
        assertEquals("", item.original);
        assertEquals("", item.full);
        assertEquals("Sci-Fi   •   Adventure   •   Drama", item.genres);
        assertEquals("movie.438631", item.token());
        assertEquals("https://image.tmdb.org/t/p/w342/p.jpg", item.image());
        assertEquals("https://images.metahub.space/background/medium/tt1160419/img", item.wide());
        assertFalse(item.series());
        // Saved items read their joined genres back from tags.
        Catalog.Item again = new Catalog.Item(item.save());
        assertEquals(item.genres, again.genres);
        assertEquals("movie.438631", again.token());

        // series() stays false here even though the type is series, while the token still takes
        // the type.
        Catalog.Item clip = item("{\"name\":\"Clip\",\"id\":\"x1\",\"type\":\"series\",\"full\":\"dQw4w9WgXcQ\",\"year\":\"1987\"}");
        assertFalse(clip.series());
        assertEquals("series.x1", clip.token());
        assertEquals("", clip.image());
        assertEquals("1987", clip.facts());
        // The bare number 3 in the array is skipped, leaving two items; a null array gives an
        // empty list.
        assertEquals(2, Catalog.parse(new JSONArray("[{\"name\":\"a\"},3,{\"name\":\"b\"}]")).size());
        assertTrue(Catalog.parse(null).isEmpty());
    }

    @Test
    public void seriesBinaryAndSeasonsParse() throws Exception {
        // Stream layout: item count 1, an int id, seven length-prefixed UTF-8 strings, an int
        // shown as the episode count, then a length-prefixed episode list.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(1396);
        for (String field : new String[] { "Breaking Bad", "", "tt0903747", "2008", "Drama", "9.5", "" }) {
            out.writeInt(field.getBytes("UTF-8").length);
            out.write(field.getBytes("UTF-8"));
        }
        out.writeInt(3);
        // 11 is the byte length of "1:1,2;2:3,1".
        out.writeInt(11);
        out.write("1:1,2;2:3,1".getBytes("UTF-8"));
        Catalog.Item item = Catalog.load(new ByteArrayInputStream(bytes.toByteArray())).get(0);
        assertEquals("series.1396", item.token());
        assertEquals("★ 9.5    •    2008    •    Drama    •    3 episodes", item.facts());
        // Season 2 lists "3,1" but prints {1=, 3=}, so episodes come out sorted by number.
        assertEquals("{1={1=, 2=}, 2={1=, 3=}}", Catalog.seasons(item.episodes).toString());
        assertTrue(Catalog.seasons("").isEmpty());
        assertThrows(NumberFormatException.class, () -> Catalog.seasons("1:x"));
        // A cut stream or a negative length is refused.
        byte[] whole = bytes.toByteArray();
        // Dropping the last three bytes cuts the episode text short of its stated 11.
        assertThrows(IOException.class, () -> Catalog.load(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 3))));
        // Byte 8 is the top byte of the first string's length (bytes 0–3 hold the count, 4–7 the
        // id), so -1 makes that length negative.
        whole[8] = -1;
        assertThrows(IOException.class, () -> Catalog.load(new ByteArrayInputStream(whole)));
    }

    @Test
    public void readsAreCappedAndFetchAllowsOnlyListedHttpsHosts() throws Exception {
        // With a cap of 10, exactly 10 bytes pass and 11 throw.
        assertEquals(10, Catalog.bytes(new ByteArrayInputStream(new byte[10]), 10).length);
        assertThrows(IOException.class, () -> Catalog.bytes(new ByteArrayInputStream(new byte[11]), 10));
        // Refused in turn: plain http, a subdomain of a listed host, an unlisted host, and a
        // non-https scheme.
        for (String refused : new String[] { "http://image.tmdb.org/t/p/w342/p.jpg", "https://evil.image.tmdb.org/p.jpg",
                "https://example.com/p.jpg", "ftp://i.ytimg.com/x" })
            assertThrows(refused, IOException.class, () -> Catalog.fetch(refused));
    }

    @Test
    public void searchRanksExactThenPrefixThenContainsAndAliases() throws Exception {
        List<Catalog.Item> library = Arrays.asList(item("{\"name\":\"The Dark Knight\"}"), item("{\"name\":\"Dark\"}"),
                item("{\"name\":\"Darkest Hour\"}"), item("{\"name\":\"Kurayami\",\"original\":\"dark\"}"),
                item("{\"name\":\"Crayon Shinchan\"}"), item("{\"name\":\"Doraemon\"}"));
        // The query is trimmed and lowercased. "Dark" and Kurayami (by its original "dark") match
        // exactly, Darkest Hour by prefix, The Dark Knight by containing it.
        assertEquals(Arrays.asList("Dark", "Kurayami", "Darkest Hour", "The Dark Knight"), titles(Catalog.search("  DARK ", library)));
        assertEquals(Arrays.asList("Crayon Shinchan"), titles(Catalog.search("shin - chan", library)));
        assertEquals(Arrays.asList("Doraemon"), titles(Catalog.search("doreamon", library)));
        // An empty query returns the whole library.
        assertEquals(6, Catalog.search("", library).size());
    }

    @Test
    public void hindiMatchesNamesKeysAndIds() {
        assertTrue(Hindi.matches("Crayon Shin–chan"));
        assertTrue(Hindi.matches("DOREAMON movie"));
        // The name must not run on into further letters.
        assertFalse(Hindi.matches("Shinchanel"));
        assertEquals("shinchan doraemon", Hindi.normalize("Shin - Chan Doreamon"));
        // An empty id falls back to the tmdb number with season and episode. A given id makes a
        // movie key that ignores both.
        assertEquals("hindi.tmdb42.s1e3", Hindi.key("", 42, true, 1, 3));
        assertEquals("hindi.tt1.movie", Hindi.key("tt1", 42, false, 1, 3));
        assertTrue(Hindi.valid("v2jbula"));
        assertFalse(Hindi.valid("v2J"));
        assertFalse(Hindi.valid(null));
        assertEquals("v6oufus", Hindi.extract("<iframe src=\"https://rumble.com/embed/v6oufus/?pub=4\">"));
        // The id is taken only when a further character follows it, so a bare embed URL yields "".
        assertEquals("", Hindi.extract("https://rumble.com/embed/v6oufus"));
        assertTrue(Hindi.watch("https://rumble.com/v6oufus-doraemon-ep-1.html"));
        // The host must be rumble.com itself, not a longer name that starts with it.
        assertFalse(Hindi.watch("https://rumble.com.evil/v6oufus-x.html"));
    }
}
