/*
 * Parcelable wrapper around one optional scale mode. It is written as the enum ordinal, or -1 for
 * null, and read back by indexing values().
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public class ScaleMode implements Parcelable {
    /**
     * The wire values are NORMAL 0 and BASE16X8 1, so reordering these constants changes decoding.
     */
    public enum  ScaleModeValue {
        NORMAL,
        BASE16X8
    }
    public ScaleModeValue scaleMode;

    public ScaleModeValue getScaleMode() {
        return scaleMode;
    }

    public ScaleMode(){
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scaleMode==null? -1: scaleMode.ordinal());
    }

    public static final Parcelable.Creator<ScaleMode> CREATOR
            = new Parcelable.Creator<ScaleMode> (){
        public ScaleMode createFromParcel(Parcel in) {
            return new ScaleMode(in);
        }

        public ScaleMode[] newArray(int size) {
            return new ScaleMode[size];
        }
    };

    public ScaleMode(Parcel in){
        int tmpValue = in.readInt();
        // A value other than -1 outside 0..1 throws ArrayIndexOutOfBoundsException.
        scaleMode = tmpValue==-1?null:ScaleModeValue.values()[tmpValue];
    }
}
