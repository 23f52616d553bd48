/*
 * Coordinates runtime-permission and screen-capture requests through a transparent activity and
 * static state that both sides share. A request stores its callback weakly and launches
 * TictacRequestPermissionsActivity. The activity later calls dispatchPermissionResult or
 * setProjectionIntent with the answer. A granted capture intent is cached, so later capture
 * requests build a MediaProjection straight away without showing the consent dialog again.
 */
package cn.uc.librendr.lib.c;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import cn.uc.librendr.activity.TictacRequestPermissionsActivity;
import cn.uc.librendr.lib.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求录屏权限帮助类
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ProjectionHelper {

    /**
     * 请求screen cap权限回调
     */
    public interface ProjectionCallback {
        void onReady(MediaProjection mediaProjection);// 权限申请已经允许
        void onCancelled();// 拒绝权限申请
        void onError(String err);// 权限申请出错
    }

    /**
     * 请求权限操作的回调
     */
    public interface PermissionCallback {
        void onPermissionsResult(String[] permissions, int[] grantResults);
    }

    /**
     * Set by requestScreenCapture; setProjectionIntent needs it to reach the
     * MediaProjectionManager when the answer arrives.
     */
    private static WeakReference<Context> appContext;//临时保存请求录制权限时的context
    private static WeakReference<PermissionCallback> permissionCallback;
    /**
     * Cached consent result. It is null before any answer and after a refusal, which makes the
     * next requestScreenCapture show the dialog again.
     */
    private static Intent projectionIntent;
    /**
     * Callbacks waiting for the consent dialog, held weakly so a discarded caller is skipped
     * instead of kept alive.
     */
    private static List<WeakReference<ProjectionCallback>> pendingCallbacks;

    static {
        pendingCallbacks = new ArrayList<>();
    }

    /**
     * 申请运行时权限
     */
    public static void requestPermissions(Context context, String[] permissions, PermissionCallback callback) {
        // A null or empty array does nothing, and the callback is never called.
        if (permissions != null && permissions.length != 0) {
            // Before M, permissions are granted at install, so every entry is reported as
            // PERMISSION_GRANTED without a dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (callback != null) {
                    int[] results = new int[permissions.length];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = PackageManager.PERMISSION_GRANTED;
                    }
                    callback.onPermissionsResult(permissions, results);
                }
                return;
            }
            // Only one permission callback is kept, so a second request made before the first
            // answer replaces it.
            permissionCallback = new WeakReference<>(callback);
            Intent intent = new Intent(context, TictacRequestPermissionsActivity.class);
            intent.putExtra("extra_permissions", permissions);
            context.startActivity(intent);
        }
    }

    /**
     * 申请录屏权限，andriod5.0以上使用
     */
    public static synchronized void requestScreenCapture(Context context, ProjectionCallback callback) {
        // With consent already cached, the callback is answered synchronously on the caller's
        // thread.
        if (projectionIntent != null) {
            startProjection(context, callback);
            return;
        }
        appContext = new WeakReference<>(context);
        // Each call made while a dialog is pending adds its callback and launches the activity
        // again; the first result answers every callback queued so far.
        pendingCallbacks.add(new WeakReference<>(callback));
        Intent intent = new Intent(context, TictacRequestPermissionsActivity.class);
        intent.putExtra("request_screen_capturing", true);
        context.startActivity(intent);
    }

    /**
     * 获取MediaProjection并通知回调
     */
    private static void startProjection(Context context, ProjectionCallback callback) {
        MediaProjection mediaProjection = null;
        // Three outcomes: an exception gives onError, a null intent or null projection gives
        // onCancelled, and anything else gives onReady.
        if (projectionIntent != null) {
            try {
                // A copy of the stored intent is passed so the stored one can be used again.
                mediaProjection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, new Intent(projectionIntent));
            } catch (Exception e) {
                Logger.error(e.getMessage());
                callback.onError(e.getMessage());
                return;
            }
        }
        if (mediaProjection != null) {
            callback.onReady(mediaProjection);
        } else {
            callback.onCancelled();
        }
    }

    /**
     * 保存录屏授权结果，并通知等待中的回调
     */
    public static synchronized void setProjectionIntent(Intent intent) {
        // The intent is cached before the callbacks run so that startProjection sees it. For
        // example, a refusal stores null and every live callback gets onCancelled.
        projectionIntent = intent;
        Context context = appContext.get();
        if (context != null) {
            for (WeakReference<ProjectionCallback> callbackRef : pendingCallbacks) {
                ProjectionCallback callback = callbackRef.get();
                if (callback != null) {
                    startProjection(context, callback);
                }
            }
        }
        // The list is cleared even when the context has been collected, in which case the waiting
        // callbacks get no answer.
        pendingCallbacks.clear();
    }

    /**
     * 权限请求回调
     */
    public static void dispatchPermissionResult(String[] permissions, int[] grantResults) {
        if (permissionCallback != null) {
            PermissionCallback callback = permissionCallback.get();
            if (callback != null) {
                callback.onPermissionsResult(permissions, grantResults);
                // Clearing after one delivery keeps a repeated result from reaching the callback
                // twice.
                permissionCallback.clear();
            }
        }
    }
}
