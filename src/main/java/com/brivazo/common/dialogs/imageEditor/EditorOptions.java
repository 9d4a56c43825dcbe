/*
 * Passes editor settings through a Bundle as a Parcelable. It has no fields, so writing and
 * reading a parcel move nothing, and an instance rebuilt through CREATOR equals a freshly
 * constructed one.
 */
package com.brivazo.common.dialogs.imageEditor;

import android.os.Parcel;
import android.os.Parcelable;

class EditorOptions implements Parcelable {

    public EditorOptions() {

    }

    protected EditorOptions(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    /**
     * The Parcelable contract looks up this static field to rebuild instances; the reading
     * constructor must consume exactly what writeToParcel wrote, which here is nothing.
     */
    public static final Creator<EditorOptions> CREATOR = new Creator<EditorOptions>() {
        @Override
        public EditorOptions createFromParcel(Parcel in) {
            return new EditorOptions(in);
        }

        @Override
        public EditorOptions[] newArray(int size) {
            return new EditorOptions[size];
        }
    };
}
