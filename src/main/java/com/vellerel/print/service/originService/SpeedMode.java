/*
 * Parcelable wrapper around one optional print speed. It is written as the enum ordinal, or -1 for
 * null, and read back by indexing values().
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public final class SpeedMode implements Parcelable {
    /**
     * The wire values are SLOWMODE 0 and FASTMODE 1, so reordering these constants changes
     * decoding.
     */
    public enum SpeedModeValue{
        SLOWMODE,
        FASTMODE,
    }
    public SpeedModeValue   speedMode;

    public SpeedModeValue getSpeedMode() {
        return speedMode;
    }

    public SpeedMode(){
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(speedMode==null?-1:speedMode.ordinal());
    }

    public static final Parcelable.Creator<SpeedMode> CREATOR
            = new Parcelable.Creator<SpeedMode> (){
        public SpeedMode createFromParcel(Parcel in) {
            return new SpeedMode(in);
        }

        public SpeedMode[] newArray(int size) {
            return new SpeedMode[size];
        }
    };

    public SpeedMode(Parcel in){
        int tmpValue = in.readInt();
        // A value other than -1 outside 0..1 throws ArrayIndexOutOfBoundsException.
        speedMode = tmpValue==-1?null:SpeedModeValue.values()[tmpValue];
    }
}
