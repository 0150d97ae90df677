/*
 * Parcelable carrier for one image print job. It moves type, offset, width, height, data, image
 * and alignment in that order through writeToParcel and the Parcel constructor, so both must
 * change together. type decides which of data, image and alignment the printer call uses; the
 * others may be left unset and cross as null.
 */
package com.vellerel.print.service.originService;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageData implements Parcelable {
    // type 1..5 picks the printer call: raw dots at an offset; a bitmap at an offset; an aligned bitmap;
    // an image file (data) at an offset; an aligned image file
    public int type;
    public int offset;
    public int width;
    public int height;
    public byte[] data;
    public Bitmap image;
    public Alignment alignment;

    public int getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }

    public Bitmap getImage() {
        return image;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public ImageData() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(offset);
        dest.writeInt(width);
        dest.writeInt(height);
        // writeByteArray writes the length before the bytes, and -1 for a null array, which
        // createByteArray on the reading side turns back into null.
        dest.writeByteArray(data);
        // Bitmap is itself Parcelable, so it is nested like alignment and read back with Bitmap's
        // class loader.
        dest.writeParcelable(image, flags);
        dest.writeParcelable(alignment, flags);
    }

    public static final Parcelable.Creator<ImageData> CREATOR
            = new Parcelable.Creator<ImageData>() {
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };

    public ImageData(Parcel in) {
        type = in.readInt();
        offset = in.readInt();
        width = in.readInt();
        height = in.readInt();
        data = in.createByteArray();
        image = in.readParcelable(Bitmap.class.getClassLoader());
        alignment = in.readParcelable(Alignment.class.getClassLoader());
    }
}
