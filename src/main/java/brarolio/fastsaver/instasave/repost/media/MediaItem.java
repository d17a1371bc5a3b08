/*
 * Plain holder with public, mutable fields. The constructor copies three of its four arguments
 * into them and does nothing else.
 */
package brarolio.fastsaver.instasave.repost.media;

/**
 * One file to download: its source url, the file name to save it under and its type (0 photo,
 * 1 video).
 */
public class MediaItem {

    public String url;
    public String fileName;
    public int type;

    /**
     * The second argument is accepted but not kept; no caller reads it.
     */
    public MediaItem(String url, String unused, String fileName, int type) {
        this.url = url;
        this.fileName = fileName;
        this.type = type;
    }
}
