/*
 * Exposes one stored media item as three ObjectInfo views, built by mainFile, subFile and
 * thumbFile. Each view reads the enclosing MediaFile's fields at call time, so later changes to
 * ownerId, favorite or dateTaken show up in views made earlier. The three views differ only in
 * which name, path and length fields they use and in the association descriptor they return. A
 * length is fetched from the file's path through HttpUtil.fetchContentLength on first need and
 * stored back into the MediaFile, so every view of that file shares it.
 */
package app.camera.data;

import android.os.Parcel;

import app.camera.ObjectInfo;
import app.http.HttpUtil;

import java.util.Date;

public class MediaFile {
    public String ownerId;
    public String title;
    public String directory;
    public Date dateTaken;
    public String tag;
    public String note;
    public int orientation;
    public boolean verified;
    public boolean deleted;
    public boolean hidden;
    public boolean favorite;
    public boolean locked;
    public String uploader;
    public String camera;
    public String model;
    public boolean isVideo;
    public String mainFileName;
    public String mainFilePath;
    /**
     * Zero or less means unknown; getSize on the main view then fetches the length and writes it
     * here.
     */
    public long mainFileLength;
    public String subFileName;
    public String subFilePath;
    public long subFileLength;
    public String thumbFileName;
    public String thumbFilePath;
    public long thumbFileLength;

    /**
     * Returns a new view on each call. The view keeps a reference to this MediaFile rather than
     * its own copy of the fields.
     */
    public ObjectInfo mainFile() {
        return new ObjectInfo() {
            @Override
            public boolean isValid() {
                // A view is valid only when both its file name and ownerId are non-null; an empty
                // string still counts as set.
                return (null != mainFileName && null != ownerId);
            }

            @Override
            public String getFileName() {
                return mainFileName;
            }

            @Override
            public long getSize() {
                // Length is fetched lazily from the file's path
                if (mainFileLength <= 0) mainFileLength = HttpUtil.fetchContentLength(mainFilePath);
                // A fetch result of zero or less is stored but still fails the check, so the next
                // call fetches again.
                return mainFileLength;
            }

            @Override
            public int getObjectFormat() {
                return 0x00010001;
            }

            @Override
            public short getAssociationDesc() {
                // This value fits in 15 bits, so it stays positive as a short, and writeToParcel
                // writes it unchanged as 14344.
                return (short) 0x3808;
            }

            @Override
            public int getAssociationType() {
                return 0;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public boolean isProtected() {
                // Protection mirrors the favorite flag in all three views.
                return favorite;
            }

            @Override
            public String getCompressedSize() {
                // Returns ownerId, not a size; writeToParcel sends it as the fourth value.
                return ownerId;
            }

            @Override
            public Date getDate() {
                return dateTaken;
            }

            @Override
            public void writeToParcel(Parcel dest) {
                // The write order is name, protected (1 or 0), descriptor as int, date text, then
                // size, and a reader must follow the same order. getSize may trigger the length
                // fetch here.
                dest.writeString(getFileName());
                // The boolean goes out as an int: 1 for favorite and 0 otherwise.
                dest.writeInt(isProtected() ? 1 : 0);
                dest.writeInt((int) getAssociationDesc());
                dest.writeString(getCompressedSize());
                dest.writeLong(getSize());
            }
        };
    }

    public ObjectInfo subFile() {
        return new ObjectInfo() {
            @Override
            public boolean isValid() {
                return (null != subFileName && null != ownerId);
            }

            @Override
            public String getFileName() {
                return subFileName;
            }

            @Override
            public long getSize() {
                // Uses the same lazy rule as the main view, applied to subFileLength and
                // subFilePath.
                if (subFileLength <= 0) subFileLength = HttpUtil.fetchContentLength(subFilePath);
                return subFileLength;
            }

            @Override
            public int getObjectFormat() {
                return 0x00010001;
            }

            @Override
            public short getAssociationDesc() {
                // 0xb982 is above the positive short range, so the cast makes it negative.
                // Widening it to int in writeToParcel then writes -18046, not 47490.
                return (short) 0xb982;
            }

            @Override
            public int getAssociationType() {
                return 0;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public boolean isProtected() {
                return favorite;
            }

            @Override
            public String getCompressedSize() {
                return ownerId;
            }

            @Override
            public Date getDate() {
                return dateTaken;
            }

            @Override
            public void writeToParcel(Parcel dest) {
                dest.writeString(getFileName());
                dest.writeInt(isProtected() ? 1 : 0);
                dest.writeInt((int) getAssociationDesc());
                dest.writeString(getCompressedSize());
                dest.writeLong(getSize());
            }
        };
    }

    public ObjectInfo thumbFile() {
        return new ObjectInfo() {
            @Override
            public boolean isValid() {
                return (null != thumbFileName && null != ownerId);
            }

            @Override
            public String getFileName() {
                return thumbFileName;
            }

            @Override
            public long getSize() {
                // Same lazy rule, on thumbFileLength and thumbFilePath.
                if (thumbFileLength <= 0)
                    thumbFileLength = HttpUtil.fetchContentLength(thumbFilePath);
                return thumbFileLength;
            }

            @Override
            public int getObjectFormat() {
                return 0x00010001;
            }

            @Override
            public short getAssociationDesc() {
                // As in the sub view, this short is negative, so the int that writeToParcel writes
                // is -20223.
                return (short) 0xb101;
            }

            @Override
            public int getAssociationType() {
                return 0;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public boolean isProtected() {
                return favorite;
            }

            @Override
            public String getCompressedSize() {
                return ownerId;
            }

            @Override
            public Date getDate() {
                return dateTaken;
            }

            @Override
            public void writeToParcel(Parcel dest) {
                dest.writeString(getFileName());
                dest.writeInt(isProtected() ? 1 : 0);
                dest.writeInt((int) getAssociationDesc());
                dest.writeString(getCompressedSize());
                dest.writeLong(getSize());
            }
        };
    }
}
