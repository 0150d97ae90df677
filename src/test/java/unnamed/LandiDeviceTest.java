/*
 * Acts as the device service against the Landi SDK classes under Robolectric. Tests register
 * requests through CardSearcher, ScanController, NFCRFCardReader and SignPanel, inspect the
 * requests map of the MasterController singleton, and then transact events into its binder as the
 * service would. Because the controller is process-wide, requests and runMode carry over between
 * tests. An event parcel starts with its event code, followed by the payload its listener reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.SignPanel;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LandiDeviceTest {

    private final MasterController mc = MasterController.getInstance();

    /** The device service transacts an event into the SDK's binder. */
    private void serviceSends(int code, Parcel data) throws RemoteException {
        // Code 1 carries a listener event and 10004 a run-mode update. The reply parcel is null,
        // and data is recycled once transact returns, so a listener has to copy what it needs
        // inside onEvent.
        mc.binder.transact(code, data, null, 0);
        data.recycle();
    }

    private static Parcel event(int eventCode) {
        Parcel p = Parcel.obtain();
        p.writeInt(eventCode);
        return p;
    }

    /**
     * isListening reports the flag that setBusy sets, so the test can see whether CardSearcher
     * still holds this listener as busy.
     */
    static class SearchListener extends CardSearcher.CardSearchListener {
        final int code;
        boolean busy;
        byte[] card;

        SearchListener(int code) { this.code = code; }
        @Override public int getEventCode() { return code; }
        @Override public void onEvent(Parcel data) { card = data.createByteArray(); }
        @Override public boolean isListening() { return busy; }
        @Override public void setDevice(CardSearcher searcher) { }
        @Override public void setBusy(boolean busy) { this.busy = busy; }
    }

    /**
     * Poll listener that only records the reader and the listening flag it is given; its events
     * are ignored.
     */
    static class PollListener extends NFCRFCardReader.PollCardListener {
        final int code;
        boolean listening;
        NFCRFCardReader reader;

        PollListener(int code) { this.code = code; }
        @Override public int getEventCode() { return code; }
        @Override public void onEvent(Parcel data) { }
        @Override public NFCRFCardReader getReader() { return reader; }
        @Override public boolean isListening() { return listening; }
        @Override public void setReader(NFCRFCardReader reader) { this.reader = reader; }
        @Override public void setListening(boolean listening) { this.listening = listening; }
    }

    @Test
    public void cardSearchResultReachesItsListenerUntilCloseSession() throws Exception {
        CardSearcher searcher = new CardSearcher();
        searcher.deviceName = "SAM1";
        SearchListener l = new SearchListener(0x7101);
        searcher.searchCard(l);
        // The request stored under the listener's event code is the device name, a slash and a
        // number, and searchCard also copies the device name into the listener.
        assertEquals("SAM1/1793", mc.requests.get(0x7101));
        assertEquals("SAM1", l.deviceName);

        Parcel found = event(0x7101);
        found.writeByteArray(new byte[] {0x3B, 0x65, 0x00});
        // The found event carries the card bytes after its code, and they reach the listener
        // registered for 0x7101.
        serviceSends(1, found);
        assertArrayEquals(new byte[] {0x3B, 0x65, 0x00}, l.card);

        try {
            // The listener is still busy from the first search, so a second searcher refuses it
            // with IllegalArgumentException.
            new CardSearcher().searchCard(l);
            fail("a listener that is listening cannot serve a second searcher");
        } catch (IllegalArgumentException expected) {
        }
        // closeSession("SAMV") removes both the request and the registered listener id of a
        // searcher on "SAM1", and stopSearch then returns false.
        CardSearcher.closeSession("SAMV");
        assertNull(mc.requests.get(0x7101));
        assertNull(IdRegistry.lookup(searcher.listenerId));
        assertFalse(searcher.stopSearch());
    }

    @Test
    public void scanEventReachesScanController() throws Exception {
        final List<String> got = new ArrayList<>();
        ScanController.ScanListener listener = new ScanController.ScanListener() {
            @Override public void onResult(String result) { got.add(result); }
            @Override public void onCancel() { got.add("cancel"); }
            @Override public void onStatus(int status) { got.add("status " + status); }
        };
        // With status 0 the payload is decoded as UTF-8 and passed to onResult; with status 7 it
        // goes to onStatus.
        new ScanController().setOnScanListener(listener);
        Parcel scan = event(1281);
        scan.writeInt(0);
        scan.writeByteArray("6901234567892 条码".getBytes(StandardCharsets.UTF_8));
        serviceSends(1, scan);

        // each scan answers once; the next controller gets the next event
        new ScanController().setOnScanListener(listener);
        Parcel status = event(1281);
        status.writeInt(7);
        serviceSends(1, status);
        // onCancel is called for neither event.
        assertEquals(Arrays.asList("6901234567892 条码", "status 7"), got);
    }

    @Test
    public void nfcPollStartsOnceAndStopCancelsEveryReaderOfTheDevice() throws Exception {
        NFCRFCardReader reader = new NFCRFCardReader();
        reader.deviceName = "RF1";
        // Polling registers "RF1/" plus a number under the listener's event code.
        reader.startPollCard(new PollListener(0xF041));
        assertEquals("RF1/3844", mc.requests.get(0xF041));
        try {
            // A reader that is already polling rejects a second start with RequestException.
            reader.startPollCard(new PollListener(0xF042));
            fail("a polling reader is busy");
        } catch (RequestException expected) {
        }
        NFCRFCardReader cpu = new NFCRFCardReader("CPUCARD");
        cpu.deviceName = "RF1";
        // A second reader with another card type on the same device may poll at the same time.
        cpu.startPollCard(new PollListener(0xF043));

        // stopPolling, given the device name, cancels the requests of both readers and frees both
        // handles from IdRegistry.
        NFCRFCardReader.stopPolling("RF1");
        assertNull(mc.requests.get(0xF041));
        assertNull(mc.requests.get(0xF043));
        assertNull(IdRegistry.lookup(reader.handle));
        assertNull(IdRegistry.lookup(cpu.handle));

        SignPanel idle = new SignPanel();
        SignPanel open = new SignPanel();
        // Only the open panel has a handle and a pending request; release("SIGN") has to cope with
        // the idle panel and cancel the open panel's request.
        open.handle = IdRegistry.allocate(0x5101);
        mc.requests.put(0x5101, "SIGN/1");
        Map<String, SignPanel> panels = new LinkedHashMap<>();
        panels.put("idle", idle);
        panels.put("open", open);
        SignPanel.panelGroups.put("SIGN", panels);
        SignPanel.release("SIGN");
        assertNull(mc.requests.get(0x5101));
    }

    @Test
    public void updateResultSetsTheRunModeOfThisPackageOnly() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Parcel other = Parcel.obtain();
        other.writeString("com.other.app");
        other.writeInt(1);
        serviceSends(10004, other);
        // A result for another package leaves runMode at NORMAL; this assumes no earlier event
        // changed it.
        assertEquals(MasterController.RunMode.NORMAL, mc.runMode);

        Parcel refused = Parcel.obtain();
        refused.writeString(pkg);
        refused.writeInt(1);
        serviceSends(10004, refused);
        // For this package a status of 1 moves runMode to UNSATISFIED, and a status of 0 restores
        // NORMAL.
        assertEquals(MasterController.RunMode.UNSATISFIED, mc.runMode);

        Parcel done = Parcel.obtain();
        done.writeString(pkg);
        done.writeInt(0);
        serviceSends(10004, done);
        assertEquals(MasterController.RunMode.NORMAL, mc.runMode);
    }
}
