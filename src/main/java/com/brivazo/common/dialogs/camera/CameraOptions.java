/*
 * Carries the front-or-back camera choice from the builder to the fragment inside the argument
 * Bundle. The flag is written as one byte, 1 for front and 0 for back, and any non-zero byte reads
 * back as front. The no-argument constructor defaults to back.
 */
package com.brivazo.common.dialogs.camera;

import android.os.Parcel;
import android.os.Parcelable;

class CameraOptions implements Parcelable{

    private boolean front;

    public CameraOptions(){
        this.front = false;
    }

    protected CameraOptions(Parcel in) {
        this.front = in.readByte() != 0;
    }

    public boolean isFront() {
        return front;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte)(front ? 1 : 0));
    }

    public static final Creator<CameraOptions> CREATOR = new Creator<CameraOptions>() {
        @Override
        public CameraOptions createFromParcel(Parcel in) {
            return new CameraOptions(in);
        }

        @Override
        public CameraOptions[] newArray(int size) {
            return new CameraOptions[size];
        }
    };

}
