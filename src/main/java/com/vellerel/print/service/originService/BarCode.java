/*
 * Parcelable carrier for one barcode print job. writeToParcel and the Parcel constructor move the
 * seven fields in one fixed order: type, content, width, height, offset, codeType, alignment. A
 * field added or moved must change in both, or every later field is read wrongly. alignment
 * travels as a nested Parcelable read with Alignment's class loader.
 */
package com.vellerel.print.service.originService;

import android.os.Parcel;
import android.os.Parcelable;

public class BarCode implements Parcelable {
    // type 1..5 picks the printer call: content only; width, height, offset and code type; offset and code
    // type; alignment, width and height; alignment only
    public int type;
    public String content;
    public int width;
    public int height;
    public int offset;
    public int codeType;
    public Alignment alignment;

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getCodeType() {
        return codeType;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * Empty constructor for filling the public fields one by one before the object is sent.
     */
    public BarCode() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(offset);
        dest.writeInt(codeType);
        dest.writeParcelable(alignment, flags);
    }

    public static final Parcelable.Creator<BarCode> CREATOR
            = new Parcelable.Creator<BarCode>() {
        public BarCode createFromParcel(Parcel in) {
            return new BarCode(in);
        }

        public BarCode[] newArray(int size) {
            return new BarCode[size];
        }
    };

    public BarCode(Parcel in) {
        type = in.readInt();
        content = in.readString();
        width = in.readInt();
        height = in.readInt();
        offset = in.readInt();
        codeType = in.readInt();
        // readParcelable gives null when writeParcelable was given null, so an unset alignment
        // arrives as null.
        alignment = in.readParcelable(Alignment.class.getClassLoader());
    }
}
