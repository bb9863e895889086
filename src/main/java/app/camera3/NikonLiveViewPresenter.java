package app.camera3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.solnevia.BufferAccessor;
import app.solnevia.ValueRecord;

import app.camera.CameraSession;
import app.camera.ValueCallback;

import app.property.CameraProperty;

import app.logging.Logger;

import com.ralrovik.cameraconnectcast.aic.R;

import java.util.ArrayList;
import java.util.Hashtable;

class NikonLiveViewPresenter extends BaseCameraController {

    /**
     * Bound to the image format button in bindViews and set to null in release; isInFocus and
     * onSettingSetResult return early while it is null, so they have no effect before binding or
     * after release.
     */
    private ImageButton imageButton;

    // shutter
    protected int savedShutter;
    /**
     * Set to true when a multi-step camera operation starts (lockAndRun, lockFocus, unlockFocus,
     * runAfter, startAutoFocusCycle and the subject branch of setSettingAsync) and cleared in the
     * last callback of each chain; supportsGrid reports it directly.
     */
    protected boolean operationPending;
    /**
     * Starts true in the constructor and is set again when isSettingAllowed sees property -11866;
     * while it is true, isPlaying also requires property -11866 to read 1. onLiveViewSwitched
     * clears it when the descriptor request for -11866 does not answer 0x2001.
     */
    private boolean awaitingLiveView;
    /**
     * Set when the descriptor for -12204 or -12115 answers 0x2001, and not cleared anywhere in
     * this class. It decides whether isDefaultValue reads the AF trigger property or the
     * listener's ISO selection, and it blocks adjustIsoByExposure.
     */
    private boolean afInProgress;
    /**
     * Set by clearAutoFocusWait at the end of the lockFocus chain and cleared by
     * beginFocusBracket, or when property -12124 reports 0; isFocusing returns it.
     */
    private boolean focusPending;
    /**
     * Set by runAfter, clearOverlay and onTouchCancel when the shutter reads -1, and cleared by
     * bulbReleaseTask, onTouchUp and onTouchCancel; startAutoFocusCycle skips its shutter wait
     * while it is true.
     */
    protected boolean bulbMode; // bulb exposure in progress
    /**
     * Loaded from shared preferences with a default of true and written back by setLiveViewOn;
     * processPreview only brightens or darkens frames while it is true, and isMovieRecording
     * returns it.
     */
    private boolean simulateExposure;

    /**
     * Recomputed each time the range for property 20484 arrives; while it is true, label and icon
     * lookups for 20484 use the ImageFormatNew tables instead of the ImageFormat tables.
     */
    private boolean compressionRestricted; // new image format list in use
    /**
     * Starts true and is cleared only when the write to -11869 in onStartLiveView answers with
     * anything other than 0x2001; isLiveViewActive returns it.
     */
    private boolean aeAllowed;

    /**
     * Cleared when the descriptor request for -12095 does not answer 0x2001; after that,
     * getAvailableIsos returns null and isAeLocked returns false.
     */
    protected boolean bracketingAvailable;

    /**
     * Holds the signed low byte of the last -11855 value; zero means no correction. It is reset
     * when the self-timer code changes, drives adjustIsoByExposure, and sets the strength of the
     * preview filter in processPreview.
     */
    private int exposureIndicator = 0;
    private int lastDriveMode;
    /**
     * Holds -1 after bindViews, which no camera value matches, so the first isInFocus call after
     * binding refreshes the icon.
     */
    private int lastImageFormat;

    /**
     * Each alt* flag follows the descriptor answer for one property code in the -11xxx or -12115
     * range. While isPlaying is true, the matching getter returns that code in place of its
     * default, so all reads and writes move to it together.
     */
    protected boolean altShutterActive;
    protected boolean altIsoActive;
    protected boolean altApertureActive;
    protected boolean altFocusActive;
    protected boolean altExpCompActive;
    protected boolean altMeteringActive;
    protected boolean altPictureStyleActive;
    protected boolean altAfAreaActive;

    /**
     * Position of the current zoom value in the value list of property 20488; the zoom buttons
     * step it by one, and isSettingListAllowed resyncs it, using 0 when the current value is not
     * in the list.
     */
    private int zoomIndex;
    /**
     * The task handed to runAfter; onShutterResult runs it after the shutter restore is sent, and
     * pauseLiveView and release set it to null so a cancelled or released exposure does not run
     * it.
     */
    protected Runnable pendingCallback;
    /**
     * Last mode passed to setFlashMode; the continuous-AF hint toast appears only when the mode
     * goes from 0 to 1, not when 1 repeats.
     */
    protected int halfPressState = 0;
    private SharedPreferences preferences;
    /**
     * True only when the shutter descriptor has its marker and the shutter range has more than two
     * entries; it is written in isSettingListAllowed.
     */
    private boolean shutterSettable;
    /**
     * Time when a continuous-drive press started in clearOverlay; onTouchUp subtracts it from the
     * release time to work out the capture count.
     */
    long lastCaptureTime;
    /**
     * Running only while a continuous-drive press is held; cancelCountdown stops it, and onTouchUp
     * checks isRunning to decide whether to write a capture count.
     */
    IntervalTimer countdownTimer;


    /**
     * Sends every descriptor request up front, each with a callback that records whether the
     * camera answered 0x2001. The flags are reset right before their request goes out, so a reply
     * that arrives later always overwrites the default.
     */
    public NikonLiveViewPresenter(Activity view, ControllerListener controller, CameraSession device) {
        super(view, controller, device);

        preferences = PreferenceManager.getDefaultSharedPreferences(view);
        // Defaults to true, so the exposure preview filter is on until setLiveViewOn turns it off.
        simulateExposure = preferences.getBoolean("nikon_expsim", true);

        // Runs before any descriptor request, so the zoom buttons and image format button are
        // bound before callbacks that touch them can fire.
        bindViews();

        // Sent only when the operation is supported and isPreviewDisabled returns false; both
        // conditions must hold.
        if (!isPreviewDisabled() && device.supportsOperation((short) -28478)) {
            device.sendOperation( (short) -28478, 0, null, false );
        }

        afInProgress = false;

        // The replies for -12204 and, later, -12115 are the only places where afInProgress becomes
        // true.
        device.requestPropertyDesc( (short) -12204, result -> onAfAreaMode(result));
        device.requestPropertyDesc( (short) 20495 /*iso*/, result -> onIsoResult(result));
        device.requestPropertyDesc( (short) -12032, result -> onExposureTimeResult(result));
        device.requestPropertyDesc( (short) 20487 /*aperture*/, result -> onApertureResult(result) );
        device.requestPropertyDesc( (short) 20481, null);
        device.requestPropertyDesc( (short) 20485 /*white balance*/, result -> onWhiteBalanceResult(result));
        device.requestPropertyDesc( (short) 20496 /*exposure compensation*/, result -> onExpCompResult(device, result));
        device.requestPropertyDesc( (short) 20494, null);
        device.requestPropertyDesc( (short) -11791 /*avail shots*/, result -> onAvailShotsResult(result));
        device.requestPropertyDesc( (short) 20491 /*metering*/, result -> onMeteringResult(result));
        device.requestPropertyDesc( (short) 20499 /*drivemode*/, result -> onDriveModeResult(result));
        device.requestPropertyDesc( (short) -11776 /*picstyle*/, result -> onPictureStyleResult(result) );
        device.requestPropertyDesc( (short) -12258 /*colortemp*/, result -> onColorTempResult(result));
        device.requestPropertyDesc( getFallbackSetting() /*focus metering area*/, result -> onFocusMeteringResult(result));

        // Reset here and recomputed in isSettingListAllowed once the 20484 range arrives after the
        // request below.
        compressionRestricted = false;
        aeAllowed = true;
        device.requestPropertyDesc( (short) 20484 /*compression setting*/, null);
        device.requestPropertyDesc( (short) 20483 /*image size*/, null);
        device.requestPropertyDesc( getPictureStyle(), null);

        bracketingAvailable = true;
        device.requestPropertyDesc((short) -12096, null);

        // isReadOnlyMode returns false in this class, so this request is sent unless an override
        // changes that.
        if (!isReadOnlyMode()) {
            device.requestPropertyDesc( (short) -12202, result -> noopHandler19(result) );
        }

        device.requestPropertyDesc( (short) -12095 /*bracketing*/, result -> onBracketingResult(result));

        // A 0x2001 reply for -12168 writes 1 to the same property.
        device.requestPropertyDesc( (short) -12168, result -> onShutterSettle(device, result));

        device.requestPropertyDesc( (short) 20488 /*zoom*/, null );

        device.requestPropertyDesc( (short) -11855 /*ExposureIndicateStatus*/, null );

        // The callback writes 1 to the capture count whatever the reply is, so each session starts
        // at a single capture.
        device.requestPropertyDesc( (short) 20504 /*capture count*/, result -> setCaptureCount(device, result));

        // Writes 0 here because isSimulationEnabled returns false in this class.
        device.requestPropertyDesc( (short) -12021, result -> setSimulationFlag(device, result));

        // Cleared before any value update can arrive, so the preview filter stays off until the
        // first -11855 value.
        exposureIndicator = 0;
        altShutterActive = false;
        device.requestPropertyDesc( (short)-11864, result -> onAltShutterChanged(result) );

        altIsoActive = false;
        device.requestPropertyDesc( (short)-11862, result -> onAltIsoChanged(result) );

        altApertureActive = false;
        device.requestPropertyDesc( (short)-11863, result -> onAltApertureChanged(result) );

        altFocusActive = false;
        device.requestPropertyDesc( (short)-12115, result -> onAfStateChanged(result) );

        altExpCompActive = false;
        device.requestPropertyDesc( (short)-11861, result -> onBulbStateChanged(device, result) );

        altMeteringActive = false;
        device.requestPropertyDesc( (short)-11857, result -> onAltMeteringChanged(result) );

        altPictureStyleActive = false;
        device.requestPropertyDesc( (short)-11782, result -> onAltPictureStyleChanged(result) );

        altAfAreaActive = false;
        device.requestPropertyDesc( (short)-11784, result -> onAltAfAreaChanged(result) );

        // Set before the -11866 request; onLiveViewSwitched clears it if that request does not
        // answer 0x2001, and isSettingAllowed sets it again whenever -11866 changes.
        awaitingLiveView = true;
        device.requestPropertyDesc( (short)-11866, result -> onLiveViewSwitched(result) );
    }

    /**
     * A 0x2001 reply sets both flags at once, so getAfTriggerSetting moves to -12115 while
     * isPlaying holds. Other replies leave earlier values as they are.
     */
    private void onAfStateChanged(short result) {
        if (result == 0x2001) {
            altFocusActive = true;
            afInProgress = true;
        }
    }

    private static void noopHandler1(short result) {
    }

    /**
     * On 0x2001 it marks the -11861 code as usable by getExposureBiasSetting and writes 0 to it,
     * so exposure compensation starts at zero on that code.
     */
    private void onBulbStateChanged(CameraSession device, short result) {
        if (result == 0x2001) {
            altExpCompActive = true;
            device.setProperty((short) -11861, 0, res -> noopHandler1(res));
        }
    }

    /**
     * Called from isSettingAllowed when an ISO value below zero arrives while afInProgress is set;
     * it writes 1 to whichever AF trigger code getAfTriggerSetting picks at that moment.
     */
    private void sendAfHalfPress() {
        if (camera == null) return; if (!camera.isConnected()) return;

        if (!afInProgress)
            return;

        camera.setProperty( getAfTriggerSetting(), 1, null );
    }

    /**
     * Each of these three sets its flag from a single comparison, so a later reply that is not
     * 0x2001 switches the getter back to its default code.
     */
    private void onAltMeteringChanged(short result) {
        altMeteringActive = result == 0x2001;
    }

    private void onAltPictureStyleChanged(short result) {
        altPictureStyleActive = result == 0x2001;
    }

    private void onAltAfAreaChanged(short result) {
        altAfAreaActive = result == 0x2001;
    }

