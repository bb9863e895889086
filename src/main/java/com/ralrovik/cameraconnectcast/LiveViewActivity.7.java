package com.ralrovik.cameraconnectcast;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera3.BaseCameraController;
import app.camera3.IntervalTimer;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.CircleProgressView;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.ScaleDetector;
import com.ralrovik.commonlib.views.TouchImageView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;

import filters.ContrastFilter;
import filters.ImageFilter;

import app.logging.Logger;

import java.util.ArrayList;

import analysis.ExposureFilter;
import analysis.FocusPeakingFilter;

/**
 * Live view screen for a connected camera. It receives device events and controller callbacks and
 * turns touches into focus, zoom and bracketing changes.
 */
public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {

    private int liveViewHeight;
    private ImageButton speedliteButton;
    private boolean changeLvEnabled;
    private ImageButton mirrorUpButton;
    private boolean bottomPanelOpen;
    private ImageButton mirrorDownButton;
    private boolean autoRefresh;
    private Button focusButton;
    private int batteryState;
    private Button dofPreviewButton;
    private boolean adjusting;
    private ImageButton meteringButton;
    private ProgressBar loadingBar;
    private ButtonListAdapter layoutAdapter;
    private int meteringMode;
    private WheelView isoWheel;
    private ButtonListAdapter overlayAdapter;
    private ImageButton driveModeButton;
    private WheelView apertureWheel;
    private ButtonListAdapter filterAdapter;
    private int driveMode;
    private WheelView shutterWheel;
    private boolean histogramPanelOpen;
    private TextView focusModeText;
    private WheelView exposureWheel;
    private int infoScreenIndex;
    private int focusMode;
    private WheelView colorTempWheel;
    private ImageButton formatButton;
    private BracketingView bracketingView;
    private int overlayIndex;
    private ImageView formatIcon;
    private ImageButton wbButton;
    private int filterIndex;
    private int wbMode;
    private ImageButton captureButton;
    private boolean bracketingDragging;
    private ImageButton afAreaButton;
    private boolean focusDragging;
    private int afArea;
    private ArrayList<Integer> cameraBracketSteps;
    private boolean scrolled;
    CircleProgressView circleProgress;
    private int batteryLevel;
    private boolean afInProgress;
    private int leftMargin;
    private int bracketingMode;
    private int topMargin;
    private ImageButton zoomInButton;
    private int rightMargin;
    private ImageButton zoomOutButton;
    private int colorTemp;
    private int bottomMargin;
    private int zoomLevel;
    private RecyclerView buttonListView;
    private ImageButton expSimOnButton;
    private TextView listLabel;
    private float focusFrameX;
    private ImageButton expSimOffButton;
    private RecyclerView thumbList;
    private float focusFrameY;
    BaseCameraController cameraController;
    private boolean expSimEnabled;
    private ArrayList<Integer> thumbnails;
    private int focusFrameWidth;
    private SharedPreferences prefs;
    private ImageButton pictureStyleButton;
    private ThumbnailAdapter thumbnailAdapter;
    private int focusFrameHeight;
    private boolean showThumbs;
    private int pictureStyle;
    private boolean setupDone;
    private boolean firstUpdate;
    private ImageButton bracketingButton;
    private TouchImageView previewImage;
    protected Handler uiHandler;
    private RelativeLayout rootLayout;
    private int bracketingValue;
    private int selectedThumb;
    private TextView apertureOverlayText;
    private RelativeLayout focusInfoContainer;
    private Button movieRecButton;
    private TextView shutterOverlayText;
    private ImageButton liveImage;
    private boolean movieRecording;
    private TextView isoOverlayText;
    protected View recDot;
    private PropertyAdapter driveModeAdapter;
    private boolean rotationEnabled;
    protected TextView recTimeText;
    private PropertyAdapter meteringAdapter;
    int defaultBracket;
    private ImageButton rotateOnButton;
    private PropertyAdapter pictureStyleAdapter;
    private ArrayList<Integer> defaultBracketSteps;
    private ImageButton rotateOffButton;
    private PropertyAdapter wbAdapter;
    private AudioLevelView audioLevelView;
    private OverlayView overlayView;
    private PropertyAdapter afAreaAdapter;
    private HorizontView horizontView;
    private TextView availableShotsText;
    protected BaseCameraController.ValueAdapter primaryFormatAdapter;
    private VerticalPitchView pitchView;
    private ImageView shootModeIcon;
    protected BaseCameraController.ValueAdapter secondaryFormatAdapter;
    private HistogramView histogramView;
    private View zoomRectangle;
    private TextView intervalText;
    private AnimatorSet showFormatListAnim;
    private ArrayList<View> animatedViews;
    private TextView numPicsText;
    private AnimatorSet hideFormatListAnim;
    private AnimatorSet showLayoutListAnim;
    private AnimatorSet hideLayoutListAnim;
    private ImageView batteryIcon;
    private AnimatorSet showButtonListAnim;
    private TextView bulbTimeText;
    private AnimatorSet hideButtonListAnim;
    private AnimatorSet showPreviewAnim;
    private AnimatorSet hidePreviewAnim;
    private boolean cameraReady;
    private boolean flashing;
    private int availableShots;

    // Fills the capture button's progress ring; stops once 200 ticks have passed
    final IntervalTimer countdownTimer = new IntervalTimer(1L) {
		@Override
		public void onTick(long total) {
			// total of 100 gives half a ring, 200 a full ring.
			circleProgress.setProgress(total / 200.0F);
			if (total >= 200L) {
				stop();
			}
		}
	};

    // Vertical offset of touch coordinates relative to the live image
    private int liveImageOffsetY = 0;

    /**
     * Order must match the layout drawables added to layoutAdapter; the stored "currentInfoScreen"
     * index refers to this array.
     */
    private final InfoScreen[] infoScreens = {InfoScreen.Full, InfoScreen.Histogram, InfoScreen.Simple, InfoScreen.Empty};

    // Overlay patterns and filters available in the layout menu
    private final OverlayView.Pattern[] overlayPatterns = {OverlayView.Pattern.Nothing, OverlayView.Pattern.Thirds,
            OverlayView.Pattern.Sixth, OverlayView.Pattern.Diamond, OverlayView.Pattern.Horizont};

    /**
     * Order must match the filter drawables added to filterAdapter. Index 0 (no filter) and index
     * 4 (star mode) have no filter object, so a null entry is expected here.
     */
    private ImageFilter[] filters = {null, new FocusPeakingFilter(),
        new ExposureFilter(),
        new ContrastFilter(),
        null};

    /**
     * Builds the whole UI and binds it to a controller. Every failure path calls finish() and
     * returns before setupDone is set.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showThumbs = prefs.getBoolean("prefShowThumbs", true);

		Configuration config = this.getResources().getConfiguration();
		// The margins bound where the focus frame may be placed; landscape leaves wider borders.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			leftMargin = dpToPx(60);
			rightMargin = dpToPx(60);
			topMargin = dpToPx(35);
			bottomMargin = dpToPx(50);
		} else {
			leftMargin = dpToPx(6);
			rightMargin = dpToPx(6);
			topMargin = dpToPx(5);
			bottomMargin = dpToPx(5);
		}

		// If inflation fails the activity finishes at once. A missing resource shows a dialog
		// first. The return keeps the findViewById calls below from running without a layout.
		try {
			setContentView(R.layout.activity_liveview);
		} catch (InflateException ie) {
			logLv("InflateException");
			for (Throwable t : ie.getSuppressed()) {
				if (t instanceof Resources.NotFoundException) {
					ConnectActivity.showMissingResourceDialog(this);
				}
			}
			finish();
			return;
		}

		cameraReady = false;
		flashing = false;
		firstUpdate = true;
		adjusting = false;
		uiHandler = new Handler();
		animatedViews = new ArrayList<>();

		// The session is taken from ConnectActivity. Only a connected session continues; otherwise
		// the activity finishes at the bottom.
		CameraSession cameraSession = ConnectActivity.cameraSession;
		if (cameraSession != null && cameraSession.isConnected()) {

			// No controller for this camera means nothing here can work, so the activity finishes.
			cameraController = BaseCameraController.createController(this, this, ConnectActivity.cameraSession);
			if (cameraController == null) {
				logLv("No imlementation found");
				finish();
				return;
			}

			this.rootLayout = ((RelativeLayout) findViewById(R.id.lv_root));
			this.audioLevelView = ((AudioLevelView) findViewById(R.id.audioLevel));
			this.focusInfoContainer = ((RelativeLayout) findViewById(R.id.focusInfoCnt));

			this.horizontView = ((HorizontView) findViewById(R.id.horizont));
			this.pitchView = ((VerticalPitchView) findViewById(R.id.verticalPitch));

			this.histogramView = ((HistogramView) findViewById(R.id.histogram));
			// One digital font is loaded once and shared by the wheels and text fields.
			Typeface face = Typeface.createFromAsset(this.getAssets(), "digital-7.ttf");

			this.loadingBar = ((ProgressBar) findViewById(R.id.loadingindicator));
			this.loadingBar.setVisibility(View.INVISIBLE);

			findViewById(R.id.btn_play).setVisibility(View.GONE);

			this.liveImage = ((ImageButton) findViewById(R.id.liveimage));

			overlayView = ((OverlayView) findViewById(R.id.overlay));

			zoomRectangle = findViewById(R.id.zoomrectangle);
			zoomRectangle.setVisibility(View.INVISIBLE);

			focusInfoContainer.setVisibility(View.INVISIBLE);
			batteryIcon = findViewById(R.id.iv_battery);

			// These camera properties start at -1 until the camera reports a value.
			this.batteryState = -1;
			this.batteryLevel = 0;
			this.meteringButton = findViewById(R.id.iv_metering);
			this.meteringMode = -1;
			this.driveModeButton = findViewById(R.id.iv_drivemode);
			this.driveMode = -1;
			this.focusModeText = findViewById(R.id.tv_focusmode);
			this.focusMode = -1;

			this.afAreaButton = findViewById(R.id.iv_afarea);
			this.afArea = -1;
			this.formatButton = (findViewById(R.id.iv_format1));

			formatIcon = findViewById(R.id.iv_format2);

			wbButton = findViewById(R.id.iv_wb);

			wbMode = -1;
			colorTemp = -1;
			pictureStyleButton = findViewById(R.id.iv_picstyle);

			pictureStyle = -1;

			bracketingButton = findViewById(R.id.btn_bracketing);

			bracketingValue = -1;
			bracketingMode = -1;

			intervalText = findViewById(R.id.tv_interval);
			numPicsText = findViewById(R.id.tv_numpics);

			intervalText.setVisibility(View.GONE);
			numPicsText.setVisibility(View.GONE);

			findViewById(R.id.btnFocusBracketing).setOnClickListener(view1 -> onFocusBracketingClick(view1));
			final ImageButton buttonchangelvv = findViewById(R.id.btnChangeLv);
			this.changeLvEnabled = true;
			// Full opacity marks the live view toggle as enabled, half opacity as disabled.
			buttonchangelvv.setAlpha(this.changeLvEnabled ? 1.0f : 0.5f);
			buttonchangelvv.setOnClickListener(view1 -> toggleLiveView(buttonchangelvv, view1));

			// Saved indices are checked against their arrays; a stale or out-of-range value falls
			// back to 0.
			this.infoScreenIndex = this.prefs.getInt("currentInfoScreen", 0);
			if (this.infoScreenIndex < 0 || this.infoScreenIndex >= this.infoScreens.length)
				this.infoScreenIndex = 0;

			this.overlayIndex = this.prefs.getInt("currentOverlay", 0);
			if (this.overlayIndex < 0 || this.overlayIndex >= this.overlayPatterns.length)
				this.overlayIndex = 0;
			this.overlayView.setPattern(this.overlayPatterns[this.overlayIndex]);

			this.filterIndex = this.prefs.getInt("currentFilter", 0);
			if (this.filterIndex < 0 || this.filterIndex >= this.filters.length) {
				this.filterIndex = 0;
			}
			findViewById(R.id.btnChangeInfo).setOnClickListener(view1 -> onChangeInfoClick(view1));
			bulbTimeText = findViewById(R.id.txt_bulbtime);
			bulbTimeText.setVisibility(View.GONE);
			findViewById(R.id.btnTimerBulb).setOnClickListener(view1 -> onTimerBulbClick(view1));

			this.isoWheel = findViewById(R.id.wv_iso);
			isoWheel.setTypeFace(face);
			updateIsoWheel();
			isoWheel.setOnWheelItemSelectedListener((position, value) -> onIsoSelected(position, value));

			this.apertureWheel = findViewById(R.id.wv_aperture);
			apertureWheel.setTypeFace(face);
			updateApertureWheel();
			apertureWheel.setOnWheelItemSelectedListener((position, value) -> onApertureSelected(position, value));

			this.shutterWheel = findViewById(R.id.wv_shutterspeed);
			shutterWheel.setTypeFace(face);
			updateShutterWheel();
			shutterWheel.setOnWheelItemSelectedListener((position, value) -> onShutterSelected(position, value));
			bracketingView = findViewById(R.id.bracketingView);

			this.exposureWheel = findViewById(R.id.wv_exposure);
			updateExposureWheel();
			exposureWheel.setOnWheelItemSelectedListener((position, value) -> onExposureSelected(position, value));
			exposureWheel.setOnDistanceChangedListener(distance -> onExposureDistanceChanged(distance));

			colorTempWheel = findViewById(R.id.wv_colortemp);
			colorTempWheel.setTypeFace(face);
			updateColorTempWheel();
			colorTempWheel.setOnWheelItemSelectedListener((position, value) -> onColorTempSelected(position, value));

			// May be replaced by defaultBracketSteps during a pinch when bracketing is not ready.
			cameraBracketSteps = cameraController.getBracketingSteps();

			ViewGroup containerLayout = findViewById(R.id.buttonListParent);
			buttonListView = findViewById(R.id.buttonlist);
			buttonListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			this.listLabel = findViewById(R.id.listLabel);

			ViewGroup infoLayout = findViewById(R.id.ifListParent);

			RecyclerView formatRecycler1 = findViewById(R.id.listIf1);
			formatRecycler1.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView formatRecycler2 = findViewById(R.id.listIf2);
			formatRecycler2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			findViewById(R.id.closeButtonList).setOnClickListener(view1 -> hideButtonList(view1));

			showButtonListAnim = new AnimatorSet();
			// Animator sets are built once here and reused on every show and hide.
			showButtonListAnim.playTogether(fadeInView(containerLayout));

			hideButtonListAnim = new AnimatorSet();
			hideButtonListAnim.playTogether(fadeOutView(containerLayout));

			findViewById(R.id.closeFormatList).setOnClickListener(view1 -> hideFormatList(view1));
			showFormatListAnim = new AnimatorSet();
			showFormatListAnim.playTogether(fadeInView(infoLayout));

			hideFormatListAnim = new AnimatorSet();
			hideFormatListAnim.playTogether(fadeOutView(infoLayout));

			RelativeLayout containerLayout2 = findViewById(R.id.infoList);
			RecyclerView rv = findViewById(R.id.listLayout);
			rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView rv2 = findViewById(R.id.listOverlay);
			rv2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView rv3 = findViewById(R.id.listFilter);
			rv3.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

			findViewById(R.id.closeLayoutButton).setOnClickListener(view1 -> hideLayoutList(view1));
			showLayoutListAnim = new AnimatorSet();
			showLayoutListAnim.playTogether(fadeInView(containerLayout2));

			hideLayoutListAnim = new AnimatorSet();
			hideLayoutListAnim.playTogether(fadeOutView(containerLayout2));
			bottomPanelOpen = false;
			driveModeAdapter = new PropertyAdapter(cameraController.getDriveModeValues(), "DriveMode");
			meteringAdapter = new PropertyAdapter(cameraController.getMeteringValues(), "Metering");
			pictureStyleAdapter = new PropertyAdapter(cameraController.getPictureStyleValues(), "PicStyle");
			wbAdapter = new PropertyAdapter(cameraController.getWhiteBalanceValues(), "WB");
			afAreaAdapter = new PropertyAdapter(cameraController.getAfAreaValues(), "Af Area");
			autoRefresh = false;
			this.primaryFormatAdapter = cameraController.getPrimaryFormatAdapter();
			formatRecycler1.setAdapter(this.primaryFormatAdapter);
			this.secondaryFormatAdapter = cameraController.getSecondaryFormatAdapter();
			formatRecycler2.setAdapter(this.secondaryFormatAdapter);

			// All pop-up lists start hidden.
			containerLayout2.setVisibility(View.GONE);
			containerLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);

			this.histogramPanelOpen = false;
			ArrayList<Drawable> modes = new ArrayList<>();
			modes.add(getResources().getDrawable(R.drawable.ic_layout_max));
			modes.add(getResources().getDrawable(R.drawable.ic_layout_histogram2));
			modes.add(getResources().getDrawable(R.drawable.ic_layout_mid));
			modes.add(getResources().getDrawable(R.drawable.ic_layout_min));
			// Each list adapter gets the restored index so the saved choice shows as selected.
			layoutAdapter = new ButtonListAdapter(this, modes, infoScreenIndex);
			rv.setAdapter(layoutAdapter);

			modes = new ArrayList<>();
			modes.add(null);
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_thirds));
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_sixth));
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_diamond));
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_horizont));
			overlayAdapter = new ButtonListAdapter(this, modes, overlayIndex);
			rv2.setAdapter(overlayAdapter);

			modes = new ArrayList<>();
			modes.add(null);
			modes.add(getResources().getDrawable(R.drawable.ic_focus_peaking));
			modes.add(getResources().getDrawable(R.drawable.ic_exposure));
			modes.add(getResources().getDrawable(R.drawable.ic_contrast));
			modes.add(getResources().getDrawable(R.drawable.ic_starmode));
			filterAdapter = new ButtonListAdapter(this, modes, filterIndex);
			rv3.setAdapter(filterAdapter);

			// The last filter has no image filter object and is applied separately
			if (filterIndex == 4) {
				enableStarMode();
			}
			GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				/**
				 * Called when the user performs a double-tap.
				 * Zooms in or out depending on current zoom level.
				 */
				@Override
				public boolean onDoubleTap(MotionEvent me) {
					// Double tap toggles between zoom level 0 and zoomed in.
					if (zoomLevel == 0) {
						zoomIn();
					} else {
						zoomOut();
					}
					return super.onDoubleTap(me);
				}

				@Override
				public boolean onDown(MotionEvent me) {
					return super.onDown(me);
				}

				@Override
				public void onLongPress(MotionEvent me) {
					super.onLongPress(me);
				}

				/**
				 * Called when the user drags a finger across the screen.
				 * If zoomed in: moves the frame scaled by the zoom factor.
				 * Otherwise: drags the focus frame once the touch has hit it.
				 */
				@Override
				public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {

					if (cameraController == null)
						return true;

					// Dragging is ignored while autofocus is running, so the frame is not moved
					// mid-focus.
					if (afInProgress) {
						return true;
					}

					// Detect RTL layouts
					int LayoutDirection = zoomRectangle.getLayoutDirection();
					boolean isRTL = false;
					if (LayoutDirection == View.LAYOUT_DIRECTION_RTL) {
						isRTL = true;
					}
					// Records that a scroll happened during this touch.
					scrolled = true;

					if (isZoomedIn()) {
						// When zoomed in, the scroll delta is divided by the zoom scale and added,
						// so the frame moves against the finger. At scale 5 a distanceX of 50
						// moves the frame by only 10.
						float targetX = focusFrameX + distanceX / cameraController.getZoomScale();
						float targetY = focusFrameY + distanceY / cameraController.getZoomScale();

						float finalX;
						float finalY;

						// Clamp X and Y to stay within preview bounds
						if (targetX < leftMargin + (isRTL ? focusFrameWidth : 0)) {
							finalX = leftMargin + (isRTL ? focusFrameWidth : 0);
						} else {
							finalX = targetX;
						}

						if (targetY < topMargin) {
							finalY = topMargin;
						} else {
							finalY = targetY;
						}

						// The upper clamps run after the lower ones. If the image is narrower than
						// margins plus frame, the upper bound wins.
						if (finalX > liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth)) {
							finalX = liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth);
						}

						if (finalY > liveViewHeight - bottomMargin - focusFrameHeight) {
							finalY = liveViewHeight - bottomMargin - focusFrameHeight;
						}

						moveFocusFrame(finalX, finalY, true);
						return true;

					} else {
						// Grab the focus frame if the touch is inside it

						if (me2.getX() > focusFrameX
								&& me2.getX() < focusFrameX + focusFrameWidth
								&& me2.getY() - liveImageOffsetY > focusFrameY
								&& me2.getY() - liveImageOffsetY < focusFrameY + focusFrameHeight) {
							// A drag that starts inside the frame grabs it. The flag is not
							// cleared here, so later scroll events keep moving the frame.
							focusDragging = true;
						}

						if (focusDragging) {
							// When not zoomed, the delta is subtracted so the frame follows the
							// finger. GestureDetector reports distanceX as old position minus new.
							float targetX = focusFrameX - distanceX;
							float targetY = focusFrameY - distanceY;

							float finalX;
							float finalY;

							// Clamp X
							if (targetX < leftMargin + (isRTL ? focusFrameWidth : 0)) {
								finalX = leftMargin + (isRTL ? focusFrameWidth : 0);
							} else {
								finalX = targetX;
							}

							// Clamp Y
							if (targetY < topMargin) {
								finalY = topMargin;
							} else {
								finalY = targetY;
							}
							if (finalX > liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth)) {
								finalX = liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth);
							}
							if (finalY > liveViewHeight - bottomMargin - focusFrameHeight) {
								finalY = liveViewHeight - bottomMargin - focusFrameHeight;
							}

							moveFocusFrame(finalX, finalY, true);
							return true;
						} else {
							// Touches outside the frame fall through to the default handling.
							return super.onScroll(me1, me2, distanceX, distanceY);
						}
					}
				}

				@Override
				public void onShowPress(MotionEvent me) {
					super.onShowPress(me);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent me) {
					if (afInProgress)
						return true;

					if (cameraController == null)
						return true;

					// Taps do nothing while zoomed in.
					if (!isZoomedIn()) {
						if (cameraController.isLiveViewActive()) {

							// Detect RTL layouts — coordinates need to be mirrored
							boolean isRTL = false;
							int LayoutDirection = zoomRectangle.getLayoutDirection();
							if (LayoutDirection == View.LAYOUT_DIRECTION_RTL) {
								isRTL = true;
							}

							// Center the focus frame on the tap point
							float finalX = me.getX() - ((float) (isRTL ? -focusFrameWidth : focusFrameWidth) / 2.0f);
							// Y is shifted by liveImageOffsetY so it is in the same coordinates as
							// focusFrameY.
							float finalY = me.getY() - ((float) focusFrameHeight / 2.0f) - (float) liveImageOffsetY;

							// Clamp X
							if (finalX < leftMargin + (isRTL ? focusFrameWidth : 0)) {
								finalX = leftMargin + (isRTL ? focusFrameWidth : 0);
							}
							// Clamp Y
							if (finalY < topMargin) {
								finalY = topMargin;
							}
							if (finalX > liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth)) {
								finalX = liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth);
							}
							if (finalY > liveViewHeight - bottomMargin - focusFrameHeight) {
								finalY = liveViewHeight - bottomMargin - focusFrameHeight;
							}

							moveFocusFrame(finalX, finalY, true);
						} else {
							// Without active live view, the tap point is passed directly as the
							// focus point.
							setFocusPoint(me.getX(), me.getY() - (float) liveImageOffsetY);
						}
						// Cameras without AF lock support focus right after every tap.
						if (!cameraController.supportsAfLock()) {
							triggerAutoFocus();
						}
					}
					return super.onSingleTapConfirmed(me);
				}

				@Override
				public boolean onSingleTapUp(MotionEvent me) {
					return super.onSingleTapUp(me);
				}
			});

			// All touches on the live image go through the gesture detector above.
			liveImage.setOnTouchListener((v, event) -> onPreviewTouch(detector, v, event));
			findViewById(R.id.btn_back).setOnClickListener(view1 -> onBackClick(view1));
			dofPreviewButton = findViewById(R.id.btn_dof_preview);
			this.focusButton = findViewById(R.id.btn_focus);
			focusButton.setOnClickListener(view1 -> onAutoFocusClick(view1));
			updateLiveViewButton();

			// Fallback bracketing steps. -1 is both the first entry and the initial
			// defaultBracket, so the first pinch starts at index 0.
			defaultBracketSteps = new ArrayList<>();
			defaultBracketSteps.add(-1);
			defaultBracketSteps.add(1);
			defaultBracketSteps.add(2);
			defaultBracketSteps.add(3);
			defaultBracketSteps.add(4);
			defaultBracketSteps.add(5);
			defaultBracketSteps.add(6);
			defaultBracketSteps.add(7);
			defaultBracketSteps.add(8);
			defaultBracketSteps.add(9);
			defaultBracket = -1;
			captureButton = findViewById(R.id.btn_capture);
			circleProgress = findViewById(R.id.circleProgress);
			circleProgress.setStrokeWidth(this.dpToPx(4));

			captureButton.setOnClickListener(v -> onCaptureClick(v));

			// The capture button has both a click and a touch listener.
			captureButton.setOnTouchListener(new CaptureButtonTouchListener(this));

			driveModeButton.setOnClickListener(v -> onDriveModeClick(v));

			meteringButton.setOnClickListener(v -> onMeteringClick(v));

			wbButton.setOnClickListener(v -> onWhiteBalanceClick(v));

			pictureStyleButton.setOnClickListener(v -> onPictureStyleClick(v));

			afAreaButton.setOnClickListener(v -> onAfAreaClick(v));

			formatButton.setOnClickListener(v -> onFormatClick(v));

			// Pinch on the bracketing button picks a bracketing step
			ScaleDetector bracketingTouchListener = new ScaleDetector(this,
					new ScaleDetector.ScaleListener() {
						float baseScale;
						int startBracket;
						int startIndex;
						ArrayList<Integer> values;
						int selectedValue;
						Runnable stopBracketing = new Runnable() {
							@Override
							public void run() {
								bracketingDragging = false;
							}
						};

						@Override
						public boolean onScale(ScaleDetector detector) {
							// Scaling goes ahead only when bracketing is ready or can be used;
							// otherwise the gesture is ignored.
							if (!isBracketingReady()) {
								if (!canUseBracketing()) {
									return false;
								}
							}
							// The scale is taken relative to the factor at gesture start, so each
							// pinch starts at the current step.
							float currentScale = this.baseScale * detector.getScaleFactor();
							int valueOffset = -1;

							Logger.debug(currentScale);
							// Maps the pinch scale to an offset from startIndex. Below 1.0 each
							// 0.05 is one step, down to 9 steps; above 1.0 the steps widen. With
							// startIndex 3, scale 1.3 gives index 5, and 0.72 gives 3-6 = -3,
							// which clamps to 0.
							if (currentScale < 0.6F) {
								valueOffset = this.startIndex - 9;
							} else if (currentScale < 0.65F) {
								valueOffset = this.startIndex - 8;
							} else if (currentScale < 0.7F) {
								valueOffset = this.startIndex - 7;
							} else if (currentScale < 0.75F) {
								valueOffset = this.startIndex - 6;
							} else if (currentScale < 0.8F) {
								valueOffset = this.startIndex - 5;
							} else if (currentScale < 0.85F) {
								valueOffset = this.startIndex - 4;
							} else if (currentScale < 0.9F) {
								valueOffset = this.startIndex - 3;
							} else if (currentScale < 0.95F) {
								valueOffset = this.startIndex - 2;
							} else if (currentScale < 1.0F) {
								valueOffset = this.startIndex - 1;
							} else if (currentScale < 1.1F) {
								valueOffset = this.startIndex;
							} else if (currentScale < 1.26F) {
								valueOffset = this.startIndex + 1;
							} else if (currentScale < 1.43F) {
								valueOffset = this.startIndex + 2;
							} else if (currentScale < 1.6F) {
								valueOffset = this.startIndex + 3;
							} else if (currentScale < 1.75F) {
								valueOffset = this.startIndex + 4;
							} else if (currentScale < 1.9F) {
								valueOffset = this.startIndex + 5;
							} else if (currentScale < 2.1F) {
								valueOffset = this.startIndex + 6;
							} else if (currentScale < 2.25F) {
								valueOffset = this.startIndex + 7;
							} else if (currentScale < 2.4F) {
								valueOffset = this.startIndex + 8;
							} else if (currentScale < 2.55F) {
								valueOffset = this.startIndex + 9;
							}
							if (valueOffset < 0) {
								valueOffset = 0;
							}
							if (valueOffset >= this.values.size()) {
								valueOffset = this.values.size() - 1;
							}
							// After the clamps, an empty list leaves valueOffset at -1, and
							// nothing is selected.
							if (valueOffset >= 0 && valueOffset < this.values.size()) {
								this.selectedValue = this.values.get(valueOffset);
								bracketingValue = this.selectedValue;
								bracketingView.setBracketing(valueOffset);
							}
							return false;
						}

						@Override
						public boolean onScaleBegin(ScaleDetector detector) {
							if (!isBracketingReady()) {
								if (!canUseBracketing()) {
									return false;
								}
							}
							// Cancels a reset still pending from an earlier gesture, so it cannot
							// clear bracketingDragging while this pinch runs.
							uiHandler.removeCallbacks(this.stopBracketing);
							bracketingDragging = true;
							baseScale = detector.getScaleFactor();
							// Uses the camera's steps and value when bracketing is ready,
							// otherwise the local defaults. These must pair up, because startIndex
							// is looked up in the chosen list.
							startBracket = isBracketingReady() ? cameraController.getBracketing() : defaultBracket;
							values = isBracketingReady() ? cameraBracketSteps : defaultBracketSteps;
							selectedValue = startBracket;
							// If there are no step values, startIndex is 0. If the current value
							// is not in the list, indexOf gives -1, and the offsets below clamp
							// back to 0.
							startIndex = values != null ? values.indexOf(selectedValue) : 0;
							return true;
						}

						@Override
						public void onScaleEnd(ScaleDetector detector) {
							if (!isBracketingReady()) {
								if (!canUseBracketing()) {
									return;
								}
							}
							// bracketingDragging stays true for 200 ms after the pinch ends.
							uiHandler.postDelayed(this.stopBracketing, 200L);
							if (isBracketingReady()) {
								// Both the starting and the chosen value are passed to the
								// controller.
								cameraController.setBracketing(startBracket, selectedValue);
							} else {
								// Without a ready camera the choice is only remembered locally and
								// becomes the start of the next pinch.
								defaultBracket = selectedValue;
							}
						}
					});

			bracketingButton.setOnTouchListener((v, event) -> onBracketingTouch(bracketingTouchListener, v, event));
			this.movieRecording = false;

			this.recTimeText = findViewById(R.id.tv_rectime);
			recDot = findViewById(R.id.red_dot);
			movieRecButton = (Button) findViewById(R.id.btn_movie_rec);

			movieRecButton.setOnClickListener(view1 -> onMovieRecClick(view1));
			// The movie button and record time show only for cameras that can record movies.
			movieRecButton.setVisibility(cameraController.supportsMovieRecording() ? View.VISIBLE : View.GONE);
			recTimeText.setVisibility(cameraController.supportsMovieRecording() ? View.VISIBLE : View.GONE);
			recDot.setVisibility(View.INVISIBLE);

			this.zoomLevel = 0;

			this.zoomInButton = findViewById(R.id.btn_zoomin);
			zoomInButton.setOnClickListener(view1 -> onZoomInClick(view1));
			zoomOutButton = findViewById(R.id.btn_zoomout);
			zoomOutButton.setOnClickListener(view1 -> onZoomOutClick(view1));

			// The initial exposure simulation state comes from the camera.
			this.expSimEnabled = this.cameraController.isExposureSimulation();
			expSimOnButton = (ImageButton) findViewById(R.id.btn_expsim_on);
			expSimOnButton.setOnClickListener(view1 -> onExpSimOnClick(view1));

			expSimOffButton = (ImageButton) findViewById(R.id.btn_expsim_off);
			expSimOffButton.setOnClickListener(view1 -> onExpSimOffClick(view1));

			this.updateExpSimButtons(this.expSimEnabled);

			speedliteButton = findViewById(R.id.iv_speedlite);
			// Without flash control the speedlite button stays hidden and nothing is polled.
			// Otherwise any pending poll is removed first, so only one is queued, and it runs
			// after 5000 ms.
			if (cameraController.getFlashControl() == null) {
				// No external flash attached — hide the speedlite button
				speedliteButton.setVisibility(View.GONE);
			} else {
				speedliteButton.setVisibility(this.isSpeedliteAvailable() ? View.VISIBLE : View.GONE);
				cameraController.getFlashControl().setOnChangedListener(() -> updateSpeedliteButton());
				uiHandler.removeCallbacks(speedlitePoller);
				uiHandler.postDelayed(speedlitePoller, 5000L);
			}

			speedliteButton.setOnClickListener(view1 -> onSpeedliteClick(view1));

			this.mirrorUpButton = (ImageButton) findViewById(R.id.btn_mirror_up);
			this.mirrorDownButton = (ImageButton) findViewById(R.id.btn_mirror_down);

			this.updateMirrorButtons();

			mirrorUpButton.setOnClickListener(view1 -> onMirrorUpClick(view1));

			mirrorDownButton.setOnClickListener(view1 -> onMirrorDownClick(view1));
			// The manual focus buttons get listeners only when the camera supports manual focus;
			// otherwise tapping them does nothing.
			if (cameraController.supportsManualFocus()) {
				findViewById(R.id.btnFocusFarLeft).setOnClickListener(view1 -> onFocusFarLeftClick(view1));
				findViewById(R.id.btnFocusLeft).setOnClickListener(view1 -> onFocusLeftClick(view1));
				findViewById(R.id.btnFocusShortLeft).setOnClickListener(view1 -> onFocusShortLeftClick(view1));
				findViewById(R.id.btnFocusShortRight).setOnClickListener(view1 -> onFocusShortRightClick(view1));
				findViewById(R.id.btnFocusRight).setOnClickListener(view1 -> onFocusRightClick(view1));
				findViewById(R.id.btnFocusFarRight).setOnClickListener(view1 -> onFocusFarRightClick(view1));
			}

			this.availableShotsText = findViewById(R.id.tv_availableShots);
			shootModeIcon = findViewById(R.id.iv_shootmode);
			this.availableShotsText.setTypeface(face);

			this.focusModeText.setTypeface(null, Typeface.BOLD);
			this.apertureOverlayText = findViewById(R.id.olc_aperture);
			this.shutterOverlayText = findViewById(R.id.olc_shutter);
			this.isoOverlayText = findViewById(R.id.olc_iso);
			apertureOverlayText.setTypeface(face);
			apertureOverlayText.setVisibility(View.GONE);
			shutterOverlayText.setTypeface(face);
			shutterOverlayText.setVisibility(View.GONE);
			isoOverlayText.setTypeface(face);
			isoOverlayText.setVisibility(View.GONE);

			this.rotateOffButton = (ImageButton) findViewById(R.id.btn_rotate_off);
			this.rotateOnButton = (ImageButton) findViewById(R.id.btn_rotate_on);
			this.rotateOffButton.setOnClickListener(view1 -> onRotateOffClick(view1));

			this.rotateOnButton.setOnClickListener(view1 -> onRotateOnClick(view1));

			intervalText.setTypeface(face);
			numPicsText.setTypeface(face);

			// This runs before the preview and thumbnail views below are looked up, so those
			// fields are still null during the call.
			refreshCameraState();

			this.previewImage = findViewById(R.id.imgPreview);

			this.thumbnails = new ArrayList<>();

			this.thumbList = findViewById(R.id.thumbList);

			// The adapter is given the same thumbnails list the activity holds.
			this.thumbnailAdapter = new ThumbnailAdapter(this, this.thumbnails, index -> onThumbClick(index));

			this.thumbList.setAdapter(this.thumbnailAdapter);
			this.thumbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

			// The thumbnail strip starts hidden whatever showThumbs is.
			this.thumbList.setVisibility(View.GONE);

			View closePreview = findViewById(R.id.closePreview);
			closePreview.setOnClickListener(view1 -> onClosePreviewClick(view1));

			showPreviewAnim = new AnimatorSet();

			showPreviewAnim.playTogether(fadeInView(previewImage), fadeInView(closePreview));

			hidePreviewAnim = new AnimatorSet();

			hidePreviewAnim.playTogether(fadeOutView(previewImage), fadeOutView(closePreview));

			// Set only at the end of the connected path; every early exit leaves it false.
			setupDone = true;

		} else {
			finish();
			return;
		}

	}

}
