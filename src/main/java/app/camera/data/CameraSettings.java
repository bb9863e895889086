/*
 * Holds a camera's current settings and the options it reports as supported, as one mutable record
 * with public fields. Most settings come as a pair: a current value as a string plus a list of
 * supported strings. Nothing in this class checks that a current value appears in its list.
 * Strings start empty, lists empty, flags false and numbers 0, so an unread setting shows as empty
 * rather than null. jpegQuality alone starts at -1.
 */
package app.camera.data;

import java.util.ArrayList;

/**
 * 相机属性
 */
public class CameraSettings {
	//视频分辨率 ========================================
	/** 支持的分辨率列表 */
	public ArrayList<String> supportedSizes = new ArrayList<String>();
	/** 当前的分辨率 */
	public String currentSize = "";
	//闪光 ========================================
	/** 是否支持闪光 */
	public boolean flashEnabled = false;
	/** 闪光模式 */
	public String currentFlashMode = "";
	/** 支持的闪光模式 */
	public ArrayList<String> supportedFlashModes = new ArrayList<String>();
	//白平衡 ========================================
	/** 当前白平衡 */
	public String currentWhiteBalance = "";
	/** 支持的白平衡 */
	public ArrayList<String> supportedWhiteBalances = new ArrayList<String>();
	//感光度 ========================================
	/**
	 * 当前感光度
	 */
	public String currentIso = "";
	/** 支持的感光度 */
	public ArrayList<String> supportedIsos = new ArrayList<String>();
	//曝光 ========================================
	/**
	 * 当前曝光补偿
	 */
    public String currentExposure = "";
	/** 支持的曝光补偿 */
	public ArrayList<String> supportedExposures = new ArrayList<String>();
	//自动对焦 ========================================
	/** 对焦模式 */
	public String currentFocusMode = "";
	/** 支持的对焦模式 */
	public ArrayList<String> supportedFocusModes = new ArrayList<String>();
	//颜色效果 ========================================
	/** 当前颜色效果 */
	public String currentColorEffect = "";
	/** 支持的颜色效果 */
	public ArrayList<String> supportedColorEffects = new ArrayList<String>();
	//风格 ========================================
	/**
	 * 当前风格
	 */
	public String currentScene = "";
	/**
	 * 支持的风格
	 */
	public ArrayList<String> supportedScenes = new ArrayList<String>();
	//缩放 ========================================
	/**
	 * 最小缩放等级
	 */
	public int minZoom = 0;
	/**
	 * 最大缩放等级
	 */
	public int maxZoom = 0;
	//当前缩放等级
	public int zoomLevel = 0;
	//亮度 ========================================
	public int brightness = 0;
	//防抖 ========================================
    public boolean videoStabilization = false;
	//画质 ========================================
	/**
	 * 当前画质
	 */
	public String currentQuality = "";
	//照片分辨率 ========================================
	/**
	 * 图片宽度
	 */
	public int imageWidth = 0;
	/**
	 * 图片高度
	 */
	public int imageHeight = 0;
	/**
	 * jpeg画质
	 */
	public int jpegQuality = -1;

	/**
	 * 当前的拍摄模式
	 */
	public String currentRecordingMode = "";

	/**
	 * 支持的拍摄模式列表
	 */
	public ArrayList<String> supportedRecordingModes = new ArrayList();

	/**
	 * 当前的测光模式
	 */
	public String currentMeteringMode = "";

	/**
	 * 支持的测光模式
	 */
	public ArrayList<String> supportedMeteringModes = new ArrayList();

	//拍摄功能
	public String currentCaptureMode = "";
	/**
	 * These lists use the raw ArrayList constructor; the element type still comes from the
	 * declared field type.
	 */
	public ArrayList<String> supportedCaptureModes = new ArrayList();
	/**
	 * A plain int with 0 as the unset value, while its supported values are held as Integer
	 * objects in the list below.
	 */
	public int frameRate = 0;
	public ArrayList<Integer> supportedFrameRates = new ArrayList();
	/**
	 * Kept apart from supportedSizes; the class does not link the two lists.
	 */
	public ArrayList<String> supportedResolutions = new ArrayList();
	/**
	 * 照片格式
	 */
	public ArrayList<String> supportedFormats = new ArrayList();
	/**
	 * 设备是否支持实时预览
	 */
	public boolean supportsLiveView = false;
}
