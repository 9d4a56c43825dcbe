/*
 * Carries resize, rotation and output-folder settings from the caller to
 * BitmapProcessingIntentService inside an Intent by implementing Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: width, height, storage path as a string,
 * rotation.
 */
package com.brivazo.common.service.bitmapprocessing;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class BitmapProcessingOptions implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel when the service reads its extras.
     */
    public static final Creator<BitmapProcessingOptions> CREATOR = new Creator<BitmapProcessingOptions>() {
        @Override
        public BitmapProcessingOptions createFromParcel(Parcel in) {
            return new BitmapProcessingOptions(in);
        }

        @Override
        public BitmapProcessingOptions[] newArray(int size) {
            return new BitmapProcessingOptions[size];
        }
    };

    /**
     * -1 means not set; doResize needs both sizes set, so setting only the width leaves the image
     * at its original size.
     */
    private int resizeWidth = -1;
    private int resizeHeight = -1;
    /**
     * Degrees passed to Matrix.postRotate; the default 0 leaves the orientation unchanged.
     */
    private int rotationDegree = 0;

    private File storagePath;

    protected BitmapProcessingOptions(Parcel in) {
        this.resizeWidth = in.readInt();
        this.resizeHeight = in.readInt();
        this.storagePath = new File(in.readString());
        this.rotationDegree = in.readInt();
    }

    public BitmapProcessingOptions(File storagePath) {
        this.storagePath = storagePath;
    }

    public File getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(File storagePath) {
        this.storagePath = storagePath;
    }

    public int getResizeWidth() {
        return resizeWidth;
    }

    public void setResizeWidth(int resizeWidth) {
        this.resizeWidth = resizeWidth;
    }

    public int getResizeHeight() {
        return resizeHeight;
    }

    public void setResizeHeight(int resizeHeight) {
        this.resizeHeight = resizeHeight;
    }

    public int getRotationDegree() {
        return rotationDegree;
    }

    public void setRotationDegree(int rotationDegree) {
        this.rotationDegree = rotationDegree;
    }

    protected boolean doResize() {
        return this.resizeWidth != -1 && this.resizeHeight != -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resizeWidth);
        dest.writeInt(this.resizeHeight);
        // storagePath must be non-null here, since its toString is written and read back as a new
        // File.
        dest.writeString(this.storagePath.toString());
        dest.writeInt(this.rotationDegree);
    }
}
