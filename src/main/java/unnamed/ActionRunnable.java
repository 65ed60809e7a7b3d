/*
 * Runs one of many unrelated UI, lifecycle, animation, font-loading and screen-mirroring jobs
 * behind a single Runnable. The constructor stores a kind number and a target object, and run()
 * switches on the kind, casts the target to the type that kind expects and acts on it. Because
 * nothing checks the pairing earlier, a kind given the wrong target fails with a
 * ClassCastException only when run() executes. Kinds 13 and 15 go to private helpers, kind 1 posts
 * the driver's frame runnable again while animations remain, and kind 11 builds a virtual display
 * for a screen encoder and blocks its thread until encoding stops. Any kind outside 0 to 24 treats
 * the target as a plain Runnable.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.room.InvalidationTracker;
import androidx.work.CoroutineWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.cysania.usbdisplay.CheckJumpActivity;
import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.MediaProjectionActivity;
import com.cysania.usbdisplay.MyApplication;
import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;

import java.io.InvalidObjectException;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

/**
 * Immutable pairing of a job selector and its argument; the same instance can be posted or run any
 * number of times, and each run repeats the same job on the same target.
 */
public final class ActionRunnable implements Runnable {

    /**
     * Argument for the selected job; its real type depends entirely on kind, for example an
     * Activity for 0, a ScreenEncoder for 24 or a Runnable for any unlisted kind.
     */
    public final Object target;
    /**
     * Selects the branch of run(); values 0 to 24 have their own branch and every other value
     * falls to the default branch.
     */
    public final int kind;

    /**
     * Stores both values as given, with no null or range check; a null target surfaces only later,
     * when run() dereferences it.
     */
    public ActionRunnable(int kind, Object target) { this.kind = kind; this.target = target; }

