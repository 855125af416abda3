/*
 * Holds one parsed reading of a Shoutcast status page. parse cuts out the body, strips tags,
 * splits the line into six integer counters and a title, and rejects anything that does not fit.
 * EMPTY is a plain instance with every counter 0 and an empty title.
 */
package com.mivorio.dev842139.app956582;

/**
 * A Shoutcast server's status as its status page (/7.html) gives it: one line
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE". status is 1 while the source is on the air,
 * 0 while it is off. empty() is the one object that stands for "no status" (compared by
 * reference).
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The status held in a status page, or null when the page holds no status line. The song
     * title is the rest of the line, so commas in it are kept.
     */
    static ShoutcastInfo parse(String page) {
        String text = page;
        // Tags are looked up in a lowercased copy, so both <BODY> and <body> are found.
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body>");
        if (body >= 0) {
            text = page.substring(body + "<body>".length());
            // The end tag is searched only after the body start; without one the rest of the page
            // is kept.
            int end = text.toLowerCase().indexOf("</body>");
            if (end >= 0) {
                text = text.substring(0, end);
            }
        }
        // For example, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>" splits
        // into "12", "1", "40", "100", "9", "128" and "Artist - Song, Live". The limit of 7 leaves
        // the title's comma intact.
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, such as an error page, yields null.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // A blank or non-integer counter rejects the whole page. info is local, so a
            // half-filled object never escapes.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title may be "" when nothing follows the sixth comma.
        info.songTitle = fields[6].trim();
        return info;
    }
}
