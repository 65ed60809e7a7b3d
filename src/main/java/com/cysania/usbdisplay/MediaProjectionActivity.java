/*
 * Asks for screen-capture permission as soon as it is created and records its lifetime in
 * ProjectionHolder's shared state. onCreate marks the holder active, takes the session id from the
 * shared counter and clears the pending-start flag, then launches the system capture intent
 * through captureLauncher. onDestroy clears the active flag.
 */
package com.cysania.usbdisplay;

import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.BaseActivity;
import unnamed.ProjectionResultCallback;
import unnamed.ProjectionHolder;

public class MediaProjectionActivity extends BaseActivity {

  public static final int DEFAULT_CODE = 0;

  public final ResultLauncher startLauncher;
  public final ResultLauncher captureLauncher;

  /**
   * Both launchers are registered in the constructor, so they exist before onCreate launches one.
   */
  public MediaProjectionActivity() {
    startLauncher = registerForResult(
        new ProjectionResultCallback(this, 0),
        new ResultContract(1));

    captureLauncher = registerForResult(
        new ProjectionResultCallback(this, 1),
        new ResultContract(2));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    ProjectionHolder.active.set(true);
    // Reads the counter without incrementing it, so the session id equals the counter's current
    // value.
    ProjectionHolder.sessionId = ProjectionHolder.requestCounter.get();
    // Only changes the flag when it is true, so pendingStart ends up false either way.
    ProjectionHolder.pendingStart.compareAndSet(true, false);
    Log.d("MediaProjectionActivity", "---->onCreate");
    super.onCreate(savedInstanceState);
    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)getSystemService( MEDIA_PROJECTION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){ // Android 14
      // On Android 14 and later, this config limits the capture to the default display.
      captureLauncher.launch(mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()));
    } else {
      captureLauncher.launch(mediaProjectionManager.createScreenCaptureIntent());
    }

  }

  @Override
  public final void onDestroy() {
    Log.d("MediaProjectionActivity", "---->onDestroy");
    ProjectionHolder.active.set(false);
    super.onDestroy();
  }
}