    /**
     * Start loading metadata.
     */
    private void buildEmojiTypeface() {
        // Target must be a FontRequestEmojiConfig; its lock guards callback, which is the only
        // channel through which the result is reported.
        FontRequestEmojiConfig config = (FontRequestEmojiConfig) this.target;
        // If the callback was already cleared, nobody would receive the result, so the fetch is
        // skipped entirely.
        synchronized (config.lock) {
            if (config.callback == null) {
                return; // already reset.
            }
        }
        // Every failure from here on, including the non-zero result code and the unreadable file,
        // lands in the single catch below and is reported through onFailed.
        try {
            // Result code 0 is the only value that lets loading continue; code 2 first passes
            // through the empty lock block and is then rejected like any other non-zero code.
            FontFetchResult result = config.fetchFonts();
            int resultCode = result.resultCode;
            if (resultCode == 2) {
                // wait until the lock is free before going on
                synchronized (config.lock) {
                }
            }
            // Throwing here routes the code into the outer catch, so a failed fetch still reaches
            // the callback as onFailed rather than escaping the runnable.
            if (resultCode != 0) {
                throw new RuntimeException(
                        "fetchFonts result is not OK. (" + resultCode + ")");
            }

            // Assigned only inside the inner try, and every path that skips the assignment throws,
            // so fontData is always set when the callback step below runs.
            FontData fontData;
            try {
                // Trace sections nest, so each endSection in the finally blocks closes the most
                // recent open section, the inner metadata section first and then this one.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontFetchResult[] fonts = {result};
                // Both the typeface and the mapped file buffer are needed; if either comes back
                // null the load fails instead of producing a half-built result.
                Typeface typeface = TypefaceHelper.impl.createTypeface(config.context, fonts, 0);
                MappedByteBuffer buffer = FontFileUtils.mapFile(config.context, result.uri);
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    // The metadata is read from the same mapped buffer that backs the font file
                    // and is paired with the typeface in one FontData value.
                    fontData = new FontData(typeface, FontLoaderCallback.readMetadata(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }

            // The callback is read and called while holding the lock, so a concurrent reset cannot
            // clear it between the null check and the call.
            synchronized (config.lock) {
                FontLoaderCallback loaderCallback = config.callback;
                if (loaderCallback != null) {
                    loaderCallback.onLoaded(fontData);
                }
            }
            // Called after the lock is released on both success and failure, so the callback gets
            // at most one result per load.
            config.clearCallback();
        } catch (Throwable t) {
            // A throwable from onLoaded itself also lands here, in which case the same callback
            // receives onFailed after onLoaded.
            synchronized (config.lock) {
                FontLoaderCallback loaderCallback = config.callback;
                if (loaderCallback != null) {
                    loaderCallback.onFailed(t);
                }
            }
            config.clearCallback();
        }
    }

    /**
     * Rebuilds the main screen from the device service in four passes: connection text, monitor
     * list, start and stop buttons, then the shared path label. Later passes overwrite what
     * earlier ones set, so their order matters.
     */
    private void updateDeviceStatus() {
        MainActivity activity = ((MainActivity) this.target);

        // Build.BRAND can be null on some builds, hence the null check before the brand
        // comparisons below.
        String brand = Build.BRAND;
        // A ready device wins over the brand check, so the OTG hint only appears when the device
        // is absent or not ready.
        if (activity.deviceService != null && activity.deviceService.isDeviceReady()) {
            activity.devicesStatusText.setText(R.string.device_connected);
            activity.detailView.setVisibility(View.GONE);
        } else if (brand != null && (brand.equalsIgnoreCase("oppo")
                || brand.equalsIgnoreCase("oneplus")
                || brand.equalsIgnoreCase("vivo"))) {
            // on these brands the user is asked to turn on OTG
            activity.devicesStatusText.setText(R.string.openOTG);
            activity.detailView.setVisibility(View.VISIBLE);
        } else {
            activity.devicesStatusText.setText(R.string.device_not_connect);
            activity.detailView.setVisibility(View.GONE);
        }
        // apply status text:
        if (activity.deviceService != null
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI)
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_HDMI)
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI_2)
        ) {
            activity.monitorStatusText.setVisibility(View.GONE);
            activity.refreshMonitorList();
            activity.monitorGroup.setVisibility(View.VISIBLE);
        } else if (activity.deviceService != null
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI)
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_HDMI)) {
            activity.monitorStatusText.setVisibility(View.GONE);
            activity.refreshMonitorList();
            activity.monitorGroup.setVisibility(View.VISIBLE);
        } else if (activity.deviceService != null
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI)) {
            activity.monitorStatusText.setVisibility(View.GONE);
            activity.refreshMonitorList();
            activity.monitorGroup.setVisibility(View.VISIBLE);
        } else if (activity.deviceService != null
                && activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_HDMI)) {
            activity.monitorStatusText.setVisibility(View.GONE);
            activity.refreshMonitorList();
            activity.monitorGroup.setVisibility(View.VISIBLE);
        } else {
            // Reached only when the service is missing or reports neither DVI nor HDMI; each
            // branch above shows the refreshed monitor list in the same way, so any one of those
            // connectors is enough to show it.
            activity.monitorStatusText.setVisibility(View.VISIBLE);
            activity.monitorGroup.setVisibility(View.GONE);
            activity.monitorGroup.removeAllViews();
            activity.monitorStatusText.setText(R.string.monitor_status_text);
        }
        // apply button status:
        if (activity.deviceService != null
                && (activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_HDMI)
                || activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI))) {
            // Runs after the monitor block and can override it: the else branch clears the monitor
            // views and shows the status text even when a connector was found. The running branch
            // also replaces the connection text set earlier.
            if (activity.deviceService.capturePaused
                    && activity.deviceService.captureStarted) {
                activity.startButton.setEnabled(false);
                activity.startButton.setClickable(false);
                activity.stopButton.setEnabled(true);
                activity.stopButton.setClickable(true);
                activity.devicesStatusText.setText(R.string.device_is_running);
            } else {
                activity.startButton.setEnabled(true);
                activity.startButton.setClickable(true);
                activity.stopButton.setEnabled(false);
                activity.stopButton.setClickable(false);
                activity.monitorGroup.removeAllViews();
                activity.monitorStatusText.setText(R.string.monitor_status_text);
                activity.monitorStatusText.setVisibility(View.VISIBLE);
            }
        }
        // With a service but no DVI or HDMI connector, both buttons are disabled; with no service
        // at all, the button states are left exactly as they were.
        if (activity.deviceService != null
                && !activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_HDMI)
                && !activity.deviceService.isConnectorReady(ConnectorType.CONNECTOR_DVI)) {
            activity.startButton.setEnabled(false);
            activity.startButton.setClickable(false);
            activity.stopButton.setEnabled(false);
            activity.stopButton.setClickable(false);
        }

        // apply status text:
        if (activity.deviceService != null
                && activity.deviceService.usbSpeed != null
                && !activity.deviceService.usbSpeed.isEmpty()) {
            // Shown only for a non-null, non-empty speed; an empty string hides the label just like
            // a missing service does.
            activity.usbVersionText.setVisibility(View.VISIBLE);
            activity.usbVersionText.setText(activity.deviceService.usbSpeed);
        } else {
            activity.usbVersionText.setVisibility(View.GONE);
        }
    }

    /**
     * Each case casts target to its own type; cases that use braces keep their local names apart,
     * while case 21 declares til without braces in the switch scope.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            // Recreates an Activity, using reflective helpers on API 26 and 27 and falling back to
            // the plain recreate() call whenever anything is missing or fails.
            case 0: {
                Activity activity = (Activity) this.target;
                if (activity.isFinishing()) {
                    break;
                }
                // These static handles are prepared elsewhere; any of them may be null, which the
                // checks below allow for by falling back.
                Handler mainHandler = ActivityRecreator.mainHandler;
                Method method = ActivityRecreator.relaunchActivityMethod;
                int currentApiLevel = Build.VERSION.SDK_INT;

                // From API 28 (P) on, recreate() is used directly and the reflective path is never
                // tried.
                if (currentApiLevel >= Build.VERSION_CODES.P) {
                    activity.recreate();
                    break;
                }
                boolean isOPlus;
                // Only API 26 and 27 need the reflective method; older levels take the non-O
                // branch and call recreate() inside the monitored block.
                if (currentApiLevel == Build.VERSION_CODES.O || currentApiLevel == Build.VERSION_CODES.O_MR1) {
                    isOPlus = true;
                } else {
                    isOPlus = false;
                }
                // Worked cases: on API 27 with method null the whole block is skipped; on API 25
                // with neither stop method available it is also skipped; both reach the plain
                // recreate() below.
                if ((!isOPlus || method != null)
                        && (ActivityRecreator.stopActivityMethod != null
                        || ActivityRecreator.stopActivityLegacyMethod != null)) {
                    try {
                        // Both fields are read from the activity itself; a null value in
                        // either drops through to the plain recreate() below.
                        Object clientTransaction = ActivityRecreator.tokenField.get(activity);
                        if (clientTransaction != null) {
                            Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                            if (activityThread != null) {
                                // start LifecycleCallback to monitor the lifecycle of this activity
                                Application application = activity.getApplication();
                                // The callback is registered before recreation starts so it sees
                                // the lifecycle events caused by it; the posted task with code 2
                                // later receives the application together with this callback.
                                LifecycleCallback callback = new LifecycleCallback(activity);
                                application.registerActivityLifecycleCallbacks(callback);

                                // Posted before the recreation call, so the handler runs this task
                                // only after the current main-thread work, including this
                                // recreation, has finished.
                                mainHandler.post(new RecreateTask(callback, clientTransaction, 1, false));

                                try {
                                    // On API 26 and 27 the reflective method is invoked with the
                                    // looked-up object and the token plus nine fixed arguments;
                                    // other levels recreate normally while the callback is
                                    // registered.
                                    if (isOPlus) {
                                        method.invoke(activityThread, clientTransaction, null, null, 0, false, null, null, false, false);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    // Posted in finally so the follow-up task with code 2 is
                                    // queued even when the invoke throws.
                                    mainHandler.post(new RecreateTask(application, callback, 2, false));
                                }
                                // Leaves the switch so the fallback recreate() below does not run
                                // a second time.
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        // if error happened, fallback to old recreation
                    }
                }
                // Fallback for every path that did not break out above, including an exception
                // from the reflective call after its follow-up task was queued.
                activity.recreate();
                break;
            }

            // One animation frame: advances every registered spring entry, drops finished ones,
            // then schedules the next frame if any remain.
            case 1: {
                // The target's dispatcher driver is the driver that owns the callback list and
                // the delayed start times.
                AnimationDriver driver = ((AnimationDriver) this.target).dispatcher.driver;
                // One timestamp is used for every entry in this pass, so all springs advance by
                // the same elapsed time.
                long frameTime = SystemClock.uptimeMillis();

                ArrayList animations = driver.callbacks;
                long dueFrameTime = SystemClock.uptimeMillis();

                // Size is read on each pass, and finished entries are nulled rather than removed,
                // so indices stay valid while the loop runs.
                for (int i = 0; i < animations.size(); i++) {
                    AnimationEntry animation = ((AnimationEntry) animations.get(i));
                    if (animation == null) {
                        continue;
                    }

                    // A delayed entry waits until its start time is strictly earlier than now;
                    // once that is true, the delay is removed and the entry is processed in this
                    // same frame.
                    Long startTime = (Long) driver.delayedStartTimes.get(animation);
                    if (startTime != null) {
                        // Example: a start time of 1000 with a current time of 1000 skips this
                        // frame, while a current time of 1001 removes the delay and runs the
                        // entry.
                        if (startTime < dueFrameTime) {
                            driver.delayedStartTimes.remove(animation);
                        } else {
                            continue;
                        }
                    }
                    boolean finished;
                    long previousFrameTime = animation.lastFrameTime;
                    // A lastFrameTime of 0 marks the first frame after a start, which only records
                    // the time and applies the current value without stepping the physics.
                    if (previousFrameTime == 0L) {
                        animation.lastFrameTime = frameTime;
                        animation.applyValue(animation.value);
                    } else {
                        animation.lastFrameTime = frameTime;
                        float durationScale = AnimationEntry.getDriver().durationScale;
                        long frameTimeElapsed;
                        // A duration scale of 0 makes the elapsed time huge, so the spring is
                        // pushed straight toward its rest state in one step.
                        if (durationScale == 0f) {
                            frameTimeElapsed = Integer.MAX_VALUE;
                        } else {
                            // Elapsed time is divided by the duration scale; for example, 32 ms of
                            // real time with a scale of 2 advances the spring by 16 ms.
                            frameTimeElapsed = (long) ((frameTime - previousFrameTime) / durationScale);
                        }

                        // An end request snaps to the final position with zero velocity, first
                        // applying any pending final position so the snap goes to the newest
                        // target.
                        if (animation.endRequested) {
                            if (animation.pendingPosition != Float.MAX_VALUE) {
                                animation.spring.finalPosition = animation.pendingPosition;
                                animation.pendingPosition = Float.MAX_VALUE;
                            }

                            // Float.MAX_VALUE in pendingPosition means no new final position is
                            // waiting; after consuming it the field is reset to that marker.
                            animation.value = (float) animation.spring.finalPosition;
                            animation.velocity = 0f;
                            animation.endRequested = false;
                            finished = true;
                        } else {
                            if (animation.pendingPosition != Float.MAX_VALUE) {
                                // split the frame into two halves around the change of the final position
                                long halfElapsed = frameTimeElapsed / 2;

                                // calculate the first frame
                                SpringState firstState = animation.spring
                                        .advance(animation.value, animation.velocity, halfElapsed);
                                // use the state of the first frame as the initial values for the second frame
                                animation.spring.finalPosition = animation.pendingPosition;
                                // Example: with 16 ms elapsed, the spring moves 8 ms toward the
                                // old target and then 8 ms toward the new one, starting from the
                                // midpoint state.
                                animation.pendingPosition = Float.MAX_VALUE;

                                SpringState state = animation.spring
                                        .advance(firstState.position, firstState.velocity, halfElapsed);
                                animation.value = state.position;
                                animation.velocity = state.velocity;
                            } else {
                                SpringState state = animation.spring
                                        .advance(animation.value, animation.velocity, frameTimeElapsed);
                                animation.value = state.position;
                                animation.velocity = state.velocity;
                            }

                            // Clamps the value to the finite float range so an infinite result
                            // from the step cannot be applied.
                            animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                            animation.value = Math.min(animation.value, Float.MAX_VALUE);
                            float velocity = animation.velocity;
                            SpringModel spring = animation.spring;
                            // Finished only when both the speed and the distance to the final
                            // position are below the spring's thresholds; the value then snaps
                            // exactly onto the target.
                            if (Math.abs(velocity) < spring.velocityThreshold
                                    && Math.abs(animation.value - (float) spring.finalPosition) < spring.valueThreshold) {
                                animation.value = (float) animation.spring.finalPosition;
                                animation.velocity = 0.0f;
                                finished = true;
                            } else finished = false;
                        }

                        // Also clamps the snapped value from the end-request branch before the
                        // value is applied.
                        animation.value = Math.min(animation.value, Float.MAX_VALUE);
                        animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                        animation.applyValue(animation.value);
                        // Finishing stops the entry and clears its bookkeeping; an end request
                        // always reaches this block, even on a frame where the spring itself has
                        // not settled.
                        if (finished) {
                            ArrayList animationHandlers = animation.endListeners;
                            // The driver is fetched again through AnimationEntry, not taken from
                            // the local variable, so removal happens on whatever driver that
                            // returns.
                            animation.running = false;
                            AnimationDriver animationDriver = AnimationEntry.getDriver();
                            animationDriver.delayedStartTimes.remove(animation);
                            // removed entries are set to null so that a running iteration is not disturbed
                            ArrayList animationList = animationDriver.callbacks;
                            // The slot is set to null and the list is marked dirty; the actual
                            // removal waits until after the loop so the iteration indices are not
                            // shifted.
                            int index = animationList.indexOf(animation);
                            if (index >= 0) {
                                animationList.set(index, null);
                                animationDriver.listDirty = true;
                            }

                            // Resetting to 0 makes the next start of this entry take the
                            // first-frame path above.
                            animation.lastFrameTime = 0L;
                            // If any end listener is non-null, CrashReporter.report() is called
                            // and the whole pass returns at once, skipping the compaction and
                            // rescheduling below.
                            for (int j = 0; j < animationHandlers.size(); j++) {
                                if (animationHandlers.get(j) != null) {
                                    CrashReporter.report();
                                    return;
                                }
                            }
                            // Walks backwards so that removing a null listener does not shift the
                            // indices still to be checked.
                            for (int j = animationHandlers.size() - 1; j >= 0; j--) {
                                if (animationHandlers.get(j) == null) {
                                    animationHandlers.remove(j);
                                }
                            }
                        }
                    }
                }
                // If there are entries being removed from the list, run the following loop to remove
                // the null entries
                if (driver.listDirty) {
                    // Reverse order again keeps the remaining indices stable while the null slots
                    // are removed.
                    for (int i = animations.size() - 1; i >= 0; i--) {
                        if (animations.get(i) == null) {
                            animations.remove(i);
                        }
                    }
                    // When no animations remain on API 33 or later, the duration-scale listener is
                    // unregistered and its holder slot is cleared.
                    if (animations.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Holder listenerHolder = driver.scaleListenerHolder;
                        ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) listenerHolder.primary);
                        listenerHolder.primary = null;
                    }
                    // Cleared only after compaction, so the next frame does not compact an already
                    // clean list.
                    driver.listDirty = false;
                }
                // Schedule the next frame callback if there are animation needs to be run
                // in the following frames.
                if (animations.size() > 0) {
                    // Scheduling goes through the Choreographer held by the driver, so the next
                    // pass runs on the next display frame and only while entries remain.
                    ((Choreographer) driver.frameScheduler.primary).postFrameCallback(new FrameCallback(driver.frameRunnable, 0));
                }
                break;
            }
            case 2: {
                ((CarouselLayoutManager) this.target).refreshKeylineState();
                break;
            }
            // Decides whether the background-permission prompt is shown or the activity simply
            // closes.
            case 3: {
                CheckJumpActivity activity = (CheckJumpActivity) this.target;

                // The stored value defaults to "yes", so the prompt keeps appearing until
                // something stores "no" under this key.
                String pop = MyApplication.instance.getApplicationContext()
                        .getSharedPreferences("background_pop", Context.MODE_PRIVATE)
                        .getString("pop", "yes");
                // Same null check as elsewhere, because Build.BRAND can be null.
                String brand = Build.BRAND;

                //判断是否HUAWEI、Honor厂商并且不选择再次弹窗
                if (brand != null && (brand.equalsIgnoreCase("huawei") || brand.equalsIgnoreCase("honor"))
                        && !pop.equals("no")) {
                    //显示弹窗
                    String[] checkItems = {activity.getString(R.string.noshowagain)};
                    // A single-entry array for the single "don't show again" item; the dialog
                    // keeps it in step with the checkbox, and this same array object goes to both
                    // button listeners.
                    boolean[] checkItemsState = {false};
                    // Both buttons use DialogClickListener with the shared state array and the
                    // activity; only the last argument differs, 0 for the cancel button and 1 for
                    // the settings button.
                    Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.background).setMultiChoiceItems(checkItems, checkItemsState, new CheckChangeListener()).setNegativeButton(R.string.cancel, new DialogClickListener(checkItemsState, activity, 0)).setPositiveButton(R.string.setting, new DialogClickListener(checkItemsState, activity, 1)).create();
                    // Touching outside the dialog does not dismiss it, so the user has to pick one
                    // of the two buttons.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    //不显示弹窗，跳转关闭当前页面
                    activity.finish();
                }
                break;
            }

            // Sets the toggled state to true; the branch never sets it back to false.
            case 4:
                ((Toggler) this.target).setToggled(true);
                break;

            // Asks the activity to rebuild its options menu on the next menu preparation.
            case 5:
                ((Activity) this.target).invalidateOptionsMenu();
                break;
            // Runs the pending runnable at most once per post, then clears it; if the runnable
            // throws, the field keeps it and a later run would call it again.
            case 6: {
                DrawListenerExecutor drawListenerExecutor = ((DrawListenerExecutor) this.target);
                Runnable runnable = drawListenerExecutor.pendingAction;
                if (runnable != null) {
                    runnable.run();
                    drawListenerExecutor.pendingAction = null;
                }
                break;
            }

            // Passes the target to WorkHelper.release; nothing else happens in this case.
            case 7:
                WorkHelper.release((WorkHelper) this.target);
                break;
            case 8:
                ConstraintTrackingWorker.startTrackedWork((ConstraintTrackingWorker) this.target);
                break;
            case 9:
                ConstraintTrackingWorker.cancelJob((WorkHandle) this.target);
                break;

            case 10:
                CoroutineWorker.cancelJobIfCancelled((CoroutineWorker) this.target);
                break;
            // Starts encoding the projected screen to the USB device once both a projection holder
            // and a ready device exist; this branch can block the running thread until the
            // encoder's stopped flag becomes true.
            case 11: {
                DeviceReceiver deviceReceiver = (DeviceReceiver) this.target;
                // A static holder shared through DeviceService; null means no projection
                // permission result has been stored.
                ProjectionHolder holder = DeviceService.SESSION_HOLDER;
                // When the holder or device readiness check fails, control goes to the else
                // branch, which resets the device only if it is ready, which means only when the
                // holder is null.
                if (holder != null && deviceReceiver.service.isDeviceReady()) {
                    MediaProjection projection = holder.projection;
                    if (projection != null) {
                        // The projection is handed to the USB session before the encoder is read
                        // from that session's secondary slot.
                        deviceReceiver.service.usbSession.setProjection(projection);
                        //start loop
                        ScreenEncoder encoder = (ScreenEncoder) deviceReceiver.service.usbSession.secondary;
                        if (encoder != null) {
                            ScreenEncoder.log("start Encoding work @" + encoder + " " + Thread.currentThread());
                            // Modes 1 and 2 choose the pipeline from BaseSmiAdapter.algorithmMode, mode
                            // 4 always captures through an ImageReader, and any other mode does
                            // nothing here.
                            int algorithmMode = ScreenEncoder.algorithmMode;
                            if (algorithmMode == 1 || algorithmMode == 2) {
                                // Negative Android thread priorities are higher than the default
                                // 0, so the encode work runs ahead of normal threads.
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                                // The encode config is built from the adapter's current algorithm here,
                                // while mode 4 below always builds it with 2.
                                encoder.encodeConfig = encoder.controller.getEncoderParams(BaseSmiAdapter.algorithmMode);
                                try {
                                    // Blocks until the adapter has its monitors bound and mode
                                    // known; an interrupt is wrapped in RuntimeException below.
                                    encoder.session.waitForReady();

                                    // Support for algorithm 3 is checked first and takes the
                                    // surface path; algorithm 2 is used only when 3 is not
                                    // supported.
                                    if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
                                        Surface surface;
                                        // A surface failure is logged and rethrown unchecked; the
                                        // finally block below still releases the encoder's
                                        // resources.
                                        try {
                                            surface = encoder.createEncoderSurface(
                                                    encoder.encodeConfig,
                                                    encoder.videoSize.getWidth(),
                                                    encoder.videoSize.getHeight());
                                        } catch (Exception e) {
                                            CrashLogger.report(e);
                                            throw new RuntimeException(e);
                                        }
                                        // Auto-mirror makes the virtual display show the same
                                        // content as the default display, rendered into the
                                        // encoder's surface; its callbacks run on the main looper.
                                        encoder.virtualDisplay = encoder.projection.createVirtualDisplay(
                                                "SmiEncode-display",
                                                encoder.videoSize.getWidth(),
                                                encoder.videoSize.getHeight(),
                                                encoder.densityDpi,
                                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                                surface,
                                                encoder.displayCallback,
                                                new Handler(Looper.getMainLooper()));
                                        ScreenEncoder.log("created MediaCodec virtual display: " + encoder.virtualDisplay);
                                        encoder.notifyFrameRate();
                                        // The encode thread starts before this thread drains codec
                                        // output, and the wait below then holds this thread until
                                        // the stopped flag turns true.
                                        encoder.encodeThread.start();
                                        encoder.drainCodecOutput();
                                        // Blocks until another thread sets stopped and calls
                                        // notify on the same object; the while loop re-checks the
                                        // flag after spurious wakeups.
                                        synchronized (encoder.stopped) {
                                            while (!encoder.stopped.get()) {
                                                encoder.stopped.wait();
                                            }
                                        }
                                    } else if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 2)) {
                                        // RGBA_8888 frames of the video size, with at most 3
                                        // images held at once by the reader.
                                        encoder.imageReader = ImageReader.newInstance(
                                                encoder.videoSize.getWidth(),
                                                encoder.videoSize.getHeight(),
                                                PixelFormat.RGBA_8888,
                                                3);
                                        encoder.setupImageListener();
                                        encoder.virtualDisplay = encoder.projection.createVirtualDisplay(
                                                "SmiEncode-display",
                                                encoder.videoSize.getWidth(),
                                                encoder.videoSize.getHeight(),
                                                encoder.densityDpi,
                                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                                encoder.imageReader.getSurface(),
                                                encoder.displayCallback,
                                                new Handler(Looper.getMainLooper()));
                                        ScreenEncoder.log("created ImageReader virtual display: " + encoder.virtualDisplay);
                                        // The JPEG thread starts before the encode loop runs on
                                        // this thread, and the same stopped wait follows.
                                        encoder.jpegThread.start();
                                        encoder.runEncodeLoop();
                                        synchronized (encoder.stopped) {
                                            while (!encoder.stopped.get()) {
                                                encoder.stopped.wait();
                                            }
                                        }
                                    } else {
                                        // Neither algorithm 3 nor 2 is supported; message 130 is
                                        // posted and the finally block still releases resources.
                                        ScreenEncoder.log("ALG not support");
                                        MessageBus.post(130, "No media algorithm is supported", AppConfig.serviceCallbacks);
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupt during the wait is rethrown unchecked, but the
                                    // finally block still runs first.
                                    throw new RuntimeException(e);
                                } catch (InvalidObjectException e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    // Runs on every exit from the try, whether normal, by
                                    // exception or after the stopped wait.
                                    encoder.releaseResources();
                                }
                            } else if (algorithmMode == 4) {
                                // Mode 4 raises priority the same way but has no stopped wait, so
                                // this branch ends as soon as the chosen processing call returns.
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                                // Mode 4 always builds its config with 2, whatever the adapter's
                                // current algorithm is.
                                encoder.encodeConfig = encoder.controller.getEncoderParams(2);
                                try {
                                    encoder.session.waitForReady();
                                    // Mode 4 captures through an ImageReader first and only
                                    // afterwards picks how those images are processed.
                                    encoder.imageReader = ImageReader.newInstance(
                                            encoder.videoSize.getWidth(),
                                            encoder.videoSize.getHeight(),
                                            PixelFormat.RGBA_8888,
                                            3);
                                    encoder.setupImageListener();
                                    encoder.virtualDisplay = encoder.projection.createVirtualDisplay(
                                            "SmiEncode-display",
                                            encoder.videoSize.getWidth(),
                                            encoder.videoSize.getHeight(),
                                            encoder.densityDpi,
                                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                            encoder.imageReader.getSurface(),
                                            encoder.displayCallback,
                                            new Handler(Looper.getMainLooper()));
                                    ScreenEncoder.log("created ImageReader virtual display: " + encoder.virtualDisplay);

                                    // Algorithm 3 processes the images directly; algorithm 2 uses
                                    // the JPEG thread plus the encode loop, as in the modes above.
                                    if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
                                        encoder.processImages();
                                    } else if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 2)) {
                                        encoder.jpegThread.start();
                                        encoder.runEncodeLoop();
                                    } else {
                                        ScreenEncoder.log("ALG not support");
                                        MessageBus.post(130, "No media algorithm is supported", AppConfig.serviceCallbacks);
                                    }
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    // Only InterruptedException is caught here; any other
                                    // exception still passes through this finally block before it
                                    // propagates.
                                    encoder.releaseResources();
                                }
                            }
                        }
                    }
                } else {
                    // Reached when no projection holder is stored or the device is not ready.
                    Log.e("DeviceService", "onReceive: In case of an emergency, " +
                            "mediaProjectionPermission is NULL.");
                    // A missing projection on a ready device resets it through the adapter in the
                    // session's primary slot, if there is one.
                    if (deviceReceiver.service.isDeviceReady()) {
                        AppConfig usbSession = deviceReceiver.service.usbSession;
                        Log.d("DeviceControl", " [resetDevice] ");
                        BaseSmiAdapter adapter = (BaseSmiAdapter) usbSession.adapter;
                        if (adapter != null) {
                            adapter.resetDevice();
                        }
                    }
                }
                break;
            }

            // Copies the live popup-showing state of the auto-complete view into the holder.
            case 12: {
                DropdownHolder holder = ((DropdownHolder) this.target);
                // setPopupShown receives the new state before the popupShown field is updated.
                boolean popupShowing = holder.autoCompleteView.isPopupShowing();
                holder.setPopupShown(popupShowing);
                holder.popupShown = popupShowing;
                break;
            }
            // Loads the emoji typeface on the current thread; see buildEmojiTypeface for how the
            // result is reported.
            case 13:
                buildEmojiTypeface();
                break;
            // Forwards to the tracker's auto-close callback; this case does nothing else.
            case 14:
                ((InvalidationTracker) this.target).onAutoCloseCallback$room_runtime_release();
                break;
            // Refreshes every status widget of the main screen from the device service.
            case 15: {
                this.updateDeviceStatus();
                break;
            }

            case 16: {
                MaterialButton.refreshState((MaterialButton) this.target);
                break;
            }

            // Launches the runtime request for the notification permission through the activity's
            // startLauncher.
            case 17:
                ((MediaProjectionActivity) this.target).startLauncher.launch("android.permission.POST_NOTIFICATIONS");
                break;

            // Dispatches pause and then stop to the tracker when the guard's counters show nothing
            // is resumed or started.
            case 18: {
                LifecycleGuard guard = ((LifecycleGuard) this.target);
                LifecycleTracker registry = guard.registry;
                // A zero resume count marks postResume and dispatches ON_PAUSE, so pause always
                // comes before stop within one run.
                if (guard.resumeCount == 0) {
                    guard.postResume = true;
                    registry.dispatchEvent(Lifecycle.Event.ON_PAUSE);
                }
                // Stop also needs postResume, which is either set just above or left over from an
                // earlier run; example: resumeCount 0 and startCount 0 dispatch both events in
                // this one run.
                if (guard.startCount == 0 && guard.postResume) {
                    registry.dispatchEvent(Lifecycle.Event.ON_STOP);
                    guard.postStop = true;
                }
                break;
            }

            // Asks the target to refresh itself.
            case 19:
                ((Refreshable) this.target).refresh();
                break;
            // Continues settling a side sheet for the state stored in the task.
            case 20: {
                SheetSettleTask task = ((SheetSettleTask) this.target);
                // Cleared first, so pending already reads false while dispatch runs below.
                task.pending = false;
                SideSheetBehavior behavior = (SideSheetBehavior) task.behavior;
                // While settling continues, the same stored state is dispatched again; otherwise
                // the state is passed on only when the checked value equals 2.
                if (behavior.viewDragHelper != null && behavior.viewDragHelper.continueSettling()) {
                    task.dispatch(task.state);
                } else if (behavior.state == 2) {
                    behavior.setStateInternal(task.state);
                }
                break;
            }

            case 21:
                TextInputLayout til = ((TextInputLayout) this.target);
                til.editText.requestLayout();
                break;
            // Shows the soft keyboard for this view; the view is normally expected to have focus
            // for the request to take effect.
            case 22: {
                View view = (View) this.target;
                // The InputMethodManager comes from the view's own context; flag SHOW_IMPLICIT is
                // passed as given.
                Services.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
            // Asks the display adapter to refresh its state.
            case 23:
                ((BaseSmiAdapter) this.target).handlePortPnp();
                break;

            // Collects per-frame encode times from the encoder's result cache until the encoder's
            // stopped flag becomes true, logging a running average.
            case 24: {
                ScreenEncoder encoder = (ScreenEncoder) this.target;
                EncoderParams encoderParams = encoder.resultCache;
                // Frame indices start at 1 and advance by one on every pass, whether a time was
                // received or not.
                int frameIndex = 1;
                // Polls with an argument of 5, so each pass that receives nothing still returns
                // and the stopped flag is checked again.
                while (!encoder.stopped.get()) {
                    // Example: times of 10 and 20 give a total of 30 and an average of 30/2 = 15;
                    // if index 3 yields nothing and index 4 yields 12, the log shows 42/4 = 10,
                    // since the divisor is the index, not the number of times received.
                    Long encodeTime = (Long) encoderParams.poll(frameIndex, 5L);
                    if (encodeTime != null) {
                        encoder.totalEncodeTime += encodeTime;
                        ScreenEncoder.log("SmiEncoder:" + encodeTime + "Avg : " + encoder.totalEncodeTime / frameIndex + "/" + frameIndex);
                    }
                    encoderParams.pending.remove(frameIndex);
                    // The pending entry for this index is removed before advancing, so indices
                    // that never produced a time do not stay in the map.
                    frameIndex++;
                }
                break;
            }

            // Runs the wrapped Runnable synchronously on the current thread, after raising that
            // thread's priority.
            default: {
                Runnable runnable = (Runnable) this.target;
                // The raised priority stays on the calling thread after the wrapped runnable
                // returns.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                runnable.run();
            }
       }
    }
}
