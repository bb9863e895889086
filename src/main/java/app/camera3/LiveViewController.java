/*
 * Adjusts the inherited live-view controller's capability flags and drives the camera through
 * callback chains. These chains restart live view with up to two further attempts, and send half-
 * and full-press operations that resend themselves until the camera answers 8193. Each
 * asynchronous step rechecks camera for null before using it. The inherited lastCommandTime is
 * stamped by startFocusLock and read by pressShutterFull, so a full press goes out no sooner than
 * 500 ms after the previous command.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;
import app.camera.ValueCallback;
import app.logging.Logger;

/**
 * State machine controller for Live View
 */
class LiveViewController extends CanonLiveView {

  /**
   * Creates new {@code LiveViewController} object.
   *
   * @param mainActivity is parent activity for handling events.
   * @param listener is interface for notifying when there are state changes.
   * @param camera is source of the device instance.
   */
  public LiveViewController(
      Activity mainActivity, BaseCameraController.ControllerListener listener, CameraSession camera) {
    super(mainActivity, listener, camera);
  }

  @Override
  public boolean supportsFocusCheck() {
    return false;
  }

  @Override
  public boolean supportsMovie() {
    return true;
  }

  @Override
  public boolean supportsBulbRestore() {
    return true;
  }

  /**
   * Does nothing unless a camera is connected; otherwise starts live view with onLiveViewStarted
   * as the first link of the retry chain.
   */
  @Override public void requestFocusCallback() {
    // Turn live view back on, retrying once if the camera refuses.
    if (camera != null && camera.isConnected()) {
      ValueCallback restartCallback = this::onLiveViewStarted;
      camera.startLiveView(restartCallback);
      // Sent right after startLiveView without waiting for its result, so no callback orders the
      // two requests.
      camera.setProperty((short) -11853, 0, null);
    }
  }
  /**
   * Result of the first start: 8193 ends the chain, and any other code starts live view again with
   * retryLiveView as the next link.
   */
  private void onLiveViewStarted(short code) {
    if (code == 8193) {
      return;
    }
    if (camera != null) {
      camera.startLiveView(this::retryLiveView);
    }
  }
  /**
   * Result of the second start; a non-8193 code triggers a third start whose result is only
   * logged.
   */
  private void retryLiveView(short code) {
    if (code == 8193) {
      return;
    }
    if (camera != null) {
      camera.startLiveView(LiveViewController::logLiveViewError);
    }
  }
  /**
   * End of the chain: no further start is attempted, only a log line when the third start also
   * fails.
   */
  private static void logLiveViewError(short code) {
    if (code != 8193) {
      Logger.log("could not turn on liveview");
    }
  }

  /**
   * Stamping lastCommandTime here makes a pressShutterFull call within 500 ms wait. A non-8193
   * code resends operation -28376 with argument 1 through the same callback object (this), with no
   * cap on resends, and onDone runs once, on success.
   */
  @Override protected void startFocusLock(Runnable onDone) {
    if (camera == null) {
      return;
    }
    lastCommandTime = System.currentTimeMillis();
    ValueCallback callback = new ValueCallback() {
      @Override public void accept(short code) {
        if (camera == null) {
          return;
        }
        if (code != 8193) {
          // Retry half press
          camera.sendOperation(
              (short) -28376, 1, 1, this, true);
        } else if (onDone != null) {
          onDone.run();
        }
      }
    };
    camera.sendOperation(
        (short) -28376, 1, 1, callback, true);
  }

  /**
   * Same resend-until-8193 pattern as startFocusLock, with argument 2 instead of 1.
   */
  @Override protected void pressShutterFull(Runnable onDone) {
    if (camera == null) {
      return;
    }
    ValueCallback callback = new ValueCallback() {
      @Override public void accept(short code) {
        if (camera == null) {
          return;
        }
        if (code != 8193) {
          // Retry full press
          camera.sendOperation(
              (short) -28376, 2, 1, this, true);
        } else if (onDone != null) {
          onDone.run();
        }
      }
    };
    // Keep at least 500 ms between consecutive shutter commands.
    long now = System.currentTimeMillis();
    if (now - lastCommandTime < 500L) {
      // Example: last command at t=1000, now t=1200, so delay = 1000 + 500 - 1200 = 300 and the
      // send is posted for t=1500. lastCommandTime is set to 1500 at once, so a further call
      // spaces itself from that planned send.
      long delay = lastCommandTime + 500L - now;
      lastCommandTime = now + delay;
      handler.postDelayed(() -> sendSnapCommand(callback), delay);
    } else {
      lastCommandTime = System.currentTimeMillis();
      camera.sendOperation(
          (short) -28376, 2, 1, callback, true);
    }
  }
  /**
   * Runs from the handler after the delay and rechecks camera, which may have become null while
   * waiting.
   */
  private void sendSnapCommand(ValueCallback callback) {
    if (camera != null) {
      camera.sendOperation(
          (short) -28376, 2, 1, callback, true);
    }
  }
  /**
   * AF lock is reported as supported whenever isPlaying() is true.
   */
  @Override public boolean supportsAfLock() {
    return isPlaying();
  }
}
