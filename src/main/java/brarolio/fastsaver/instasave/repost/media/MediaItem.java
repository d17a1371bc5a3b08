package brarolio.fastsaver.instasave.repost.media;

/**
 * One file to download: its source url, the file name to save it under and its type (0 photo,
 * 1 video).
 */
public class MediaItem {

    public String url;
    public String fN;
    public int type;

    /**
     * The second argument is accepted but not kept; no caller reads it.
     */
    public MediaItem(String url, String unused, String fN, int type) {
        this.url = url;
        this.fN = fN;
        this.type = type;
    }
}
