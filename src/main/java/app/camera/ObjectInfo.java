/*
 * Accessor contract for one camera object's metadata, plus writing it into an Android Parcel.
 */
package app.camera;

import android.os.Parcel;

import java.util.Date;

public interface ObjectInfo {
    Date getDate();
    int getObjectFormat();
    boolean isProtected();
    int getAssociationType();
    short getAssociationDesc();
    int getParentHandle();
    String getCompressedSize();
    String getFileName();
    void writeToParcel(Parcel out);
    long getSize();
    boolean isValid();
}
