/*
 * Round-trips the device parameter Parcelables through an Android Parcel and checks the read side.
 * TrackResult, BytesArray, ApduSend and ApduResp are written and read back through their CREATORs.
 * The APDU types are first read from hand-built parcels, which pins down their field order on the
 * wire. A declared array length past the parcel's end must raise BadParcelableException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalmevik.pos.api.para.ApduResp;
import com.zalmevik.pos.api.para.ApduSend;
import com.zalmevik.pos.api.para.BytesArray;
import com.zalmevik.pos.api.para.TrackResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceParcelsTest {

    /**
     * Writes the value, then rewinds to position 0 so the creator reads from the start rather than
     * from the end of what was written; the parcel is recycled once the copy exists, so the copy
     * must not depend on it.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        p.setDataPosition(0);
        T copy = creator.createFromParcel(p);
        p.recycle();
        return copy;
    }

    @Test
    public void parcelsSurviveAParcelRoundTrip() {
        TrackResult tracks = new TrackResult();
        tracks.track2 = "6222021234567890=2512".getBytes();
        tracks.track3 = new byte[] {9, 8};
        TrackResult t = roundTrip(tracks, TrackResult.CREATOR);
        // track1 was never set, yet it comes back as an empty array and not as null.
        assertArrayEquals(new byte[0], t.track1);
        assertArrayEquals(tracks.track2, t.track2);
        assertArrayEquals(tracks.track3, t.track3);

        BytesArray bytes = new BytesArray();
        bytes.data = new byte[] {1, 2, 3};
        assertArrayEquals(bytes.data, roundTrip(bytes, BytesArray.CREATOR).data);

        // Field order ApduSend reads: flags, extra, then a length int before each writeByteArray,
        // first for the header and then for the body.
        Parcel p = Parcel.obtain();
        p.writeInt(0x0102);
        p.writeInt(0x20);
        p.writeInt(4);
        p.writeByteArray(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00});
        p.writeInt(2);
        p.writeByteArray(new byte[] {(byte) 0xA0, 0x01});
        p.setDataPosition(0);
        ApduSend send = roundTrip(ApduSend.CREATOR.createFromParcel(p), ApduSend.CREATOR);
        assertEquals(0x0102, send.flags);
        assertEquals(0x20, send.extra);
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00}, send.header);
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x01}, send.body);

        // The same parcel is rewound and overwritten for ApduResp: sw1 and sw2 as bytes, then a
        // length and the data; only sw1 and data are checked.
        p.setDataPosition(0);
        p.writeByte((byte) 0x90);
        p.writeByte((byte) 0x00);
        p.writeInt(1);
        p.writeByteArray(new byte[] {0x6F});
        p.setDataPosition(0);
        ApduResp resp = roundTrip(ApduResp.CREATOR.createFromParcel(p), ApduResp.CREATOR);
        assertEquals((byte) 0x90, resp.sw1);
        assertArrayEquals(new byte[] {0x6F}, resp.data);
        p.recycle();
    }

    @Test
    public void aLengthPastTheParcelIsRefused() {
        Parcel p = Parcel.obtain();
        // The parcel declares 1000 bytes, but only a one-byte array follows, so the reader must
        // refuse it with BadParcelableException.
        p.writeInt(1000);
        p.writeByteArray(new byte[] {1});
        p.setDataPosition(0);
        try {
            BytesArray.CREATOR.createFromParcel(p);
            fail("a length longer than the parcel must be refused");
        } catch (BadParcelableException expected) {
        }
        p.recycle();
    }
}
