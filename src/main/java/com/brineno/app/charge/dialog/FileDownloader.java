/*
 * Streams an HTTP response into a .apk file on the caller's thread. Each listener callback is
 * posted to the main looper, so UI code can handle it directly. cancel() only sets a volatile
 * flag, which the read loop checks before each buffer. Progress is posted only when the whole
 * percent changes. Any status outside 200–299 is turned into an IOException, so a bad status takes
 * the same delete-and-notify path as a broken stream.
 */
package com.brineno.app.charge.dialog;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update file. download() blocks the calling worker thread; the listener is told on
 * the main thread. A failure and a cancel both end in onFailed.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onFailed();

        void onCompleted(File file);

        void onProgress(long total, long downloaded, int percent);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The flag is volatile so that a cancel() from another thread is seen on the loop's next
     * check. Nothing here resets it. After one cancel, any later download on the same instance
     * opens its connection, skips the loop and ends in onFailed.
     */
    private volatile boolean canceled = false;

    public FileDownloader() {
    }

    /**
     * Writes url to dirPath + fileName + ".apk". A partly written file is deleted when the
     * download fails or is cancelled.
     */
    public void download(String url, String fileName, String dirPath, final DownloadListener listener) {
        final File file = new File(dirPath + fileName + ".apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("status " + status);

            // The length is -1 when the server sends none. In that case percent stays 0, so only
            // the first chunk posts a progress update.
            final long total = connection.getContentLength();
            long downloaded = 0;
            int lastPercent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (!canceled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Whole percent of the bytes so far: for example, 4096 of 8192 gives 50. The
                    // product is taken before the division so precision is kept, and long
                    // arithmetic keeps downloaded * 100 from overflowing on large files.
                    int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    // Progress never decreases, so posting only on a change sends at most 101
                    // updates rather than one per 8 KB buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // The runnable runs later on the main thread while downloaded keeps
                        // growing, so it captures this snapshot instead.
                        final long done = downloaded;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(total, done, percent);
                            }
                        });
                    }
                }
            } finally {
                // Closing in finally releases the file and the stream even if a read or write
                // throws. The exception still reaches the catch below, which deletes the file.
                out.close();
                in.close();
            }
            // A cancel leaves a partial file behind. Raising it as an IOException sends it through
            // the catch, which removes the file and posts onFailed.
            if (canceled)
                throw new IOException("canceled");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(file);
                }
            });
        } catch (IOException e) {
            Log.i("LOG", "FileDownloader: download failed: ", e);
            file.delete();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed();
                }
            });
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public void cancel() {
        canceled = true;
    }
}
