/*
 * Callback receiving an object handle and its metadata on addition or change.
 */
package app.camera;

public interface ObjectListener {
    void onObjectAdded(int objectHandle, ObjectInfo data);
    void onObjectChanged(int objectHandle, ObjectInfo data);
}
