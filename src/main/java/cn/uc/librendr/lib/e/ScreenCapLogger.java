/*
 * Sends screen-capture usage reports as plain-text HTTP POST bodies to a fixed logging endpoint,
 * on a single background thread. One lazily created instance holds a per-install id kept in a
 * file, the endpoint URL, and a prefix of device details built once at construction. Each log
 * method appends backtick-separated key=value fields to that prefix, ending with a timestamp, and
 * queues the text. A send that gets a non-200 reply is queued again, up to a fixed number of
 * attempts.
 */
package cn.uc.librendr.lib.e;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import cn.uc.librendr.lib.log.Logger;
import cn.uc.librendr.lib.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenCapLogger {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ScreenCapLogger instance;// instance
    private String uuid;
    private String endpoint;
    private String commonParams;
    /**
     * A single thread sends reports one at a time in submission order, and retries join the back
     * of the same queue.
     */
    private ExecutorService executor;

    private ScreenCapLogger(Context context) {
        this.uuid = loadOrCreateUuid(context);
        this.endpoint = buildEndpoint(context);
        this.commonParams = buildCommonParams(context);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 单例获取
     */
    public static ScreenCapLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenCapLogger.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new ScreenCapLogger(context);
                }
            }
        }
        return instance;
    }

    /**
     * 记录开始
     */
    public void logStart(boolean audio, int qualityType, int fw, int fh) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.commonParams);
        sb.append("subtype=").append("cap_start").append('`');
        sb.append("uuid=").append(uuid).append('`');
        sb.append("audio=").append(audio).append('`');
        sb.append("qualityType=").append(qualityType).append('`');
        sb.append("resolution=").append(fw).append('x').append(fh).append('`');
        sb.append("ts=").append(System.currentTimeMillis());
        // The body ends like
        // subtype=cap_start`uuid=…`audio=true`qualityType=1`resolution=720x1280`ts=…, and 3 is the
        // maximum number of send attempts.
        submit(sb.toString(), 3);
    }

    /**
     * 记录成功
     */
    public void logSuccess(long duration) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.commonParams);
        sb.append("subtype=").append("cap_success").append('`');
        sb.append("uuid=").append(uuid).append("`");
        sb.append("duration=").append(duration).append("`");
        sb.append("ts=").append(System.currentTimeMillis());
        submit(sb.toString(), 3);
    }

    /**
     * 记录失败
     */
    public void logFailed() {
        // Passing no msg means the record holds only subtype, uuid and timestamp after the common
        // prefix.
        log("cap_failed", null);
    }

    /**
     * 记录日志
     */
    public void log(String subtype, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.commonParams);
        sb.append("subtype=").append(subtype).append('`');
        sb.append("uuid=").append(uuid).append('`');
        // The message is appended as is, and a null msg leaves the field out entirely.
        if (msg != null) {
            sb.append("msg=").append(msg).append("`");
        }
        sb.append("ts=").append(System.currentTimeMillis());
        submit(sb.toString(), 3);
    }

    /**
     * 提交
     */
    private void submit(final String data, final int maxRetryCount) {
        executor.execute(new Runnable() {
            @Override
            public void run () {
                sendRequest(data, maxRetryCount);
            }
        });
    }

    /**
     * 发送请求，响应码非200时重试
     */
    private void sendRequest(String data, int retry) {
        // retry counts the attempts still allowed, so zero or less sends nothing.
        if (retry > 0) {
            boolean retryNeeded = false;
            HttpURLConnection conn = null;
            OutputStreamWriter writer = null;
            try {
                conn = (HttpURLConnection) new URL(endpoint).openConnection();
                // Requesting output turns the connection into a POST that carries the report as
                // its body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain");
                conn.connect();
                writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(data);
                writer.flush();
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.info(">>>>> failed, response code: %d", responseCode);
                    retryNeeded = true;
                }
            } catch (IOException e) {
                // A network failure is logged but not retried; only a completed non-200 reply sets
                // retryNeeded.
                Logger.error(e.getMessage());
            } finally {
                DeviceUtils.closeQuietly(writer);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Tracing a start of 3: a non-200 reply queues retry 2, then 1. After the attempt with
            // 1, 1-1 is not above 0, so at most three attempts are made.
            if (retryNeeded && retry - 1 > 0) {
                submit(data, retry - 1);
            }
        }
    }

    /**
     * 构造上报地址
     */
    private static String buildEndpoint(Context context) {
        // The app's package name goes in as a query parameter, and the flags state that the body
        // is neither encrypted nor gzipped.
        return Uri.parse("https://logger.example/logger/screensdk/access")
                .buildUpon()
                .appendQueryParameter("loggerName", "SCREENCAP_SDK")
                .appendQueryParameter("appPackageName", context.getPackageName())
                .appendQueryParameter("encryptType", "NONE")
                .appendQueryParameter("gzip", "0")
                .build()
                .toString();
    }

    /**
     * 加载或者生成uuid
     */
    private static String loadOrCreateUuid(Context context) {
        // The id lives in files/librendr/.id, so it persists across launches and is shared by
        // every report from this install.
        File libDir = new File(context.getFilesDir().getAbsolutePath(), "librendr");
        libDir.mkdirs();
        File idFile = new File(libDir, ".id");
        BufferedReader reader = null;
        if (idFile.isFile()) {
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(idFile)));
                String result = reader.readLine();
                // 36 is the length of the standard UUID string form; a shorter, empty or
                // unreadable file falls through to a new id.
                if (result != null && result.length() == 36) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DeviceUtils.closeQuietly(reader);
            }
        }
        // A write failure is only printed, so the new id is used for this process but a different
        // one is made next time.
        String uuid = UUID.randomUUID().toString();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(idFile)));
            writer.write(uuid);
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            DeviceUtils.closeQuietly(writer);
        }
        return uuid;
    }

    /**
     * 构造额外的信息
     */
    private static String buildCommonParams(Context context) {
        // Index 0 is reported as available memory and index 1 as total memory.
        long[] memories = DeviceUtils.getMemoryInfo(context);
        StringBuilder sb = new StringBuilder();
        sb.append("type").append('=').append("screencap").append('`');
        sb.append("brand").append('=').append(Build.BRAND).append('`');
        sb.append("model").append('=').append(Build.MODEL).append('`');
        sb.append("manufacturer").append('=').append(Build.MANUFACTURER).append('`');
        sb.append("cpu_abi").append('=').append(DeviceUtils.getCpuAbi()).append('`');
        sb.append("os_ver").append('=').append(Build.VERSION.RELEASE).append('`');
        sb.append("sdk_int").append('=').append(String.valueOf(Build.VERSION.SDK_INT)).append('`');
        sb.append("lc").append('=').append(Locale.getDefault().getLanguage()).append('`');
        sb.append("low_device").append('=').append(String.valueOf(DeviceUtils.isLowRamDevice(context))).append('`');
        sb.append("mem_avail").append('=').append(String.valueOf(memories[0])).append('`');
        sb.append("mem_total").append('=').append(String.valueOf(memories[1])).append('`');
        sb.append("scr").append('=').append(DeviceUtils.getScreenSize(context)).append('`');
        sb.append("build_type").append('=').append("release").append('`');
        // The trailing backtick after build_type lets the log methods append their own fields
        // directly after this prefix.
        return sb.toString();
    }
}
