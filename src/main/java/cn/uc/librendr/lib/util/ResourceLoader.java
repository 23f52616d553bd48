/*
 * Makes the native rendering libraries available: it first tries to load them from the app's files
 * directory, and if that fails it downloads an archive from url, unzips it there and loads again.
 * Callbacks sit in one static set shared by all instances; progress goes to every registered
 * callback, while the final loaded or error result reaches each one once and then empties the set.
 * The static loading flag allows only one download at a time across instances, so later callers
 * just join the set and wait. Callbacks run on the caller's thread for an immediate load and on
 * the download thread otherwise.
 */
package cn.uc.librendr.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.uc.librendr.lib.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * loader library .so file and download resources
 */
public final class ResourceLoader implements DownloadThread.DownloadListener {

    /**
     * Shared by every instance and guarded by its own monitor in addListener and
     * dispatchListeners.
     */
    private static final Set<LoadCallback> listeners = new HashSet<LoadCallback>();

    /**
     * Set under the class lock in load and cleared on every download outcome, so a later load call
     * may try again.
     */
    private static volatile boolean loading;
    private static volatile boolean loaded;

    private DownloadThread downloader;
    private File libDir;
    private File rendrLibFile;
    private File ffmpegLibFile;
    private String url;

    public ResourceLoader(Context context, String url) {
        this.url = url;
        // Everything lives under the app's files directory; lib/librendr.so and lib/libffmpeg.so
        // are expected to come out of the unzipped archive.
        this.libDir = new File(context.getFilesDir(), "/librendr");
        this.rendrLibFile = new File(libDir.getAbsolutePath(), "lib/librendr.so");
        this.ffmpegLibFile = new File(libDir.getAbsolutePath(), "lib/libffmpeg.so");
        libDir.mkdirs();
        // Each instance has its own downloader, but all of them write to the same archive path.
        downloader = new DownloadThread(url, new File(libDir, "librendr.rdat"));
    }

    public void load(LoadCallback callback) {
        // The callback is registered before the load attempt, so an immediate success inside
        // loadLibrary(false) reaches it through onLoaded. A failure there stays silent and leaves
        // the callback waiting on the download.
        addListener(callback);
        if (!loadLibrary(false)) {
            Logger.info("start loading resource, url=%s, pending=%b", url, loading);
            // The check and set happen under the class lock, so two concurrent load calls cannot
            // both start a download.
            synchronized (ResourceLoader.class) {
                if (!loading) {
                    loading = true;
                    downloader.setListener(this);
                    downloader.start();
                }
            }
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Extracts every entry under libDir, creating parent directories as needed, then deletes the
     * archive whether extraction succeeded or not. Any I/O error returns false, and files already
     * written stay on disk.
     */
    private boolean unzipArchive(String archivePath) {
        boolean unzipped = true;
        final File archiveFile = new File(archivePath);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(archiveFile));
            ZipEntry ze;
            byte[] buffer = new byte[4096];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(libDir, ze.getName());
                // reject entries that would be written outside the library directory
                if (!file.getCanonicalPath().startsWith(libDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid zip entry: " + ze.getName());
                }
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) > 0) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
                Logger.debug("unzipped file: %s", file.getAbsolutePath());
            }
        } catch (IOException e) {
            Logger.error("failed to unzip lib file: %s", e.getMessage());
            unzipped = false;
        } finally {
            DeviceUtils.closeQuietly(zis);
        }
        // The archive is removed in every case, so a later download always writes a fresh one.
        DeviceUtils.deleteQuietly(archiveFile);
        return unzipped;
    }

// interface DownloadListener

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        // The fraction is bytes written over total, e.g. 4096 of 8192 gives 0.5; an unknown total
        // of 0 reports 1.
        final float progress = totalSize > 0 ? ((float) bytesWritten / totalSize) : 1f;
        Logger.info("loading library... %d%%", (int) (100 * progress));
        dispatchListeners(new CallbackAction() {
            @Override
            public void invoke(LoadCallback callback) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        }, false);
    }

    @Override
    public void onFailure(final String msg) {
        Logger.error("loading resource failed: %s", msg);
        notifyListeners(new CallbackAction() {
            @Override
            public void invoke(LoadCallback callback) {
                callback.onError(msg);
            }

        });
        // The flag is cleared only after the callbacks have run, so a load made from inside
        // onError does not start a new download.
        loading = false;
    }

    @Override
    public void onSuccess(final String path) {
        Logger.info("loading resource(%s) done, will unzip it.", path);
        if (unzipArchive(path)) {
            // loadLibrary(true) itself tells the callbacks about success or failure, so no extra
            // notification is needed here.
            loadLibrary(true);
            loading = false;
        } else {
            Logger.error("failed to download library archive from: %s", url);
            notifyListeners(new CallbackAction() {
                @Override
                public void invoke(LoadCallback callback) {
                    callback.onError("library archive downloaded and unzipped but librendr.so was not found at: " + path);
                }
            });
            loading = false;
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(boolean doNotifyListenerOnError) {
        final String path = rendrLibFile.getAbsolutePath();
        boolean loadedLib = false;
        if (!rendrLibFile.isFile()) {
            // Clears anything at that path that is not a regular file, such as an empty directory;
            // delete does nothing when the path does not exist.
            rendrLibFile.delete();
            if (doNotifyListenerOnError) {
                Logger.error("shared library file not found: %s", path);
                notifyListeners(new CallbackAction() {
                    @Override
                    public void invoke(LoadCallback callback) {
                        callback.onError("library archive downloaded and unzipped but librendr.so was not found at: " + path);
                    }
                });
            }
        } else {
            try {
                System.loadLibrary("rendrentry");
                System.load(ffmpegLibFile.getAbsolutePath());
                System.load(path);
                // loaded is set before the callbacks run, so isLoaded already returns true inside
                // onLoaded.
                loaded = true;
                notifyListeners(new CallbackAction() {
                    @Override
                    public void invoke(LoadCallback callback) {
                        callback.onLoaded();
                    }

                });
                Logger.info("library successfully loaded");
                loadedLib = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                rendrLibFile.delete();
                if (doNotifyListenerOnError) {
                    Logger.error("failed to load shared library at: %s", path);
                    notifyListeners(new CallbackAction() {
                        @Override
                        public void invoke(LoadCallback callback) {
                            callback.onError("loading shared library failed: " + path);
                        }

                    });
                }
            }
        }
        return loadedLib;
    }

    private void addListener(LoadCallback listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    private void notifyListeners(final CallbackAction action) {
        dispatchListeners(action, true);
    }

    /**
     * Callbacks run while the set's lock is held, so addListener on another thread waits until the
     * whole dispatch, including the clear, is done.
     */
    private void dispatchListeners(final CallbackAction action, boolean clearListeners) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                for (LoadCallback cb : listeners) {
                    action.invoke(cb);
                }
                if (clearListeners) {
                    listeners.clear();
                }
            }
        }
    }

    private static interface CallbackAction {

        void invoke(LoadCallback callback);
    }

    /**
     * callback used to track loading library progress
     */
    public static interface LoadCallback {

        /**
         * called on loading finished
         */
        void onLoaded();

        /**
         * called while the library archive is downloading
         * @param progress value from 0.0 to 1.0
         */
        void onProgress(float progress);

        /**
         * called on loading failed
         * @param msg error message
         */
        void onError(String msg);
    }
}
