/*
 * Runs timed and triggered captures on the inherited presenter by chaining handler delays and
 * camera callbacks. runAfter saves the current setting and sets it to -1; after 1 s,
 * scheduleCapture marks bulbMode and operationPending, starts the bulb timer and posts
 * captureTask. captureTask sends operation -28148, waits for idle, restores the saved value and
 * runs the stored callback, and pauseLiveView can cut its wait short. runOnCamera and
 * startAutoFocusCycle follow a similar pattern: disable live view, wait 1 s, wait for idle, post a
 * 3 s retry. The inherited fields bulbMode, operationPending, savedShutter and pendingCallback
 * carry state between these steps.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;
import app.camera.ValueCallback;

/**
 * Capture controller for timed captures.
 */
class TimedCaptureController extends NikonLiveViewPresenter {
  // Finishes a timed capture: ends the capture operation, then restores the
  // setting saved in runAfter() once the camera answers.
  private Runnable captureTask = new Runnable() {
    @Override public void run() {
      // Clearing bulbMode first lets a later startCaptureCycle proceed instead of returning early.
      bulbMode = false;
      listener.onLiveViewStarted();
      camera.sendOperation((short) -28148,
          0, 0, null, false);
      camera.whenIdle(this::onShutterResult);
    }
    // Skips everything when camera or listener is null. Otherwise it sets true the two listener
    // flags that scheduleCapture set false, and clears operationPending before the restore.
    private void onShutterResult(short code) {
      if (camera == null) {
        return;
      }
      if (listener == null) {
        return;
      }
      listener.onRecordingChanged(true);
      listener.onFocusChanged(true);
      operationPending = false;
      // Restore the value saved in runAfter().
      camera.setProperty(getCurrentSettingId(), savedShutter, null);
      if (listener.isSupported()) {
        handler.postDelayed(() -> retryCapture(), 3000L);
      }
      // pauseLiveView clears this field before calling run(), so a capture cut short does not run
      // the callback passed to runAfter.
      if (pendingCallback != null) {
        pendingCallback.run();
      }
    }
    private void retryCapture() {
      requestFocusCallback();
    }
  };
  /**
   * Creates new {@code TimedCaptureController} object.
   *
   * @param mainActivity is parent activity for handling events.
   * @param listener is interface for notifying when there are state changes.
   * @param camera is source of the device instance.
   */
  public TimedCaptureController(
      Activity mainActivity, BaseCameraController.ControllerListener listener, CameraSession camera) {
    super(mainActivity, listener, camera);
  }

  @Override protected boolean isSimulationEnabled() {
    return true;
  }

  /**
   * Disables live view when the listener reports support, then waits 1 s before startCaptureCycle,
   * the same delay runAfter and runOnCamera use.
   */
  @Override protected void startAutoFocusCycle() {
    if (listener.isSupported()) {
      camera.setLiveViewEnabled(false);
    }
    handler.postDelayed(() -> startCaptureCycle(), 1000L);
  }
  // Starts a capture unless a timed capture is already running.
  private void startCaptureCycle() {
    // Replaced with a no-op before the bulbMode check, so this happens even when the method
    // returns early.
    camera.setCaptureCallback(TimedCaptureController::ignoreResult);
    if (bulbMode) {
      return;
    }
    operationPending = true;
    camera.whenIdle(this::onShutterDone);
  }
  private static void ignoreResult(short code) {
  }
  /**
   * Sets property 20504 to 1 once the camera is idle. A null listener skips this and leaves
   * operationPending true.
   */
  private void onShutterDone(short code) {
    if (listener == null) {
      return;
    }
    operationPending = false;
    camera.setProperty((short) 20504, 1, null);
    if (listener.isSupported()) {
      // Schedule a retry
      handler.postDelayed(() -> onDelayElapsed(), 3000L);
    }
  }
  private void onDelayElapsed() {
    requestFocusCallback();
  }
  @Override public void runAfter(int delaySec, Runnable callback) {
    // Must be read before the property is overwritten with -1 below, since onShutterResult writes
    // this value back.
    savedShutter = camera.getPropertyValue(getCurrentSettingId());
    if (listener.isSupported()) {
      camera.setLiveViewEnabled(false);
    }
    camera.setProperty(getCurrentSettingId(), -1, null);
    handler.postDelayed(() -> scheduleCapture(callback, delaySec), 1000L);
  }
  // Called from runAfter()
  private void scheduleCapture(Runnable callback, int delaySec) {
    // The bulbMode set below makes startCaptureCycle return early until captureTask clears it.
    camera.setCaptureCallback(null);
    operationPending = true;
    pendingCallback = callback;
    bulbMode = true;
    listener.onRecordingChanged(false);
    listener.onFocusChanged(false);
    listener.startBulbTimer();
    // Example: delaySec 5 gives 5 * 1000 + 350 = 5350 ms. Posting the captureTask field itself
    // lets pauseLiveView cancel it with removeCallbacks.
    handler.postDelayed(captureTask, (delaySec * 1000) + 350);
  }

