/*
 * Adapts a connected camera session to the base controller's interface. Settings map to fixed
 * property and operation codes, and their values become labels and icons. Image-format codes are
 * split into a raw list and a non-raw list that two value adapters share. Shutter work goes
 * through four throttled commands (focus lock, full press, half release, half press). They share
 * lastCommandTime, so queued commands reach the camera at least 500 ms apart, and each retries up
 * to five times on a reply other than 0x2001. A bulb exposure sets halfPressPending and
 * pendingAction and schedules focusTask to end it; initViews, run from the constructor, fills the
 * lists, views and shift range that later calls read.
 */
package app.camera3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import app.solnevia.BufferAccessor;
import app.camera.CameraSession;
import app.camera.ValueCallback;
import app.logging.Logger;
import app.properties.CameraValue;

import com.ralrovik.cameraconnectcast.aic.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Overrides the base hooks either with fixed answers, such as supportsBracketing or getCount, or
 * with reads of the camera's property values.
 */
class CanonLiveView extends BaseCameraController {

	/**
	 * Codes of property 0xd120 whose label starts with "R"; jpegFormats holds every other code, so
	 * each offered code lands in exactly one list. Both are rebuilt by initViews, getIsoList and
	 * isSettingListAllowed for 0xd120, and release sets them to null.
	 */
	private ArrayList<Integer> rawFormats;
	private ArrayList<Integer> jpegFormats;

	/**
	 * Format button and its secondary image, looked up in initViews; isInFocus draws nothing while
	 * either is null, which is the case after release.
	 */
	private ImageButton primaryFormatButton;
	private ImageView secondaryFormatView;

	/**
	 * The first and second format codes last drawn by isInFocus, -1 for none; initViews resets
	 * both to -1 so the next isInFocus call redraws.
	 */
	private int			shownFormat;
	private int			shownFormatSub;


	public CanonLiveView(Activity activity, ControllerListener listener, CameraSession cam) {
		super(activity, listener, cam);

		// The value read here, before this controller writes 0xd1c9, decides whether release later
		// owes a restore.
		int afOnCaptureMode = camera.getPropertyValue((short) 0xd1c9);
		Logger.log("af-mode: " + afOnCaptureMode);

		// supportsBulbRestore returns false as defined here, so this branch runs only when it is
		// overridden to return true; then 0xd1c9 is set to 0 and bulbRestore makes release write 1
		// back.
		if ((afOnCaptureMode == 1) && supportsBulbRestore()) {
			this.bulbRestore = true;
			cam.setProperty((short) 0xd1c9, 0, null);
		}

		if (supportsFocusCheck()) {
			// The reply goes to onMirrorResponse, which sets mirrorReady on 0x2001;
			// supportsHalfPress returns that flag, so it stays false until this reply arrives.
			cam.setValue(CameraValue.Mirror_Down, value -> onMirrorResponse(value));
		}

		initViews();
	}

	/**
	 * Returning true here makes the constructor send Mirror_Down.
	 */
	public boolean supportsFocusCheck() {
		return true;
	}

	protected boolean supportsBulbRestore() {
		return false;
	}


	/**
	 * Same restore bookkeeping as the constructor, for a 0xd1c9 value of 1 reported later; the
	 * bulbRestore check makes it happen at most once. A reported 0xd055 value is copied into
	 * shiftValue so the shift buttons step from the camera's current value.
	 */
	@Override
	public boolean isSettingAllowed(short id, int value) {
		if (id == (short) 0xd1c9 && value == 1 && !this.bulbRestore && supportsBulbRestore()) {
			this.bulbRestore = true;
			camera.setProperty((short) 0xd1c9, 0, null);
		}
		if (id == (short) 0xd055)
			shiftValue = value;
		return super.isSettingAllowed(id, value);
	}

	/**
	 * True once this controller has set 0xd1c9 to 0; release then writes 1 back.
	 */
	private boolean bulbRestore = false;

	// packs the count followed by every value as four big-endian bytes
	private int[] toPayload(int[] values) {
		// One slot for the count plus four per value, filled byte by byte from the top:
		// {0x12345678} becomes {1, 0x12, 0x34, 0x56, 0x78}, and two values give nine slots.
		int[] data = new int[values.length * 4 + 1];
		data[0] = values.length;
		for (int i = 0; i < values.length; i++) {
			int v = values[i];
			for (int j = 0; j < 4; j++) {
				// Takes the top byte; the shift on the next line then moves the following byte
				// into the top for the next pass.
				int b = (v & 0xff000000) >> 24;
				v = v << 8;
				data[i * 4 + j + 1] = b;
			}
		}
		return data;
	}

	/**
	 * Reads the 0xd120 value as the number of formats set and its elements as the codes; -1 marks
	 * an adapter with no selection. One format goes to current when it is a raw code or when no
	 * raw formats exist, otherwise to primary. With two, the first goes to current when it is raw,
	 * else the second does. Counts other than 1 or 2 leave both adapters as they are.
	 */
	@Override
	public void swapSelection(ValueAdapter current, ValueAdapter primary) {
		int count = camera.getPropertyValue((short) 0xd120);
		if (count == 1) {
			int fmt = camera.getPropertyElement((short) 0xd120, 0);
			// With an empty raw list this condition is false, so a single non-raw code goes to
			// current: no raw codes and a set format of LFine give current LFine and primary -1.
			if (!rawFormats.contains(fmt) && rawFormats.size() != 0) {
				current.setSelectedValue(-1);
				primary.setSelectedValue(fmt);
			} else {
				current.setSelectedValue(fmt);
				primary.setSelectedValue(-1);
			}
		} else if (count == 2) {
			int fmt = camera.getPropertyElement((short) 0xd120, 0);
			int fmt2 = camera.getPropertyElement((short) 0xd120, 1);
			if (rawFormats.contains(fmt)) {
				current.setSelectedValue(fmt);
				primary.setSelectedValue(fmt2);
			} else {
				current.setSelectedValue(fmt2);
				primary.setSelectedValue(fmt);
			}
		}
	}

	/**
	 * Joins the two selections, current first and -1 skipped, and writes them to 0xd120 through
	 * toPayload. With nothing selected it falls back to LFine if the non-raw list offers it, else
	 * L if offered, else LFine anyway, so every branch sends at least one code. Example: current
	 * Raw and primary -1 send {1, four bytes of the Raw code}.
	 */
	@Override
	public void onSelectionChanged(ValueAdapter current, ValueAdapter primary) {
		int fmt1 = current.getSelectedValue();
		int fmt2 = primary.getSelectedValue();
		int[] formats;
		if (fmt1 != -1 && fmt2 != -1) {
			formats = new int[]{fmt1, fmt2};
		} else if (fmt1 != -1) {
			formats = new int[]{fmt1};
		} else if (fmt2 != -1) {
			formats = new int[]{fmt2};
		} else {
			if (jpegFormats.contains(CameraValue.ImageFormat_LFine.code))
				formats = new int[]{CameraValue.ImageFormat_LFine.code};
			else if (jpegFormats.contains(CameraValue.ImageFormat_L.code))
				formats = new int[]{CameraValue.ImageFormat_L.code};
			else
				formats = new int[]{CameraValue.ImageFormat_LFine.code};
		}

		// The labels of the chosen codes only form the reportError message; they do not change
		// what is sent.
		String msg = "";
		if (fmt1 != -1)
			msg += getValueLabel((short) 0xd120, fmt1) + " ";
		if (fmt2 != -1)
			msg += getValueLabel((short) 0xd120, fmt2);
		reportError("set format", msg);
		camera.setPropertyArray((short) 0xd120, toPayload(formats), null);
	}


	/**
	 * Compares the value with mode codes: only Mode_Av and Mode_B give true.
	 */
	@Override
	public boolean isSupportedIso(int value) {
		if (value == CameraValue.Mode_Av.code || value == CameraValue.Mode_B.code)
			return true;
		return false;
	}

	/**
	 * True for exactly three mode codes: Mode_M, Mode_B and Mode_Bulb.
	 */
	@Override
	public boolean isFlashReady(int value) {
		return value == CameraValue.Mode_M.code || value == CameraValue.Mode_B.code || value == CameraValue.Mode_Bulb.code;
	}

	/**
	 * Sends nothing to the camera; the result only reports whether the value equals the Mode_Tv
	 * code.
	 */
	@Override
	public boolean trySetIso(int iso) {
		return iso == CameraValue.Mode_Tv.code;
	}

	/**
	 * Sends nothing; true only for the WhiteBalance_ColorTemp code.
	 */
	@Override
	public boolean trySetAperture(int aperture) {
		return aperture == CameraValue.WhiteBalance_ColorTemp.code;
	}

	/**
	 * Indices 0, 1, 4 and 5 have their own icons; 2, 3 and any other index, negative ones
	 * included, get ic_bracket_2.
	 */
	public Drawable getBracketIcon(int index) {
		if (index == 0)
			return activity.getResources().getDrawable(R.drawable.ic_bracket_0);
		if (index == 1)
			return activity.getResources().getDrawable(R.drawable.ic_bracket_1);
		if (index == 4)
			return activity.getResources().getDrawable(R.drawable.ic_bracket_4);
		if (index == 5)
			return activity.getResources().getDrawable(R.drawable.ic_bracket_5);
		return activity.getResources().getDrawable(R.drawable.ic_bracket_2);
	}

	/**
	 * Callback that drops the reply to the flash write in runAfterFlashSet.
	 */
	private static void ignoreResult(short result) {
		// nothing to do
	}

	/**
	 * Releases the shutter and runs runnable delayMs after the release finishes; nothing happens
	 * while disconnected. Without operation 0x9128 the camera's own capture is used and runnable
	 * is posted from its reply. Otherwise four shutter commands are queued back to back, and only
	 * the last one's completion posts runnable.
	 */
	private void runAfterFocus(final Runnable runnable, int delayMs) {
		if (camera == null || !camera.isConnected())
			return;

		if (!camera.supportsOperation((short) 0x9128))
			camera.initiateCapture(value -> postIfActive(runnable, delayMs, value));
		else {
			// Spacing, starting at time t: startFocusLock sends at t and stamps t.
			// pressShutterFull sees about 0 ms elapsed and is posted for t+500. releaseShutterHalf
			// then sees -500 and is posted for t+1000, and pressShutterHalf sees -1000 and is
			// posted for t+1500, so the camera gets them in this order.
			Runnable noOp = () -> doNothing();
			startFocusLock(noOp);
			pressShutterFull(noOp);
			releaseShutterHalf(noOp);
			// The first three callbacks are no-ops, so runnable waits only on the half press,
			// which is sent last.
			final Runnable finalRun = runnable;

			pressShutterHalf(() -> postRunnable(finalRun, delayMs));
		}
	}

