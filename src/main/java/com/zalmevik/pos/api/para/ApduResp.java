/*
 * Parcelable APDU response holding data bytes and two status bytes. It writes sw1, sw2, an
 * explicit data length and then the array. On reading, the length is checked against the bytes
 * left before the array is allocated and filled.
 */
package com.zalmevik.pos.api.para;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class ApduResp implements Parcelable{
    public byte[] data=new byte[0]; //返回数据
    public byte sw1=0;              //返回码高字节
    public byte sw2;                //返回码低字节

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order sw1, sw2, length, bytes must match writeToParcel.
     */
    public void readFromParcel(Parcel in){
        sw1=in.readByte();
        sw2=in.readByte();
        int len=in.readInt();
        data=allocate(in,len);
        // readByteArray fills the preallocated array and throws if the array length stored in the
        // parcel differs from it.
        in.readByteArray(data);
    }

    private static byte[] allocate(Parcel in,int len){
        // A length that is negative or larger than the unread bytes throws before allocation; for
        // example, with 8 bytes left, len 100 is rejected.
        if(len<0||len>in.dataAvail()){
            throw new BadParcelableException("bad array length "+len);
        }
        return new byte[len];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(sw1);
        dest.writeByte(sw2);
        dest.writeInt(data.length);
        dest.writeByteArray(data);
    }

    public static final Creator<ApduResp> CREATOR = new Creator<ApduResp>() {
        public ApduResp createFromParcel(Parcel in) {
            return new ApduResp(in);
        }

        public ApduResp[] newArray(int size) {
            return new ApduResp[size];
        }
    };

    public ApduResp(Parcel in) {
        readFromParcel(in);
    }
}
