/*
 * Parcelable result of a card-track read, holding three byte arrays. Each track is written as its
 * length followed by its bytes, in the order track1, track2, track3. Reading repeats that order
 * and checks each length before allocating.
 */
package com.zalmevik.pos.api.para;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class TrackResult implements Parcelable{
    public byte[] track1=new byte[0]; //track1 data
    public byte[]track2=new byte[0];  //track2 data
    public byte[]track3=new byte[0];  //track3 data

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in){
        {
            int len=in.readInt();
            track1=allocate(in,len);
            in.readByteArray(track1);
        }
        {
            int len=in.readInt();
            track2=allocate(in,len);
            in.readByteArray(track2);
        }
        {
            int len=in.readInt();
            track3=allocate(in,len);
            in.readByteArray(track3);
        }
    }

    private static byte[] allocate(Parcel in,int len){
        // A negative length, or one longer than the unread bytes, throws BadParcelableException;
        // for example, len 50 with 20 bytes left fails on that track.
        if(len<0||len>in.dataAvail()){
            throw new BadParcelableException("bad array length "+len);
        }
        return new byte[len];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(track1.length);
        dest.writeByteArray(track1);
        dest.writeInt(track2.length);
        dest.writeByteArray(track2);
        dest.writeInt(track3.length);
        dest.writeByteArray(track3);
    }

    public static final Creator<TrackResult> CREATOR = new Creator<TrackResult>() {
        public TrackResult createFromParcel(Parcel in) {
            return new TrackResult(in);
        }

        public TrackResult[] newArray(int size) {
            return new TrackResult[size];
        }
    };

    public TrackResult(Parcel in) {
        readFromParcel(in);
    }
    /**
     * All three tracks start as empty arrays, so writing a fresh instance sends three zero
     * lengths.
     */
    public TrackResult(){}
}
