/*
 * A Thread that fetches one URL over HTTP into a target file and reports progress, failure or
 * success to a DownloadListener. All callbacks run on the download thread itself. The listener is
 * read during run, so a listener set after start may miss events.
 */
package cn.uc.librendr.lib.util;

import cn.uc.librendr.lib.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http file downloader thread
 */
public final class DownloadThread extends Thread {

    private String url;
    private File targetFile;
    private DownloadListener listener;
    /**
     * Makes start run the thread only once; later calls are ignored instead of reaching
     * Thread.start, which throws IllegalThreadStateException when called twice.
     */
    private boolean started;

    public DownloadThread(String url, File targetFile) {
        this.url = url;
        this.targetFile = targetFile;
    }

    @Override
    public synchronized void start() {
        if (!started) {
            super.start();
            started = true;
        }
    }

    @Override
    public void run() {
        FileOutputStream fos = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any status other than 200 reports onFailure and returns before the target file is
            // opened, so it is left untouched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.error("download failed(%d) for url %s", responseCode, url);
                if (listener != null) {
                    listener.onFailure("download failed: " + responseCode);
                }
                return;
            }
            // Opened only after a 200 response; any existing content at the target path is
            // overwritten.
            fos = new FileOutputStream(targetFile);
            // A missing Content-Length header gives 0, so the total passed to onProgress can be 0
            // while bytes still arrive.
            final long totalSize = conn.getHeaderFieldInt("Content-Length", 0);
            in = conn.getInputStream();
            long totalWriteCount = 0;
            int count;
            byte[] buffer = new byte[8192];
            while ((count = in.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                totalWriteCount += count;
                if (listener != null) {
                    // onProgress is called after every chunk, up to 8192 bytes at a time, with the
                    // running byte count.
                    listener.onProgress(totalWriteCount, totalSize);
                }
            }
            if (listener != null) {
                listener.onSuccess(targetFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Logger.error(e.getMessage());
            // An I/O error deletes the partial file and reports the exception message through
            // onFailure.
            DeviceUtils.deleteQuietly(targetFile);
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        } finally {
            // Runs on every path, including the early return for a non-200 status, closing
            // whatever was opened and dropping the connection.
            DeviceUtils.closeQuietly(fos);
            DeviceUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public static interface DownloadListener {

        void onProgress(long downloaded, long total);

        void onFailure(String msg);

        void onSuccess(String path);
    }

}
