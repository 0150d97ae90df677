/*
 * Parcelable monochrome bitmap made of an id, pixel bytes, a Factor, mask bytes, a name and a
 * flag. The parcel constructor is the class's only constructor, so instances come from a parcel,
 * and its read order mirrors writeToParcel field by field.
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public class MonochromeBmp extends Object implements Parcelable {

    public int bmpId;

    public byte[] getBmpData() {
        return bmpData;
    }

    public String getName() {
        return name;
    }

    public Factor getFactor() {
        return factor;
    }

    public byte[] getMask() {
        return mask;
    }

    public int getBmpId() {
        return bmpId;
    }

    public int getFlag() {
        return flag;
    }

    public byte[] bmpData;

    public Factor factor;

    public byte[] mask;

    public int flag;

    public String name;

    /**
     * The reads follow the order bmpId, bmpData, factor, mask, name, flag; changing either side
     * alone misaligns every later field.
     */
    public MonochromeBmp(Parcel in){
        bmpId = in.readInt ();
        // createByteArray restores null when a null array was written.
        bmpData = in.createByteArray ();
        // readParcelable uses Factor's class loader to rebuild the nested Factor through its
        // CREATOR, and returns null when writeParcelable was given null.
        factor = in.readParcelable ( Factor.class.getClassLoader () );
        mask = in.createByteArray ();
        name = in.readString ();
        flag = in.readInt ();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt ( bmpId );
        dest.writeByteArray ( bmpData );
        dest.writeParcelable ( factor,flags );
        dest.writeByteArray ( mask );
        dest.writeString ( name );
        dest.writeInt ( flag );
    }

    public static final Parcelable.Creator<MonochromeBmp> CREATOR
            = new Parcelable.Creator<MonochromeBmp>() {
        public MonochromeBmp createFromParcel(Parcel in) {
            return new MonochromeBmp (in);
        }

        public MonochromeBmp[] newArray(int size) {
            return new MonochromeBmp[size];
        }
    };

}
