/*
 * Models catalog titles and moves them in and out of JSON, a length-prefixed binary stream and
 * HTTPS downloads. All network reads go through fetch, which allows only HTTPS to a fixed host
 * list and caps the body size through bytes. search ranks a library by match quality.
 */
package dev.jalledor.cinema;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    static String base = "https://catalog-host.example";

    /**
     * Every string field starts empty rather than null, and type starts as series only for items
     * built without JSON.
     */
    static class Item {
        int count;
        String title = "", original = "", id = "", year = "", genres = "", rating = "", poster = "";
        String back = "", desc = "", full = "", episodes = "", type = "series", trailer = "";
        int tmdb;

        Item() {}

        Item(JSONObject meta) {
            title = str(meta, "name");
            original = str(meta, "original");
            tmdb = meta.optInt("tmdb");
            id = str(meta, "id");
            year = str(meta, "year");
            rating = str(meta, "imdbRating");
            poster = str(meta, "poster");
            back = str(meta, "background");
            desc = str(meta, "description");
            type = str(meta, "type");
            full = str(meta, "full");
            trailer = str(meta, "trailer");
            // full survives only as exactly 11 letters, digits, underscores or hyphens; anything
            // else becomes empty.
            if (!full.matches("[A-Za-z0-9_-]{11}")) full = "";
            JSONArray array = meta.optJSONArray("genres");
            StringJoiner join = new StringJoiner("   •   ");
            if (array != null) {
                for (int i = 0; i < Math.min(array.length(), 3); i++) join.add(array.optString(i));
            }
            genres = join.toString();
            // save writes the joined genres under tags, so a saved item reads them back here.
            if (genres.isEmpty()) genres = str(meta, "tags");
        }

        String token() {
            // tmdb wins when positive: type movie with tmdb 603 gives movie.603, while tmdb 0 with
            // id tt123 gives movie.tt123.
            return type + "." + (tmdb > 0 ? tmdb : id);
        }

        String art(String kind) {
            // Only ids of tt followed by digits get an image URL; others give an empty string,
            // which Art.load treats as no image.
            return id.matches("tt[0-9]+") ? "https://images.metahub.space/" + kind + "/" + id + "/img" : "";
        }

        String image() {
            // A leading slash marks a path joined to the w342 base, an empty poster falls back to
            // art, and otherwise the value is used as is.
            return poster.startsWith("/") ? "https://image.tmdb.org/t/p/w342" + poster :
                    poster.isEmpty() ? art("poster/small") : poster;
        }

        String wide() {
            return back.isEmpty() ? art("background/medium") : back;
        }

        String facts() {
            // Empty parts are skipped, so an item with only a year yields just that year.
            StringJoiner join = new StringJoiner("    •    ");
            if (!rating.isEmpty()) join.add("★ " + rating);
            if (!year.isEmpty()) join.add(year);
            if (!genres.isEmpty()) join.add(genres);
            if (count > 0) join.add(count + " episodes");
            return join.toString();
        }

        JSONObject save() {
            JSONObject object = new JSONObject();
            try {
                // original, count and episodes are not written, so they are lost when an item is
                // rebuilt from this JSON.
                object.put("name", title).put("tmdb", tmdb).put("id", id).put("year", year)
                        .put("imdbRating", rating).put("poster", poster).put("background", back)
                        .put("description", desc).put("type", type).put("full", full)
                        .put("trailer", trailer).put("tags", genres);
            } catch (Exception ignored) {}
            return object;
        }

        boolean series() {
            return type.equals("series") && full.isEmpty();
        }

        String text() {
            return (title + " " + original).toLowerCase(Locale.ROOT);
        }
    }

    static String str(JSONObject meta, String key) {
        // isNull is true for a missing key or a JSON null, so both yield an empty string rather
        // than the text null.
        return meta.isNull(key) ? "" : meta.optString(key, "");
    }

    static String read(DataInputStream input) throws IOException {
        // Reads a big-endian length prefix, rejecting a negative length or one above 1,000,000
        // bytes; a short stream ends in an EOFException from readFully.
        int size = input.readInt();
        if (size < 0 || size > 1_000_000) throw new IOException();
        if (size == 0) return "";
        byte[] data = new byte[size];
        input.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    static List<Item> load(InputStream stream) throws IOException {
        List<Item> result = new ArrayList<>();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(stream))) {
            // Field order must match the writer exactly. A negative count yields an empty list,
            // and the stream is closed either way.
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                Item item = new Item();
                item.tmdb = input.readInt();
                item.title = read(input);
                item.original = read(input);
                item.id = read(input);
                item.year = read(input);
                item.genres = read(input);
                item.rating = read(input);
                item.poster = read(input);
                item.count = input.readInt();
                item.episodes = read(input);
                result.add(item);
            }
        }
        return result;
    }

    static byte[] bytes(InputStream stream, int cap) throws IOException {
        try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int count; (count = source.read(buffer)) != -1; ) {
                // Reaching exactly cap bytes is allowed; one byte more throws, and the source is
                // closed either way.
                if (output.size() + count > cap) throw new IOException();
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static byte[] fetch(String link) throws IOException {
        URL url = new URL(link);
        // The host must match a listed name exactly, so subdomains and plain http are refused
        // before any connection is made.
        if (!url.getProtocol().equals("https") || !Arrays.asList(
                "catalog-host.example", "images.metahub.space", "image.tmdb.org",
                "i.ytimg.com", "hugh.cdn.rumble.cloud").contains(url.getHost())) {
            throw new IOException();
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5500);
        connection.setReadTimeout(9500);
        try {
            return bytes(connection.getInputStream(), 5_000_000);
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject get(String path) throws Exception {
        // path is appended directly to base, so it needs its own leading slash.
        return new JSONObject(new String(fetch(base + path), StandardCharsets.UTF_8));
    }

    static List<Item> parse(JSONArray array) {
        List<Item> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) result.add(new Item(object));
        }
        return result;
    }

    /**
     * Parses text such as 1:1,2;2:1 into season 1 with episodes 1 and 2 and season 2 with episode
     * 1, sorted, with empty strings as values. A repeated season replaces the earlier one, and a
     * part without a colon or with a non-number throws.
     */
    static TreeMap<Integer, TreeMap<Integer, String>> seasons(String value) {
        TreeMap<Integer, TreeMap<Integer, String>> result = new TreeMap<>();
        if (value.isEmpty()) return result;
        for (String part : value.split(";")) {
            String[] season = part.split(":");
            TreeMap<Integer, String> episodes = new TreeMap<>();
            for (String number : season[1].split(",")) episodes.put(Integer.valueOf(number), "");
            result.put(Integer.valueOf(season[0]), episodes);
        }
        return result;
    }

    static List<Item> search(String query, List<Item> library) {
        String lower = query.toLowerCase(Locale.ROOT).trim();
        List<Item> exact = new ArrayList<>(), prefix = new ArrayList<>(), contains = new ArrayList<>();
        for (Item item : library) {
            String title = item.title.toLowerCase(Locale.ROOT);
            // Each item lands in one tier only: exact title or original, then title prefix, then a
            // substring or Hindi.alias match. Order inside each tier follows the library, and an
            // empty query puts every item in the first two tiers.
            if (title.equals(lower) || item.original.equalsIgnoreCase(lower)) exact.add(item);
            else if (title.startsWith(lower)) prefix.add(item);
            else if (item.text().contains(lower) || Hindi.alias(lower, item.text())) contains.add(item);
        }
        exact.addAll(prefix);
        exact.addAll(contains);
        return exact;
    }
}
