/*
 * Parcelable bundle of text and picture print settings: ASCII and Hanzi scales and sizes, x/y
 * spacing and a picture scale. Each enum field travels as its ordinal, with -1 for null, and the
 * spacings travel as raw ints. The constructor that reads a parcel must take the seven ints in
 * exactly the order writeToParcel writes them.
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public class Format implements Parcelable{
    public enum AscScale{
        SC1x1(1),
        SC2x1(2),
        SC2x1SP(3),
        SC1x2(4),
        SC2x2(5),
        SC1x3(6),
        SC2x3(7),
        SC3x1(8),
        SC3x2(9),
        SC3x3(10);

        /**
         * The constructors of all five enums discard their numbers, so only the ordinal position
         * matters when parceling.
         */
        AscScale(int value) {}
    }

    public enum AscSize{
        DOT5x7(1),
        DOT7x7(2),
        DOT16x8(3),
        DOT24x12(4),
        DOT24x8(5),
        DOT32x12(6);

        AscSize(int value) {}
    }

    public enum HzSize{
        DOT16x16(1),
        DOT24x24(2),
        DOT24x16(3),
        DOT32x24(4);

        HzSize(int value) {}
    }

    public enum HzScale{
        SC1x1(1),
        SC2x1(2),
        /**
         * HzScale has no number 3, so its ordinals drift from its numbers; for example, SC1x2 has
         * number 4 but ordinal 2.
         */
        SC1x2(4),
        SC2x2(5),
        SC1x3(6),
        SC2x3(7),
        SC3x1(8),
        SC3x2(9),
        SC3x3(10);

        HzScale(int value) {}
    }

    public enum PicScale{
        SC1x1(1),
        SC2x2(2),
        SC3x3(3);

        PicScale(int value) {}
    }

    public AscScale getAscScale() {
        return ascScale;
    }

    public HzScale getHzScale() {
        return hzScale;
    }

    public AscSize getAscSize() {
        return ascSize;
    }

    public HzSize getHzSize() {
        return hzSize;
    }

    public int getSpacingX() {
        return spacingX;
    }

    public int getSpacingY() {
        return spacingY;
    }

    public PicScale getPicScale() {
        return picScale;
    }

    public AscScale ascScale;
    public HzScale hzScale;
    public AscSize ascSize;
    public HzSize hzSize;
    public int spacingX;
    public int spacingY;
    public PicScale picScale;

    /**
     * Null and -1 mark a setting as unset, and they match the -1 sentinel used in the parcel.
     */
    public Format(){
        ascScale = null;
        hzScale = null;
        ascSize = null;
        hzSize = null;
        spacingX = -1;
        spacingY = -1;
        picScale = null;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order ascScale, hzScale, ascSize, hzSize, spacingX, spacingY, picScale must stay
     * in step with Format(Parcel).
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt ( ascScale == null?-1:ascScale.ordinal () );
        dest.writeInt ( hzScale == null?-1:hzScale.ordinal () );
        dest.writeInt ( ascSize == null?-1:ascSize.ordinal () );
        dest.writeInt ( hzSize == null?-1:hzSize.ordinal () );
        // The spacings are written unchanged, so their -1 default survives a round trip as -1.
        dest.writeInt ( spacingX );
        dest.writeInt ( spacingY );
        dest.writeInt ( picScale == null?-1:picScale.ordinal () );
    }

    public static final Parcelable.Creator<Format> CREATOR
            = new Parcelable.Creator<Format>() {
        public Format createFromParcel(Parcel in) {
            return new Format (in);
        }

        public Format[] newArray(int size) {
            return new Format[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel; an ordinal out of range for its enum throws
     * ArrayIndexOutOfBoundsException.
     */
    public Format(Parcel in){
        int tmpValue = in.readInt();
        ascScale = tmpValue == -1?null:AscScale.values ()[tmpValue];
        tmpValue = in.readInt();
        hzScale = tmpValue == -1?null:HzScale.values ()[tmpValue];
        tmpValue = in.readInt();
        ascSize = tmpValue == -1?null:AscSize.values ()[tmpValue];
        tmpValue = in.readInt();
        hzSize = tmpValue == -1?null:HzSize.values ()[tmpValue];
        spacingX = in.readInt();
        spacingY = in.readInt();
        tmpValue = in.readInt();
        picScale = tmpValue == -1?null:PicScale.values ()[tmpValue];
    }
}