	/**
	 * The reply value is ignored; connection and null are checked again because the reply can
	 * arrive after a disconnect.
	 */
	private void postIfActive(Runnable runnable, int delayMs, short value) {
		if (camera != null && camera.isConnected() && runnable != null)
			handler.postDelayed(runnable, delayMs);
	}

	/**
	 * Unlike postIfActive, posts without checking the connection.
	 */
	private void postRunnable(Runnable runnable, int delayMs) {
		if (runnable != null)
			handler.postDelayed(runnable, delayMs);
	}

	/**
	 * Non-raw codes of 0xd120 are those whose label does not start with "R". getValueLabel returns
	 * "" for an unknown code, so such codes land here, not in the raw list. Returns an empty list
	 * when there is no camera or no offered values.
	 */
	private ArrayList<Integer> listJpegFormats() {
		ArrayList<Integer> formats = new ArrayList<>();
		if (camera == null)
			return formats;
		ArrayList<Integer> values = camera.getPropertyValues((short) 0xd120);
		if (values != null) {
			for (Integer value : values) {
				if (!getValueLabel((short) 0xd120, value).startsWith("R"))
					formats.add(value);
			}
		}
		return formats;
	}

	/**
	 * Complement of listJpegFormats with the same label test, so the two lists split the offered
	 * codes between them.
	 */
	private ArrayList<Integer> listRawFormats() {
		ArrayList<Integer> formats = new ArrayList<>();
		if (camera == null)
			return formats;
		ArrayList<Integer> values = camera.getPropertyValues((short) 0xd120);
		if (values != null) {
			for (Integer value : values) {
				if (getValueLabel((short) 0xd120, value).startsWith("R"))
					formats.add(value);
			}
		}
		return formats;
	}

	/**
	 * Called from the constructor, after the base constructor has set camera and activity. The
	 * format lists are refreshed first because isInFocus, swapSelection and the adapters read
	 * them.
	 */
	public void initViews() {

		rawFormats = listRawFormats();
		jpegFormats = listJpegFormats();


		primaryFormatButton = activity.findViewById(R.id.format_button);
		secondaryFormatView = activity.findViewById(R.id.format_secondary);

		// -1 forces the next isInFocus call to draw, whatever the camera reports.
		shownFormat = -1;
		shownFormatSub = -1;

		setViewVisibility(R.id.shift_up, View.GONE);
		setViewVisibility(R.id.shift_down, View.GONE);
		// A new instance on each initViews call; getFlashControl returns whichever was made last.
		flashControl = new CanonFlash();


		// Mirror state starts down, so supportsBulb is false until setBurstCallback(true).
		mirrorUp = false;

		View dofButton = activity.findViewById(R.id.dof_button);
		if (dofButton != null)
			dofButton.setOnTouchListener(this::onDofTouch);


		// The shift controls show only when 0xd055 offers exactly one value, read as the maximum,
		// that value is above 0, and the current value is not negative. Example: offered {0x40}
		// and current 0x20 give shiftMax 0x40 and shiftValue 0x20, and each tap moves by 0x10.
		ArrayList<Integer> afShiftOptions = camera.getPropertyValues((short) 0xd055);
		boolean afShiftAvailable = afShiftOptions != null && afShiftOptions.size() == 1;
		if (afShiftAvailable) {
			shiftMax = afShiftOptions.get(0);
			if (shiftMax <= 0)
				afShiftAvailable = false;
			else {
				shiftValue = camera.getPropertyValue((short) 0xd055);
				if (shiftValue < 0)
					afShiftAvailable = false;
			}
		}

		View shiftUpButton = activity.findViewById(R.id.shift_up);
		if (shiftUpButton != null) {
			shiftUpButton.setVisibility(afShiftAvailable ? View.VISIBLE : View.GONE);
			shiftUpButton.setOnClickListener(this::onIncreaseShift);
			// Clears any touch listener so taps reach only the click handlers.
			shiftUpButton.setOnTouchListener(null);
		}

		View shiftDownButton = activity.findViewById(R.id.shift_down);
		if (shiftDownButton != null) {
			shiftDownButton.setVisibility(afShiftAvailable ? View.VISIBLE : View.GONE);
			shiftDownButton.setOnClickListener(this::onDecreaseShift);
			shiftDownButton.setOnTouchListener(null);
		}

		// The four queries go out after the views and listeners above are in place.
		camera.queryProperty((short) 0xff04);
		camera.queryProperty((short) 0xff05);
		camera.queryProperty((short) 0xff06);
		camera.queryProperty((short) 0xff03);

	}

	/**
	 * Nulls the lists and views, so isInFocus returns false afterwards. It writes 1 back to 0xd1c9
	 * only when bulbRestore shows this controller set it to 0, and both steps happen before the
	 * base release runs.
	 */
	@Override
	public void release() {
		rawFormats = null;
		jpegFormats = null;
		primaryFormatButton = null;
		secondaryFormatView = null;

		if (bulbRestore)
			camera.setProperty((short) 0xd1c9, 1, null);
		super.release();
	}

	/**
	 * Current shift value and its upper bound for 0xd055, filled by initViews and updated by
	 * isSettingAllowed and isSettingListAllowed; the buttons step by 0x10.
	 */
	private int		shiftValue;
	private int		shiftMax;

	/**
	 * Value of the shutter-speed property 0xd102 that runAfter replaces with Tv_BULB;
	 * restoreExposureMode writes it back.
	 */
	private int savedExposureMode;
    private BaseCameraController.FlashControl flashControl;
    /**
     * Set by setBurstCallback and cleared in initViews; when it is true and listener.isSupported()
     * is false, capture and runAfter first go through runAfterFocus with a 2000 ms delay.
     */
    private boolean mirrorUp;
    /**
     * Ends a bulb exposure; startBulbExposure posts it and pauseLiveView runs it directly. run
     * clears halfPressPending, sends 0x9129 with 2 at once, then 0x9129 with 1 after 500 ms. The
     * reply to that second command notifies the listener and then runs pendingAction.
     */
    private Runnable focusTask = new Runnable() {

		// Writes the saved value to the shutter-speed property, since getShutterSpeed gives
		// 0xd102, undoing runAfter's switch to Tv_BULB.
		private void restoreExposureMode() {
			if (camera != null)
				camera.setProperty(getShutterSpeed(), savedExposureMode, null);
		}

		// Any reply counts, including one other than 0x2001. The restore is posted only when the
		// mode is not bulb but the shutter list offers BULB. That is the case in which runAfter
		// saved and replaced the shutter speed, and the restore runs 1500 ms after this reply.
		private void onHalfPressDone(short value) {
			if (listener == null)
				return;

			listener.onRecordingChanged(true);
			listener.onFocusChanged(true);
			if (!isBulbMode() && isBulbActive()) {
				handler.postDelayed(() -> restoreExposureMode(), 1500);
			}
			// pendingAction is the task given to runAfter; pauseLiveView nulls it first, so an
			// early stop skips it.
			if (pendingAction != null)
				pendingAction.run();
		}

		private void requestHalfPress() {
			if (camera == null)
				return;
			// Unlike pressShutterHalf, this command is neither spaced by lastCommandTime nor
			// retried.
			camera.sendOperation((short) 0x9129, 1, v -> onHalfPressDone(v), true);
		}

		@Override
		public void run() {
			// Cleared before the connection check, so a later pauseLiveView does nothing even when
			// this run returns early.
			halfPressPending = false;
			if (camera == null || !camera.isConnected())
				return;

			listener.onLiveViewStarted();
			// These two sends bypass lastCommandTime, so they are not spaced against the throttled
			// shutter commands.
			camera.sendOperation((short) 0x9129, 2, null, true);
			handler.postDelayed(() -> requestHalfPress(), 500);
		}
	};

	/**
	 * aeLocked becomes true only for a 0x2001 reply and false for any other; a null listener
	 * leaves it unchanged.
	 */
	private void onAeLockResponse(short response) {
		if (listener == null)
			return;
		aeLocked = response == 0x2001;
		listener.refreshControls();
	}

	/**
	 * Deferred send used by pressShutterFull; it passes the same callback, so its retries still
	 * apply.
	 */
	private void sendFullPress(ValueCallback callback) {
		if (camera != null)
			camera.sendOperation((short) 0x9128, 2, 2, callback, true);
	}

	/**
	 * Time of the last shutter command sent or, after a deferral, the time it is scheduled for,
	 * which can lie in the future. It starts at 0, so the first command goes out at once.
	 */
	long lastCommandTime = 0;

	/**
	 * Sends operation 0x9128 with (2, 2). Each reply other than 0x2001 triggers a resend 100 ms
	 * later, up to five. andThen runs after a 0x2001 reply or after the reply to the fifth resend,
	 * so it also runs when the camera keeps refusing. Example: fail, fail, 0x2001 give two resends
	 * and then andThen.
	 */
	protected void pressShutterFull(Runnable andThen) {
		if (camera == null)
			return;
		final Runnable runNext = andThen;
		ValueCallback callback = new ValueCallback() {
			// Held by this callback instance, so each press gets its own budget of five resends.
			private int retry = 0;

			private void resend() {
				if (camera != null)
					camera.sendOperation((short) 0x9128, 2, 2, this, true);
			}

			@Override
			public void accept(short value) {
				if (camera == null)
					return;
				if (value != 0x2001 && retry < 5) {
					retry++;
					handler.postDelayed(() -> resend(), 100);
				} else if (runNext != null)
					runNext.run();
			}
		};
		// keep at least 500 ms between release commands
		long elapsed = System.currentTimeMillis() - lastCommandTime;
		if (elapsed >= 500) {
			lastCommandTime = System.currentTimeMillis();
			camera.sendOperation((short) 0x9128, 2, 2, callback, true);
		} else {
			// Example: 200 ms since the last command gives waitTime 300, and lastCommandTime
			// becomes the send time, now+300. A call right after then sees about -300 ms elapsed
			// and waits 800 ms, which keeps 500 ms between sends.
			long waitTime = 500 - elapsed;
			lastCommandTime = System.currentTimeMillis() + waitTime;
			handler.postDelayed(() -> sendFullPress(callback), waitTime);
		}

	}

