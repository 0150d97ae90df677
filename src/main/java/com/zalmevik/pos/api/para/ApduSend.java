/*
 * Parcelable APDU command with two short fields and header and body byte arrays. The shorts travel
 * as ints and each array is preceded by its length. Reading follows the same order and checks each
 * length before allocating.
 */
package com.zalmevik.pos.api.para;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class ApduSend  implements Parcelable{
    public short flags=0;
    public byte[] header=new byte[0];
    public byte[] body=new byte[0];
    public short extra=0;

    @Override
    public int describeContents() {
        return 0; }

    public void readFromParcel(Parcel in){
        // Each short travels as an int and is cast back, keeping its low 16 bits.
        flags=(short)in.readInt();
        extra=(short)in.readInt();
        int len=in.readInt();
        // The same length check runs separately for header and body, each time against the bytes
        // still unread.
        header=allocate(in,len);
        in.readByteArray(header);
        len=in.readInt();
        body=allocate(in,len);
        in.readByteArray(body);
    }

    private static byte[] allocate(Parcel in,int len){
        if(len<0||len>in.dataAvail()){
            throw new BadParcelableException("bad array length "+len);
        }
        return new byte[len];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // this.flags is needed because the parameter named flags shadows the field.
        out.writeInt(this.flags);
        out.writeInt(extra);
        out.writeInt(header.length);
        out.writeByteArray(header);
        out.writeInt(body.length);
        out.writeByteArray(body);
    }
    public static final Creator<ApduSend> CREATOR = new Creator<ApduSend>() {
        public ApduSend createFromParcel(Parcel in) {
            return new ApduSend(in);
        }

        public ApduSend[] newArray(int size) {
            return new ApduSend[size];
        }
    };

    public ApduSend(Parcel in) {
        readFromParcel(in);
    }
}
