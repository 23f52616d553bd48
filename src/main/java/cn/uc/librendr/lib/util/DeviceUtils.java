/*
 * Static helpers for streams and files and for reading device facts: audio output format, RAM,
 * Java heap, CPU ABI, low-RAM status and screen size. The stream and file helpers print and
 * swallow every exception, so callers find out about a failure only from its later effects.
 */
package cn.uc.librendr.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.uc.librendr.lib.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * internal util class
 */
public final class DeviceUtils {

    /**
     * A null argument is ignored, and a failing close is printed, not thrown.
     */
    public static void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The boolean from delete is ignored, so a file that could not be deleted goes unreported.
     */
    public static void deleteQuietly(File file) {
        if (file != null) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream. An error stops the copy partway and is only
     * printed, so out may hold a partial copy. With closeStreams true both streams are closed even
     * after an error; with false the caller still owns them.
     */
    public static void copyStream(InputStream in, OutputStream out, boolean closeStreams) {
        try {
            byte[] buf = new byte[8192];
            int size;
            while ((size = in.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (closeStreams) {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * get audio output sampling and buffer frames
     *
     * @param context used to call getSystemService
     * @return int array info as {sampleRate, bufferFrames}
     */
    public static int[] getAudioConfig(Context context) {
        // The defaults 44100 and 96 are returned below API 17, or when a property is missing or
        // cannot be parsed. Since sampleRate is read first, a bad buffer size still keeps the
        // device's sample rate alongside the default of 96.
        int sampleRate = 44100;
        int bufSize = 96;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                AudioManager am = (AudioManager) context.getSystemService(
                        Context.AUDIO_SERVICE);
                // A missing property gives null, so parseInt throws NumberFormatException, which
                // the catch below absorbs.
                sampleRate = Integer.parseInt(am.getProperty(
                        AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                bufSize = Integer.parseInt(am.getProperty(
                        AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new int[] {sampleRate, bufSize};
    }

    /**
     * get available and total RAM on current device, in bytes
     *
     * @param context context used to call getSystemService.
     * @return long array, {availableMem, totalMem}
     */
    public static long[] getMemoryInfo(Context context) {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return new long[] {mi.availMem, mi.totalMem};
    }

    /**
     * get jvm heap info
     *
     * @return long array, {freeMemory, maxMemory}
     */
    public static long[] getJavaHeapInfo() {
        final Runtime runtime = Runtime.getRuntime();
        // Available heap is computed as the maximum heap minus what is in use: max 256 MB, total
        // 64 MB and free 16 MB give 48 MB used and 208 MB available, counting heap the VM has not
        // yet claimed.
        final long usedMemInBytes = runtime.totalMemory() - runtime.freeMemory();
        final long maxHeapSizeInBytes = runtime.maxMemory();
        return new long[] {maxHeapSizeInBytes - usedMemInBytes, maxHeapSizeInBytes};
    }

    /**
     * retrieve the current platform ABI of the device.
     *
     * @return The platform ABI for the device.
     */
    public static String getCpuAbi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The first supported ABI is the preferred one; if reading it throws, the older
                // CPU_ABI field is used instead.
                return Build.SUPPORTED_ABIS[0];
            } catch (Throwable ignore) {
                return Build.CPU_ABI;
            }
        } else {
            return Build.CPU_ABI;
        }
    }

    /**
     * Returns whether the device is a "low ram device" according to
     * {@link android.app.ActivityManager}'s {@code isLowRamDevice} method or the
     * equivalent.
     */
    public static boolean isLowRamDevice(final Context context) {
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isLowRamDevice;
        // From KitKat on the system is asked directly; before KitKat only devices older than
        // Honeycomb count as low-RAM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                isLowRamDevice = activityManager.isLowRamDevice();
            } catch (NoSuchMethodError e) {
                isLowRamDevice = false;
            }
        } else {
            isLowRamDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        }
        return isLowRamDevice;
    }

    public static String getScreenSize(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Produces "widthxheight" in pixels, e.g. "1080x1920", or an empty string when no metrics
        // are available.
        return dm != null ? (dm.widthPixels + "x" + dm.heightPixels) : "";
    }

    public static boolean isArmCpu() {
        boolean isArmCpu = true;
        Logger.info("CPU ABI: %s, %s", Build.CPU_ABI, Build.CPU_ABI2);
        // The check is case-insensitive and matches either ABI string, so "armeabi-v7a" or
        // "arm64-v8a" count as ARM and "x86" does not.
        if (Build.CPU_ABI.toLowerCase().contains("arm") || Build.CPU_ABI2.toLowerCase()
                .contains("arm")) {
            // an ARM ABI is supported
        } else {
            Logger.info("CPU arch not supported: %s, %s", Build.CPU_ABI, Build.CPU_ABI2);
            isArmCpu = false;
        }
        return isArmCpu;
    }
}