  /**
   * Without a connected camera, nothing happens. Otherwise, after 1 s it sends the lock command;
   * once that answers 8193 it waits for idle, posts a 3 s retry when supported, and runs callback.
   */
  @Override public void runOnCamera(Runnable callback) {
    if (camera == null || !camera.isConnected()) {
      return;
    }
    if (listener.isSupported()) {
      camera.setLiveViewEnabled(false);
    }
    Runnable lockedRunnable = new Runnable() {
      @Override public void run() {
        if (camera == null) {
          return;
        }
        if (!camera.isConnected()) {
          return;
        }
        operationPending = true;
        camera.whenIdle(this::onLockResult);
      }
      private void onLockResult(short code) {
        if (listener == null) {
          return;
        }
        operationPending = false;
        if (listener.isSupported()) {
          // Schedule a retry
          handler.postDelayed(() -> retry(), 3000L);
        }
        if (callback != null) {
          callback.run();
        }
      }
      private void retry() {
        requestFocusCallback();
      }
    };
    // The one-element array holds the callback so that one instance serves both the delayed first
    // send and its own resends.
    final ValueCallback[] lockCallbacks = new ValueCallback[1];
    lockCallbacks[0] = new ValueCallback() {
      @Override public void accept(short code) {
        if (camera == null) {
          return;
        }
        if (code == 8193) {
          lockedRunnable.run();
        } else if (camera.supportsOperation((short) -28153)) {
          // Resend until the camera accepts the command.
          camera.sendOperation((short) -28153, -1, 0, lockCallbacks[0], false);
        } else {
          // Fallback when -28153 is unsupported: simple operation 4110, resent through the same
          // callback on every non-8193 code.
          camera.sendSimpleOperation(
              (short) 4110, lockCallbacks[0], false);
        }
      }
    };
    handler.postDelayed(() -> sendCaptureCommand2(lockCallbacks[0]), 1000L);
  }
  /**
   * Picks between the two commands with the same supportsOperation test as the resend path in
   * lockCallbacks[0].
   */
  private void sendCaptureCommand2(ValueCallback lockCallback) {
    if (camera == null) {
      return;
    }
    if (camera.supportsOperation((short) -28153)) {
      this.camera.sendOperation((short) -28153, -1, 0, lockCallback, false);
    } else {
      camera.sendSimpleOperation((short) 4110, lockCallback, false);
    }
  }
  /**
   * Does nothing unless a timed capture is waiting, i.e. bulbMode is set.
   */
  @Override public void pauseLiveView() {
    if (!bulbMode) {
      return;
    }
    // Cancel the pending timer and finish the capture right away.
    handler.removeCallbacks(captureTask);
    pendingCallback = null;
    captureTask.run();
    listener.onLiveViewStarted();
  }
}
