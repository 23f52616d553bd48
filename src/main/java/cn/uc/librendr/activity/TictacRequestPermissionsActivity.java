/*
 * Shows the system dialogs for runtime permissions and for screen-capture consent, then hands each
 * answer to ProjectionHelper and closes itself. The intent extras choose which dialog appears, and
 * the activity stays open only while a dialog it started is still pending.
 */
package cn.uc.librendr.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import cn.uc.librendr.lib.c.ProjectionHelper;

/**
 * 用于请求权限 即授权屏幕录制
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TictacRequestPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true unless a runtime permission dialog is shown, so the activity can close at
        // once when nothing else was asked for.
        boolean canFinish = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = getIntent().getStringArrayExtra("extra_permissions");
            if (permissions != null && permissions.length > 0) {
                requestPermissions(permissions, 1);
                canFinish = false;
            }
        }
        if (getIntent().getBooleanExtra("request_screen_capturing", false)) {
            // The system consent result comes back in onActivityResult.
            startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 1);
        } else if (canFinish) {
            // Reached when neither extra asks for anything, such as an empty permission array on M
            // or later, so the blank activity does not linger.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent projectionIntent;
        // A refusal is passed on as a null intent, which ProjectionHelper reports to waiting
        // callbacks as onCancelled.
        if (resultCode == Activity.RESULT_OK) {
            projectionIntent = data;
        } else {
            projectionIntent = null;
        }
        ProjectionHelper.setProjectionIntent(projectionIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            ProjectionHelper.dispatchPermissionResult(permissions, grantResults);
        }
        // Finishes whatever the request code is, so a permission answer always closes the
        // activity.
        finish();
    }
}
