package brarolio.fastsaver.instasave.repost.callback;

/**
 * A callback taking two int values, the second named total.
 */
public interface ProgressCallback {
    void onProgress(int c, int total);
}
