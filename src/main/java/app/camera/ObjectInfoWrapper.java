/*
 * Adapts a TimestampRecord, plus an optional BufferAccessor, to ObjectInfo. Most getters forward
 * to a record accessor of a different name. getSize prefers a 64-bit little-endian value from the
 * extra buffer when it is long enough.
 */
package app.camera;

import android.os.Parcel;

import app.solnevia.BufferAccessor;
import app.solnevia.TimestampRecord;

import java.util.Date;

class ObjectInfoWrapper implements ObjectInfo {
    TimestampRecord info;
    BufferAccessor extra;

    ObjectInfoWrapper(TimestampRecord info, BufferAccessor extra) {
        this.info = info;
        this.extra = extra;
    }

    @Override
    public Date getDate() {
        return info.getDate();
    }

    @Override
    public int getObjectFormat() {
        return info.getVersion();
    }

    @Override
    public boolean isProtected() {
        // Any nonzero status counts as protected.
        return info.getStatus() != 0;
    }

    @Override
    public int getAssociationType() {
        return info.getCount();
    }

    @Override
    public short getAssociationDesc() {
        return info.readShortAt4();
    }

    @Override
    public int getParentHandle() {
        return info.getOffset();
    }

    @Override
    public String getCompressedSize() {
        return info.getDateString();
    }

    @Override
    public String getFileName() {
        return info.getTitle();
    }

    @Override
    public void writeToParcel(Parcel out) {
        // Only the record's raw bytes are written; the extra buffer is not.
        out.writeByteArray(info.getData());
    }

    @Override
    public long getSize() {
        // Reads bytes 28 to 35 of extra only when it holds more than 36 bytes. A 40-byte buffer is
        // used, while a 36-byte one falls back to the record.
        return extra != null && extra.getDataLength() > 36 ?
                extra.readLongLE(28) :
                info.readLongField();
    }

    @Override
    public String toString() {
        return info.toString();
    }

    @Override
    public boolean isValid() {
        // Requires a record of at least 56 bytes.
        return info != null && info.getDataLength() > 55;
    }
}