    /**
     * Builds a 4x5 color matrix that multiplies red, green and blue by gain, adds shift to each,
     * and copies alpha unchanged. For example, gain 1.2 and shift 6 turn a channel value of 100
     * into 126. Any exception, such as a null config, returns the source bitmap instead.
     */
    private static Bitmap applyExposureFilter(Bitmap src, float gain, float shift)
    {
        Bitmap result = null;
        try {
            final ColorMatrix cm = new ColorMatrix(new float[]{gain, 0, 0, 0, shift,
                    0, gain, 0, 0, shift, 0, 0, gain, 0, shift, 0, 0, 0, 1, 0});
            result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
            final Canvas canvas = new Canvas(result);
            final Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(src, 0, 0, paint);
        } catch (Exception e) {
            return src;
        }
        return result;
    }

    /**
     * Only a reply other than 0x2001 changes anything: it stops isPlaying from waiting on -11866,
     * then shows or hides the three live-view views based on the new isPlaying result.
     */
    private void onLiveViewSwitched(short result) {
        if (activity == null) return;

        if (result != 0x2001) {
            awaitingLiveView = false;

            if (isPlaying()) {
                setViewVisibility( R.id.live_view_toggle, View.VISIBLE);
                setViewVisibility( R.id.live_view_divider, View.INVISIBLE);
                setViewVisibility( R.id.live_view_options, View.VISIBLE);
            }
            else {
                setViewVisibility( R.id.live_view_toggle, View.GONE);
                setViewVisibility( R.id.live_view_divider, View.GONE);
                setViewVisibility( R.id.live_view_options, View.GONE);
            }
        }
    }

    /**
     * This handler and the other showMessage handlers like it only report a reply other than
     * 0x2001; they do not change state, so the controls stay in place.
     */
    private void onApertureResult(short result) {
        if (result != 0x2001) {
            showMessage("Aperture_Not_Supported");
        }
    }

    /**
     * Unlike the plain message handlers, this one also hides the three white balance views, and it
     * returns early when the activity is gone.
     */
    private void onWhiteBalanceResult(short result) {
        if (activity == null) return;

        if (result != 0x2001) {
            showMessage("Wb_Not_Supported");
            setViewVisibility(R.id.white_balance_button, View.INVISIBLE);
            setViewVisibility(R.id.white_balance_label, View.INVISIBLE);
            setViewVisibility(R.id.white_balance_value, View.INVISIBLE);
        }
    }

    /**
     * Code 20508 is looked up in the FocusMetering table and every other code in the
     * StillFocusMetering table; a selection with no match returns an empty string rather than a
     * placeholder.
     */
    private String getFocusAreaText(short setting, int selection) {
        if (setting == 20508) {
            if (selection == CameraProperty.FocusMetering_SinglePoint.value) {
                return activity.getString(R.string.af_single_point);
            } else if (selection == CameraProperty.FocusMetering_3DTracking.value) {
                return activity.getString(R.string.af_3d_tracking);
            } else if (selection == CameraProperty.FocusMetering_AutoArea.value) {
                return activity.getString(R.string.af_auto_area);
            } else if (selection == CameraProperty.FocusMetering_Dynamic9.value) {
                return activity.getString(R.string.af_dynamic_9);
            } else if (selection == CameraProperty.FocusMetering_Dynamic21.value) {
                return activity.getString(R.string.af_dynamic_21);
            } else if (selection == CameraProperty.FocusMetering_Dynamic51.value) {
                return activity.getString(R.string.af_dynamic_51);
            } else if (selection == CameraProperty.FocusMetering_WideS.value) {
                return activity.getString(R.string.af_wide_small);
            } else if (selection == CameraProperty.FocusMetering_WideL.value) {
                return activity.getString(R.string.af_wide_large);
            } else if (selection == CameraProperty.FocusMetering_Pin.value) {
                return activity.getString(R.string.af_pin);
            }
        }
        else {
            if (selection == CameraProperty.StillFocusMetering_SinglePoint.value) {
                return activity.getString(R.string.af_single_point);
            } else if (selection == CameraProperty.StillFocusMetering_Pin.value) {
                return activity.getString(R.string.af_pin);
            } else if (selection == CameraProperty.StillFocusMetering_WideS.value) {
                return activity.getString(R.string.af_wide_small);
            } else if (selection == CameraProperty.StillFocusMetering_WideL.value) {
                return activity.getString(R.string.af_wide_large);
            } else if (selection == CameraProperty.StillFocusMetering_AutoArea.value) {
                return activity.getString(R.string.af_auto_area);
            } else if (selection == CameraProperty.StillFocusMetering_AutoAreaAnimal.value) {
                return activity.getString(R.string.af_auto_area_animal);
            } else if (selection == CameraProperty.StillFocusMetering_AutoAreaPerson.value) {
                return activity.getString(R.string.af_auto_area_person);
            } else if (selection == CameraProperty.StillFocusMetering_WideLAnimal.value) {
                return activity.getString(R.string.af_wide_large_animal);
            } else if (selection == CameraProperty.StillFocusMetering_WideLPerson.value) {
                return activity.getString(R.string.af_wide_large_person);
            } else if (selection == CameraProperty.StillFocusMetering_Wide.value) {
                return activity.getString(R.string.af_wide);
            } else if (selection == CameraProperty.StillFocusMetering_Normal.value) {
                return activity.getString(R.string.af_normal);
            } else if (selection == CameraProperty.StillFocusMetering_Face.value) {
                return activity.getString(R.string.af_face);
            } else if (selection == CameraProperty.StillFocusMetering_Subject.value) {
                return activity.getString(R.string.af_subject);
            }
        }

        return "";
    }

    private static void ignoreResult(short result) {
    }

