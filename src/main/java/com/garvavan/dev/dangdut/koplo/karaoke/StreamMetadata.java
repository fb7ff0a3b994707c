/*
 * Parses a status page into an immutable status. parse scans the HTML with ROW, cleans each cell
 * with text, and keys the value cells by their lower-cased label without its trailing colon. value
 * and number then look labels up in that map, so an absent row reads as empty or 0. The single
 * EMPTY instance stands for no status at all.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream's status as its server's status page tells it. The page is HTML with a table of
 * two-cell rows, a label and its value (tags inside a cell and a colon after the label are
 * ignored, labels in any case):
 * <pre>
 * &lt;tr&gt;&lt;td&gt;Stream Status:&lt;/td&gt;&lt;td&gt;Online&lt;/td&gt;&lt;/tr&gt;       (or Offline; the one row a status page must have)
 * &lt;tr&gt;&lt;td&gt;Stream Title:&lt;/td&gt;&lt;td&gt;Koplo Radio&lt;/td&gt;&lt;/tr&gt;
 * &lt;tr&gt;&lt;td&gt;Current Song:&lt;/td&gt;&lt;td&gt;Artist - Song&lt;/td&gt;&lt;/tr&gt;
 * &lt;tr&gt;&lt;td&gt;Bitrate:&lt;/td&gt;&lt;td&gt;128 kbps&lt;/td&gt;&lt;/tr&gt;
 * &lt;tr&gt;&lt;td&gt;Current Listeners:&lt;/td&gt;&lt;td&gt;5&lt;/td&gt;&lt;/tr&gt;
 * &lt;tr&gt;&lt;td&gt;Unique Listeners:&lt;/td&gt;&lt;td&gt;3&lt;/td&gt;&lt;/tr&gt;
 * &lt;tr&gt;&lt;td&gt;Peak Listeners:&lt;/td&gt;&lt;td&gt;12&lt;/td&gt;&lt;/tr&gt;
 * &lt;tr&gt;&lt;td&gt;Max Listeners:&lt;/td&gt;&lt;td&gt;100&lt;/td&gt;&lt;/tr&gt;
 * </pre>
 * A number is the value's leading digits; a missing row reads as 0 or empty.
 */
public class StreamMetadata
{
    /**
     * All counts 0 and an empty description; empty() hands out this one object instead of building
     * new ones.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
    /**
     * Only a row's first two cells are captured. The lazy groups end each cell at its first </td>,
     * DOTALL lets a cell span lines, and any further cells in a row are ignored.
     */
    private static final Pattern ROW = Pattern.compile(
            "<tr[^>]*>\\s*<td[^>]*>(.*?)</td>\\s*<td[^>]*>(.*?)</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Anchored at the start and capped at nine digits, so a match always fits in an int. For
     * example, "128 kbps" gives 128, "kbps 128" gives 0, and a ten-digit count keeps its first
     * nine digits.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\d{1,9}");

    /** Non-zero when the stream is online. */
    public final int online;
    /** In kbps. */
    public final int bitrate;
    /**
     * The listener counts, like bitrate, are 0 when their row is missing or its value does not
     * start with a digit.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * Private and reached through getDescription; it is never null, since parse and EMPTY both
     * supply a string.
     */
    private final String description;

    private StreamMetadata(int online, int bitrate, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, String description)
    {
        this.online = online;
        this.bitrate = bitrate;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.description = description;
    }

    /**
     * The one instance that stands for no status; callers compare by identity.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * What the stream plays now: its current song, else its title; empty when the page names
     * neither.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * The status a status page holds; null when the page has no Stream Status row.
     */
    static StreamMetadata parse(String html)
    {
        final Map<String, String> rows = new HashMap<>();
        final Matcher row = ROW.matcher(html);
        while (row.find())
        {
            // The label is cleaned in this order: text() strips tags and entities and trims, then
            // lower-casing uses Locale.ROOT so labels compare alike in every locale, then one
            // trailing colon is removed and the label is trimmed again. For example, "Stream
            // Status :" becomes "stream status". A later row with the same label overwrites an
            // earlier one.
            rows.put(text(row.group(1)).toLowerCase(Locale.ROOT).replaceFirst(":$", "").trim(), text(row.group(2)));
        }
        final String status = rows.get("stream status");
        if (status == null)
        {
            // A page without a Stream Status row is not treated as a status page; StreamInfoTask
            // turns this null into ERROR_NO_STATUS_PAGE.
            return null;
        }
        final String song = value(rows, "current song");
        // online is 1 only for the word "online" in any case; Offline or any other value gives 0.
        // The current song is used only when non-empty, else the stream title.
        return new StreamMetadata("online".equalsIgnoreCase(status) ? 1 : 0, number(rows, "bitrate"),
                number(rows, "current listeners"), number(rows, "unique listeners"),
                number(rows, "peak listeners"), number(rows, "max listeners"),
                song.isEmpty() ? value(rows, "stream title") : song);
    }

    private static String text(String cell)
    {
        // Tags are removed before entities are decoded, so an escaped "&lt;b&gt;" survives as the
        // literal text "<b>". &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
        return cell.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&").trim();
    }

    private static String value(Map<String, String> rows, String label)
    {
        final String value = rows.get(label);
        return value != null ? value : "";
    }

    private static int number(Map<String, String> rows, String label)
    {
        final Matcher digits = NUMBER.matcher(value(rows, label));
        // parseInt cannot overflow, because NUMBER accepts at most nine digits; no match gives 0.
        return digits.find() ? Integer.parseInt(digits.group()) : 0;
    }
}