	private void sendHalfRelease(ValueCallback callback) {
		if (camera != null)
			camera.sendOperation((short) 0x9129, 2, callback, true);
	}

	/**
	 * Operation 0x9129 with 2, with the same 500 ms spacing and five-resend retry as
	 * pressShutterFull; andThen runs after success or after the reply to the fifth resend.
	 */
	protected void releaseShutterHalf(Runnable andThen) {
		if (camera == null)
			return;
		final Runnable runNext = andThen;
		ValueCallback callback = new ValueCallback() {
			private int retry = 0;

			private void resend() {
				if (camera != null)
					camera.sendOperation((short) 0x9129, 2, this, true);
			}

			@Override
			public void accept(short value) {
				if (camera == null)
					return;
				if (value != 0x2001 && retry < 5) {
					retry++;
					handler.postDelayed(() -> resend(), 100);
				} else if (runNext != null)
					runNext.run();
			}
		};

		long elapsed = System.currentTimeMillis() - lastCommandTime;
		if (elapsed >= 500) {
			lastCommandTime = System.currentTimeMillis();
			camera.sendOperation((short) 0x9129, 2, callback, true);
		} else {
			long waitTime = 500 - elapsed;
			lastCommandTime = System.currentTimeMillis() + waitTime;
			handler.postDelayed(() -> sendHalfRelease(callback), waitTime);
		}
	}

	/**
	 * Only tells the listener onRecordingChanged(true); onTouchUp runs it after its half press
	 * completes.
	 */
	private void unlockFocus2() {
		if (listener != null)
			listener.onRecordingChanged(true);
	}

	private void sendHalfPress(ValueCallback callback) {
		if (camera != null)
			camera.sendOperation((short) 0x9129, 1, callback, true);
	}

	/**
	 * Operation 0x9129 with 1, spaced and retried like the other shutter commands; with t null,
	 * completion does nothing.
	 */
	protected void pressShutterHalf(Runnable t) {
		if (camera == null)
			return;

		final Runnable runNext = t;
		ValueCallback callback = new ValueCallback() {
			private int retry = 0;

			private void resend() {
				if (camera != null)
					camera.sendOperation((short) 0x9129, 1, this, true);
			}

			@Override
			public void accept(short value) {
				if (camera == null)
					return;
				if (value != 0x2001 && retry < 5) {
					retry++;
					handler.postDelayed(() -> resend(), 100);
				} else if (runNext != null)
					runNext.run();
			}
		};
		long elapsed = System.currentTimeMillis() - lastCommandTime;
		if (elapsed >= 500) {
			lastCommandTime = System.currentTimeMillis();
			camera.sendOperation((short) 0x9129, 1, callback, true);
		} else {
			long waitTime = 500 - elapsed;
			lastCommandTime = System.currentTimeMillis() + waitTime;
			handler.postDelayed(() -> sendHalfPress(callback), waitTime);
		}
	}

	/**
	 * Operation 0x9128 with (1, 1), never deferred: it goes out at once and stamps lastCommandTime
	 * with now, so the next spaced command waits a full 500 ms. Retries work as in
	 * pressShutterFull.
	 */
	protected void startFocusLock(Runnable andThen) {
		if (camera == null)
			return;

		final Runnable runNext = andThen;
		lastCommandTime = System.currentTimeMillis();
		ValueCallback callback = new ValueCallback() {
			private int retry = 0;

			private void resend() {
				if (camera != null)
					camera.sendOperation((short) 0x9128, 1, 1, this, true);
			}

			@Override
			public void accept(short value) {
				if (camera == null)
					return;
				if (value != 0x2001 && retry < 5) {
					retry++;
					handler.postDelayed(() -> resend(), 100);
				} else if (runNext != null)
					runNext.run();
			}
		};
		camera.sendOperation((short) 0x9128, 1, 1, callback, true);
	}

	/**
	 * Used for the reply to zoom step 2 in setFlashMode; it only prints, and the step is not
	 * resent.
	 */
	private static void logIfNotOk(short value) {
		if (value != 0x2001)
			System.out.println("response not ok");
	}

	/**
	 * Does nothing at 0 or below. The stored value may go negative while the sent value is
	 * clamped: 0x08 stores -0x08 and sends 0, and the next tap returns at once.
	 */
	private void onDecreaseShift(View view) {
		if (shiftValue <= 0)
			return;
		shiftValue -= 0x10;
		camera.setProperty((short) 0xd055, Math.max(shiftValue, 0), null);
	}

	/**
	 * Mirror of onDecreaseShift: with shiftMax 0x40, 0x38 stores 0x48 and sends 0x40, and further
	 * taps return at once.
	 */
	private void onIncreaseShift(View view) {
		if (shiftValue >= shiftMax)
			return;
		shiftValue += 0x10;
		camera.setProperty((short) 0xd055, Math.min(shiftValue, shiftMax), null);

	}

	/**
	 * Reports 4 to the listener straight away, without waiting for the camera's reply; isFocusing
	 * reads the property back from the camera.
	 */
	@Override
	public void lockFocus() {
		camera.setProperty((short) 0xd1b8, 4, null);
		listener.onPropertyValue((short) 0xd1b8, 4);
	}

	/**
	 * Writes and reports 0 the same way, without waiting for a reply.
	 */
	@Override
	public void unlockFocus() {
		camera.setProperty((short) 0xd1b8, 0, null);
		listener.onPropertyValue((short) 0xd1b8, 0);
	}

	/**
	 * From here to getWhiteBalance each getter returns a fixed code. The property getters further
	 * down pass these on, and getAfCancelOperation and getAutoFocusOperation hand out
	 * getAfCancel's and getAutoFocus's codes as operations. 0xd1d9 here is also what
	 * getAvailableIsos, getBatteryLevel and setFocusArea use.
	 */
	public short getBracketing() {
		return (short) 0xd1d9;
	}

	public short getLiveViewAfMode() {
		return (short) 0xd1ba;
	}

	@Override
	public short getAperture() {
		return (short) 0xd101;
	}

	public short getAvailableShots() {
		return (short) 0xd11b;
	}

	public short getBatteryPower() {
		return (short) 0xd111;
	}

	public short getAfCancel() {
		return (short) 0x9160;
	}

	public short getColorTemperature() {
		return (short) 0xd10a;
	}

	public short getAutoFocus() {
		return (short) 0x9154;
	}

	@Override
	public short getDriveMode() {
		return (short) 0xd106;
	}

	// The exposure simulation property, which isMovieRecording reads (as BaseControl's does).
	@Override
	public short getDefaultValue() {
		return (short) 0xd1bc;
	}

	@Override
	public short getExposureComp() {
		return (short) 0xd104;
	}

	@Override
	public short getFocusMode() {
		return (short) 0xd108;
	}

	public short getImageFormat() {
		return (short) 0xd120;
	}

	@Override
	public short getIso() {
		return (short) 0xd103;
	}

	@Override
	public short getMeteringMode() {
		return (short) 0xd107;
	}

	public short getMovieMode() {
		return (short) 0xd1c2;
	}

	@Override
	public short getPictureStyle() {
		return (short) 0xd110;
	}

	@Override
	public short getMode() {
		return (short) 0xd105;
	}

	public short getShutterSpeed() {
		return (short) 0xd102;
	}

	@Override
	public short getWhiteBalance() {
		return (short) 0xd109;
	}

	@Override
	public boolean supportsBracketing() {
		return true;
	}

	/**
	 * mirrorReady is set only by a 0x2001 reply to the constructor's Mirror_Down and is never
	 * cleared, so once this turns true it stays true.
	 */
	public boolean supportsHalfPress() {
		return mirrorReady;
	}

	/**
	 * Follows mirrorUp, which setBurstCallback sets before the camera replies.
	 */
	@Override
	public boolean supportsBulb() {
		return mirrorUp;
	}

	// The movie record: lockFocus, unlockFocus and isFocusing are its start, stop and state (D1B8).
	@Override
	public boolean supportsMovieRecording() {
		return true;
	}

	@Override
	public boolean supportsTimelapse() {
		return true;
	}

