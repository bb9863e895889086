/*
 * Factory contract that rebuilds an ObjectInfo from a Parcel's contents.
 */
package app.camera;

import android.os.Parcel;

public interface ObjectInfoCreator {
    ObjectInfo createFromParcel(Parcel parcel);
}
