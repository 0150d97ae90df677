/*
 * Parcelable wrapper around one optional bitmap scale factor. It is written as the enum ordinal,
 * or -1 for null, and restored by indexing values().
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public class Factor implements Parcelable {
    public enum  FactorValue {
        BMP1X1(1),
        BMP2X2(2),
        BMP3X3(3),
        BMP4X4(4),
        BMP5X5(5);

        /**
         * The constructor discards its int, so the numbers 1 to 5 are not kept; only the ordinal,
         * 0 to 4, goes into a parcel.
         */
        FactorValue(int value) {}
    }
    public FactorValue factor;
    public FactorValue getFactor() {
        return factor;
    }

    public Factor(){
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(factor==null? -1:factor.ordinal());
    }

    public static final Parcelable.Creator<Factor> CREATOR
            = new Parcelable.Creator<Factor>() {
        public Factor createFromParcel(Parcel in) {
            return new Factor (in);
        }

        public Factor[] newArray(int size) {
            return new Factor[size];
        }
    };

    public Factor (Parcel in){
        int tmpValue = in.readInt();
        // For example, 2 restores BMP3X3; a value other than -1 outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        factor = tmpValue==-1?null:FactorValue.values()[tmpValue];
    }

}