	/**
	 * Crops only at zoom step 2, keeping the centre half in each direction: 640x480 gives the
	 * 320x240 region starting at (160, 120). Other steps return the same bitmap.
	 */
	@Override
	public Bitmap processPreview(Bitmap bitmap) {
		if (zoomStep == 2) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			return Bitmap.createBitmap(bitmap, w / 4, h / 4, w / 2, h / 2);
		}
		return bitmap;
	}

	/**
	 * Busy when the shooting mode is bulb, or when the shutter-speed property holds Tv_BULB, which
	 * runAfter sets for its exposure.
	 */
	@Override
	public boolean isBusy() {

		if (isBulbMode())
			return true;

		short id = getShutterSpeed();
		int value = camera.getPropertyValue(id);
		if (value == CameraValue.Tv_BULB.code)
			return true;

		return false;
	}

	@Override
	public boolean isMovieRecording() {
		return camera != null && camera.isConnected() && camera.getPropertyValue((short) 0xd1bc) == CameraValue.ExpSim_On.code;
	}

	/**
	 * Any 0xd1bc value other than -1 counts as support.
	 */
	@Override
	public boolean supportsPreview() {
		return camera.getPropertyValue((short) 0xd1bc) != -1;
	}

	/**
	 * This and the next two report whether the camera offers operation 0x9158, 0x9159 or 0x9155,
	 * not a current state. setFlashMode, setFocusPoint and setAsync send those same operations.
	 */
	@Override
	public boolean isLiveViewActive() {
		return camera.supportsOperation((short) 0x9158);
	}

	@Override
	public boolean isMovieMode() {
		return camera.supportsOperation((short) 0x9159);
	}

	@Override
	public boolean isOverlayOn() {
		return camera.supportsOperation((short) 0x9155);
	}

	/**
	 * False while disconnected; otherwise whether the camera offers operation 0x9128, which the
	 * full press and focus lock use.
	 */
	public boolean supportsRemoteRelease() {
		if (camera != null && camera.isConnected())
			return camera.supportsOperation((short) 0x9128);
		return false;
	}

	/**
	 * Only the AFMode_Manual code gives true.
	 */
	@Override
	public boolean isFocusSupported(int value) {
		return value == CameraValue.AFMode_Manual.code;
	}

	/**
	 * Acts only while a bulb exposure is pending, between startBulbExposure and focusTask's run.
	 * It cancels the scheduled run, drops pendingAction so runAfter's task is not run, and ends
	 * the exposure now.
	 */
	@Override
	public void pauseLiveView() {

		if (!halfPressPending)
			return;
		listener.onLiveViewStarted();

		handler.removeCallbacks(focusTask);
		pendingAction = null;
		focusTask.run();

	}

	/**
	 * Returns 1 whatever on is, and sends nothing.
	 */
	@Override
	public int setBracketMode(boolean on) {
		return 1;
	}

	/**
	 * Refreshes state when a value list changes and always returns false. For 0xd120 both format
	 * lists are rebuilt; for 0xd055 the maximum and the button visibility are recomputed. Unlike
	 * initViews, it does not re-read the current shift value or require it to be non-negative.
	 */
	@Override
	public boolean isSettingListAllowed(short id, ArrayList<Integer> values) {
		if (id == (short) 0xd120) {
			this.rawFormats = listRawFormats();
			this.jpegFormats = listJpegFormats();
		}
		if (id == (short) 0xd055) {
			ArrayList<Integer> afShiftOptions = camera.getPropertyValues((short) 0xd055);
			boolean afShiftAvailable = afShiftOptions != null && afShiftOptions.size() == 1;
			if (afShiftAvailable) {
				shiftMax = afShiftOptions.get(0);
				if (shiftMax <= 0)
					afShiftAvailable = false;
			}

			View shiftUpButton = activity.findViewById(R.id.shift_up);
			if (shiftUpButton != null)
				shiftUpButton.setVisibility(afShiftAvailable ? View.VISIBLE : View.GONE);
			View shiftDownButton = activity.findViewById(R.id.shift_down);
			if (shiftDownButton != null)
				shiftDownButton.setVisibility(afShiftAvailable ? View.VISIBLE : View.GONE);

		}
		return false;
	}

	/**
	 * True from startBulbExposure until focusTask runs; pauseLiveView acts only while it is set.
	 */
	private boolean halfPressPending;

	/**
	 * Task to run once the bulb exposure's final half press replies; set by startBulbExposure,
	 * cleared by pauseLiveView.
	 */
	private Runnable pendingAction;

	/**
	 * Last value given to setFlashMode; processPreview crops only at 2, and the hint shows on the
	 * step from 0 to 1.
	 */
	private int zoomStep;

	/**
	 * Despite the name, redraws the image-format icons and returns true only when it drew. The
	 * 0xd120 value is taken as the count of formats, and 0 or less returns false. One format draws
	 * its plain icon and clears the secondary image; two or more draw combined icons from the
	 * first two codes.
	 */
	@Override
	public boolean isInFocus() {
		if (primaryFormatButton == null || secondaryFormatView == null)
			return false;

        int count = camera.getPropertyValue((short) 0xd120);
		if (count <= 0)
			return false;

        int fmt = camera.getPropertyElement((short) 0xd120, 0);
		int fmt2 = -1;
		if (count > 1)
			fmt2 = camera.getPropertyElement((short) 0xd120, 1);

		// An unchanged pair returns false without touching the views, so repeated calls cost only
		// the reads.
		if (shownFormat == fmt && shownFormatSub == fmt2)
			return false;

		shownFormat = fmt;
		shownFormatSub = fmt2;

		if (count == 0) {
			secondaryFormatView.setImageDrawable(null);
			primaryFormatButton.setImageDrawable(imageFormatIcon(CameraValue.ImageFormat_LFine.code));
			return true;
		}

		if (count == 1) {
			secondaryFormatView.setImageDrawable(null);
			primaryFormatButton.setImageDrawable(imageFormatIcon(fmt));
			return true;
		}

		// Set first so a raw code not listed below still shows the generic combined icon.
		primaryFormatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_raw_combined));

		if (shownFormat == CameraValue.ImageFormat_Raw.code)
			primaryFormatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_raw_combined));

		if (shownFormat == CameraValue.ImageFormat_RawM.code)
			primaryFormatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_raw_m_combined));

		if (shownFormat == CameraValue.ImageFormat_RawS.code)
			primaryFormatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_raw_s_combined));

		if (shownFormat == CameraValue.ImageFormat_RawC.code)
			primaryFormatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_raw_c_combined));

		// The secondary icon follows the second code, and codes not listed leave the secondary
		// image as it was. Example: Raw then LFine shows ic_format_raw_combined and
		// ic_format_l_fine_combined.
		if (shownFormatSub == CameraValue.ImageFormat_LFine.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_l_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_LNormal.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_l_normal_combined));
		if (shownFormatSub == CameraValue.ImageFormat_MFine.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_m_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_MNormal.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_m_normal_combined));
		if (shownFormatSub == CameraValue.ImageFormat_SFine.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_SFine2.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_SNormal.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s_normal_combined));
		if (shownFormatSub == CameraValue.ImageFormat_S1Fine.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s1_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_S1Normal.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s1_normal_combined));
		if (shownFormatSub == CameraValue.ImageFormat_S2Fine.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s2_combined));
		if (shownFormatSub == CameraValue.ImageFormat_S2Normal.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s2_combined));
		if (shownFormatSub == CameraValue.ImageFormat_S3Fine.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s3_combined));
		if (shownFormatSub == CameraValue.ImageFormat_S3Normal.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_s3_combined));
		if (shownFormatSub == CameraValue.ImageFormat_L.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_l_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_M1.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_m_fine_combined));
		if (shownFormatSub == CameraValue.ImageFormat_M2.code)
			secondaryFormatView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_format_m_normal_combined));

		return true;
	}

	@Override
	public boolean isFocusing() {
		return camera.getPropertyValue((short) 0xd1b8) == 4;
	}

	@Override
	public boolean isAeLocked() {
		return aeLocked;
	}

	/**
	 * Always false, whatever the camera reports.
	 */
	@Override
	public boolean isAfLocked() {
		return false;
	}

	/**
	 * Set only from the reply to queryAeLock, which onStartLiveView posts 1000 ms after live view
	 * starts.
	 */
	private boolean aeLocked = false;

    private boolean mirrorReady = false;

	/**
	 * Needs operation 0x9129; sends a half press with no follow-up, subject to the 500 ms spacing.
	 */
	@Override
	public void onTouchCancel(MotionEvent event) {
		if (camera != null && camera.isConnected()) {
			if (!camera.supportsOperation((short) 0x9129))
				return;
			Log.d("Lv-Canon", "btnCaptureCancel");
			pressShutterHalf(null);
		}
	}

	/**
	 * Needs 0x9128; sends the focus lock at once, stamping lastCommandTime, then registers a
	 * whenIdle callback whose reply is ignored.
	 */
	@Override
	public void onTouchDown(MotionEvent event) {
		if (camera != null && camera.isConnected()) {
			if (!camera.supportsOperation((short) 0x9128))
				return;
			Log.d("Lv-Canon", "btnCaptureDown");
			startFocusLock(null);
			camera.whenIdle(value -> ignoreResponse(value));
		}
	}

	/**
	 * Without 0x9128 it falls back to initiateCapture with no callback; otherwise it sends a full
	 * press with no follow-up, after the 500 ms spacing.
	 */
	@Override
	public void clearOverlay() {
		if (camera != null && camera.isConnected()) {
			if (!camera.supportsOperation((short) 0x9128)) {
				camera.initiateCapture(null);
				return;
			}
			Log.d("Lv-Canon", "btnCaptureHoldStart");
			pressShutterFull(null);
		}
	}

	/**
	 * Half release then half press; the spacing puts the press 500 ms after the release, and its
	 * completion calls unlockFocus2.
	 */
	@Override
	public void onTouchUp(MotionEvent event) {
		if (camera != null && camera.isConnected()) {
			if (!camera.supportsOperation((short) 0x9128))
				return;
			Log.d("Lv-Canon", "btnCaptureHoldStop");
			releaseShutterHalf(null);
			pressShutterHalf(() -> unlockFocus2());
		}
	}

	/**
	 * Same as onTouchCancel, which checks the connection itself as well.
	 */
	public void onCaptureRelease(MotionEvent event) {
		if (camera != null && camera.isConnected())
			onTouchCancel(event);
	}

	/**
	 * Runs a timed bulb exposure of delay seconds, then task. It needs a bulb option, a connection
	 * and operation 0x9128, and returns silently otherwise. Outside bulb mode the current shutter
	 * value is saved and Tv_BULB is set, and focusTask later restores it.
	 */
	@Override
	public void runAfter(int delay, Runnable task) {
		if (!isBulbActive())
			return;
		if (camera == null || !camera.isConnected())
			return;

		if (!camera.supportsOperation((short) 0x9128))
			return;
		if (!isBulbMode()) {

			savedExposureMode = camera.getPropertyValue(getShutterSpeed());
			camera.setProperty(getShutterSpeed(), CameraValue.Tv_BULB.code, null);
		}

		// With the mirror up and listener.isSupported() false, the exposure starts from
		// runAfterFocus's completion, 2000 ms after a full release sequence; otherwise it starts
		// now.
		Runnable runAction = () -> startBulbExposure(task, delay);
		if (mirrorUp && !listener.isSupported())
			runAfterFocus(runAction, 2000);
		else
			runAction.run();
	}

	/**
	 * True in bulb mode, or when the shutter-speed property offers Tv_BULB; false while
	 * disconnected.
	 */
	@Override
	public boolean isBulbActive() {
		if (camera == null || !camera.isConnected())
			return false;
		ArrayList<Integer> values = camera.getPropertyValues(getShutterSpeed());
		return isBulbMode() || values != null && values.contains(CameraValue.Tv_BULB.code);
	}

	/**
	 * Releases and runs runnable after the exposure time plus 200 ms: a label of 250 makes
	 * getShotsRemaining give 1000/250 = 4, so the delay is 204 ms. With the mirror up and
	 * listener.isSupported() false, one release sequence runs first. A second one, whose delay is
	 * the exposure time plus 200, starts 2000 ms after it.
	 */
	@Override
	public void capture(Runnable runnable) {
		if (camera == null || !camera.isConnected())
			return;
		if (mirrorUp && !listener.isSupported())
			runAfterFocus(() -> runAfterExposure(runnable), 2000);
		else
			runAfterFocus(runnable, getShotsRemaining() + 200);
	}

	private void runAfterExposure(Runnable runnable) {
		runAfterFocus(runnable, getShotsRemaining() + 200);
	}

	/**
	 * The flag goes up before any command, so pauseLiveView can act at once. The focus lock and
	 * full press then go out 500 ms apart, and focusTask is scheduled delay*1000 - 250 ms from
	 * now, e.g. 29750 ms for delay 30. Its own half press follows 500 ms after that. A null
	 * listener starts nothing.
	 */
	private void startBulbExposure(Runnable task, int delay) {
		if (listener == null)
			return;

		halfPressPending = true;
		listener.onRecordingChanged(false);
		listener.onFocusChanged(false);
		startFocusLock(null);
		pressShutterFull(null);
		pendingAction = task;
		listener.startBulbTimer();
		handler.postDelayed(focusTask, delay * 1000 - 250);
	}

	/**
	 * Reads the mode property 0xd105; Mode_Bulb and Mode_B both count, and while disconnected the
	 * answer is false.
	 */
	private boolean isBulbMode() {

		if (camera == null || !camera.isConnected())
			return false;

		int value = camera.getPropertyValue(getMode());
		if ((value == CameraValue.Mode_Bulb.code || value == CameraValue.Mode_B.code))
			return true;
		return false;
	}


	/**
	 * True when the 0xd1c2 value is above 0 or the mode is Mode_Video.
	 */
	@Override
	public boolean isPlaying() {
		int mode = camera.getPropertyValue(getMode());
		return camera.getPropertyValue((short) 0xd1c2) > 0 || CameraValue.Mode_Video.code == mode;
	}

	// The base getters name the settings by their role in the other controllers: the shutter
	// speed, the ISO, the AE mode as the shooting mode and so on.
	@Override
	public short getCurrentSettingId() {
		return getShutterSpeed();
	}

	@Override
	public short getCurrentValue() {
		return getIso();
	}

	@Override
	public short getSelfTimer() {
		return getMode();
	}

	@Override
	public short getExposureMode() {
		return getImageFormat();
	}

	@Override
	public short getFocusAreaMode() {
		return getMeteringMode();
	}

	@Override
	public short getMeterMode() {
		return getPictureStyle();
	}

	@Override
	public short getShutterMode() {
		return getBracketing();
	}

	@Override
	public short getZoomPosition() {
		return getMovieMode();
	}

	/**
	 * There are no battery icons for these cameras: the placeholder, as getValueIcon gives.
	 */
	@Override
	public Drawable getIconFor(int value) {
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	/**
	 * The AF frame positions are the frames' corners, not their centres.
	 */
	@Override
	public boolean isSelfTimerOn() {
		return false;
	}

	/**
	 * Runs r the way capture does, after a shutter release.
	 */
	@Override
	public void runOnCamera(Runnable r) {
		capture(r);
	}

	@Override
	public void onTouchMove(MotionEvent event) {
	}

	/**
	 * Only 0xd1b0 is judged, on its low byte, so value 0x1203 is compared as 0x03. It is available
	 * when that byte is neither EvfOutput_Off nor EvfOutput_LCD; every other id gives false.
	 */
	@Override
	public boolean isSettingAvailable(short id, int value) {
		if (id == (short) 0xd1b0)
			Logger.log(value);
		if (id == (short) 0xd1b0)
			return (value & 0xff) != CameraValue.EvfOutput_Off.code && (value & 0xff) != CameraValue.EvfOutput_LCD.code;
		return false;
	}

	/**
	 * The opposite test on the same low byte, so for 0xd1b0 exactly one of this and
	 * isSettingAvailable is true; other ids are false in both.
	 */
	@Override
	public boolean isSettingSupported(short id, int value) {
		if (id == (short) 0xd1b0)
			return (value & 0xff) == CameraValue.EvfOutput_Off.code || (value & 0xff) == CameraValue.EvfOutput_LCD.code;
		return false;
	}

	// exposure time of the current shutter speed in milliseconds
	@Override
	public int getShotsRemaining() {
		// Parses the label of the current 0xd102 value. BULB gives 0 and an empty label gives 500.
		// A label with a quote mark after its first character is whole seconds then tenths: 2"5
		// gives 2000 + 5*100 = 2500, and 30" gives 30000. Any other label is read as n of 1/n
		// seconds: 125 gives 1000/125 = 8, and integer division makes 4000 give 0. A label that is
		// not numeric in those places makes parseInt throw NumberFormatException.
		if (camera == null || !camera.isConnected())
			return 0;
		int value = camera.getPropertyValue((short) 0xd102);
		String label = getValueLabel((short) 0xd102, value);
		if (label.equals("BULB"))
			return 0;
		if (label.equals(""))
			return 500;

		int index = label.indexOf('\"');
		if (index > 0) {
			int seconds = Integer.parseInt(label.substring(0, index));
			String rest = label.substring(index + 1);

			int remaining = seconds * 1000;
			if (rest.length() > 0) {
				int fraction = Integer.parseInt(rest);
				remaining += 100 * fraction;
			}
			return remaining;
		}

		int parseInt = 1000 / Integer.parseInt(label);
		return parseInt;
	}

	/**
	 * Drive mode, metering, picture style and white balance get localized strings, the colour
	 * temperature is the number itself, and the live-view AF mode goes through afModeLabel. Every
	 * other id is looked up in CameraValue.byProperty: an unknown id gives "", and an unknown
	 * value reports an error and gives "". listRawFormats, listJpegFormats and getShotsRemaining
	 * all depend on these labels.
	 */
	@Override
	public String getValueLabel(short id, int value) {
		if (id == (short) 0xd106) return driveModeLabel(value);
		if (id == (short) 0xd107) return meteringLabel(value);
		if (id == (short) 0xd110) return pictureStyleLabel(value);
		if (id == (short) 0xd109) return whiteBalanceLabel(value);
		if (id == getColorTemperature()) return "" + value;
		if (id == getLiveViewAfMode()) {
			return afModeLabel(value);
		} else {
			Hashtable<Integer, CameraValue> map = CameraValue.byProperty.get(id);
			if (map == null)
				return "";
			if (!map.containsKey(value)) {
				reportError("Property Not Found", BufferAccessor.formatInt(id) + " " + BufferAccessor.formatInt(value));
				return "";
			} else {
				return map.get(value).label;
			}
		}
	}

	/**
	 * The focus-mode icon is drawn from its label text; ids without a case get the placeholder.
	 */
	@Override
	public Drawable getValueIcon(short id, int value) {
		if (id == (short) 0xd106) return driveModeIcon(value);
		if (id == (short) 0xd107) return meteringIcon(value);
		if (id == (short) 0xd110) return pictureStyleIcon(value);
		if (id == (short) 0xd109) return whiteBalanceIcon(value);
		if (id == (short) 0xd120) return imageFormatIcon(value);
		if (id == getMode()) return getModeIcon(value);
		if (id == getFocusMode()) return createLabelDrawable(getValueLabel(id, value));
		if (id == getLiveViewAfMode()) return afModeIcon(value);
		else
			return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	/**
	 * An unknown code gives "", while afModeIcon logs such a code and returns the placeholder.
	 */
	private String afModeLabel(int value) {
		if (value == CameraValue.LvAfMode_Quick.code)
			return activity.getString(R.string.af_quick);
		if (value == CameraValue.LvAfMode_1PointAf.code)
			return activity.getString(R.string.af_1point);
		if (value == CameraValue.LvAfMode_SpotAf.code)
			return activity.getString(R.string.af_spot);
		if (value == CameraValue.LvAfMode_ZoneAfVertical.code)
			return activity.getString(R.string.af_zone_vertical);
		if (value == CameraValue.LvAfMode_ZoneAfHorizontal.code)
			return activity.getString(R.string.af_zone_horizontal);
		if (value == CameraValue.LvAfMode_ZoneAf.code)
			return activity.getString(R.string.af_zone);
		if (value == CameraValue.LvAfMode_LiveFace.code)
			return activity.getString(R.string.af_live_face);
		if (value == CameraValue.LvAfMode_ExpandAfArea.code)
			return activity.getString(R.string.af_expand);
		if (value == CameraValue.LvAfMode_ExpandAfAreaAround.code)
			return activity.getString(R.string.af_expand_around);
		if (value == CameraValue.LvAfMode_FlexibleZone1.code)
			return activity.getString(R.string.af_flexible_zone1);
		if (value == CameraValue.LvAfMode_FlexibleZone2.code)
			return activity.getString(R.string.af_flexible_zone2);
		if (value == CameraValue.LvAfMode_FlexibleZone3.code)
			return activity.getString(R.string.af_flexible_zone3);
		if (value == CameraValue.LvAfMode_WholeArea.code)
			return activity.getString(R.string.af_whole_area);
		return "";
	}

	private Drawable afModeIcon(int value) {
		if (value == CameraValue.LvAfMode_Quick.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_quick);
		if (value == CameraValue.LvAfMode_1PointAf.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_1point);
		if (value == CameraValue.LvAfMode_SpotAf.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_spot);
		if (value == CameraValue.LvAfMode_ZoneAfVertical.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_zone_vertical);
		if (value == CameraValue.LvAfMode_ZoneAfHorizontal.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_zone_horizontal);
		if (value == CameraValue.LvAfMode_ZoneAf.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_zone);
		if (value == CameraValue.LvAfMode_LiveFace.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_live_face);
		if (value == CameraValue.LvAfMode_ExpandAfArea.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_expand);
		if (value == CameraValue.LvAfMode_ExpandAfAreaAround.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_expand_around);
		// The three flexible zones reuse the vertical, horizontal and plain zone icons.
		if (value == CameraValue.LvAfMode_FlexibleZone2.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_zone_vertical);
		if (value == CameraValue.LvAfMode_FlexibleZone3.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_zone_horizontal);
		if (value == CameraValue.LvAfMode_FlexibleZone1.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_zone);
		if (value == CameraValue.LvAfMode_WholeArea.code)
			return activity.getResources().getDrawable(R.drawable.ic_af_whole_area);
		Logger.log("Unknown Af Area: " + value);
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	/**
	 * HighSpeedPlus shares the plain high-speed continuous string, though driveModeIcon gives it
	 * its own icon; unknown codes give "".
	 */
	private String driveModeLabel(int value) {
		if (value == CameraValue.DriveMode_SingleFrame.code)
			return activity.getString(R.string.drive_single);
		if (value == CameraValue.DriveMode_Continuous.code)
			return activity.getString(R.string.drive_continuous);
		if (value == CameraValue.DriveMode_SilentSingleFrame.code)
			return activity.getString(R.string.drive_silent_single);
		if (value == CameraValue.DriveMode_SilentContinuous.code)
			return activity.getString(R.string.drive_silent_continuous);
		if (value == CameraValue.DriveMode_10SecSelfTimer.code)
			return activity.getString(R.string.drive_self_timer_10);
		if (value == CameraValue.DriveMode_2SecSelfTimer.code)
			return activity.getString(R.string.drive_self_timer_2);
		if (value == CameraValue.DriveMode_10SecSelfTimerWithContinuous.code)
			return activity.getString(R.string.drive_self_timer_10_continuous);
		if (value == CameraValue.DriveMode_HighSpeedContinuous.code)
			return activity.getString(R.string.drive_high_speed_continuous);
		if (value == CameraValue.DriveMode_HighSpeedPlusContinuous.code)
			return activity.getString(R.string.drive_high_speed_continuous);
		if (value == CameraValue.DriveMode_LowSpeedContinuous.code)
			return activity.getString(R.string.drive_low_speed_continuous);
		return "";
	}

	private Drawable driveModeIcon(int value) {
		if (value == CameraValue.DriveMode_SingleFrame.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_single);
		if (value == CameraValue.DriveMode_Continuous.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_continuous);
		if (value == CameraValue.DriveMode_SilentSingleFrame.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_silent_single);
		if (value == CameraValue.DriveMode_SilentContinuous.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_silent_continuous);
		if (value == CameraValue.DriveMode_10SecSelfTimer.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_self_timer_10);
		if (value == CameraValue.DriveMode_2SecSelfTimer.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_self_timer_2);
		if (value == CameraValue.DriveMode_10SecSelfTimerWithContinuous.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_self_timer_10_continuous);
		if (value == CameraValue.DriveMode_HighSpeedContinuous.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_high_speed);
		if (value == CameraValue.DriveMode_LowSpeedContinuous.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_low_speed);
		if (value == CameraValue.DriveMode_HighSpeedPlusContinuous.code)
			return activity.getResources().getDrawable(R.drawable.ic_drive_high_speed_plus);
		Logger.log("Unknown Drivemode: " + value);
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	/**
	 * Unknown codes give "" here and the placeholder in meteringIcon; the same holds for picture
	 * style and white balance below.
	 */
	private String meteringLabel(int value) {
		if (value == CameraValue.Metering_CenterWeighted.code)
			return activity.getString(R.string.metering_center_weighted);
		if (value == CameraValue.Metering_Spot.code)
			return activity.getString(R.string.metering_spot);
		if (value == CameraValue.Metering_Partial.code)
			return activity.getString(R.string.metering_partial);
		if (value == CameraValue.Metering_Evaluative.code)
			return activity.getString(R.string.metering_evaluative);
		return "";
	}

	private Drawable meteringIcon(int value) {
		if (value == CameraValue.Metering_CenterWeighted.code)
			return activity.getResources().getDrawable(R.drawable.ic_metering_center_weighted);
		if (value == CameraValue.Metering_Spot.code)
			return activity.getResources().getDrawable(R.drawable.ic_metering_spot);
		if (value == CameraValue.Metering_Partial.code)
			return activity.getResources().getDrawable(R.drawable.ic_metering_partial);
		if (value == CameraValue.Metering_Evaluative.code)
			return activity.getResources().getDrawable(R.drawable.ic_metering_evaluative);
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	private String pictureStyleLabel(int value) {
		if (value == CameraValue.PictureStyle_Auto.code)
			return activity.getString(R.string.style_auto);
		if (value == CameraValue.PictureStyle_Standard.code)
			return activity.getString(R.string.style_standard);
		if (value == CameraValue.PictureStyle_Neutral.code)
			return activity.getString(R.string.style_neutral);
		if (value == CameraValue.PictureStyle_Monochrome.code)
			return activity.getString(R.string.style_monochrome);
		if (value == CameraValue.PictureStyle_Faithful.code)
			return activity.getString(R.string.style_faithful);
		if (value == CameraValue.PictureStyle_FineDetail.code)
			return activity.getString(R.string.style_fine_detail);
		if (value == CameraValue.PictureStyle_Landscape.code)
			return activity.getString(R.string.style_landscape);
		if (value == CameraValue.PictureStyle_Portrait.code)
			return activity.getString(R.string.style_portrait);
		if (value == CameraValue.PictureStyle_User1.code)
			return activity.getString(R.string.style_user1);
		if (value == CameraValue.PictureStyle_User2.code)
			return activity.getString(R.string.style_user2);
		if (value == CameraValue.PictureStyle_User3.code)
			return activity.getString(R.string.style_user3);
		return "";
	}

	private Drawable pictureStyleIcon(int value) {
		if (value == CameraValue.PictureStyle_Auto.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_auto);
		if (value == CameraValue.PictureStyle_Standard.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_standard);
		if (value == CameraValue.PictureStyle_Neutral.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_neutral);
		if (value == CameraValue.PictureStyle_Monochrome.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_monochrome);
		if (value == CameraValue.PictureStyle_Faithful.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_faithful);
		if (value == CameraValue.PictureStyle_FineDetail.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_fine_detail);
		if (value == CameraValue.PictureStyle_Landscape.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_landscape);
		if (value == CameraValue.PictureStyle_Portrait.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_portrait);
		if (value == CameraValue.PictureStyle_User1.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_user1);
		if (value == CameraValue.PictureStyle_User2.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_user2);
		if (value == CameraValue.PictureStyle_User3.code)
			return activity.getResources().getDrawable(R.drawable.ic_style_user3);
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	private String whiteBalanceLabel(int value) {
		if (value == CameraValue.WhiteBalance_Auto.code)
			return activity.getString(R.string.wb_auto);
		if (value == CameraValue.WhiteBalance_AWBW.code)
			return activity.getString(R.string.wb_auto_white);
		if (value == CameraValue.WhiteBalance_Sunny.code)
			return activity.getString(R.string.wb_sunny);
		if (value == CameraValue.WhiteBalance_Cloudy.code)
			return activity.getString(R.string.wb_cloudy);
		if (value == CameraValue.WhiteBalance_ColorTemp.code)
			return activity.getString(R.string.wb_color_temp);
		if (value == CameraValue.WhiteBalance_Tungsten.code)
			return activity.getString(R.string.wb_tungsten);
		if (value == CameraValue.WhiteBalance_Flash.code)
			return activity.getString(R.string.wb_flash);
		if (value == CameraValue.WhiteBalance_Fluorescent.code)
			return activity.getString(R.string.wb_fluorescent);
		if (value == CameraValue.WhiteBalance_WhitePaper.code)
			return activity.getString(R.string.wb_white_paper);
		if (value == CameraValue.WhiteBalance_Shade.code)
			return activity.getString(R.string.wb_shade);
		return "";
	}

	private Drawable whiteBalanceIcon(int value) {
		if (value == CameraValue.WhiteBalance_Auto.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_auto);
		if (value == CameraValue.WhiteBalance_Sunny.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_sunny);
		if (value == CameraValue.WhiteBalance_Shade.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_shade);
		if (value == CameraValue.WhiteBalance_Cloudy.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_cloudy);
		if (value == CameraValue.WhiteBalance_Flash.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_flash);
		if (value == CameraValue.WhiteBalance_ColorTemp.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_color_temp);
		if (value == CameraValue.WhiteBalance_Fluorescent.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_fluorescent);
		if (value == CameraValue.WhiteBalance_Tungsten.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_tungsten);
		if (value == CameraValue.WhiteBalance_WhitePaper.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_white_paper);
		if (value == CameraValue.WhiteBalance_AWBW.code)
			return activity.getResources().getDrawable(R.drawable.ic_wb_auto_white);
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}

	/**
	 * -1, the empty-slot marker, and any unlisted code give null, which clears an ImageView when
	 * set. Several codes share a picture: SFine2 with SFine, both S2 and both S3 qualities, and L,
	 * M1 and M2 with LFine, MFine and MNormal.
	 */
	private Drawable imageFormatIcon(int value) {
		if (value == -1)
			return null;
		if (value == CameraValue.ImageFormat_Raw.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_raw);
		if (value == CameraValue.ImageFormat_RawM.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_raw_m);
		if (value == CameraValue.ImageFormat_RawS.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_raw_s);
		if (value == CameraValue.ImageFormat_RawC.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_raw_c);
		if (value == CameraValue.ImageFormat_LFine.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_l_fine);
		if (value == CameraValue.ImageFormat_LNormal.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_l_normal);
		if (value == CameraValue.ImageFormat_MFine.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_m_fine);
		if (value == CameraValue.ImageFormat_MNormal.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_m_normal);
		if (value == CameraValue.ImageFormat_SFine.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s_fine);
		if (value == CameraValue.ImageFormat_SFine2.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s_fine);
		if (value == CameraValue.ImageFormat_SNormal.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s_normal);
		if (value == CameraValue.ImageFormat_S1Fine.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s1_fine);
		if (value == CameraValue.ImageFormat_S1Normal.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s1_normal);
		if (value == CameraValue.ImageFormat_S2Fine.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s2);
		if (value == CameraValue.ImageFormat_S2Normal.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s2);
		if (value == CameraValue.ImageFormat_S3Fine.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s3);
		if (value == CameraValue.ImageFormat_S3Normal.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_s3);

		if (value == CameraValue.ImageFormat_L.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_l_fine);
		if (value == CameraValue.ImageFormat_M1.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_m_fine);
		if (value == CameraValue.ImageFormat_M2.code)
			return activity.getResources().getDrawable(R.drawable.ic_format_m_normal);
		return null;
	}

	// negative values drive the lens one way, positive ones (offset by 0x8000) the other
	@Override
	public void setAsync(int value, ValueCallback callback) {
		if (camera == null)
			return;
		// -3 is sent as 3, and 3 as 0x8003; 0 takes the second branch and sends 0x8000.
		if (value < 0)
			camera.sendOperation((short) 0x9155, -value, callback, false);
		else
			camera.sendOperation((short) 0x9155, value + 0x8000, callback, false);

	}

	/**
	 * The AE lock state is requested 1000 ms after live view starts, and only if the camera is
	 * still connected then.
	 */
	@Override
	public void onStartLiveView() {
		if (camera == null || !camera.isConnected())
			return;
		handler.postDelayed(() -> queryAeLock(), 1000);
	}

	/**
	 * Operation 0x913e with 0; the reply sets aeLocked through onAeLockResponse.
	 */
	private void queryAeLock() {
		if (camera != null && camera.isConnected())
			camera.sendOperation((short) 0x913e, 0, v -> onAeLockResponse(v), false);
	}


	@Override
	public void setFocusPoint(int x, int y) {
		// The same point is sent again 100 ms after every reply other than 0x2001, at most five
		// times, until it succeeds or camera becomes null.
		camera.sendOperation((short) 0x9159, x, y, new ValueCallback() {
			private int retry = 0;

			private void resend() {
				if (camera != null)
					camera.sendOperation((short) 0x9159, x, y, this, false);
			}

			@Override
			public void accept(short value) {
				if (value != 0x2001 && camera != null && retry < 5) {
					retry++;
					handler.postDelayed(() -> resend(), 100);
				}
			}
		}, false);
	}

	/**
	 * A fresh list of 31 exposure-compensation codes from -5 to +5 in thirds, built here rather
	 * than read from the camera.
	 */
	@Override
	public ArrayList<Integer> getAvailableApertures() {
		ArrayList<Integer> values = new ArrayList<>();

		values.add(CameraValue.ExpComp_n5.code);
		values.add(CameraValue.ExpComp_n4_2by3.code);
		values.add(CameraValue.ExpComp_n4_1by3.code);
		values.add(CameraValue.ExpComp_n4.code);
		values.add(CameraValue.ExpComp_n3_2by3.code);
		values.add(CameraValue.ExpComp_n3_1by3.code);
		values.add(CameraValue.ExpComp_n3.code);
		values.add(CameraValue.ExpComp_n2_2by3.code);
		values.add(CameraValue.ExpComp_n2_1by3.code);
		values.add(CameraValue.ExpComp_n2.code);
		values.add(CameraValue.ExpComp_n1_2by3.code);
		values.add(CameraValue.ExpComp_n1_1by3.code);
		values.add(CameraValue.ExpComp_n1.code);
		values.add(CameraValue.ExpComp_n2by3.code);
		values.add(CameraValue.ExpComp_n1by3.code);
		values.add(CameraValue.ExpComp_0.code);
		values.add(CameraValue.ExpComp_1by3.code);
		values.add(CameraValue.ExpComp_2by3.code);
		values.add(CameraValue.ExpComp_1.code);

		values.add(CameraValue.ExpComp_1_1by3.code);
		values.add(CameraValue.ExpComp_1_2by3.code);

		values.add(CameraValue.ExpComp_2.code);
		values.add(CameraValue.ExpComp_2_1by3.code);
		values.add(CameraValue.ExpComp_2_2by3.code);

		values.add(CameraValue.ExpComp_3.code);
		values.add(CameraValue.ExpComp_3_1by3.code);
		values.add(CameraValue.ExpComp_3_2by3.code);

		values.add(CameraValue.ExpComp_4.code);
		values.add(CameraValue.ExpComp_4_1by3.code);
		values.add(CameraValue.ExpComp_4_2by3.code);

		values.add(CameraValue.ExpComp_5.code);

		return values;
	}

	/**
	 * The values offered by 0xd1d9, the code getBracketing returns.
	 */
	@Override
	public ArrayList<Integer> getAvailableIsos() {
		return camera.getPropertyValues((short) 0xd1d9);
	}

	/**
	 * Toggles ExpSim, the 0xd1bc value that isMovieRecording and supportsPreview read.
	 */
	@Override
	public void setLiveViewOn(boolean on) {
		reportError("set exp sim", on + "");
		if (on) {
			this.camera.setValue(CameraValue.ExpSim_On, null);
		} else {
			this.camera.setValue(CameraValue.ExpSim_Off, null);
		}
	}

	/**
	 * The base handling runs first, then 0xd1b3 is set to 0.
	 */
	@Override
	public void requestFocusCallback() {
		super.requestFocusCallback();
		camera.setProperty((short) 0xd1b3, 0, null);
	}

	/**
	 * Same write as onSelectionChanged, with newLower as current and newUpper as primary.
	 */
	@Override
	public void onRangeChanged(ValueAdapter newLower, ValueAdapter newUpper) {
		onSelectionChanged(newLower, newUpper);
	}

	/**
	 * The current 0xd1d9 value, the same code as getBracketing.
	 */
	@Override
	public int getBatteryLevel() {
		return camera.getPropertyValue((short) 0xd1d9);
	}

	/**
	 * group is ignored; shot is logged in hex and written to 0xd1d9.
	 */
	@Override
	public void setFocusArea(int group, int shot) {
		reportError("set bracketing", "0x" + BufferAccessor.formatInt(shot));
		camera.setProperty((short) 0xd1d9, shot, null);
	}

	/**
	 * Unknown mode codes get the placeholder; getValueIcon uses this for getMode's property.
	 */
	public Drawable getModeIcon(int mode) {
		if (mode == CameraValue.Mode_M.code) return activity.getResources().getDrawable(R.drawable.ic_mode_m);
		if (mode == CameraValue.Mode_P.code) return activity.getResources().getDrawable(R.drawable.ic_mode_p);
		if (mode == CameraValue.Mode_Tv.code) return activity.getResources().getDrawable(R.drawable.ic_mode_tv);
		if (mode == CameraValue.Mode_Av.code) return activity.getResources().getDrawable(R.drawable.ic_mode_av);
		if (mode == CameraValue.Mode_Fv.code) return activity.getResources().getDrawable(R.drawable.ic_mode_fv);
		if (mode == CameraValue.Mode_B.code) return activity.getResources().getDrawable(R.drawable.ic_mode_b);
		if (mode == CameraValue.Mode_Aplus.code) return activity.getResources().getDrawable(R.drawable.ic_mode_aplus);
		if (mode == CameraValue.Mode_SCN.code) return activity.getResources().getDrawable(R.drawable.ic_mode_scn);
		if (mode == CameraValue.Mode_CA.code) return activity.getResources().getDrawable(R.drawable.ic_mode_ca);
		if (mode == CameraValue.Mode_Sport.code) return activity.getResources().getDrawable(R.drawable.ic_mode_sport);
		if (mode == CameraValue.Mode_Landscape.code) return activity.getResources().getDrawable(R.drawable.ic_mode_landscape);
		if (mode == CameraValue.Mode_Night.code) return activity.getResources().getDrawable(R.drawable.ic_mode_night);
		if (mode == CameraValue.Mode_FlashOff.code) return activity.getResources().getDrawable(R.drawable.ic_mode_flash_off);
		if (mode == CameraValue.Mode_Macro.code) return activity.getResources().getDrawable(R.drawable.ic_mode_macro);
		if (mode == CameraValue.Mode_MDEP.code) return activity.getResources().getDrawable(R.drawable.ic_mode_mdep);
		if (mode == CameraValue.Mode_ADEP.code) return activity.getResources().getDrawable(R.drawable.ic_mode_adep);
		if (mode == CameraValue.Mode_Bulb.code) return activity.getResources().getDrawable(R.drawable.ic_mode_bulb);
		if (mode == CameraValue.Mode_Video.code) return activity.getResources().getDrawable(R.drawable.ic_mode_video);
		if (mode == CameraValue.Mode_Food.code) return activity.getResources().getDrawable(R.drawable.ic_mode_food);
		if (mode == CameraValue.Mode_Selfie.code) return activity.getResources().getDrawable(R.drawable.ic_mode_selfie);
		if (mode == CameraValue.Mode_A_Hybrid.code) return activity.getResources().getDrawable(R.drawable.ic_mode_hybrid);
		if (mode == CameraValue.Mode_Auto2.code) return activity.getResources().getDrawable(R.drawable.ic_mode_auto2);
		return activity.getResources().getDrawable(R.drawable.ic_placeholder);
	}


	private static void ignoreResponse(short value) {

	}


	private static void doNothing() {
	}

	/**
	 * Reads and writes the flash settings as the 13-int array property 0xd1cb. Getters pick bit
	 * fields out of single elements: element 0 for mode and sync on/off, element 1 for enabled,
	 * element 3 for delay, channel and sync, element 4 for brightness. Each setter sends a whole
	 * array whose first slot is 0x34, and returns without sending while disconnected.
	 */
	class CanonFlash implements BaseCameraController.FlashControl {

		/**
		 * runnable runs before the second write, so it does not wait for that write's reply, which
		 * ignoreResult drops.
		 */
		private void runAfterFlashSet(Runnable runnable, short response) {
			if (camera == null)
				return;
			runnable.run();
			camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0xFFFF0106, 0x2, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, value -> ignoreResult(value));
		}

		/**
		 * On 0x2001 the follow-up waits until the camera is idle. Any other reply clears flashOk,
		 * which keeps isSyncOn false until the next checkFlash, and runs runnable at once. While
		 * disconnected runnable is never run.
		 */
		private void onFlashReply(Runnable runnable, short response) {
			if (camera == null || !camera.isConnected())
				return;
			if (response == 0x2001)
				camera.whenIdle(value -> runAfterFlashSet(runnable, value));
			else {
				flashOk = false;
				runnable.run();
			}
		}

		/**
		 * Starts true and is reset by every checkFlash; only a failed reply to it clears it.
		 */
		private boolean flashOk = true;

		/**
		 * Bits 8 to 15 of element 4, so 0x3A00 gives 0x3A; disconnected gives 1.
		 */
		@Override
		public int getBrightness() {
			if (camera != null && camera.isConnected())
				return (camera.getPropertyElement((short) 0xd1cb, 4) >>> 8) & 0xff;
			return 1;
		}

		/**
		 * Low nibble of element 1: 0x11102 counts as disabled and 0x11104 as enabled; disconnected
		 * gives false.
		 */
		@Override
		public boolean isFlashEnabled() {
			int value;
			if (camera != null && camera.isConnected())
				value = camera.getPropertyElement((short) 0xd1cb, 1);
			else
				return false;
			return (value & 0xf) != 0x2;
		}

		@Override
		public void setFlashEnabled(boolean enable) {
			if (camera == null || !camera.isConnected())
				return;
			if (enable)
				camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x11104, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
			else
				camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x11104, 0x3, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
		}

		/**
		 * Bits 16 to 19 of element 0: a 1 there gives M, as in 0x11104; any other value, or no
		 * connection, gives TTL.
		 */
		@Override
		public FlashMode getFlashMode() {
			int base = 0;
			if (camera != null && camera.isConnected())
				base = camera.getPropertyElement((short) 0xd1cb, 0);
			else
				return FlashControl.FlashMode.TTL;

			if ((base & 0xF0000) == 0x10000)
				return FlashControl.FlashMode.M;
			else
				return FlashControl.FlashMode.TTL;
		}

		@Override
		public void setFlashModeValue(FlashMode flashMode) {
			if (camera == null || !camera.isConnected())
				return;
			// Only M and TTL send anything; other modes fall to default and do nothing.
			switch (flashMode) {
                case M:
					camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x1104, 0x108, 0x0, 0x10000, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
					break;

                case TTL:
					camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x11104, 0x100, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
					break;

				default:
					break;
			}
		}

		/**
		 * False while disconnected or after a failed checkFlash reply; otherwise true when bits 12
		 * to 15 of element 0 equal 1, e.g. 0x1104.
		 */
		@Override
		public boolean isSyncOn() {
			if (camera == null || !camera.isConnected())
				return false;
			if (!flashOk)
				return false;
			int value = camera.getPropertyElement((short) 0xd1cb, 0) & 0xf000;
			return value == 0x1000;
		}

		/**
		 * Element 3 packs channel, sync and delay: 0x05420000 gives delay 0x42 here, channel 5 in
		 * getChannel and Sync2 in getSync from its 0x400000 bits. Disconnected gives 1.
		 */
		@Override
		public int getDelay() {
			int value;
			if (camera != null && camera.isConnected())
				value = camera.getPropertyElement((short) 0xd1cb, 3);
			else
				return 1;
			return (value >>> 16) & 0xFF;
		}

		@Override
		public void setSyncMode(SyncMode syncMode) {
			if (camera == null || !camera.isConnected())
				return;
			// The three arrays differ only in element 4: 0, 0x400000 or 0x800000. Other modes send
			// nothing.
			switch (syncMode) {
				case Sync1:
					camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x1104, 0x808, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
					break;

				case Sync2:
					camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x1104, 0x808, 0x0, 0x400000, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
					break;

				case SyncH:
					camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x1104, 0x808, 0x0, 0x800000, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
					break;

				default:
					break;
			}
		}

		/**
		 * Disconnected gives 0.
		 */
		@Override
		public int getChannel() {
			int value;
			if (camera != null && camera.isConnected())
				value = camera.getPropertyElement((short) 0xd1cb, 3);
			else
				return 0;
			// Unsigned shift, so the whole top byte comes back as 0 to 255.
			return (value >>> 24);
		}

		@Override
		public FlashControl.SyncMode getSync() {
			int value;
			if (camera != null && camera.isConnected())
				value = camera.getPropertyElement((short) 0xd1cb, 3) & 0xf00000;
			else return SyncMode.Sync1;

			// Only 0x400000 and 0x800000 are told apart; every other bit pattern, and no
			// connection, gives Sync1.
			if (value == 0x400000) return SyncMode.Sync2;
			if (value == 0x800000) return SyncMode.SyncH;

			return SyncMode.Sync1;
		}

		@Override
		public void setPower(int power) {
			if (camera == null || !camera.isConnected())
				return;
			// power goes into bits 8 and up of element 5, so power 3 sends 0x300.
			camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x1104, 0x400, 0x0, 0x0, power << 8, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
		}

		@Override
		public void setBrightness(int value) {
			if (camera == null || !camera.isConnected())
				return;
			// value goes into bits 16 and up of element 4, so 2 sends 0x20000.
			camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x11104, 0x1000, 0x0, value << 16, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
		}

		@Override
		public void setFlashChannel(int channel) {
			if (camera == null || !camera.isConnected())
				return;
			// channel goes into the top byte of element 4, so 5 sends 0x05000000.
			camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0x1104, 0x2000, 0x0, channel << 24, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, null);
		}

		@Override
		public void checkFlash(Runnable runnable) {
			if (camera == null || !camera.isConnected())
				return;
			// flashOk goes back to true before the write, so only a failed reply to this write
			// clears it; the reply goes to onFlashReply with runnable.
			flashOk = true;
			camera.setPropertyArray((short) 0xd1cb, new int[]{0x34, 0xFFFF0102, 0x2, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, value -> onFlashReply(runnable, value));
		}
	}

	private void onMirrorResponse(short value) {
		// Only a 0x2001 reply sets the flag.
		if (value == 0x2001)
			this.mirrorReady = true;
	}

	private void showHint() {
		// Posted through handler by setFlashMode; skipped when the listener is null.
		if (listener != null)
			listener.showToast(R.string.af_mode_zoom_hint, Toast.LENGTH_LONG);
	}

	/**
	 * mirrorUp is set before the command goes out, so supportsBulb changes at once whatever the
	 * reply; callback receives the reply.
	 */
	@Override
	public void setBurstCallback(boolean up, ValueCallback callback) {
    	mirrorUp = up;
    	if (up) {
    		camera.setValue(CameraValue.Mirror_Up, callback);
		} else {
			camera.setValue(CameraValue.Mirror_Down, callback);
		}
	}

	@Override
	public FlashControl getFlashControl() {
		return flashControl;
	}

	/**
	 * Fixed at 2, not read from the camera.
	 */
	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Stores the step and sends operation 0x9158 with 5 for step 1, 10 for step 2 and 1 for any
	 * other value; only step 2's reply is checked, by logIfNotOk. zoomStep keeps the raw value, so
	 * 3 sends 1 like 0 but is stored as 3. The hint shows on the move from 0 to 1 when 0xd1c9
	 * reads 1.
	 */
	@Override
	public void setFlashMode(int value) {
		if (camera == null || !camera.isConnected())
			return;
		if (zoomStep == 0 && value == 1 && camera.getPropertyValue((short) 0xd1c9) == 1) {
			handler.post(() -> showHint());
		}
		zoomStep = value;
		if (value == 1) {
			camera.sendOperation((short) 0x9158, 5, null, false);
		} else if (value == 2) {
			camera.sendOperation((short) 0x9158, 10, value1 -> logIfNotOk(value1), false);
		} else
			camera.sendOperation((short) 0x9158, 1, null, false);
	}

	/**
	 * True when either adapter holds more than one item; a null adapter gives false.
	 */
	@Override
	public boolean isValidRange(ValueAdapter current, ValueAdapter primary) {
		if (current != null && primary != null) {
			if (current.getItemCount() > 1 || primary.getItemCount() > 1)
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds both lists, then offers the raw list with flag true when any raw code exists, else
	 * the non-raw list with flag false; so the raw list is handed out only when it is not empty.
	 */
	@Override
	public BaseCameraController.ValueAdapter getIsoList() {
		rawFormats = listRawFormats();
		jpegFormats = listJpegFormats();
		if (rawFormats.size() > 0)
			return new BaseCameraController.ValueAdapter(activity, this, listener, camera, (short) 0xd120, rawFormats, true);
		else
			return new BaseCameraController.ValueAdapter(activity, this, listener, camera, (short) 0xd120, jpegFormats, false);
	}

	/**
	 * Uses the lists as last rebuilt, without refreshing them. It offers the non-raw list when raw
	 * codes exist, otherwise the raw list, which is then empty; both use flag true.
	 */
	@Override
	public BaseCameraController.ValueAdapter getApertureList() {
		if (rawFormats.size() > 0)
			return new BaseCameraController.ValueAdapter(activity, this, listener, camera, (short) 0xd120, jpegFormats, true);
		else
			return new BaseCameraController.ValueAdapter(activity, this, listener, camera, (short) 0xd120, rawFormats, true);
	}

	/**
	 * Down turns the depth-of-field preview on and shows a message, up turns it off, and other
	 * actions send nothing. Returning false leaves the event unconsumed, so the view's own touch
	 * handling still runs.
	 */
	private boolean onDofTouch(View view, MotionEvent event) {
		if (camera == null)
			return false;
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				showMessage("Dof Prev");
				camera.setValue(CameraValue.DepthOfField_On, null);
				break;
			case MotionEvent.ACTION_UP:
				camera.setValue(CameraValue.DepthOfField_Off, null);
				break;
		}
		return false;
	}

	/**
	 * Fixed answer, like isCameraReady below, not read from the camera.
	 */
	public boolean hasStackHistogram() {
		return false;
	}

	@Override
	public boolean isCameraReady() {
		return false;
	}

	// Live view screen

	@Override
	public boolean supportsManualFocus() {
		return true;
	}

	/**
	 * The same 0xd1d9 code as getBracketing.
	 */
	@Override
	public short getBracketingProperty() {
		return getBracketing();
	}

	// Canon's getIso, getDriveMode, getMode, getExposureComp, getWhiteBalance and getMeteringMode
	// are the camera's own codes of those settings: the live view's settings and AF operations by
	// their own codes

	@Override
	public short getApertureProperty() {
		return getAperture();
	}

	@Override
	public short getColorTempProperty() {
		return getColorTemperature();
	}

	@Override
	public short getWhiteBalanceProperty() {
		return getWhiteBalance();
	}

	@Override
	public short getDriveProperty() {
		return getDriveMode();
	}

	@Override
	public short getAutoFocusOperation() {
		return getAutoFocus();
	}

	@Override
	public short getAfCancelOperation() {
		return getAfCancel();
	}
}
