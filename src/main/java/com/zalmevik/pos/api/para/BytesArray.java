/*
 * Parcelable carrier for one byte array. The array is written as an explicit length followed by
 * the bytes, and the length is checked against the remaining parcel data before the array is
 * allocated.
 */
package com.zalmevik.pos.api.para;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class BytesArray implements Parcelable{
    public byte[] data=new byte[0]; //some data returned

    @Override
    public int describeContents() {
        return 0;
    }
    public void readFromParcel(Parcel in){
        // The explicit length comes first, then readByteArray, mirroring writeToParcel.
        int len=in.readInt();
        data=allocate(in,len);
        in.readByteArray(data);
    }

    private static byte[] allocate(Parcel in,int len){
        // Rejects a negative length, or one longer than the unread bytes, with
        // BadParcelableException before any allocation.
        if(len<0||len>in.dataAvail()){
            throw new BadParcelableException("bad array length "+len);
        }
        return new byte[len];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data.length);
        dest.writeByteArray(data);
    }

    public static final Creator<BytesArray> CREATOR = new Creator<BytesArray>() {
        public BytesArray createFromParcel(Parcel in) {
            return new BytesArray(in);
        }

        public BytesArray[] newArray(int size) {
            return new BytesArray[size];
        }
    };

    public BytesArray(Parcel in) {
        readFromParcel(in);
    }
    /**
     * Leaves data as an empty array, which writeToParcel sends with length 0.
     */
    public BytesArray(){}
}
