/*
 * Two static helpers for saved media. One hands a file's absolute path and its MIME type to the
 * system media scanner. The other removes a file, or a whole folder tree depth first.
 */
package brarolio.fastsaver.instasave.repost;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * File helpers for the saved media: registering a new file with the media store and deleting
 * files.
 */
public class MediaUtils {

    /**
     * Asks the media scanner to index the file, so galleries list it.
     */
    public static void addToMediaStore(Context context, File file, String mime) {
        // The scan runs asynchronously, and the null callback means the caller is never told when
        // it ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
    }

    /**
     * Deletes a file, or a folder together with everything inside it.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error, and then only the delete below is attempted.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // This runs after the children are gone, because a folder must be empty to delete; a
        // failed delete is silently ignored.
        file.delete();
    }
}
