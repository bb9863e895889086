/*
 * Holds a single Android resource id as a compile-time int constant.
 */
package app.camera3;

public final class ResourceIds {
    public static final int resourceId = 2131952376;
}
