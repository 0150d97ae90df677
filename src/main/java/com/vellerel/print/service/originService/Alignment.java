/*
 * Parcelable wrapper around one optional alignment value. It is written as the enum ordinal, or -1
 * for null, and read back by indexing values().
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public final class Alignment implements Parcelable{
    /**
     * The ordinal is the value on the wire (LEFT 0, RIGHT 1, CENTER 2), so reordering these
     * constants changes how parcels decode.
     */
    public enum  AlignmentValue {
        LEFT,
        RIGHT,
        CENTER,
    }
    public AlignmentValue alignment;

    public AlignmentValue getAlignment() {
        return alignment;
    }

    public Alignment()
    {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alignment==null? -1:alignment.ordinal());
    }

    public static final Parcelable.Creator<Alignment> CREATOR
            = new Parcelable.Creator<Alignment> (){
        public Alignment createFromParcel(Parcel in) {
            return new Alignment(in);
        }

        public Alignment[] newArray(int size) {
            return new Alignment[size];
        }
    };

    public Alignment(Parcel in){
        int tmpValue = in.readInt();
        // Any value other than -1 that lies outside 0..2 makes values()[tmpValue] throw
        // ArrayIndexOutOfBoundsException.
        alignment= tmpValue==-1?null:AlignmentValue.values()[tmpValue];
    }
}
