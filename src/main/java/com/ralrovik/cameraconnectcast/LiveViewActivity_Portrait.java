package com.ralrovik.cameraconnectcast;

/**
 * The live view held in portrait; the manifest fixes its orientation.
 */
public class LiveViewActivity_Portrait extends LiveViewActivity {
}
