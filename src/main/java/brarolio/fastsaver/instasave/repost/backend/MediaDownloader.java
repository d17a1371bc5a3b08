package brarolio.fastsaver.instasave.repost.backend;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import brarolio.fastsaver.instasave.repost.MediaUtils;
import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.media.MediaItem;

/**
 * Downloads media from url into the app folder on external storage
 * and hands each saved file to MediaUtils
 */
public class MediaDownloader {

    DownloadListener listener;
    Context context;
    int position;
    String name;

    /**
     * Used for creating Downloader object and assigning
     * default parameters
     * @param context context used to resolve the app folder name
     * @param listener DownloadListener is function that is triggered from
     *           downloader's internal asynctask for progress, success
     *           and faliure
     * @param name name kept by the downloader
     * @param position position is passed back to the listener
     */
    public MediaDownloader(Context context, String name, DownloadListener listener, int position) {
        this.listener = listener;
        this.context = context;
        this.position = position;
        this.name = name;
    }

    public void downloadAll(ArrayList<MediaItem> items) {
        // This runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
        // executor.
        new DownloadTask(items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface DownloadListener {
        void onSuccess(int position);
        void onFailure();
        /**
         * The arguments are the position, the percent, the file length and the KB since the last
         * update, as sent by onProgressUpdate.
         */
        void onProgress(int position, int percent, int fileLength, int kbSinceUpdate);
    }

    class DownloadTask extends AsyncTask<Void, Integer[], Boolean>{

        private final ArrayList items;
        float progress;

        DownloadTask(ArrayList items) {
            this.items = items;
            progress = 0;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The folder is named by the app_name string on external storage. ImageFragment and
            // VideoFragment list this same path, so a change here must be made there too.
            String appDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name);
            File appDir = new File(appDirPath);

            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            try {
                int total = items.size();
                InputStream input;
                OutputStream output;
                byte data[] = new byte[1024];
                int count = 0, lastSize = 0;
                long t = 0;
                int progress;
                HttpURLConnection httpConn;

                URL url;
                for (int i = 0; i < total; i++) {
                    MediaItem item = (MediaItem) items.get(i);
                    url = new URL(item.url);

                    // Get size first
                    httpConn = (HttpURLConnection) url.openConnection();

                    // httpConn is used only for the length, which is -1 when the server sends
                    // none. The body is read through a separate url.openStream() call.
                    httpConn.connect();

                    // Total size of file in bytes
                    int fileLength = httpConn.getContentLength();

                    File file = new File(appDir + "/" + item.fileName);
                    // The name is resolved against the real folder path. A name that lands outside
                    // the folder, such as one holding "../", throws here and ends the whole task
                    // through the IOException handler.
                    if (!file.getCanonicalPath().startsWith(appDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + item.fileName);
                    }
                    // A file that already exists is never downloaded again. Because a download
                    // resets i, the loop ends only after a full pass from the first item finds
                    // every file present.
                    if (!file.exists()) {
                        count = 1024;
                        // Timing and size since the last update start anew for each file
                        t = 0;
                        lastSize = 0;
                        fileLength = httpConn.getContentLength();
                        input = new BufferedInputStream(url.openStream());
                        output = new FileOutputStream(file);

                        // A failed read or write ends the task with the streams closed and without
                        // the partial file, which would otherwise be taken as saved on later runs.
                        try {
                            while ((count = input.read(data, 0, count)) != -1) {
                                output.write(data, 0, count);
                                try {
                                    if (t == 0) t = System.currentTimeMillis();
                                    long now = System.currentTimeMillis();
                                    // Progress is published at most once per second. For example, s =
                                    // 512000, lastSize = 307200 and fileLength = 1024000 give progress
                                    // 50 and ss = 200 KB since the last update.
                                    if (now - t > 1000) {
                                        try {
                                            int s = (int) file.length();
                                            long ss = (s - lastSize) / 1024;
                                            if (s != 0 && fileLength > 0)
                                                progress = (int) ((long) s * 100 / fileLength);
                                            else
                                                progress = 0;
                                            try {
                                                // The order is: item number from 1, total, percent,
                                                // file length, KB since the last update.
                                                // onProgressUpdate reads only slots 2 to 4.
                                                publishProgress(new Integer[][]{{i + 1, total, progress, fileLength, (int) ss}});
                                                t = now;
                                                lastSize = s;
                                            } catch (Exception ignored) {
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // Next read asks for a full buffer again
                                    count = 1024;
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (IOException e) {
                            file.delete();
                            throw e;
                        } finally {
                            output.close();
                            input.close();
                            httpConn.disconnect();
                        }
                        // type 0 marks an image
                        if (item.type == 0) MediaUtils.addToMediaStore(context, file, "image/*");
                        else {
                            try {
                                MediaUtils.addToMediaStore(context, file, "video/*");
                            } catch (Exception e) {
                                // A failure to register a video makes the result false, so the
                                // listener gets onFailure.
                                return false;
                            }
                        }
                        // After a download the list is walked again from the first item;
                        // files already saved are only reported
                        i = -1;
                    } else {
                        httpConn.disconnect();
                        publishProgress(new Integer[][]{{i + 1, total, 100, fileLength, 0}});
                    }
                }
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Exceptions thrown by the listener are swallowed here.
            try {
                if (success) listener.onSuccess(position);
                else
                    listener.onFailure();
            } catch (Exception ignored) {}
            super.onPostExecute(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer[]... values) {
            listener.onProgress(position, values[0][2], values[0][3], values[0][4]);
            super.onProgressUpdate(values);
        }
    }
}
