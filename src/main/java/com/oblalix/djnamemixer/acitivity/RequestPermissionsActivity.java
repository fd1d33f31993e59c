/*
 * Checks and requests five runtime permissions before a screen may run. A caller invokes
 * startIfMissingPermissions at start. If any permission is missing, the caller's own intent is
 * stored as the "previous_intent" extra, the caller finishes, and this screen requests all the
 * permissions at once with request code 999. When the result arrives and all are granted, the
 * saved intent is relaunched without animation.
 */
package com.oblalix.djnamemixer.acitivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

/**
 * Trampoline screen that requests every listed permission, then relaunches the screen that sent the
 * user here. It closes when a permission is denied that the system will not ask for again.
 */
public class RequestPermissionsActivity extends Activity {

  /**
   * Checked in order by hasAllPermissions and requested together; a single missing one sends the
   * user here.
   */
  private static String[] permissions = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.RECORD_AUDIO,
      Manifest.permission.WAKE_LOCK,
      Manifest.permission.INTERNET
  };

  private Intent pendingIntent;

  @TargetApi(Build.VERSION_CODES.M)
  private void requestAllPermissions() {
    Trace.beginSection("requestPermissions");
    requestPermissions(permissions, 999);
    Trace.endSection();
  }

  /**
   * Returns false when nothing is missing, so the caller carries on; true means the caller has
   * already been finished and should stop its own setup.
   */
  public static boolean startIfMissingPermissions(Activity activity) {
    if (hasAllPermissions(activity)) {
      return false;
    }

    Intent intent = new Intent(activity, RequestPermissionsActivity.class);
    intent.putExtra("previous_intent", activity.getIntent());
    activity.startActivity(intent);
    activity.finish();

    return true;
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static boolean hasAllPermissions(Context context) {
      // The finally block closes the trace section on both the early return and the normal one.
      Trace.beginSection("hasPermission");
    try {
      for (String permission : permissions) {
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }

      return true;
    } finally {
        Trace.endSection();
    }
  }

  private boolean allGranted(int[] grantResults) {
    // An empty array returns true.
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The caller's intent as saved by startIfMissingPermissions; it is started again once every
    // permission is granted.
    this.pendingIntent = (Intent) getIntent().getExtras().get("previous_intent");
    this.requestAllPermissions();
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    if (allGranted(grantResults)) {
      // NO_ANIMATION together with overridePendingTransition(0, 0) suppresses the open and close
      // animations of the swap back to the caller.
      pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(pendingIntent);
      finish();
      overridePendingTransition(0,0);
    } else {
      // A denial asks again while the system still asks the user; a permanent one, or one the
      // platform never grants, closes the screen.
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(permissions[i])) {
          requestAllPermissions();
          return;
        }
      }
      finish();
    }
  }
}
