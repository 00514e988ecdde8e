/*
 * Turns a playlist into entries (a stream URL and an optional title) that getStream reads by
 * index. parse clears the previous entries and first downloads the text when given an http(s) URL
 * whose path ends in .m3u or .pls. It then uses the PLS parser when the text opens with
 * "[playlist]" and the M3U parser otherwise, so a bare stream URL becomes a single entry of
 * itself.
 */
package com.renvolia.framework.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A stream playlist, M3U or PLS. parse takes the playlist's text, or the URL of a .m3u or .pls
 * file, which it downloads first; a plain stream URL is a one-line M3U and gives itself.
 */
public class PlayList {

    private final List<PlayListEntry> entries = new ArrayList<PlayListEntry>();

    public boolean parse(String playlist) {
        entries.clear();
        if (playlist == null) {
            return false;
        }
        String text = playlist.trim();
        String path = text.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
        if (text.matches("(?i)https?://\\S+") && (path.endsWith(".m3u") || path.endsWith(".pls"))) {
            text = download(text);
            if (text == null) {
                return false;
            }
        }
        if (text.toLowerCase(Locale.US).startsWith("[playlist]")) {
            parsePls(text);
        } else {
            parseM3u(text);
        }
        // False when nothing usable was found or the download failed.
        return !entries.isEmpty();
    }

    public PlayListEntry getStream(int idx) {
        return idx >= 0 && idx < entries.size() ? entries.get(idx) : null;
    }

    private void parseM3u(String text) {
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // The title is the text after the first comma of #EXTINF and applies only to the
                // next URL line; a line without a comma gives no title.
                title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                PlayListEntry entry = new PlayListEntry();
                entry.file = line;
                entry.title = title;
                entries.add(entry);
                title = null;
            }
        }
    }

    private void parsePls(String text) {
        List<String[]> files = new ArrayList<String[]>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' or with an empty key, such as "[playlist]".
            String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
            String value = eq > 0 ? line.substring(eq + 1).trim() : "";
            if (key.startsWith("file") || key.startsWith("title")) {
                boolean isFile = key.startsWith("file");
                try {
                    // "File2" gives n = 2, and "Title2" fills the same slot; a key without a
                    // number, such as "file", fails to parse and is ignored.
                    int n = Integer.parseInt(key.substring(isFile ? 4 : 5));
                    // The list grows until index n - 1 exists, since File and Title lines may come
                    // in any order or with gaps.
                    while (files.size() < n) {
                        files.add(new String[2]);
                    }
                    files.get(n - 1)[isFile ? 0 : 1] = value;
                } catch (NumberFormatException e) {
                }
            }
        }
        for (String[] f : files) {
            // Slots with only a title, or left empty by a gap, produce no entry.
            if (f[0] != null) {
                PlayListEntry entry = new PlayListEntry();
                entry.file = f[0];
                entry.title = f[1];
                entries.add(entry);
            }
        }
    }

    private static String download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait at most 5 seconds; any failure, including a status
            // other than 200, gives null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