    /**
     * Uses the same code split as getFocusAreaText. An unmatched selection is logged and gets the
     * unknown icon; StillFocusMetering_Normal reuses the single-point icon.
     */
    private Drawable getFocusAreaIcon(short setting, int selection) {
        if (setting == 20508) {
            if (selection == CameraProperty.FocusMetering_SinglePoint.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_single_point);
            } else if (selection == CameraProperty.FocusMetering_3DTracking.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_3d_tracking);
            } else if (selection == CameraProperty.FocusMetering_AutoArea.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_auto_area);
            } else if (selection == CameraProperty.FocusMetering_Dynamic9.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_dynamic_9);
            } else if (selection == CameraProperty.FocusMetering_Dynamic21.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_dynamic_21);
            } else if (selection == CameraProperty.FocusMetering_Dynamic51.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_dynamic_51);
            } else if (selection == CameraProperty.FocusMetering_WideS.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide_small);
            } else if (selection == CameraProperty.FocusMetering_WideL.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide_large);
            } else if (selection == CameraProperty.FocusMetering_Pin.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_pin);
            }
        } else {
            if (selection == CameraProperty.StillFocusMetering_WideS.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide_small);
            } else if (selection == CameraProperty.StillFocusMetering_WideL.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide_large);
            } else if (selection == CameraProperty.StillFocusMetering_Pin.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_pin);
            } else if (selection == CameraProperty.StillFocusMetering_AutoArea.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_auto_area);
            } else if (selection == CameraProperty.StillFocusMetering_AutoAreaAnimal.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_auto_area_animal);
            } else if (selection == CameraProperty.StillFocusMetering_AutoAreaPerson.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_auto_area_person);
            } else if (selection == CameraProperty.StillFocusMetering_WideLAnimal.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide_large_animal);
            } else if (selection == CameraProperty.StillFocusMetering_WideLPerson.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide_large_person);
            } else if (selection == CameraProperty.StillFocusMetering_SinglePoint.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_single_point);
            } else if (selection == CameraProperty.StillFocusMetering_Face.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_face);
            } else if (selection == CameraProperty.StillFocusMetering_Wide.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_wide);
            } else if (selection == CameraProperty.StillFocusMetering_Normal.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_single_point);
            } else if (selection == CameraProperty.StillFocusMetering_Subject.value) {
                return activity.getResources().getDrawable(R.drawable.ic_af_subject);
            }
        }
        Logger.log("Unknown AfArea: " + selection);
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    /**
     * On 0x2001 it writes 0 to 20496, so exposure compensation on the default code is reset at
     * startup; the write result goes to the empty ignoreResult handler.
     */
    private void onExpCompResult(CameraSession device, short result) {
        if (result != 0x2001) {
            showMessage("Expcomp_Not_Supported");
        } else {
            device.setProperty((short) 20496, 0, res -> ignoreResult(res));
        }
    }

    /**
     * Divides by 100 and removes a trailing ".0" only from values of 1000 or more. For example,
     * 560 gives "5.6", 1000 gives "10", and 800 keeps "8.0".
     */
    private String formatAperture(int val) {
        String out = "" + val / 100.0;
        if (val >= 1000 && out.endsWith(".0")) {
            out = out.substring(0, out.length() - 2);
        }
        return out;
    }

    private void onAvailShotsResult(short result) {
        if (result != 0x2001) {
            showMessage("AvailShots_Not_Supported");
        }
    }

    /**
     * DriveMode_ContH_Plus reuses the continuous-high text; unknown values give an empty string,
     * while the icon lookup logs them and returns the unknown icon.
     */
    private String getDriveModeText(int selection) {
        if (selection == CameraProperty.DriveMode_Single.value) {
            return activity.getString(R.string.drive_single);
        } else if (selection == CameraProperty.DriveMode_ContH.value) {
            return activity.getString(R.string.drive_continuous_high);
        } else if (selection == CameraProperty.DriveMode_ContL.value) {
            return activity.getString(R.string.drive_continuous_low);
        } else if (selection == CameraProperty.DriveMode_Selftimer.value) {
            return activity.getString(R.string.drive_self_timer);
        } else if (selection == CameraProperty.DriveMode_Remote.value) {
            return activity.getString(R.string.drive_remote);
        } else if (selection == CameraProperty.DriveMode_DelayedRemote.value) {
            return activity.getString(R.string.drive_delayed_remote);
        } else if (selection == CameraProperty.DriveMode_Quiet.value) {
            return activity.getString(R.string.drive_quiet);
        } else if (selection == CameraProperty.DriveMode_MirrorUp.value) {
            return activity.getString(R.string.drive_mirror_up);
        } else if (selection == CameraProperty.DriveMode_QuietCont.value) {
            return activity.getString(R.string.drive_quiet_continuous);
        } else if (selection == CameraProperty.DriveMode_ContH_Plus.value) {
            return activity.getString(R.string.drive_continuous_high);
        }
        return "";
    }

    private void onMeteringResult(short result) {
        if (result != 0x2001) {
            showMessage("Metering_Not_Supported");
        }
    }

    private Drawable getDriveModeIcon(int selection) {
        if (selection == CameraProperty.DriveMode_Single.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_single);
        } else if (selection == CameraProperty.DriveMode_ContH.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_continuous_high);
        } else if (selection == CameraProperty.DriveMode_ContL.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_continuous_low);
        } else if (selection == CameraProperty.DriveMode_Selftimer.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_self_timer);
        } else if (selection == CameraProperty.DriveMode_Remote.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_remote);
        } else if (selection == CameraProperty.DriveMode_DelayedRemote.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_delayed_remote);
        } else if (selection == CameraProperty.DriveMode_Quiet.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_quiet);
        } else if (selection == CameraProperty.DriveMode_MirrorUp.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_mirror_up);
        } else if (selection == CameraProperty.DriveMode_QuietCont.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_quiet_continuous);
        } else if (selection == CameraProperty.DriveMode_ContH_Plus.value) {
            return activity.getResources().getDrawable(R.drawable.ic_drive_continuous_high_plus);
        }
        Logger.log("Unknown Drivemode: " + selection);
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private void onDriveModeResult(short result) {
        if (result != 0x2001) {
            showMessage("Drivemode_Not_Supported");
        }
    }

    /**
     * Used by getValueLabel for values of the getExposureBiasSetting code. Whole thousands print
     * their quotient and anything else prints a dot: 2000 gives "2", -1000 gives "-1", and 333
     * gives ".".
     */
    private String formatZoomStep(int val) {
        if (val % 1000 == 0) {
            return "" + val / 1000;
        } else {
            return ".";
        }
    }

    private static void noopHandler3(short result) {
    }

    /**
     * Labels are fixed English strings, not resources, and an unknown value gives an empty string.
     */
    private String getImageFormatText(int selection) {
        if (selection == CameraProperty.ImageFormat_Basic.value) {
            return "Basic";
        } else if (selection == CameraProperty.ImageFormat_Normal.value) {
            return "Normal";
        } else if (selection == CameraProperty.ImageFormat_Fine.value) {
            return "Fine";
        } else if (selection == CameraProperty.ImageFormat_Raw.value) {
            return "Raw";
        } else if (selection == CameraProperty.ImageFormat_RawBasic.value) {
            return "Raw+Basic";
        } else if (selection == CameraProperty.ImageFormat_RawNormal.value) {
            return "Raw+Normal";
        } else if (selection == CameraProperty.ImageFormat_RawFine.value) {
            return "Raw+Fine";
        }

        return "";
    }

    private static void noopHandler4(short result) {
    }

    private Drawable getImageFormatIcon(int selection) {
        if (selection == CameraProperty.ImageFormat_Basic.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_basic);
        } else if (selection == CameraProperty.ImageFormat_Normal.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_normal);
        } else if (selection == CameraProperty.ImageFormat_Fine.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_fine);
        } else if (selection == CameraProperty.ImageFormat_Raw.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw);
        } else if (selection == CameraProperty.ImageFormat_RawBasic.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_basic);
        } else if (selection == CameraProperty.ImageFormat_RawNormal.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_normal);
        } else if (selection == CameraProperty.ImageFormat_RawFine.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_fine);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private static void noopHandler5(short result) {
    }

    private Drawable getImageSizeIcon(int selection) {
        if (selection == CameraProperty.ImageSize_L.value) {
            return activity.getResources().getDrawable(R.drawable.ic_size_large);
        } else if (selection == CameraProperty.ImageSize_M.value) {
            return activity.getResources().getDrawable(R.drawable.ic_size_medium);
        } else if (selection == CameraProperty.ImageSize_S.value) {
            return activity.getResources().getDrawable(R.drawable.ic_size_small);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private static void noopHandler6(short result) {
    }

    private static void noopHandler7(short result) {
    }

    private String getMeteringText(int selection) {
        if (selection == CameraProperty.Metering_CenterWeighted.value) {
            return activity.getString(R.string.metering_center_weighted);
        } else if (selection == CameraProperty.Metering_Matrix.value) {
            return activity.getString(R.string.metering_matrix);
        } else if (selection == CameraProperty.Metering_Spot.value) {
            return activity.getString(R.string.metering_spot);
        } else if (selection == CameraProperty.Metering_HighlightWeighted.value) {
            return activity.getString(R.string.metering_highlight_weighted);
        }
        return "";
    }

    private static void noopHandler8(short result) {
    }

    private Drawable getMeteringIcon(int selection) {
        if (selection == CameraProperty.Metering_CenterWeighted.value) {
            return activity.getResources().getDrawable(R.drawable.ic_metering_center_weighted);
        } else if (selection == CameraProperty.Metering_Matrix.value) {
            return activity.getResources().getDrawable(R.drawable.ic_metering_matrix);
        } else if (selection == CameraProperty.Metering_Spot.value) {
            return activity.getResources().getDrawable(R.drawable.ic_metering_spot);
        } else if (selection == CameraProperty.Metering_HighlightWeighted.value) {
            return activity.getResources().getDrawable(R.drawable.ic_metering_highlight_weighted);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private static void noopHandler9(short result) {
    }

    /**
     * Chosen over getImageFormatText whenever compressionRestricted or isCompressionSettingActive
     * is true; it adds the starred variants of each JPEG quality.
     */
    private String getImageFormatNewText(int selection) {
        if (selection == CameraProperty.ImageFormatNew_Basic.value) {
            return "Basic";
        } else if (selection == CameraProperty.ImageFormatNew_BasicStar.value) {
            return "Basic*";
        } else if (selection == CameraProperty.ImageFormatNew_Normal.value) {
            return "Normal";
        } else if (selection == CameraProperty.ImageFormatNew_NormalStar.value) {
            return "Normal*";
        } else if (selection == CameraProperty.ImageFormatNew_Fine.value) {
            return "Fine";
        } else if (selection == CameraProperty.ImageFormatNew_FineStar.value) {
            return "Fine*";
        } else if (selection == CameraProperty.ImageFormatNew_Raw.value) {
            return "Raw";
        } else if (selection == CameraProperty.ImageFormatNew_RawBasic.value) {
            return "Raw+Basic";
        } else if (selection == CameraProperty.ImageFormatNew_RawBasicStar.value) {
            return "Raw+Basic*";
        } else if (selection == CameraProperty.ImageFormatNew_RawNormal.value) {
            return "Raw+Normal";
        } else if (selection == CameraProperty.ImageFormatNew_RawNormalStar.value) {
            return "Raw+Normal*";
        } else if (selection == CameraProperty.ImageFormatNew_RawFine.value) {
            return "Raw+Fine";
        } else if (selection == CameraProperty.ImageFormatNew_RawFineStar.value) {
            return "Raw+Fine*";
        }
        return "";
    }

    private static void noopHandler10(short result) {
    }

    private Drawable getImageFormatNewIcon(int selection) {
        if (selection == CameraProperty.ImageFormatNew_Basic.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_basic);
        } else if (selection == CameraProperty.ImageFormatNew_BasicStar.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_basic_star);
        } else if (selection == CameraProperty.ImageFormatNew_Normal.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_normal);
        } else if (selection == CameraProperty.ImageFormatNew_NormalStar.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_normal_star);
        } else if (selection == CameraProperty.ImageFormatNew_Fine.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_fine);
        } else if (selection == CameraProperty.ImageFormatNew_FineStar.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_fine_star);
        } else if (selection == CameraProperty.ImageFormatNew_Raw.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw);
        } else if (selection == CameraProperty.ImageFormatNew_RawBasic.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_basic);
        } else if (selection == CameraProperty.ImageFormatNew_RawBasicStar.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_basic_star);
        } else if (selection == CameraProperty.ImageFormatNew_RawNormal.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_normal);
        } else if (selection == CameraProperty.ImageFormatNew_RawNormalStar.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_normal_star);
        } else if (selection == CameraProperty.ImageFormatNew_RawFine.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_fine);
        } else if (selection == CameraProperty.ImageFormatNew_RawFineStar.value) {
            return activity.getResources().getDrawable(R.drawable.ic_format_raw_fine_star);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private static void noopHandler11(short result) {
    }

    /**
     * Covers only the eight named styles. The numbered and custom styles that the icon lookup
     * handles return an empty string here.
     */
    private String getPictureStyleText(int selection) {
        if (selection == CameraProperty.PictureStyle_Standard.value) {
            return activity.getString(R.string.style_standard);
        } else if (selection == CameraProperty.PictureStyle_Neutral.value) {
            return activity.getString(R.string.style_neutral);
        } else if (selection == CameraProperty.PictureStyle_Vivid.value) {
            return activity.getString(R.string.style_vivid);
        } else if (selection == CameraProperty.PictureStyle_Monochrome.value) {
            return activity.getString(R.string.style_monochrome);
        } else if (selection == CameraProperty.PictureStyle_Portrait.value) {
            return activity.getString(R.string.style_portrait);
        } else if (selection == CameraProperty.PictureStyle_Landscape.value) {
            return activity.getString(R.string.style_landscape);
        } else if (selection == CameraProperty.PictureStyle_Flat.value) {
            return activity.getString(R.string.style_flat);
        } else if (selection == CameraProperty.PictureStyle_Auto.value) {
            return activity.getString(R.string.style_auto);
        }
        return "";
    }

    private static void noopHandler12(short result) {
    }

    /**
     * Maps the named styles, PictureStyle_1 to PictureStyle_9 and Custom_1 to Custom_20; anything
     * else gets the unknown icon.
     */
    private Drawable getPictureStyleIcon(int selection) {
        if (selection == CameraProperty.PictureStyle_Standard.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_standard);
        } else if (selection == CameraProperty.PictureStyle_Neutral.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_neutral);
        } else if (selection == CameraProperty.PictureStyle_Vivid.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_vivid);
        } else if (selection == CameraProperty.PictureStyle_Monochrome.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_monochrome);
        } else if (selection == CameraProperty.PictureStyle_Portrait.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_portrait);
        } else if (selection == CameraProperty.PictureStyle_Landscape.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_landscape);
        } else if (selection == CameraProperty.PictureStyle_Flat.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_flat);
        } else if (selection == CameraProperty.PictureStyle_Auto.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_auto);
        } else if (selection == CameraProperty.PictureStyle_1.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_1);
        } else if (selection == CameraProperty.PictureStyle_2.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_2);
        } else if (selection == CameraProperty.PictureStyle_3.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_3);
        } else if (selection == CameraProperty.PictureStyle_4.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_4);
        } else if (selection == CameraProperty.PictureStyle_5.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_5);
        } else if (selection == CameraProperty.PictureStyle_6.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_6);
        } else if (selection == CameraProperty.PictureStyle_7.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_7);
        } else if (selection == CameraProperty.PictureStyle_8.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_8);
        } else if (selection == CameraProperty.PictureStyle_9.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_9);
        } else if (selection == CameraProperty.PictureStyle_Custom_1.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_1);
        } else if (selection == CameraProperty.PictureStyle_Custom_2.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_2);
        } else if (selection == CameraProperty.PictureStyle_Custom_3.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_3);
        } else if (selection == CameraProperty.PictureStyle_Custom_4.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_4);
        } else if (selection == CameraProperty.PictureStyle_Custom_5.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_5);
        } else if (selection == CameraProperty.PictureStyle_Custom_6.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_6);
        } else if (selection == CameraProperty.PictureStyle_Custom_7.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_7);
        } else if (selection == CameraProperty.PictureStyle_Custom_8.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_8);
        } else if (selection == CameraProperty.PictureStyle_Custom_9.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_9);
        } else if (selection == CameraProperty.PictureStyle_Custom_10.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_10);
        } else if (selection == CameraProperty.PictureStyle_Custom_11.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_11);
        } else if (selection == CameraProperty.PictureStyle_Custom_12.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_12);
        } else if (selection == CameraProperty.PictureStyle_Custom_13.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_13);
        } else if (selection == CameraProperty.PictureStyle_Custom_14.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_14);
        } else if (selection == CameraProperty.PictureStyle_Custom_15.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_15);
        } else if (selection == CameraProperty.PictureStyle_Custom_16.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_16);
        } else if (selection == CameraProperty.PictureStyle_Custom_17.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_17);
        } else if (selection == CameraProperty.PictureStyle_Custom_18.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_18);
        } else if (selection == CameraProperty.PictureStyle_Custom_19.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_19);
        } else if (selection == CameraProperty.PictureStyle_Custom_20.value) {
            return activity.getResources().getDrawable(R.drawable.ic_style_custom_20);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private static void noopHandler13(short result) {
    }

    private static void noopHandler14(short result) {
    }

    /**
     * Treats -3 and -1 as named modes. Otherwise the upper 16 bits are the numerator and the lower
     * 16 the denominator; the arithmetic shift makes a value with bit 31 set give a negative
     * numerator.
     */
    private String formatShutterSpeed(int val) {
        if (val == -3) {
            return "Time";
        }

        if (val == -1) {
            return "Bulb";
        }

        // high 16 bits numerator, low 16 bits denominator
        int denominator = val & 0xFFFF;
        int numerator = (val & 0xFFFF0000) >> 16;

        double exposure = (double) numerator / (double) denominator;

        // For fractions below one second it prints the reciprocal to one decimal place: 1/250
        // gives 10/0.004 = 2500, then 250.0, shown as "250". Longer exposures print the double
        // itself with a trailing quote, such as 30/10 giving 3.0".
        if (denominator > numerator) {
            String out = "" + Math.round(10.0 / exposure) / 10.0;

            if (out.endsWith(".0")) {
                out = out.substring(0, out.length() - 2);
            }
            return out;
        } else {
            return  exposure + "\"";
        }
    }

    private static void noopHandler15(short result) {
    }

    private String getWhiteBalanceText(int selection) {
        if (selection == CameraProperty.WhiteBalance_Auto.value) {
            return activity.getString(R.string.wb_auto);
        } else if (selection == CameraProperty.WhiteBalance_Sunny.value) {
            return activity.getString(R.string.wb_sunny);
        } else if (selection == CameraProperty.WhiteBalance_Fluorescent.value) {
            return activity.getString(R.string.wb_fluorescent);
        } else if (selection == CameraProperty.WhiteBalance_Incandescent.value) {
            return activity.getString(R.string.wb_incandescent);
        } else if (selection == CameraProperty.WhiteBalance_Flash.value) {
            return activity.getString(R.string.wb_flash);
        } else if (selection == CameraProperty.WhiteBalance_Cloudy.value) {
            return activity.getString(R.string.wb_cloudy);
        } else if (selection == CameraProperty.WhiteBalance_Shade.value) {
            return activity.getString(R.string.wb_shade);
        } else if (selection == CameraProperty.WhiteBalance_Kelvin.value) {
            return activity.getString(R.string.wb_kelvin);
        } else if (selection == CameraProperty.WhiteBalance_Preset.value) {
            return activity.getString(R.string.wb_preset);
        } else if (selection == CameraProperty.WhiteBalance_NaturalLightAuto.value) {
            return activity.getString(R.string.wb_natural_light_auto);
        }
        return "";
    }

    private static void noopHandler16(short result) {
    }

    private Drawable getWhiteBalanceIcon(int selection) {
        if (selection == CameraProperty.WhiteBalance_Auto.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_auto);
        } else if (selection == CameraProperty.WhiteBalance_Sunny.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_sunny);
        } else if (selection == CameraProperty.WhiteBalance_Fluorescent.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_fluorescent);
        } else if (selection == CameraProperty.WhiteBalance_Incandescent.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_incandescent);
        } else if (selection == CameraProperty.WhiteBalance_Flash.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_flash);
        } else if (selection == CameraProperty.WhiteBalance_Cloudy.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_cloudy);
        } else if (selection == CameraProperty.WhiteBalance_Shade.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_shade);
        } else if (selection == CameraProperty.WhiteBalance_Kelvin.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_kelvin);
        } else if (selection == CameraProperty.WhiteBalance_Preset.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_preset);
        } else if (selection == CameraProperty.WhiteBalance_NaturalLightAuto.value) {
            return activity.getResources().getDrawable(R.drawable.ic_wb_natural_light_auto);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    private static void noopHandler17(short result) {
    }

    /**
     * True when the listener's ISO selection is -1, the entry that getValueLabel shows as "A".
     */
    private boolean isBulbCapable() {
        return listener.getIsoSelection() == -1;
    }

    private static void noopResult(short result) {
    }

    /**
     * Callback for the -11869 write in onStartLiveView; a reply other than 0x2001 turns aeAllowed
     * off for good, and the listener is told the mode was set either way.
     */
    private void onExposureCompChanged(short result) {
        if (result != (short) 0x2001) {
            aeAllowed = false;
        }
        if (listener != null) {
            listener.onLiveViewModeSet();
        }
    }

    /**
     * Reached through lockAndRun after the camera goes idle; it ignores the result, clears
     * operationPending, and then runs the task when one was given.
     */
    private void finishBulbRelease(Runnable task, short result) {
        operationPending = false;
        if (task != null) {
            task.run();
        }
    }

    /**
     * Steps zoomIndex up by one before reading, so the write uses the next list entry. For
     * example, with a five-entry list and zoomIndex at 4 nothing happens. A null value list, which
     * means no zoom values are known, also returns.
     */
    private void onZoomInClicked(View view) {
        if (camera == null) return;

        ArrayList<Integer> migration = camera.getPropertyValues((short) 20488);

        if (migration == null) return;

        if (zoomIndex < migration.size() - 1) {
            showMessage("Zoom_T");
            int selection = migration.get( ++zoomIndex );
            camera.setProperty( (short) 20488/*zoom*/, selection, null );
        }
    }

    /**
     * Ends a bulb exposure. It sends the release operation, waits for the camera to go idle,
     * restores the saved shutter value, re-enables the controls, and finally runs
     * pendingCallback.
     */
    private Runnable bulbReleaseTask = new Runnable() {

        // Called from the handler after runAfter's delay or directly from pauseLiveView. It clears
        // bulbMode first, so touch handlers that run while the release is in flight do not treat
        // the press as a bulb exposure.
        @Override
        public void run() {
            if (camera == null) return;

            bulbMode = false;
            listener.onLiveViewStarted();

            // Operation -28148 with both parameters at 0; the restore work waits until the
            // whenIdle callback below.
            camera.sendOperation((short) -28148, 0, 0, null, false );

            camera.whenIdle(result ->
                    onShutterResult(result));
        }

        // Returns without restoring anything if the camera or listener is gone, so
        // operationPending and the bulb shutter value then stay as they are.
        private void onShutterResult(short result) {
            if (camera == null || !camera.isConnected())
                return;
            if (listener == null) return;

            // Turns the focus and recording controls back on, reversing what runAfter switched off
            // before the exposure.
            listener.onFocusChanged(true);
            listener.onRecordingChanged(true);
            operationPending = false;

            // restore the shutter speed saved before the bulb exposure
            camera.setProperty(getCurrentSettingId(), savedShutter, null);

            // Runs last, after the shutter restore write has been sent, so a chained task starts
            // from the saved shutter value.
            if (pendingCallback != null) {
                pendingCallback.run();
            }
        }
    };

    /**
     * Wrapped into runOnCamera's success path; it marks an operation as pending and defers the
     * task until the camera reports idle.
     */
    private void lockAndRun(Runnable task) {
        if (camera == null || !camera.isConnected())
            return;

        operationPending = true;
        camera.whenIdle( result ->
                finishBulbRelease(task, result));
    }

    /**
     * Mirror of onZoomInClicked: zoomIndex goes down by one first, and at index 0 nothing changes.
     */
    private void onZoomOutClicked(View view) {
        if (camera == null) return;

        ArrayList<Integer> migration = camera.getPropertyValues( (short) 20488 );

        if (migration == null) return;

        if (zoomIndex > 0) {
            showMessage("Zoom_W");
            int selection = migration.get( --zoomIndex );
            camera.setProperty( (short) 20488/*zoom*/, selection, null );
        }
    }

    private void clearOperationPending() {
        operationPending = false;
    }

    /**
     * Final step of requestFocusCallback; on 0x2001 it reports -11870 with value 1 to the
     * listener, and other results are dropped.
     */
    private void onFocusLocked(short result) {
        if (result == (short) 0x2001) {
            if (listener != null)
                listener.onPropertyValue((short) -11870, 1);
        }
    }

    /**
     * Completion of the subject branch of setSettingAsync. It passes the result on first, then
     * asks for focus updates, and clears operationPending 150 ms later. The callback is called
     * without a null check, so that branch needs one.
     */
    private void applyAfterSet(ValueCallback callback, short result) {
        callback.accept(result);
        requestFocusCallback();
        handler.postDelayed(() ->
                clearOperationPending(), 150);
    }

    /**
     * Posted from setFlashMode; the 1 passed with the hint is forwarded to showToast unchanged.
     */
    private void onFocusAssistTimeout() {
        if (listener != null) {
            listener.showToast(R.string.af_continuous_hint, 1);
        }
    }

    /**
     * Result of the 20484 write in onSelectionChanged; it enables the image format button based on
     * isValidRange and refreshes its icon through isInFocus.
     */
    private void onSettingSetResult(ValueAdapter active, ValueAdapter inactive, short result) {
        if (imageButton == null) return;

        imageButton.setEnabled(isValidRange(active, inactive));

        isInFocus();
    }

    /**
     * Reply to the -11792 descriptor request in requestExposureLock; on 0x2001 it writes 1 and
     * passes the callback to that write, otherwise it hands the failed reply to the callback
     * itself.
     */
    private void onExposureLockSet(ValueCallback callback, short result) {
        if (result == 0x2001) {
            if (camera != null)
                camera.setProperty((short) -11792, 1, callback);
        }
        else {
            if (callback != null)
                callback.accept(result);
        }
    }

    private static void noopHandler18(short result) {
    }

    /**
     * Last step of the lockFocus chain, run 500 ms after -28150 succeeds; it marks focusing as
     * pending and lets new operations start.
     */
    private void clearAutoFocusWait() {
        if (listener == null) return;

        focusPending = true;
        operationPending = false;
    }

    /**
     * Reached from startAutoFocusCycle once the camera is idle; it clears operationPending and
     * sets the capture count back to 1, undoing any count written by onTouchUp or setFocusArea.
     */
    private void onShutterRelease(short result) {
        operationPending = false;
        if (camera != null)
            camera.setProperty( (short) 20504/*capture count*/, 1, null );
    }

    /**
     * A 0x2001 reply waits 500 ms before clearAutoFocusWait; any other reply ends the chain at
     * once without setting focusPending.
     */
    private void onFocusAfterRelease(short result) {
        if (result == (short) 0x2001) {
            handler.postDelayed(() ->
                    clearAutoFocusWait(), 500);
        }
        else {
            operationPending = false;
        }
    }

    private void onAfAreaMode(short result) {
        if (result == 0x2001) {
            afInProgress = true;
        }
    }

    /**
     * Third step of lockFocus: on 0x2001 it removes the capture callback and sends -28150,
     * continuing in onFocusAfterRelease; a failure only clears operationPending.
     */
    private void onExposureLockResult(short result) {
        if (result == 0x2001) {
            if (camera != null && camera.isConnected()) {
                camera.setCaptureCallback(null);
                camera.sendSimpleOperation((short) -28150, result1 ->
                        onFocusAfterRelease(result1), false);
            }
        }
        else {
            operationPending = false;
        }
    }

    /**
     * Besides the message, it hides the ISO label and value but only makes the button invisible,
     * so the button still takes up layout space.
     */
    private void onIsoResult(short result) {
        if (activity == null) return;

        if (result != (short) 0x2001) {
            showMessage("Iso_Not_Supported");
            setViewVisibility(R.id.iso_label, View.GONE);
            setViewVisibility(R.id.iso_value, View.GONE);
            setViewVisibility(R.id.iso_button, View.INVISIBLE);
        }
    }

    private void sendCaptureCommand(ValueCallback callback) {
        if (camera != null) {
            camera.whenIdle(callback);
        }
    }

    private void onPictureStyleResult(short result) {
        if (result != 0x2001) {
            showMessage("Picstyle_Not_Supported");
        }
    }

    /**
     * Second step of lockFocus, called with the reply to the -11792 write. A failure is reported
     * with the hex-formatted result and ends the chain; success waits one second before waiting
     * for idle and calling onExposureLockResult.
     */
    private void onApplicationModeResult(ValueCallback callback, short result) {
        if (result != 0x2001) {
            reportError("set applicationmode failed", BufferAccessor.formatInt(result));
            operationPending = false;
            return;
        }

        handler.postDelayed(() ->
                sendCaptureCommand(callback), 1000);
    }

    private void onColorTempResult(short result) {
        if (result != 0x2001) {
            showMessage("Colortemp_Not_Supported");
        }
    }

    /**
     * Last step of the unlockFocus chain; the result is ignored.
     */
    private void clearExposureWait(short result) {
        operationPending = false;
    }

    private void onFocusMeteringResult(short result) {
        if (result != 0x2001) {
            showMessage("FocusMeteringMode_Not_Supported");
        }
    }

    /**
     * Reached after unlockFocus's one-second delay and idle wait; it writes 0 to -11792, reversing
     * requestExposureLock, and clears operationPending when that write answers.
     */
    private void onBulbSettled(short result) {
        if (camera == null || !camera.isConnected())
            return;

        requestBulbRelease(result1 ->
                clearExposureWait(result1));
    }

    private static void noopHandler19(short result) {
    }

    /**
     * Unlike sendCaptureCommand there is no null check here; it is only reached from
     * beginFocusBracket, which already uses camera.
     */
    private void sendBulbCommand(ValueCallback callback) {
        camera.whenIdle(callback);
    }

    /**
     * The only place that clears bracketingAvailable; nothing sets it back to true after the
     * constructor.
     */
    private void onBracketingResult(short result) {
        if (result != 0x2001) {
            showMessage("Bracketing_Not_Supported");
            bracketingAvailable = false;
        }
    }

    /**
     * First step of unlockFocus after the idle wait: it sends -28149, clears focusPending right
     * away, and posts the -11792 reset one second later.
     */
    private void beginFocusBracket(short result) {
        camera.sendSimpleOperation( (short) -28149, null, false );
        focusPending = false;

        ValueCallback callback = res -> onBulbSettled(res);

        handler.postDelayed(() -> sendBulbCommand(callback), 1000);
    }

    /**
     * Static so the constructor lambda can pass the device directly; it writes 1 only when the
     * descriptor answered 0x2001.
     */
    private static void onShutterSettle(CameraSession device, short result) {
        if (result == 0x2001) {
            device.setProperty((short) -12168, 1, null);
        }
    }

    private static void setCaptureCount(CameraSession device, short result) {
        device.setProperty( (short) 20504 /*capture count*/, 1, null );
    }

    /**
     * The value comes from isSimulationEnabled, which is protected and returns false here, so an
     * override decides what is written.
     */
    private void setSimulationFlag(CameraSession device, short result) {
        device.setProperty( (short) -12021, isSimulationEnabled() ? 1 : 0, null );
    }

    private void onAltShutterChanged(short result) {
        altShutterActive = result == 0x2001;
    }

    private void onAltIsoChanged(short result) {
        altIsoActive = result == 0x2001;
    }

    private void onExposureTimeResult(short result) {
        if (result != (short) 0x2001) {
            showMessage("Exptime_Not_Supported");
        }
    }

    private void onAltApertureChanged(short result) {
        altApertureActive = result == (short) 0x2001;
    }

    // shows the running capture count next to the anchor view while the timer ticks
    private void showZoomToast() {
        // Stops any earlier timer first, so only one capture-count tooltip sequence runs at a
        // time.
        cancelCountdown();
        (countdownTimer = new IntervalTimer(100L) {
            @Override
            public void onTick(long elapsed) {
                Activity current = NikonLiveViewPresenter.this.activity;
                if (current == null) return;

                View left = current.findViewById(R.id.capture_count_anchor);
                if (left == null)
                    return;

                // Shows one more capture for each 750 ms held, starting at 1. For example, 1600 ms
                // elapsed gives 1600/750 + 1 = 3, the same formula onTouchUp uses before it caps
                // the count at 10.
                long count = elapsed / 750L + 1L;
                showTooltip(left, "" + count, false, 500L);
            }
        }).start();
    }

    /**
     * Reads the shutter value through getCurrentSettingId, so it follows altShutterActive; -1 and
     * -2 count as busy, and a disconnected camera counts as not busy.
     */
    @Override
    public boolean isBusy() {
        boolean busy = false;
        if (camera != null && camera.isConnected()) {
            int state = camera.getPropertyValue(getCurrentSettingId());
            busy = state == -1/*bulb*/ || state == -2;
        }
        return busy;
    }

    /**
     * Writes 0 to -11792, the value that requestExposureLock sets to 1; it does not check camera
     * for null.
     */
    protected void requestBulbRelease(ValueCallback callback) {
        camera.setProperty((short) -11792, 0, callback);
    }

    @Override
    public short getShutterMode() {
        return (short) -12095;
    }

    /**
     * Safe to call with no timer created; a stopped timer stays assigned, and onTouchUp checks
     * isRunning rather than null.
     */
    public void cancelCountdown() {
        if (countdownTimer != null)
            countdownTimer.stop();
    }

    /**
     * Returns null when bracketing is unavailable. Otherwise it picks one of two fixed seven- or
     * six-entry lists, based on whether -12202 reads 0 or -1; camera must be non-null here.
     */
    @Override
    public ArrayList<Integer> getAvailableIsos() {

        ArrayList<Integer> isos = new ArrayList<>();

        if (!bracketingAvailable)
            return null;

        int state = camera.getPropertyValue((short) -12202);

        if (state == 0 || state == -1) {
            isos.add(-1);
            isos.add(0);
            isos.add(2);
            isos.add(3);
            isos.add(4);
            isos.add(6);
            isos.add(7);
        }
        else {
            isos.add(-1);
            isos.add(1);
            isos.add(3);
            isos.add(4);
            isos.add(5);
            isos.add(7);
        }

        return isos;
    }

    @Override
    public boolean isSupportedIso(int selection) {
        return selection == CameraProperty.Mode_A.value;
    }

    /**
     * Goes to -11784 only while the camera is playing and altAfAreaActive is set; the constructor
     * calls it before either can be true.
     */
    @Override
    public short getFallbackSetting() {
        if (isPlaying() && altAfAreaActive)
            return (short) -11784;

        return (short) -12195;
    }

    @Override
    public boolean isFlashReady(int selection) {
        return selection == CameraProperty.Mode_M.value;
    }

    /**
     * Pairs 20487 with -11863 the same way; getValueLabel formats values of whichever code this
     * returns with formatAperture.
     */
    @Override
    public short getIso() {
        if (isPlaying() && altApertureActive)
            return (short) -11863;

        return (short) 20487;
    }

    @Override
    public boolean trySetIso(int selection) {
        return selection == CameraProperty.Mode_S.value;
    }

    protected boolean isSimulationEnabled() {
        return false;
    }

    @Override
    public short getAperture() {
        return (short) -11791;
    }

    @Override
    public boolean trySetAperture(int selection) {
        return selection == CameraProperty.WhiteBalance_Kelvin.value;
    }

    /**
     * Buckets by inclusive upper bounds: up to 5, including zero and negatives, is lowest; 6 to 20
     * is low; 21 to 35 is medium; 36 to 80 is high; above 80 is highest. For example, 30 gives the
     * medium icon.
     */
    @Override
    public Drawable getIconFor(int distance) {
        if (distance <= 0) {
            return activity.getResources().getDrawable(R.drawable.ic_level_lowest);
        }
        if (distance <= 5) {
            return activity.getResources().getDrawable(R.drawable.ic_level_lowest);
        } else if (distance <= 20) {
            return activity.getResources().getDrawable(R.drawable.ic_level_low);
        } else if (distance <= 35) {
            return activity.getResources().getDrawable(R.drawable.ic_level_medium);
        } else if (distance <= 80) {
            return activity.getResources().getDrawable(R.drawable.ic_level_high);
        } else {
            return activity.getResources().getDrawable(R.drawable.ic_level_highest);
        }
    }

    @Override
    public boolean isLiveViewActive() {
        return aeAllowed;
    }

    /**
     * Always replaces the capture callback with an empty handler. Outside bulb mode it also marks
     * an operation as pending and waits for idle before onShutterRelease resets the capture count.
     */
    protected void startAutoFocusCycle() {
        camera.setCaptureCallback(result ->
                noopHandler18(result));

        if (!bulbMode) {
            operationPending = true;
            camera.whenIdle( result ->
                    onShutterRelease(result));
        }
    }

    @Override
    public short getFocusMode() {
        return 0x5001;
    }

    // steps the ISO against the exposure indicator, no further than 6400 when that value is listed
    protected void adjustIsoByExposure() {
        // Does nothing while afInProgress is set; isSettingAllowed takes the sendAfHalfPress path
        // in that case instead.
        if (camera == null) return;
        if (!camera.isConnected()) return;
        if (afInProgress) return;

        // Acts only when there is a nonzero indicator and the ISO selection is automatic, as
        // checked by isDefaultValue.
        if (exposureIndicator != 0 && isDefaultValue()) {
            short setting = getCurrentValue();
            ArrayList<Integer> values = camera.getPropertyValues(setting);
            if (values == null) return;

            int current = values.indexOf(camera.getPropertyValue(getCurrentValue()));
            // limit starts as the index of 6400, or the last index when 6400 is not listed.
            int limit = values.indexOf(6400);
            int target = 1;
            if (limit < 0) {
                limit = values.size() - 1;
            }
            if (current >= 0) {
                // Moves half the indicator against its sign, rounding toward zero. With values 100
                // to 12800 and the current value 800 at index 3, an indicator of 4 gives index 1
                // (200), and -6 gives index 6 (6400). With -10, index 8 is capped at 6, and with 8
                // the result is -1, which stays at index 1, so index 0 is never picked.
                int shifted = current - exposureIndicator / 2;
                if (shifted > 0) {
                    target = shifted;
                }
                if (target <= limit) {
                    limit = target;
                }
                // No write when the result matches the current index, such as an indicator of 1,
                // which halves to 0.
                if (limit != current) {
                    int selection = values.get(limit);
                    camera.setProperty(setting, selection, null);
                }
            }
        }
    }

    @Override
    public short getMeteringMode() { return (short) -28154; }

    public boolean isCompressionSettingActive() {
        return false;
    }

    @Override
    public short getDriveMode() {
        return (short) -12258;
    }

    /**
     * Returns the -12095 value while -12096 is nonzero, otherwise -1; setFocusArea writes both
     * properties.
     */
    @Override
    public int getBatteryLevel() {
        boolean result = camera.getPropertyValue( (short) -12096 ) != 0;
        return result ? camera.getPropertyValue( (short) -12095 ) : -1;
    }

    @Override
    public ArrayList<Integer> getAvailableApertures() {

        // Builds a new list of 31 fixed steps, from -5000 to 5000 in thirds (333 or 334 apart),
        // with zero in the middle.
        ArrayList<Integer> apertures = new ArrayList<>();
            apertures.add(-5000);
            apertures.add(-4666);
            apertures.add(-4333);
            apertures.add(-4000);
            apertures.add(-3666);
            apertures.add(-3333);
            apertures.add(-3000);
            apertures.add(-2666);
            apertures.add(-2333);
            apertures.add(-2000);
            apertures.add(-1666);
            apertures.add(-1333);
            apertures.add(-1000);
            apertures.add(-666);
            apertures.add(-333);
            apertures.add(0);
            apertures.add(333);
            apertures.add(666);
            apertures.add(1000);
            apertures.add(1333);
            apertures.add(1666);
            apertures.add(2000);
            apertures.add(2333);
            apertures.add(2666);
            apertures.add(3000);
            apertures.add(3333);
            apertures.add(3666);
            apertures.add(4000);
            apertures.add(4333);
            apertures.add(4666);
            apertures.add(5000);

        return apertures;
    }

    @Override
    public short getWhiteBalance() {
        return (short) -28479;
    }

    @Override
    public short getExposureComp() {
        return (short) 20499;
    }

    @Override
    public boolean isMovieRecording() {
        return simulateExposure;
    }

    /**
     * Returns 1 when there is no listener or live view is hidden; otherwise 10 when auto is true
     * and 5 when it is false.
     */
    @Override
    public int setBracketMode(boolean auto) {
        if (listener != null) {
            boolean manual = !listener.isLiveViewVisible();
            return manual ? 1 :
                    auto ? 10 : 5;
        }
        else  return 1;
    }

    /**
     * Switches to -11861 once onBulbStateChanged has set altExpCompActive and the camera is
     * playing; getValueLabel formats its values with formatZoomStep.
     */
    public short getExposureBiasSetting() {
        if (isPlaying() && altExpCompActive)
            return (short) -11861;

        return (short) 20496;
    }

    /**
     * Runs for each property value update. Most branches update state as side effects; only the
     * automatic-ISO value branch returns true, and every other path falls through to false.
     */
    @Override
    public boolean isSettingAllowed(short setting, int result) {

        // A change of -11866 can flip isPlaying and so change the codes the getters return; it
        // sets awaitingLiveView again and requests descriptors for both codes of each paired
        // setting, with empty handlers for the replies.
        if (setting == (short)-11866) {
            awaitingLiveView = true;

            camera.requestPropertyDesc( (short) 20487, result2 ->
                    noopHandler3(result2));

            camera.requestPropertyDesc( (short) -11863, result2 ->
                    noopHandler4(result2));

            camera.requestPropertyDesc( (short) -12032, result2 ->
                    noopHandler5(result2));

            camera.requestPropertyDesc( (short) -11864, result2 ->
                    noopHandler6(result2));

            camera.requestPropertyDesc( (short) 20495, result2 ->
                    noopHandler7(result2));

            camera.requestPropertyDesc( (short) -11862, result2 ->
                    noopHandler8(result2));

            camera.requestPropertyDesc( getFocusAreaMode(), result2 ->
                    noopHandler9(result2));

            camera.requestPropertyDesc( getFallbackSetting() /*focus metering area*/, result2 ->
                    noopHandler10(result2));
        }

        if (setting == (short) -12185) {
            Logger.log("angle: " + result);
        }

        if (setting == (short) -27618) {
            Logger.log("val: " + result);
        }

        // AF trigger 1 sets the ISO selection to -1, meaning automatic; any other value copies the
        // camera's current ISO value into the selection.
        if (setting == getAfTriggerSetting()) {
            if (result == 1) {
                listener.setIsoSelection(-1);
            }
            else {
                int iso = camera.getPropertyValue( getCurrentValue() );
                listener.setIsoSelection(iso);
            }
        }

        // Only while the ISO selection is automatic: a negative value either triggers the AF
        // half-press or moves ISO by the exposure indicator, and a non-negative value is forwarded
        // to the listener under code -251.
        if (setting == getCurrentValue() && isBulbCapable()) {
            if (result < 0) {
                if (afInProgress)
                    sendAfHalfPress();
                else {
                    adjustIsoByExposure();
                }
            }
            else {
                listener.onPropertyValue((short) -251, result);
            }
            return true;
        }

        if (setting == -251) {
            listener.scheduleRefresh(500);
        }

        if (setting == (short) 20483) {
            isInFocus();
        }

        // A nonzero -12096 sets the capture count to 3 and zero sets it to 1, the same pairing
        // setFocusArea writes.
        if (setting == (short) -12096) {
            boolean created = camera.getPropertyValue( (short)-12096) != 0;
            if (created) {
                camera.setProperty( (short) 20504 /*capture count*/, 3, null );
            }
            else {
                camera.setProperty( (short) 20504 /*capture count*/, 1, null );
            }

            listener.refreshBracketing();
        }

        // Both prohibit conditions are passed to reportError with their value; a -12124 value of 0
        // also ends a pending focus.
        if (setting == (short)-12124) {
            reportError("MovRecProhibitCondition", "" + result);
            if (result == 0 && focusPending)
                focusPending = false;
        }

        if (setting == (short)-11868) {
            reportError("LiveViewProhibitCondition", "" + result);
        }

        // getSelfTimer returns 20494. A change resets the exposure indicator and requests
        // descriptors for the paired codes again, with empty handlers for the replies.
        if (setting == getSelfTimer()) {
            exposureIndicator = 0;

            camera.requestPropertyDesc( (short) 20487, result2 ->
                    noopHandler11(result2));
            camera.requestPropertyDesc( (short) -11863, result2 ->
                    noopHandler12(result2));
            camera.requestPropertyDesc( (short) -12032, result2 ->
                    noopHandler13(result2));
            camera.requestPropertyDesc( (short) -11864, result2 ->
                    noopHandler14(result2));
            camera.requestPropertyDesc( (short) 20495, result2 ->
                    noopHandler15(result2));
            camera.requestPropertyDesc( (short) -11862, result2 ->
                    noopHandler16(result2));
            camera.requestPropertyDesc( (short)-11857, result2 ->
                    noopHandler17(result2));
            camera.requestPropertyDesc( (short) -11784, result2 ->
                    noopResult(result2));
        }

        if (setting != getCurrentSettingId() && setting != getIso()) {
            getCurrentValue();
        }

        // The cast to byte sign-extends the low byte, so 0xFD arrives as -3.
        if (setting == (short) -11855 /*ExposureIndicateStatus*/) {
            // the low byte holds the signed exposure indicator
            byte newVal = (byte) (result & 0xFF);

            Logger.log("ExposureIndicateStatus: " + newVal );

            exposureIndicator = newVal;

            // With auto ISO on, half the indicator is added to the listener's offset, rounding
            // toward zero: -3 adds -1, and 1 adds nothing.
            if (listener.isAutoIsoEnabled()) {
                listener.setIsoOffset(listener.getIsoOffset() + newVal / 2);
            }
            else {
                // Reads exposure compensation through getExposureBiasSetting, so the value follows
                // altExpCompActive.
                short exp = (short) camera.getPropertyValue( getExposureBiasSetting() );

                // Scales compensation into a zone by integer division: 667 gives 4002/1000 = 4,
                // while 100 gives 600/1000 = 0, which matches neither sign test below.
                int zone = (exp * 6) / 1000;

                // drop the indicator when it points the same way as the exposure compensation
                if (exp != 0 && ((zone > 0 && exposureIndicator > 0 || zone < 0 && exposureIndicator < 0)))
                    exposureIndicator = 0;
            }

            // Runs after the indicator may have been cleared above, and only while ISO is
            // automatic and no AF is in progress.
            if (isBulbCapable() && !afInProgress)
                adjustIsoByExposure();
        }

        return false;
    }

    /**
     * Uses the same packed fraction as formatShutterSpeed, multiplied by 1000. For example, 1/250
     * gives 1000/250 = 4, and 30/10 gives 3000. Time (-3) and Bulb (-1) give 0.
     */
    @Override
    public int getShotsRemaining() {
        int remaining;

        int val = camera.getPropertyValue( getCurrentSettingId() );

        if (val == -3) {
            remaining = 0;
        }
        else if (val == -1) {
            remaining = 0;
        }
        else {
            int denominator = val & 0xFFFF;
            int numerator = (val & 0xFFFF0000) >> 16;

            remaining =  (numerator * 1000) / denominator;
        }

        return remaining;
    }

    /**
     * Runs when a property's value range arrives. For each known code it enables or disables the
     * matching button based on the descriptor's marker, and it updates the fields that depend on
     * ranges. It always returns false.
     */
    @Override
    public boolean isSettingListAllowed(short setting, ArrayList<Integer> range) {
        if (setting == (short) -27618) {
            Logger.log("list: " + range.size());
        }

        if (setting == getCurrentValue()) {
            if (!camera.getPropertyDesc( getCurrentValue() ).hasMarker()) {
                showMessage("cannot set Iso");
                setViewEnabled(R.id.iso_button, false);
            }
            else {
                // Adds -1 at the front of the ISO range when automatic ISO or AF is active, the
                // range has more than two entries and 0 is not in it; this changes the caller's
                // list in place.
                if ((listener.isAutoIsoEnabled() || afInProgress) &&
                        range.size() > 2 && !range.contains(0)) {
                    range.add(0, -1);

                    if (afInProgress) {
                        if (camera.getPropertyValue( getAfTriggerSetting()) == 1) {
                            listener.setIsoSelection(-1);
                        }
                    }
                    else {
                        int iso = camera.getPropertyValue( getCurrentValue() );
                        listener.setIsoSelection(iso);
                    }
                }
                setViewEnabled(R.id.iso_button, true);
            }
        }

        // Shows both zoom buttons and resyncs zoomIndex to the camera's current zoom value, using
        // 0 when that value is not in the list.
        if (setting == (short) 20488 && camera.getPropertyDesc((short) 20488).hasMarker()) {
            showMessage("can set focallength");
            setViewVisibility( R.id.zoom_out_button, View.VISIBLE );
            setViewVisibility( R.id.zoom_in_button, View.VISIBLE );

            ArrayList<Integer> migration = camera.getPropertyValues( (short) 20488 );
            int current = camera.getPropertyValue( (short) 20488 );
            zoomIndex = migration.indexOf(current);

            if (zoomIndex < 0) {
                zoomIndex = 0;
            }
        }

        if ( setting == (short) 20484 /*compression setting*/) {
            if (!camera.getPropertyDesc( (short) 20484 ).hasMarker()) {
                showMessage("cannot set CompressionSetting");
                setViewEnabled(R.id.image_format_button, false);
            }

            // Restricted when the range has more than 6 entries and lacks 6, or has 10 or more.
            // For example, 7 entries without 6, or any 10 entries, give true; 7 entries including
            // 6 give false.
            compressionRestricted = (range.size() > 6 && !range.contains(6)) || range.size() >= 10;

            // Exact ranges override the size rule: {0,1,2} forces false, and {0,1,2,3,4,5} forces
            // true, even though six entries alone would not.
            if (range.size() == 3 && range.contains(0) && range.contains(1) && range.contains(2)) {
                compressionRestricted = false;
            }

            if (range.size() == 6 && range.contains(0) && range.contains(1) && range.contains(2) && range.contains(3) && range.contains(4) && range.contains(5)) {
                compressionRestricted = true;
            }

            listener.refreshImageFormat();
        }

        if (setting == (short) 20483 /*image size*/) {
            if (!camera.getPropertyDesc( (short) 20483 ).hasMarker()) {
                showMessage("cannot set ImageSize");
                setViewEnabled(R.id.image_size_button, false);
            }

            listener.refreshImageSize();
        }

        if (setting == getIso()) {
            if (!camera.getPropertyDesc(getIso()).hasMarker()) {
                showMessage("cannot set Aperture");
                setViewEnabled(R.id.aperture_button, false);
            }
            else {
                setViewEnabled(R.id.aperture_button, true);
            }
        }

        if (setting == getCurrentSettingId()) {
            ValueRecord info = camera.getPropertyDesc( getCurrentSettingId() );
            // Requires both the descriptor marker and more than two range entries; a null range
            // gives false without being dereferenced.
            shutterSettable = info.hasMarker() && range != null && range.size() > 2;

            if (!info.hasMarker()) {
                showMessage("cannot set Shutter");
                setViewEnabled(R.id.shutter_button, false);
            }
            else {
                setViewEnabled(R.id.shutter_button, true);
            }
        }

        if (setting == getExposureBiasSetting() && !camera.getPropertyDesc( getExposureBiasSetting() ).hasMarker()) {
            showMessage("cannot set ExposureCompensation");
            setViewEnabled(R.id.exposure_comp_button, false);
        }

        if (setting == getFocusAreaMode() && !camera.getPropertyDesc( getFocusAreaMode() ).hasMarker()) {
            showMessage("cannot set Metering");
            setViewEnabled(R.id.metering_button, false);
        }

        if (setting == getExposureComp() && !camera.getPropertyDesc( getExposureComp() ).hasMarker()) {
            showMessage("cannot set DriveMode");
            setViewEnabled(R.id.drive_mode_button, false);
        }

        if (setting == getMode()) {
            if (!camera.getPropertyDesc( getMode() ).hasMarker()) {
                showMessage("cannot set WhiteBalance");
                setViewEnabled(R.id.white_balance_selector, false);
            }
        }

        if (setting == getMeterMode()) {
            if (!camera.getPropertyDesc( getMeterMode() ).hasMarker()) {
                showMessage("cannot set PicStyle");
                setViewEnabled(R.id.picture_style_button, false);
            }
        }

        if (setting == getFallbackSetting()) {
            if (!camera.getPropertyDesc( getFallbackSetting() ).hasMarker()) {
                showMessage("cannot set afarea");
                setViewEnabled(R.id.af_area_button, false);
            }
        }

        return false;
    }

    public short getAfTriggerSetting() {
        if (isPlaying() && altFocusActive)
            return (short) -12115;

        return (short) -12204;
    }

    @Override
    public short getPictureStyle() {
        if (isPlaying() && altPictureStyleActive)
            return (short) -11782;

        return (short) 20490;
    }

    /**
     * Loads both adapters from the camera's current compression and image size values; these are
     * the same codes getIsoList and getApertureList build their adapters over.
     */
    @Override
    public void swapSelection(ValueAdapter active, ValueAdapter inactive) {
        active.setSelectedValue( camera.getPropertyValue( (short) 20484 /*compression setting*/ ) );
        inactive.setSelectedValue( camera.getPropertyValue( (short) 20483 /*image size*/ ) );
    }

    @Override
    public float getZoomScale() {
        return 5.5f;
    }

    /**
     * Only a nonzero indicator with simulation on changes the frame. A positive indicator of 2
     * gives gain 1.2 and shift 6; a negative one of -4 keeps gain 1 and shifts by -12, so dark
     * corrections only subtract.
     */
    @Override
    public Bitmap processPreview(Bitmap current) {
        int diff = exposureIndicator;

        if (diff != 0 && simulateExposure) {
            float gain = diff >= 0 ? 1 + diff / 10.f : 1;
            current = applyExposureFilter(current, gain, (float) diff * 3);
        }
        return current;
    }

    @Override
    public short getExposureMode() {
        return (short) 20484;
    }

    /**
     * Writes 0 to -11869, the value setFlashMode uses for modes other than 1 and 2;
     * onExposureCompChanged handles the reply.
     */
    @Override
    public void onStartLiveView() {
        camera.setProperty((short) -11869, 0, result ->
                onExposureCompChanged(result) );
    }

    @Override
    public short getCurrentValue() {
        if (isPlaying() && altIsoActive)
            return (short) -11862;

        return (short) 20495; /*iso*/
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Queries -11868 so isSettingAllowed can report that condition, runs the base version, and
     * then reports -11870 once the camera is idle, through onFocusLocked.
     */
    @Override
    public void requestFocusCallback() {
        if (camera == null || !camera.isConnected()) return;

        camera.queryProperty((short) -11868);
        super.requestFocusCallback();
        camera.whenIdle(result ->
                onFocusLocked(result));
    }

    @Override
    public short getFocusAreaMode() {
        if (isPlaying() && altMeteringActive)
            return (short) -11857;

        return (short) 20491;
    }

    @Override
    public void setFlashMode(int mode) {
        // The hint is posted only on a change from 0 to 1 when the value of the getPictureStyle
        // code matches FocusMode_AFC.
        if (halfPressState == 0 && mode == 1 && isContinuousAf( camera.getPropertyValue( getPictureStyle() ) )) {
            handler.post(() ->
                    onFocusAssistTimeout());
        }

        halfPressState = mode;

        // Maps mode 1 to 4, mode 2 to 5, and anything else to 0 on -11869.
        if (mode == 1) {
            camera.setProperty( (short) -11869, 4, null );
        }
        else if (mode == 2) {
            camera.setProperty( (short) -11869, 5, null );
        }
        else {
            camera.setProperty( (short) -11869, 0, null );
        }
    }

    @Override
    public short getZoomPosition() {
        return (short) -11866;
    }

    @Override
    public void setFocusPoint(int x, int y) {
        camera.sendOperation( (short) -28155, x, y, null, false );
    }

    /**
     * U1, U2 and U3 share one user icon; modes not listed fall back to the unknown icon.
     */
    public Drawable getModeIcon(int mode) {
        if (mode == CameraProperty.Mode_M.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_m);
        }
        else if (mode == CameraProperty.Mode_A.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_a);
        }
        else if (mode == CameraProperty.Mode_S.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_s);
        }
        else if (mode == CameraProperty.Mode_P.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_p);
        }
        else if (mode == CameraProperty.Mode_AutoFlashOff.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_auto_flash_off);
        }
        else if (mode == CameraProperty.Mode_Child.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_child);
        }
        else if (mode == CameraProperty.Mode_Landscape.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_landscape);
        }
        else if (mode == CameraProperty.Mode_Portrait.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_portrait);

        } else if (mode == CameraProperty.Mode_NightPortrait.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_night_portrait);
        } else if (mode == CameraProperty.Mode_Macro.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_macro);
        } else if (mode == CameraProperty.Mode_Sport.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_sport);
        } else if (mode == CameraProperty.Mode_Auto.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_auto);
        } else if (mode == CameraProperty.Mode_Effects.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_effects);
        } else if (mode == CameraProperty.Mode_Scene.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_scene);
        } else if (mode == CameraProperty.Mode_U1.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_user);
        } else if (mode == CameraProperty.Mode_U2.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_user);
        } else if (mode == CameraProperty.Mode_U3.value) {
            return activity.getResources().getDrawable(R.drawable.ic_mode_user);
        }
        return activity.getResources().getDrawable(R.drawable.ic_unknown);
    }

    @Override
    public short getMeterMode() {
        return (short) -11776;
    }

    /**
     * Negative coordinates act as flags. With both negative, nothing happens. With only y
     * negative, -12096 becomes 0 and the count 1, and it returns before writing -12095. With only
     * x negative, -12096 becomes 1 and the count 3. With both non-negative, only -12095 is set to
     * y.
     */
    @Override
    public void setFocusArea(int x, int y) {
        if (x < 0 && y < 0) return;
        if (x >= 0 && y < 0) {
            camera.setProperty((short) -12096, 0, null);
            camera.setProperty( (short) 20504, 1, null);
            return;
        }
        if (x < 0 && y >= 0) {
            camera.setProperty( (short) -12096, 1, null );
            camera.setProperty( (short) 20504, 3, null);
        }

        camera.setProperty((short) -12095, y, null);
    }

    @Override
    public short getSelfTimer() {
        return (short) 20494;
    }

    /**
     * Persists the setting right away through apply, so the constructor of a later instance reads
     * the same value.
     */
    @Override
    public void setLiveViewOn(boolean on) {
        simulateExposure = on;
        preferences.edit().putBoolean("nikon_expsim", on).apply();
    }

    /**
     * Checks codes in a fixed order and the first match wins, so a code returned by two getters
     * gets the earlier formatter. Codes not handled here are looked up in CameraProperty.byCode.
     */
    @Override
    public String getValueLabel(short setting, int selection) {
        if (setting == getCurrentSettingId()) {
            return formatShutterSpeed(selection);
        } else if (setting == getIso()) {
            return formatAperture(selection);
        } else if (setting == getExposureBiasSetting()) {
            return formatZoomStep(selection);
        } else if (setting == getCurrentValue()) {
            return selection == -1 ? "A" : "" + selection;
        } else if (setting == getExposureComp() /*drivemode*/) {
            return getDriveModeText(selection);
        } else if (setting == getFocusAreaMode()) {
            return getMeteringText(selection);
        }
        else if (setting == (short) -11776) {
            return getPictureStyleText(selection);
        }
        else if (setting == getMode()) {
            return getWhiteBalanceText(selection);
        }
        else if (setting == getFallbackSetting()) {
            return getFocusAreaText(setting, selection);
        }
        else if (setting == 20484 /*compression setting*/) {
            return compressionRestricted || isCompressionSettingActive() ? getImageFormatNewText(selection) : getImageFormatText(selection);
        }
        else if (setting == -12258) {
            if (CameraProperty.byCode.get(setting).containsKey(selection)) {
                return CameraProperty.byCode.get(setting).get(selection).label;
            }
            return "" + selection;
        }
        else {
            // A code missing from byCode prints the raw number; a known code with an unknown value
            // is reported with both hex-formatted and also prints the raw number.
            Hashtable<Integer,CameraProperty> props = CameraProperty.byCode.get(setting);

            if (props == null)
                return "" + selection;

            if (!props.containsKey( selection )) {
                reportError("Property Not Found", BufferAccessor.formatInt(setting) + " " + BufferAccessor.formatInt(selection));
                return "" + selection;
            }

            return props.get( selection ).label;
        }
    }

    /**
     * Does nothing unless operation -28156 is supported. Negative settings send direction 1 and
     * positive ones direction 2, with step 10, 50 or 200 for magnitudes 1, 2 and 3. Zero or larger
     * magnitudes send no operation but still wait for idle before calling the callback.
     */
    @Override
    public void setAsync(int setting, ValueCallback callback) {
        if (!isOverlayOn()) return;

        if (setting == -3) {
            camera.sendOperation((short) -28156, 1, 200, null, false);
        }
        if (setting == -2) {
            camera.sendOperation((short) -28156, 1, 50, null, false);
        }
        if (setting == -1) {
            camera.sendOperation((short) -28156, 1, 10, null, false);
        }
        if (setting == 3) {
            camera.sendOperation((short) -28156, 2, 200, null, false);
        }
        if (setting == 2) {
            camera.sendOperation((short) -28156, 2, 50, null, false);
        }
        if (setting == 1) {
            camera.sendOperation((short) -28156, 2, 10, null, false);
        }

        camera.whenIdle(callback);
    }

    /**
     * Checks codes in a fixed order like getValueLabel. Picture style values become a drawable of
     * their text label, and codes not handled here get the unknown icon.
     */
    @Override
    public Drawable getValueIcon(short setting, int selection) {
        if (setting == getExposureComp()) {
            return getDriveModeIcon(selection);
        }
        else if (setting == getFocusAreaMode()) {
            return getMeteringIcon(selection);
        } else if (setting == (short) -11776) {
            return getPictureStyleIcon(selection);
        } else if (setting == getMode()) {
            return getWhiteBalanceIcon(selection);
        } else if (setting == 20484 /*compression setting*/) {
            return compressionRestricted || isCompressionSettingActive() ? getImageFormatNewIcon(selection) : getImageFormatIcon(selection);
        } else if (setting == 20483 /*image size*/) {
            return getImageSizeIcon(selection);
        } else if (setting == getSelfTimer()) {
            return getModeIcon(selection);
        }
        else if (setting == getPictureStyle()) {
            return createLabelDrawable( getValueLabel(setting, selection) );
        }
        else if (setting == getFallbackSetting()) {
            return getFocusAreaIcon(setting, selection);
        }
        else {
            return activity.getResources().getDrawable(R.drawable.ic_unknown);
        }
    }

    @Override
    public short getCurrentSettingId() {
        if (isPlaying() && altShutterActive)
            return (short) -11864;

        return (short) -12032;
    }

    protected boolean isContinuousAf(int pictureStyle) {
        return pictureStyle == CameraProperty.FocusMode_AFC.value;
    }

    /**
     * Starts a chain: write 1 to -11792, wait one second, wait for idle, send -28150, wait 500 ms,
     * and set focusPending. operationPending stays true until a step fails or the chain finishes.
     */
    @Override
    public void lockFocus() {
        if (camera == null || !camera.isConnected()) return;

        ValueCallback exposureCallback = result ->
                onExposureLockResult(result);

        camera.queryProperty((short) -12124);

        operationPending = true;
        requestExposureLock( result ->
                onApplicationModeResult(exposureCallback, result) );
    }

    @Override
    public short getMode() {
        return (short) 20485;
    }

    /**
     * Starts the reverse chain once idle: send -28149, clear focusPending, wait one second, write
     * 0 to -11792, and clear operationPending when the write answers.
     */
    @Override
    public void unlockFocus() {
        if (camera == null || !camera.isConnected()) return;

        operationPending = true;
        camera.whenIdle( result ->
                beginFocusBracket(result) );
    }

    @Override
    public boolean isCameraReady() {
        return true;
    }

    @Override
    public void onTouchDown(MotionEvent event) {
    }

    @Override
    public boolean isAfLocked() {
        return true;
    }

    @Override
    public boolean supportsZoom() {
        return isDefaultValue();
    }

    @Override
    public void onTouchMove(MotionEvent event) {
    }

    @Override
    public boolean isMovieMode() {
        return camera.supportsOperation( (short) -28155 );
    }

    /**
     * Only acts during bulb mode: it cancels the scheduled release, drops the pending task so it
     * is not chained, and runs the release right away.
     */
    @Override
    public void pauseLiveView() {
        if (!bulbMode) return;

        handler.removeCallbacks(bulbReleaseTask);

        pendingCallback = null;
        bulbReleaseTask.run();
        listener.onLiveViewStarted();
    }

    /**
     * Start of a shutter press. A shutter reading of -1 starts a bulb exposure, but only when
     * operation -28148 is supported. Otherwise continuous drive modes start the capture-count
     * tooltip, unless -12096 is above zero.
     */
    @Override
    public void clearOverlay() {
        if (camera == null || !camera.isConnected()) return;

        bulbMode = camera.getPropertyValue(getCurrentSettingId()) == -1;

        // Returns with bulbMode still true when -28148 is unsupported, so onTouchUp later takes
        // its bulb branch and clears it.
        if (bulbMode && !hasFlash()) return;

        if (bulbMode) {
            // Saved before any change, so it holds the current shutter value (-1 here);
            // bulbReleaseTask writes it back.
            savedShutter = camera.getPropertyValue(getCurrentSettingId());
            listener.startBulbTimer();

            startAutoFocusCycle();
        }
        else {
            int selection = camera.getPropertyValue( getExposureComp() );

            boolean afterCapture = selection == CameraProperty.DriveMode_ContH.value ||
                    selection == CameraProperty.DriveMode_ContL.value ||
                    selection == CameraProperty.DriveMode_QuietCont.value ||
                    selection == CameraProperty.DriveMode_ContH_Plus.value;
            boolean oneTime = camera.getPropertyValue( (short) -12096) > 0;

            if (!oneTime && afterCapture) {
                lastCaptureTime = System.currentTimeMillis();
                showZoomToast();
            }
        }
    }

    /**
     * End of a press. In bulb mode it sends -28148 when supported and clears bulbMode. Otherwise a
     * running tooltip timer turns the hold time into a capture count capped at 10; for example,
     * 2000 ms gives 2000/750 + 1 = 3. It then waits for idle and resets the count to 1.
     */
    @Override
    public void onTouchUp(MotionEvent event) {
        if (bulbMode) {
            if (hasFlash())
                camera.sendOperation((short) -28148, 0, 0, null, false);

            bulbMode = false;
            listener.onLiveViewStarted();
        }
        else {
            if (countdownTimer != null && countdownTimer.isRunning()) {
                long finish = System.currentTimeMillis();
                long elapse = finish - lastCaptureTime;

                cancelCountdown();

                long cusomtCount = Math.min(10, (elapse) / 750 + 1);
                Logger.log("set captures to: " + cusomtCount);

                camera.setProperty((short) 20504/*capture count*/, (int) cusomtCount, null);
            }
            startAutoFocusCycle();
        }
    }

    /**
     * With AF in progress, automatic means the AF trigger property reads 1; otherwise it means the
     * listener's ISO selection is -1.
     */
    @Override
    public boolean isDefaultValue() {
        return afInProgress ? camera.getPropertyValue(getAfTriggerSetting()) == 1 : listener.getIsoSelection() == -1;
    }

    /**
     * In bulb mode it ends the exposure like onTouchUp. Otherwise it reads the shutter and, when
     * it is -1 and -28148 is supported, starts a bulb exposure before the capture cycle; without
     * that support it clears bulbMode and returns.
     */
    @Override
    public void onTouchCancel(MotionEvent event) {
        if (bulbMode) {
            if (hasFlash())
                camera.sendOperation((short) -28148, 0, 0, null, false);

            bulbMode = false;
            listener.onLiveViewStarted();
        }
        else {
            bulbMode = camera.getPropertyValue(getCurrentSettingId()) == -1;

            if (bulbMode && !hasFlash()) {
                bulbMode = false;
                return;
            }
            if (bulbMode) {
                savedShutter = camera.getPropertyValue(getCurrentSettingId());
                listener.startBulbTimer();
            }
            startAutoFocusCycle();
        }
    }

    @Override
    public boolean isAeLocked() {
        return bracketingAvailable;
    }

    /**
     * Writes 0 to the AF trigger code, the reverse of the 1 written by sendAfHalfPress, and only
     * while afInProgress is set.
     */
    @Override
    public void onLiveViewHidden() {
        if (camera == null || !camera.isConnected()) return;
        if (!afInProgress) return;

        camera.setProperty(getAfTriggerSetting(), 0, null);
    }

    public boolean hasLiveView() {
        return true;
    }

    /**
     * Timed bulb exposure with delay in seconds: it saves the shutter, switches it to -1, turns
     * off focus and recording controls, and schedules bulbReleaseTask 350 ms after the delay. For
     * example, a delay of 30 gives 30350 ms.
     */
    @Override
    public void runAfter(int delay, Runnable task) {
        savedShutter = camera.getPropertyValue(getCurrentSettingId());
        camera.setProperty(getCurrentSettingId(), -1, null); // switch to bulb
        camera.setCaptureCallback(null);
        operationPending = true;
        pendingCallback = task;
        bulbMode = true;

        listener.onFocusChanged(false);
        listener.onRecordingChanged(false);

        listener.startBulbTimer();

        handler.postDelayed(bulbReleaseTask, delay * 1000 + 350);
    }

    /**
     * True when -1 is among the shutter code's allowed values, not when a bulb exposure is
     * running.
     */
    @Override
    public boolean isBulbActive() {
        boolean active = false;
        if (camera != null && camera.isConnected()) {
            ArrayList<Integer> values = camera.getPropertyValues( getCurrentSettingId() );
            active = values != null && values.contains(-1);
        }
        return active;
    }

    /**
     * Sends -28153 when supported, or 4110 otherwise, and the callback passes itself back as the
     * callback of the retry. It keeps retrying until a 0x2001 reply runs lockAndRun, or a 0x200C
     * or 0x2013 reply or a null camera stops it.
     */
    @Override
    public void runOnCamera(Runnable task) {

        Runnable action = () ->
                lockAndRun(task);

        // This local shadows the listener field inside runOnCamera; the field stays unchanged.
        ValueCallback listener = new ValueCallback() {
            @Override
            public void accept(short result) {
                if (result == (short) 0x2001)
                    action.run();
                else if (camera == null) return;
                else if (result == (short) 0x200C ||
                        result == (short) 0x2013)
                    ; // no retry for these results
                else if (camera.supportsOperation((short) -28153)) {
                    camera.sendOperation((short) -28153, -1, 0, this, false);
                }
                else {
                    camera.sendSimpleOperation((short) 4110, this, false);
                }
            }
        };

        if (camera != null && camera.isConnected()) {
            if (camera.supportsOperation((short) -28153)) {
                camera.sendOperation((short) -28153, -1, 0, listener, false);
            }
            else {
                camera.sendSimpleOperation((short) 4110, listener, false);
            }
        }
    }

    /**
     * Support for operation -28148 is what decides whether bulb presses can start and whether the
     * release is sent on touch up or cancel.
     */
    public boolean hasFlash() {
        return camera != null && camera.isConnected() && camera.supportsOperation( (short) -28148 );
    }

    /**
     * Reads the compression value and swaps the button icon only when it differs from
     * lastImageFormat; it returns true only when the icon was replaced.
     */
    @Override
    public boolean isInFocus() {
        if (imageButton == null) return false;

        int format = camera.getPropertyValue( (short) 20484 /*compression setting*/ );
        if (lastImageFormat != format) {
            lastImageFormat = format;

            if (!compressionRestricted && !isCompressionSettingActive()) {
                imageButton.setImageDrawable(getImageFormatIcon(format));
            }
            else {
                imageButton.setImageDrawable(getImageFormatNewIcon(format));
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the value directly, unless live view is visible and isFocusMeteringSubject matches.
     * In that case it marks an operation as pending, asks for focus updates, and finishes in
     * applyAfterSet.
     */
    @Override
    public void setSettingAsync(short setting, int index, ValueCallback callback) {
        if (   !listener.isLiveViewVisible() || !isFocusMeteringSubject( setting, index ) ) {
            camera.setProperty(setting, index, callback);
        }
        else {
            operationPending = true;
            requestFocusCallback();

            camera.setProperty(setting, index, result -> applyAfterSet(callback, result));
        }
    }

    @Override
    public boolean isFocusing() {
        return focusPending;
    }

    /**
     * Always writes the compression choice, but skips the image size write when that choice is 4;
     * the compression reply refreshes the button in onSettingSetResult.
     */
    @Override
    public void onSelectionChanged(ValueAdapter active, ValueAdapter inactive) {
        if (camera == null || !camera.isConnected()) return;

        camera.setProperty((short) 20484 /*compression setting*/, active.getSelectedValue(), result ->
                onSettingSetResult(active, inactive, result));
        if (active.getSelectedValue() != 4) {
            camera.setProperty((short) 20483 /*image size*/, inactive.getSelectedValue(), null);
        }
    }

    /**
     * Stops the timer and drops the task, button and preferences before the base release, so later
     * callbacks that check imageButton return early.
     */
    @Override
    public void release() {
        cancelCountdown();
        pendingCallback = null;
        imageButton = null;
        preferences = null;

        super.release();
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public void onRangeChanged(ValueAdapter active, ValueAdapter inactive) {
        onSelectionChanged(active, inactive);
    }

    @Override
    public boolean isSelfTimerOn() {
        return true;
    }

    @Override
    public boolean isValidRange(ValueAdapter active, ValueAdapter inactive) {
        return active != null && inactive != null && active.getItemCount() > 0 || inactive.getItemCount() > 0;
    }

    /**
     * Matches the Subject value only on code -12195, but matches code 20508 for any value.
     */
    protected boolean isFocusMeteringSubject(short setting, int result) {
        return setting == (short) -12195 && result == CameraProperty.StillFocusMetering_Subject.value ||
                setting == 20508;
    }

    /**
     * All conditions must hold: connected, -28150 supported, and either the camera reports live
     * view ready or allowsFocusAssist is false. While awaitingLiveView is set, -11866 must also
     * read 1.
     */
    @Override
    public boolean isPlaying() {
        return camera != null && camera.isConnected() && camera.supportsOperation( (short) -28150 ) &&
                (camera.isLiveViewReady() || !(allowsFocusAssist())) &&
                (!awaitingLiveView || camera.getPropertyValue((short) -11866) == 1);
    }

    protected boolean allowsFocusAssist() {
        return true;
    }

    @Override
    public boolean isSettingSupported(short setting, int result) {
        return setting == (short) -11870 && result == 0;
    }

    /**
     * Resets the icon and drive trackers to -1 and zoomIndex to 0 and requests the zoom descriptor
     * again. It also sets click handlers on the zoom buttons and clears their touch listeners, so
     * a tap only steps zoomIndex.
     */
    public void bindViews() {
        if (activity == null) return;

        imageButton = (ImageButton) activity.findViewById(R.id.image_format_button);

        lastDriveMode = -1;
        lastImageFormat = -1;

        zoomIndex = 0;
        camera.requestPropertyDesc((short) 20488/*zoom*/, null);

        Button zoomInButton = (Button) activity.findViewById(R.id.zoom_in_button);

        if (zoomInButton != null) {
            zoomInButton.setOnTouchListener(null);
            zoomInButton.setOnClickListener(view -> onZoomInClicked(view));
        }

        Button zoomOutButton = (Button) activity.findViewById(R.id.zoom_out_button);

        if (zoomOutButton != null) {
            zoomOutButton.setOnTouchListener(null);
            zoomOutButton.setOnClickListener(view -> onZoomOutClicked(view));
        }

        setViewVisibility( R.id.extra_panel, View.GONE );
    }

    /**
     * Builds a new adapter over the compression code's current value list each call; swapSelection
     * and onSelectionChanged use it as the active side.
     */
    @Override
    public ValueAdapter getIsoList() {
        return new ValueAdapter(activity, this, listener,
                camera,
                (short) 20484 /*compression setting*/, camera.getPropertyValues( (short) 20484 ), false);
    }

    @Override
    public boolean isSettingAvailable(short setting, int result) {
        return setting == (short) -11870 && result == 1;
    }

    protected boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public ValueAdapter getApertureList() {
        return new ValueAdapter(activity, this, listener,
                camera,
                (short) 20483 /*image size*/, camera.getPropertyValues( (short) 20483 ), false);
    }

    /**
     * Reports whether a multi-step operation is in flight, not a grid setting.
     */
    @Override
    public boolean supportsGrid() {
        return operationPending;
    }

    protected boolean isPreviewDisabled() {
        return false;
    }

    @Override
    public boolean isFocusSupported(int selection) {
        return selection == CameraProperty.FocusMode_MF.value;
    }

    /**
     * Sets the lock property right away when its descriptor is known, otherwise requests the descriptor first.
     * @param callback
     */
    protected void requestExposureLock(ValueCallback callback) {
        // Without a camera it returns without calling the callback, so a lockFocus started then
        // would leave operationPending set; lockFocus checks the connection first.
        if (camera == null) return;

        if (camera.getPropertyDesc((short) -11792) != null) {
            camera.setProperty((short) -11792, 1, callback);
        }
        else {
            camera.requestPropertyDesc((short) -11792, result -> onExposureLockSet(callback, result));
        }
    }

    /**
     * Support for operation -28156 gates setAsync, so focus stepping does nothing when it is
     * unsupported.
     */
    @Override
    public boolean isOverlayOn() {
        return camera.supportsOperation( (short) -28156 );
    }
}
